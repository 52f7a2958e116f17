package com.meizu.gamesdk.model.callback;

/** 退出回调：code 1 退出游戏，2 继续游戏 */
public interface MzExitListener {
    void callback(int code, String msg);
}
