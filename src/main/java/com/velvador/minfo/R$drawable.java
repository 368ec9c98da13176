package com.velvador.minfo;

public final class R$drawable {
    public static final int mintegral_demo_star_nor = 2131099801;
    public static final int mintegral_demo_star_sel = 2131099802;
    public static final int mintegral_native_banner_cta = 2131099803;
    public static final int mintegral_native_banner_cta1 = 2131099804;
    public static final int mintegral_native_banner_cta2 = 2131099805;
    public static final int mintegral_native_feeds_cta = 2131099806;

    private R$drawable() {
    }
}
