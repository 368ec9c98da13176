package com.velvador.minfo;

public final class R$array {
    private R$array() {
    }
}
