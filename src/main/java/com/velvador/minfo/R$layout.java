package com.velvador.minfo;

public final class R$layout {
    private R$layout() {
    }
}
