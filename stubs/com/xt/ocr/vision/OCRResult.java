// Stand-in for the OCR engine's result type: one text line per box, each box four corners (x,y) clockwise
// from the top left. initialized() builds the joined forms the parsers read.
package com.xt.ocr.vision;

public class OCRResult {
    public int[][] mBoxes;
    public String[] mText;
    /** every line followed by ### */
    public String mResult;
    /** the lines run together, ending ##end## */
    public String mIdResult;

    public boolean initialized() {
        StringBuilder result = new StringBuilder();
        StringBuilder idResult = new StringBuilder();
        if (mText != null) {
            for (String line : mText) {
                result.append(line).append("###");
                idResult.append(line);
            }
        }
        mResult = result.toString();
        mIdResult = idResult.append("##end##").toString();
        return mText != null;
    }
}
