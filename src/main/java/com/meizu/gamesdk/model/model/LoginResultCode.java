package com.meizu.gamesdk.model.model;

/** Result codes of MzLoginListener. */
public class LoginResultCode {
    public static final int LOGIN_SUCCESS = 0;
    public static final int LOGIN_ERROR_CANCEL = 2;
    public static final int LOGIN_ERROR_SERVICE_EXCEPTION = 100;
    public static final int LOGIN_ERROR_UNKNOWN = 101;

    /**
     * Maps a code from the game center's service to a listener code: the codes the listener knows
     * pass through, every other code becomes LOGIN_ERROR_UNKNOWN.
     */
    public static int fixCode(int code) {
        switch (code) {
            case LOGIN_SUCCESS:
            case LOGIN_ERROR_CANCEL:
            case LOGIN_ERROR_SERVICE_EXCEPTION:
            case LOGIN_ERROR_UNKNOWN:
                return code;
            default:
                return LOGIN_ERROR_UNKNOWN;
        }
    }
}
