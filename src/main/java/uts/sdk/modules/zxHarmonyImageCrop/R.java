package uts.sdk.modules.zxHarmonyImageCrop;

public final class R {
  private R() {}
}
