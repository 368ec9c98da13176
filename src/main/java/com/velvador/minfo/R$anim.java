package com.velvador.minfo;

public final class R$anim {
    private R$anim() {
    }
}
