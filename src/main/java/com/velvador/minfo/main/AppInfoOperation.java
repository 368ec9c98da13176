/*
 * Enum of the three operations on app info: check, modify and add.
 */
package com.velvador.minfo.main;

public enum  AppInfoOperation {
    CHECK,
    MODIFY,
    ADD;

    private AppInfoOperation() {


    }

}
