/*
 * Response envelope pairing a Message status block with a result list of SmalData entries. The
 * status carries a numeric code, a text message and a server time; nothing here checks the code,
 * so any check of it is left to the caller before result is used.
 */
package com.quick.gamebox.game.model;

import java.util.List;

public class ListSmalAppData {

    private Message message;

    private List<SmalData> result;

    public List<SmalData> getResult() {
        return result;
    }

    public void setResult(List<SmalData> result) {
        this.result = result;
    }

    public Message getMessage() {
        return message;
    }

    public void setMessage(Message message) {
        this.message = message;
    }

    /**
     * Static, so a Message can be created without an enclosing ListSmalAppData instance.
     */
    public static class Message{
        private int code;
        private String messageInfo;
        private long serverTime;

        public int getCode() {
            return code;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public String getMessageInfo() {
            return messageInfo;
        }

        public void setMessageInfo(String messageInfo) {
            this.messageInfo = messageInfo;
        }

        public long getServerTime() {
            return serverTime;
        }

        public void setServerTime(long serverTime) {
            this.serverTime = serverTime;
        }
    }
}
