package com.velvador.minfo;

public final class R$style {
    private R$style() {
    }
}
