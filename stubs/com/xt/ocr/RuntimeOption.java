// Stand-in for the OCR engine's runtime options (the engine is a native library not in the tree).
// Here the engine is Debian's tesseract: the options name its program and languages.
package com.xt.ocr;

public class RuntimeOption {
    public String program = "tesseract";
    public String languages = "chi_sim+eng";
}
