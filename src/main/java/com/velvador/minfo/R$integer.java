package com.velvador.minfo;

public final class R$integer {
    private R$integer() {
    }
}
