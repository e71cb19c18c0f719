/*
 * Holds one unsynchronized boolean, false until set.
 */
package com.talvario.drivewell.service;

public class FlagState {

    private boolean flag = false;

    public void setFlag(boolean on) {
        flag = on;
    }

    public boolean isFlag() {
        return flag;
    }
}
