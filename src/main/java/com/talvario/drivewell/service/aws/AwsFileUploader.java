package com.talvario.drivewell.service.aws;

import com.talvario.drivewell.common.AwsTokens;
import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.FileUploadStrategy;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Uploads a tick file to the uploads bucket on S3 with the temporary AWS credentials, signing the
 * request with AWS signature version 4.
 */
public class AwsFileUploader implements FileUploadStrategy {
    private static final String TAG = "AwsFileUploader";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    @Override
    public boolean uploadFile(int id, File file) throws UploaderException {
        AwsTokens tokens = AwsTokens.get();
        if (tokens == null) {
            throw new UploaderException(id + " no AWS tokens");
        }
        AppConfiguration config = AppConfiguration.getConfiguration();
        String path = "/" + config.getUploadsBucketName() + "/" + config.getDeviceID() + "/" + file.getName();
        HttpURLConnection conn = null;
        try {
            URL url = new URL("https://" + config.getS3endpoint() + path);
            Map<String, String> headers = sign("PUT", url, "", "UNSIGNED-PAYLOAD", "s3",
                    config.getAwsRegion(), tokens, new Date());
            conn = new UploadHttpConnector().send("PUT", url, file, "application/octet-stream", true, headers);
            int code = conn.getResponseCode();
            if (code / 100 == 2) {
                return true;
            }
            CLog.w(TAG, id + " S3 upload code=" + code + " for " + file.getName());
            if (code == 403) {
                // the credentials were refused; fetch new ones next time
                AwsTokens.invalidate();
            }
            return false;
        } catch (IOException e) {
            CLog.i(TAG, id + " S3 upload IOException " + e.getMessage());
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * The headers that sign a request: x-amz-date, x-amz-content-sha256, the session token and
     * Authorization. query is the canonical (sorted, encoded) query string.
     */
    static Map<String, String> sign(String method, URL url, String query, String payloadHash,
                                    String service, String region, AwsTokens tokens, Date now) {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        String amzDate = f.format(now);
        String day = amzDate.substring(0, 8);

        TreeMap<String, String> signed = new TreeMap<>();
        signed.put("host", url.getHost());
        signed.put("x-amz-content-sha256", payloadHash);
        signed.put("x-amz-date", amzDate);
        if (tokens.sessionToken != null) {
            signed.put("x-amz-security-token", tokens.sessionToken);
        }
        StringBuilder canonicalHeaders = new StringBuilder();
        StringBuilder signedHeaders = new StringBuilder();
        for (Map.Entry<String, String> h : signed.entrySet()) {
            canonicalHeaders.append(h.getKey()).append(':').append(h.getValue().trim()).append('\n');
            signedHeaders.append(signedHeaders.length() > 0 ? ";" : "").append(h.getKey());
        }
        String path = url.getPath().isEmpty() ? "/" : url.getPath();
        String canonicalRequest = method + "\n" + path + "\n" + query + "\n" + canonicalHeaders
                + "\n" + signedHeaders + "\n" + payloadHash;
        String scope = day + "/" + region + "/" + service + "/aws4_request";
        String stringToSign = "AWS4-HMAC-SHA256\n" + amzDate + "\n" + scope + "\n"
                + hex(sha256(canonicalRequest.getBytes(UTF8)));
        byte[] key = hmac(("AWS4" + tokens.secretKey).getBytes(UTF8), day);
        key = hmac(key, region);
        key = hmac(key, service);
        key = hmac(key, "aws4_request");
        String signature = hex(hmac(key, stringToSign));

        Map<String, String> headers = new TreeMap<>(signed);
        headers.remove("host");
        headers.put("Authorization", "AWS4-HMAC-SHA256 Credential=" + tokens.accessKey + "/" + scope
                + ", SignedHeaders=" + signedHeaders + ", Signature=" + signature);
        return headers;
    }

    static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] hmac(byte[] key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data.getBytes(UTF8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format(Locale.US, "%02x", b));
        }
        return sb.toString();
    }
}
