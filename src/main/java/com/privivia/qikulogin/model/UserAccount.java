/*
 * Holds one account as it travels between the server client, the screens and DataStorage. userId
 * identifies either kind of account. message carries the server's result for the call that
 * produced the account. Being Serializable, the whole object, message included, can be written out
 * as it is.
 */
package com.privivia.qikulogin.model;

import java.io.Serializable;

/**
 * A member (with an email) or a guest (temporaryUID and recoveryCode), as the server returns it
 * with its result message, and as DataStorage keeps it.
 */
public class UserAccount implements Serializable {
    private String userId;
    private String email;
    private String nickname;
    private String password;
    private String temporaryUID;
    private String recoveryCode;
    /**
     * Stays null until a server reply sets it; the tests read getMessage().getCode() straight
     * after each client call.
     */
    private Message message;

    public UserAccount() {
    }

    public UserAccount(String email, String nickname, String password) {
        this.email = email;
        this.nickname = nickname;
        this.password = password;
    }

    /**
     * Takes password before nickname, unlike the three-argument constructor it delegates to. The
     * delegation maps each argument to its own field, so callers must mind the order.
     */
    public UserAccount(String email, String password, String nickname, String temporaryUID, String recoveryCode) {
        this(email, nickname, password);
        this.temporaryUID = temporaryUID;
        this.recoveryCode = recoveryCode;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getTemporaryUID() {
        return temporaryUID;
    }

    public void setTemporaryUID(String temporaryUID) {
        this.temporaryUID = temporaryUID;
    }

    public String getRecoveryCode() {
        return recoveryCode;
    }

    public void setRecoveryCode(String recoveryCode) {
        this.recoveryCode = recoveryCode;
    }

    public Message getMessage() {
        return message;
    }

    public void setMessage(Message message) {
        this.message = message;
    }
}
