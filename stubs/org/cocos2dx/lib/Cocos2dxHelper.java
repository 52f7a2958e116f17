package org.cocos2dx.lib;

/**
 * Stand-in for the Cocos2d-x engine helper. There is no GL thread without the engine, so a task
 * meant for it runs at once on the calling thread.
 */
public class Cocos2dxHelper {
    public static void runOnGLThread(final Runnable r) {
        r.run();
    }
}
