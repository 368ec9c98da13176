package com.velvador.minfo;

public final class R$dimen {
    private R$dimen() {
    }
}
