package com.talvario.drivewell.service.aws;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends a file as the body of an HTTP request. The returned connection has the response ready;
 * the caller reads it and disconnects.
 */
public class UploadHttpConnector {

    public HttpURLConnection post(URL url, File body, String contentType, boolean streaming) throws IOException {
        return send("POST", url, body, contentType, streaming, null);
    }

    /**
     * With streaming the body goes out in fixed-length mode, without being buffered in memory.
     */
    HttpURLConnection send(String method, URL url, File body, String contentType, boolean streaming,
                           java.util.Map<String, String> headers) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod(method);
        conn.setDoOutput(true);
        conn.setConnectTimeout(30000);
        conn.setReadTimeout(60000);
        conn.setRequestProperty("Content-Type", contentType);
        if (headers != null) {
            for (java.util.Map.Entry<String, String> h : headers.entrySet()) {
                conn.setRequestProperty(h.getKey(), h.getValue());
            }
        }
        if (streaming) {
            conn.setFixedLengthStreamingMode(body.length());
        }
        InputStream in = new BufferedInputStream(new FileInputStream(body));
        try {
            OutputStream out = conn.getOutputStream();
            byte[] buff = new byte[65536];
            int n;
            while ((n = in.read(buff)) > 0) {
                out.write(buff, 0, n);
            }
            out.close();
            conn.getResponseCode();
        } catch (IOException e) {
            conn.disconnect();
            throw e;
        } finally {
            in.close();
        }
        return conn;
    }
}
