// Stand-in for the OCR engine's recognizer (a native library not in the tree): hands the bitmap to
// Debian's tesseract as a temporary PNG and reads its TSV output, one OCRResult line per text line.
package com.xt.ocr.vision;

import android.graphics.Bitmap;

import com.xt.ocr.RuntimeOption;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TextRecognizer {
    private final RuntimeOption option;

    public TextRecognizer(RuntimeOption option) {
        this.option = option;
    }

    public boolean initialized() {
        try {
            return new ProcessBuilder(option.program, "--version").redirectErrorStream(true).start().waitFor() == 0;
        } catch (Exception e) {
            return false;
        }
    }

    public OCRResult predict(Bitmap bitmap) {
        OCRResult result = new OCRResult();
        File png = null;
        try {
            png = File.createTempFile("ocr", ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            Process process = new ProcessBuilder(option.program, png.getPath(), "stdout", "-l", option.languages, "tsv")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            Map<String, int[]> boxes = new LinkedHashMap<>();
            Map<String, StringBuilder> texts = new LinkedHashMap<>();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String row;
                while ((row = reader.readLine()) != null) {
                    // level page block par line word left top width height conf text
                    String[] cols = row.split("\t", -1);
                    if (cols.length < 12 || !"5".equals(cols[0]) || cols[11].trim().isEmpty()) continue;
                    String key = cols[2] + "." + cols[3] + "." + cols[4];
                    int left = Integer.parseInt(cols[6]), top = Integer.parseInt(cols[7]);
                    int right = left + Integer.parseInt(cols[8]), bottom = top + Integer.parseInt(cols[9]);
                    int[] box = boxes.get(key);
                    if (box == null) {
                        boxes.put(key, new int[]{left, top, right, bottom});
                        texts.put(key, new StringBuilder(cols[11].trim()));
                    } else {
                        box[0] = Math.min(box[0], left);
                        box[1] = Math.min(box[1], top);
                        box[2] = Math.max(box[2], right);
                        box[3] = Math.max(box[3], bottom);
                        StringBuilder text = texts.get(key);
                        String word = cols[11].trim();
                        // tesseract splits Chinese into single characters; only Latin words keep a space
                        if (isLatin(text.charAt(text.length() - 1)) && isLatin(word.charAt(0))) text.append(' ');
                        text.append(word);
                    }
                }
            }
            process.waitFor();
            List<int[]> lineBoxes = new ArrayList<>();
            List<String> lineTexts = new ArrayList<>();
            for (Map.Entry<String, int[]> entry : boxes.entrySet()) {
                int[] b = entry.getValue();
                lineBoxes.add(new int[]{b[0], b[1], b[2], b[1], b[2], b[3], b[0], b[3]});
                lineTexts.add(texts.get(entry.getKey()).toString());
            }
            result.mBoxes = lineBoxes.toArray(new int[0][]);
            result.mText = lineTexts.toArray(new String[0]);
        } catch (Exception e) {
            result.mBoxes = new int[0][];
            result.mText = new String[0];
        } finally {
            if (png != null) png.delete();
        }
        return result;
    }

    private static boolean isLatin(char c) {
        return c < 0x2E80;
    }
}
