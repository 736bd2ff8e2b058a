package uts.sdk.modules.xtfUmeng;

public final class R {

  private R() {}
} // end of class R
