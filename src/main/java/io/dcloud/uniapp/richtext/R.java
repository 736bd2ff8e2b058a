package io.dcloud.uniapp.richtext;

public final class R {
  private R() {}

  public static final class attr {
    public static int richTextAlgorithmicDarkeningAllowed = 2130904001;
    public static int richTextBackgroundColor = 2130904002;
    public static int richTextBaseFontSize = 2130904003;
    public static int richTextDisableSplitScreenRender = 2130904004;
    public static int richTextFirstScreenChars = 2130904005;
    public static int richTextFollowSystemTheme = 2130904006;
    public static int richTextHtml = 2130904007;
    public static int richTextInternalScrollEnabled = 2130904008;
    public static int richTextLinkColor = 2130904009;
    public static int richTextMarkdown = 2130904010;
    public static int richTextOpenLinksInBrowser = 2130904011;
    public static int richTextPadding = 2130904012;
    public static int richTextParagraphSpacing = 2130904013;
    public static int richTextPrefersDarkTheme = 2130904014;
    public static int richTextSelectable = 2130904015;
    public static int richTextSelectionColor = 2130904016;
    public static int richTextSelectionEnabled = 2130904017;
    public static int richTextSelectionHandleColor = 2130904018;
    public static int richTextSelectionMenuMode = 2130904019;
    public static int richTextShowImageLoadingPlaceholder = 2130904020;
    public static int richTextSparseHorizontalBufferCount = 2130904021;
    public static int richTextSparseLayoutWidth = 2130904022;
    public static int richTextSparseTileWidth = 2130904023;
    public static int richTextSparseTilesEnabled = 2130904024;
    public static int richTextTextColor = 2130904025;
    public static int richTextUseFirstScreenPriority = 2130904026;

    private attr() {}
  }

  public static final class id {
    public static int none = 2131231128;
    public static int system = 2131231272;
    public static int uts = 2131231352;

    private id() {}
  }

  public static final class string {
    public static int richtext_image_load_failed = 2131820792;

    private string() {}
  }

  public static final class styleable {
    public static int[] RichTextView = {
      2130904001, 2130904002, 2130904003, 2130904004,
      2130904005, 2130904006, 2130904007, 2130904008,
      2130904009, 2130904010, 2130904011, 2130904012,
      2130904013, 2130904014, 2130904015, 2130904016,
      2130904017, 2130904018, 2130904019, 2130904020,
      2130904021, 2130904022, 2130904023, 2130904024,
      2130904025, 2130904026
    };

    public static int RichTextView_richTextAlgorithmicDarkeningAllowed = 0;
    public static int RichTextView_richTextBackgroundColor = 1;
    public static int RichTextView_richTextBaseFontSize = 2;
    public static int RichTextView_richTextDisableSplitScreenRender = 3;
    public static int RichTextView_richTextFirstScreenChars = 4;
    public static int RichTextView_richTextFollowSystemTheme = 5;
    public static int RichTextView_richTextHtml = 6;
    public static int RichTextView_richTextInternalScrollEnabled = 7;
    public static int RichTextView_richTextLinkColor = 8;
    public static int RichTextView_richTextMarkdown = 9;
    public static int RichTextView_richTextOpenLinksInBrowser = 10;
    public static int RichTextView_richTextPadding = 11;
    public static int RichTextView_richTextParagraphSpacing = 12;
    public static int RichTextView_richTextPrefersDarkTheme = 13;
    public static int RichTextView_richTextSelectable = 14;
    public static int RichTextView_richTextSelectionColor = 15;
    public static int RichTextView_richTextSelectionEnabled = 16;
    public static int RichTextView_richTextSelectionHandleColor = 17;
    public static int RichTextView_richTextSelectionMenuMode = 18;
    public static int RichTextView_richTextShowImageLoadingPlaceholder = 19;
    public static int RichTextView_richTextSparseHorizontalBufferCount = 20;
    public static int RichTextView_richTextSparseLayoutWidth = 21;
    public static int RichTextView_richTextSparseTileWidth = 22;
    public static int RichTextView_richTextSparseTilesEnabled = 23;
    public static int RichTextView_richTextTextColor = 24;
    public static int RichTextView_richTextUseFirstScreenPriority = 25;

    private styleable() {}
  }
}
