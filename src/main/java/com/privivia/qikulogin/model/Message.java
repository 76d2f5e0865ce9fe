package com.privivia.qikulogin.model;

import java.io.Serializable;

/**
 * A server result: one of the QikuLoginConst codes and its text.
 */
public class Message implements Serializable {
    private int code;
    private String message;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
