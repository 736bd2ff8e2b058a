/*
 * Sends a string body by POST as UTF-8 and returns the whole response body as bytes. It returns
 * null for an empty URL, a non-200 status or any exception, so callers never see an exception,
 * only null.
 */
package io.dcloud.uniappxv;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public abstract class HttpUtils {

    /**
     * Connect and read timeouts are 5 seconds each. The finally block disconnects the connection
     * on every path, including early returns and caught exceptions.
     */
    public static final byte[] postForBytes(String url, String body) {
        if (url.length() == 0) {
            return null;
        }

        HttpURLConnection conn = null;
        try {
            URL urlObj = new URL(url);
            conn = (HttpURLConnection) urlObj.openConnection();
            conn.setConnectTimeout(5 * 1000); // 连接超时
            conn.setReadTimeout(5 * 1000); // 读取超时
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            byte[] postData = body.getBytes(StandardCharsets.UTF_8);

            // The output stream is closed before getResponseCode, which reads the response once
            // the body is fully written.
            OutputStream out = conn.getOutputStream();
            try {
                out.write(postData);
                out.flush();
            } finally {
                out.close();
            }

            int responseCode = conn.getResponseCode();
            // Only status 200 counts as success; other 2xx codes such as 204 also return null.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = conn.getInputStream();
                return readAllBytes(inputStream);
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Copies the stream in 4096-byte chunks until read returns -1, and closes the stream even if
     * reading fails. An IOException propagates to the caller, where postForBytes turns it into
     * null.
     */
    public static byte[] readAllBytes(InputStream inputStream) throws IOException {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int length;
            while ((length = inputStream.read(buffer)) != -1) {
                bos.write(buffer, 0, length);
            }
            return bos.toByteArray();
        } finally {
            inputStream.close();
        }
    }
}
