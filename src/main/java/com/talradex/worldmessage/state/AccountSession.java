/*
 * Both fields are final and set only by the package-private constructor, so sessions are made
 * inside the state package and never change afterwards.
 */
package com.talradex.worldmessage.state;

import app.billing.Account;

/**
 * The signed-in user as the chat screens see it: the stored personal account (null before
 * sign-up) and the user id of the user's own messages, the own phone number, which ChatUser maps
 * to the sender id "0" of the messages list.
 */
public class AccountSession {
    private final Account account;
    private final String userId;

    AccountSession(Account account, String userId) {
        this.account = account;
        this.userId = userId;
    }

    public Account getAccount() {
        return account;
    }

    public String getUserId() {
        return userId;
    }
}
