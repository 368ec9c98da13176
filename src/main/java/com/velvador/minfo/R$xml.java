package com.velvador.minfo;

public final class R$xml {
    private R$xml() {
    }
}
