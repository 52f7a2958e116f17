/*
 * Account details given to the login listener, set once by the constructor.
 */
package com.meizu.gamesdk.model.model;

/** 登录成功后的账号信息 */
public class MzAccountInfo {
    private String name;
    private String uid;
    private String session;

    public MzAccountInfo(String name, String uid, String session) {
        this.name = name;
        this.uid = uid;
        this.session = session;
    }

    public String getName() {
        return name;
    }

    public String getUid() {
        return uid;
    }

    public String getSession() {
        return session;
    }

    /**
     * The session is left out, so logging the object does not print it.
     */
    @Override
    public String toString() {
        return "MzAccountInfo [name=" + name + ", uid=" + uid + "]";
    }
}
