package com.talvario.drivewell.service.aws;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.talvario.drivewell.common.AwsTokens;
import com.talvario.drivewell.service.AppConfiguration;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.service.DriveDb;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Tells the backend over its SQS notification queue which uploaded tick datasets belong to which
 * drive. The datasets not yet sent are posted, and marked sent once the queue has them.
 */
public class AwsUploadPending {
    private static final String TAG = "AwsUploadPending";

    private final Context mContext;

    public AwsUploadPending(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * @return true when the queue took the message
     */
    public boolean send() throws IOException {
        AwsTokens tokens = AwsTokens.get();
        if (tokens == null) {
            return false;
        }
        AppConfiguration config = AppConfiguration.getConfiguration(mContext);
        JsonObject message = new JsonObject();
        message.addProperty("device_id", config.getDeviceID());
        message.addProperty("user_id", config.getUserID());
        JsonArray datasets = new JsonArray();
        List<String> names = new ArrayList<>();
        Cursor c = DriveDb.get(mContext).getDb().query("datasets", new String[]{"dataset", "drive_id"},
                "is_sent IS NULL OR is_sent = 0", null, null, null, "ts");
        try {
            while (c.moveToNext()) {
                JsonObject d = new JsonObject();
                d.addProperty("dataset", c.getString(0));
                d.addProperty("drive_id", c.getString(1));
                datasets.add(d);
                names.add(c.getString(0));
            }
        } finally {
            c.close();
        }
        message.add("datasets", datasets);

        String body = "Action=SendMessage&MessageBody=" + URLEncoder.encode(message.toString(), "UTF-8")
                + "&Version=2012-11-05";
        URL url = new URL(config.getNotificationQueueName());
        File bodyFile = File.createTempFile("sqs", ".txt", mContext.getCacheDir());
        HttpURLConnection conn = null;
        try {
            FileOutputStream out = new FileOutputStream(bodyFile);
            try {
                out.write(body.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            conn = new UploadHttpConnector().send("POST", url, bodyFile, "application/x-www-form-urlencoded", true,
                    AwsFileUploader.sign("POST", url, "", AwsFileUploader.hex(AwsFileUploader.sha256(body.getBytes("UTF-8"))),
                            "sqs", config.getAwsRegion(), tokens, new Date()));
            int code = conn.getResponseCode();
            if (code / 100 != 2) {
                CLog.w(TAG, "send code=" + code);
                return false;
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            bodyFile.delete();
        }
        ContentValues cv = new ContentValues();
        cv.put("is_sent", 1);
        for (String name : names) {
            DriveDb.get(mContext).getDb().update("datasets", cv, "dataset = ?", new String[]{name});
        }
        CLog.i(TAG, "sent " + names.size() + " datasets");
        return true;
    }
}
