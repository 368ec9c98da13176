package com.velvador.minfo;

public final class R$attr {
    private R$attr() {
    }
}
