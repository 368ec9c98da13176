package com.velvador.minfo;

public final class R$id {
    public static final int mintegral_banner_iv_icon = 2131165319;
    public static final int mintegral_banner_tv_app_desc = 2131165320;
    public static final int mintegral_banner_tv_cta = 2131165321;
    public static final int mintegral_banner_tv_title = 2131165322;
    public static final int mintegral_demo_bt_app_name = 2131165323;
    public static final int mintegral_demo_iv_display_area = 2131165324;
    public static final int mintegral_demo_iv_image = 2131165325;
    public static final int mintegral_demo_native_adchoice = 2131165326;
    public static final int mintegral_demo_rl_ad = 2131165327;
    public static final int mintegral_feeds_app_desc = 2131165328;
    public static final int mintegral_feeds_app_name = 2131165329;
    public static final int mintegral_feeds_icon = 2131165330;
    public static final int mintegral_feeds_ll_root = 2131165331;
    public static final int mintegral_feeds_star = 2131165332;
    public static final int mintegral_feeds_tv_cta = 2131165333;
    public static final int mintegral_mediaview = 2131165334;
    public static final int mintegral_mediaview_adchoice = 2131165335;

    private R$id() {
    }
}
