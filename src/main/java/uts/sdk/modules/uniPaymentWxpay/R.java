package uts.sdk.modules.uniPaymentWxpay;

public final class R {

  private R() {}

  /// <summary>
  /// Resource type that holds animation resource IDs.
  /// </summary>
  public static final class anim {
    private anim() {}
    public static int uni_wxpay_out_top;
    static {
      uni_wxpay_out_top = 0x7f010072;
    }
  } // end of class anim

} // end of class R
