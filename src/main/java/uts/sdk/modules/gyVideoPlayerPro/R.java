package uts.sdk.modules.gyVideoPlayerPro;

public final class R {
  private R() {}

  public static final  class drawable {
    public static  int android_fullscreen_bottom_gradient=0x7f070052;
    public static  int android_fullscreen_top_gradient=0x7f070053;
    public static  int android_normal_bottom_gradient=0x7f070054;
    public static  int ic_back=0x7f0700ba;
    public static  int ic_fullscreen=0x7f0700c1;
    public static  int ic_fullscreen_exit=0x7f0700c2;
    public static  int ic_more=0x7f0700c3;
    public static  int ic_pause=0x7f0700c4;
    public static  int ic_play=0x7f0700c5;
    public static  int native_slider_thumb=0x7f0700ce;

    private drawable() {}

  }
}
