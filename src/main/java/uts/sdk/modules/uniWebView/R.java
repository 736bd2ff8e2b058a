package uts.sdk.modules.uniWebView;

/// <summary>A collection of resource IDs.</summary>
public final class R {

  private R() {}

  /// <summary>
  /// Resource type that represents strings.
  /// </summary>
  public static final class string {
    private string() {}
    static {
      uniappx_webview_certificate_continue = 0x7f110108;
      uniappx_webview_choose_an_action = 0x7f110109;
      uniappx_webview_no_camera_permission = 0x7f11010a;
      uniappx_webview_no_location_permission = 0x7f11010b;
      uniappx_webview_safety_warning = 0x7f11010c;
    }
    public static int uniappx_webview_certificate_continue;
    public static int uniappx_webview_choose_an_action;
    public static int uniappx_webview_no_camera_permission;
    public static int uniappx_webview_no_location_permission;
    public static int uniappx_webview_safety_warning;
  } // end of class string

} // end of class R
