package com.velvador.minfo;

public final class R$string {
    private R$string() {
    }
}
