package com.velvador.minfo;

public final class R$color {
    private R$color() {
    }
}
