package net.garrimex.data.model.task;

import org.json.JSONObject;

/**
 * A reply in a task's thread. msgType: 1 text, 2 image, 3 video, 4 file (content is then the
 * attachment's local path or address). msgStatus: 1 sent, 2 sending, 3 failed. timeStamp names one
 * message.
 */
public class ReplyMessage {
    private static final String[] FORMATS = {"", "text", "image", "video", "file"};

    private final String content;
    private final int msgType;
    private int msgStatus;
    private final long timeStamp;
    private final boolean fromUser;

    public ReplyMessage(String content, int msgType, int msgStatus, long timeStamp, boolean fromUser) {
        this.content = content;
        this.msgType = msgType;
        this.msgStatus = msgStatus;
        this.timeStamp = timeStamp;
        this.fromUser = fromUser;
    }

    /** A reply listed by the server: sent. */
    public static ReplyMessage fromJson(JSONObject json) {
        return new ReplyMessage(json.optString("content"), json.optInt("msgType", 1), 1,
                json.optLong("timeStamp"), json.optBoolean("fromUser"));
    }

    public String getContent() {
        return content;
    }

    public int getMsgType() {
        return msgType;
    }

    /** The server's name of the type: text, image, video or file. */
    public String getReplyFormat() {
        return FORMATS[msgType];
    }

    public int getMsgStatus() {
        return msgStatus;
    }

    public void setMsgStatus(int msgStatus) {
        this.msgStatus = msgStatus;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    /** True for the user's replies, false for customer service's. */
    public boolean isFromUser() {
        return fromUser;
    }
}
