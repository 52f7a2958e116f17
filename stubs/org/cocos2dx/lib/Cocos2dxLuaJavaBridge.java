package org.cocos2dx.lib;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the engine's Java-to-Lua bridge (the Lua VM is not rebuilt). Each call is printed
 * and kept, so a run can read what Lua would have received: {function id or global name, value}.
 */
public class Cocos2dxLuaJavaBridge {
    public static final List<String[]> CALLS = Collections.synchronizedList(new ArrayList<String[]>());

    public static int callLuaFunctionWithString(int luaFunctionId, String value) {
        return keep(String.valueOf(luaFunctionId), value);
    }

    public static int callLuaGlobalFunctionWithString(String luaFunctionName, String value) {
        return keep(luaFunctionName, value);
    }

    private static int keep(String target, String value) {
        System.out.println("[lua] " + target + " <- " + value);
        CALLS.add(new String[]{target, value});
        return 0;
    }
}
