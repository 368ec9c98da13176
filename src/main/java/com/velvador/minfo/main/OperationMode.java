/*
 * Three modes: CHECK, MODIFY and ADD, with no further state.
 */
package com.velvador.minfo.main;

public enum OperationMode {
    CHECK, MODIFY, ADD;
}
