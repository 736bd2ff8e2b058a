/*
 * Carries the options for one scan as a serializable value assembled through Builder. Each Builder
 * setter writes straight into the single ScanConfig the Builder holds and returns the Builder for
 * chaining. builder() hands out that same object, so setters called afterwards still change it.
 * Options that are never set keep their field initialisers: light control and vibration shown, the
 * platform fade-in animation, and false, zero or null for the rest.
 */
package com.xt.ocr.sdk.config;

import java.io.Serializable;

/**
 * 扫描配置，由 {@link Builder} 构建，经 Intent 传给 ScanActivity。
 */
public final class ScanConfig implements Serializable {

    /** 识别类型，序号与 MaskView 的类型常量一致 */
    public enum RecognizeType {
        /**
         * Order matters because the ordinal is the integer code, from OCR 0 through BOARDING_PASS
         * 13. Inserting or reordering constants changes every code after that point.
         */
        OCR, ID_CARD_FRONT, ID_CARD_BACK, LICENSE_PLATE, BANK_CARD, BUSINESS_LICENSE, CUSTOM_LICENSE,
        SECURITY_LICENSE, RECEIPT, VIN, DRIVE_LICENSE, MOBILE_PHONE_NO, BICYCLE_PLATE, BOARDING_PASS
    }

    /**
     * All fields are primitives or Strings, which keeps default serialization working when the
     * config is passed in an Intent. A field of a non-serializable type would make writing it
     * fail.
     */
    private int recognizeType;
    private int imgLocation;
    private boolean pickTextFromImg;
    private int pickTextAreaType;
    private int textAreaType;
    private boolean forceVertical;
    private String scanHintText;
    private boolean showPhotoAlbum;
    /**
     * Defaults to true, so a Builder that never calls isShowLightController still shows the
     * control.
     */
    private boolean showLightController = true;
    private boolean showVibrate = true;
    private boolean showBeep;
    private String customizeTags;
    private String customizeKeyWords;
    private boolean supportZoom;
    private String skipMatchParams;
    private boolean multiVerify;
    private String customerToken;
    private String customizeParams;
    private String scanColor;
    private String bgColor;
    private boolean debug;
    private int cameraFacing;
    /**
     * No Builder method changes this, so every built config keeps the fade-in resource id.
     */
    private int activityOpenAnime = android.R.anim.fade_in;

    public int getRecognizeType() { return recognizeType; }
    public String getCustomerToken() { return customerToken; }
    public String getCustomizeKeyWords() { return customizeKeyWords; }
    public String getCustomizeTags() { return customizeTags; }
    public String getSkipMatchParams() { return skipMatchParams; }
    public String getScanColor() { return scanColor; }
    public String getBgColor() { return bgColor; }
    public String getScanHintText() { return scanHintText; }
    public int getCameraFacing() { return cameraFacing; }
    public int getActivityOpenAnime() { return activityOpenAnime; }
    public boolean isMultiVerify() { return multiVerify; }
    public boolean isForceVertical() { return forceVertical; }
    public boolean isShowBeep() { return showBeep; }
    public boolean isShowVibrate() { return showVibrate; }
    public boolean isShowPhotoAlbum() { return showPhotoAlbum; }
    public boolean isShowLightController() { return showLightController; }
    public boolean isDebug() { return debug; }
    public boolean isSupportZoom() { return supportZoom; }

    public static final class Builder {
        private final ScanConfig config = new ScanConfig();

        /**
         * Takes the raw int without a range check; for example, RecognizeType.VIN.ordinal() passes
         * 9.
         */
        public Builder setRecognizeType(int recognizeType) { config.recognizeType = recognizeType; return this; }
        public Builder setImgLocation(int imgLocation) { config.imgLocation = imgLocation; return this; }
        public Builder setPickTextFromImg(boolean pickTextFromImg) { config.pickTextFromImg = pickTextFromImg; return this; }
        public Builder setPickTextAreaType(int pickTextAreaType) { config.pickTextAreaType = pickTextAreaType; return this; }
        public Builder setTextAreaType(int textAreaType) { config.textAreaType = textAreaType; return this; }
        public Builder setForceVertical(boolean forceVertical) { config.forceVertical = forceVertical; return this; }
        public Builder setScanHintText(String scanHintText) { config.scanHintText = scanHintText; return this; }
        /**
         * Despite the "is" prefix, this method and the next three are setters that return the
         * Builder.
         */
        public Builder isShowPhotoAlbum(boolean show) { config.showPhotoAlbum = show; return this; }
        public Builder isShowLightController(boolean show) { config.showLightController = show; return this; }
        public Builder isShowVibrate(boolean show) { config.showVibrate = show; return this; }
        public Builder isShowBeep(boolean show) { config.showBeep = show; return this; }
        public Builder setCustomizeTags(String customizeTags) { config.customizeTags = customizeTags; return this; }
        public Builder setCustomizeKeyWords(String customizeKeyWords) { config.customizeKeyWords = customizeKeyWords; return this; }
        public Builder setSupportZoom(boolean supportZoom) { config.supportZoom = supportZoom; return this; }
        public Builder setSkipMatchParams(String skipMatchParams) { config.skipMatchParams = skipMatchParams; return this; }
        public Builder setMultiVerify(boolean multiVerify) { config.multiVerify = multiVerify; return this; }
        public Builder setCustomerToken(String customerToken) { config.customerToken = customerToken; return this; }
        public Builder setCustomizeParams(String customizeParams) { config.customizeParams = customizeParams; return this; }
        public Builder setScanColor(String scanColor) { config.scanColor = scanColor; return this; }
        public Builder setBgColor(String bgColor) { config.bgColor = bgColor; return this; }
        public Builder setDebug(boolean debug) { config.debug = debug; return this; }
        public Builder setCameraFacing(int cameraFacing) { config.cameraFacing = cameraFacing; return this; }

        /**
         * Returns the same instance on every call, not a copy, so two calls yield one shared
         * object.
         */
        public ScanConfig builder() {
            return config;
        }
    }
}
