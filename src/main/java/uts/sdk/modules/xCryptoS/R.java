package uts.sdk.modules.xCryptoS;

public final class R {

  private R() {}
} // end of class R
