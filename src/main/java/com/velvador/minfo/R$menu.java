package com.velvador.minfo;

public final class R$menu {
    private R$menu() {
    }
}
