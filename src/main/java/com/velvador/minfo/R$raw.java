package com.velvador.minfo;

public final class R$raw {
    private R$raw() {
    }
}
