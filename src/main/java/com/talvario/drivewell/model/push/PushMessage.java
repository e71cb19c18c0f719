package com.talvario.drivewell.model.push;

/**
 * A push message as the app shows it: where a tap leads (targetView, targetUrl), its text, the
 * friend it concerns and the notification id it is shown under.
 */
public class PushMessage {
    public final String targetView;
    public final String targetUrl;
    public final String customText;
    public final int targetUserId;
    public int noteId;

    public PushMessage(String targetView, String targetUrl, String customText, int targetUserId, int noteId) {
        this.targetView = targetView;
        this.targetUrl = targetUrl;
        this.customText = customText;
        this.targetUserId = targetUserId;
        this.noteId = noteId;
    }

    @Override
    public String toString() {
        return "PushMessage{targetView=" + targetView + ", targetUrl=" + targetUrl + ", customText=" + customText
                + ", targetUserId=" + targetUserId + ", noteId=" + noteId + "}";
    }
}
