package com.obterex.sdk.account.bean;

/**
 * A role of the account in a game; the user center groups the role list by app_id.
 */
public class FPGameRole {
    public String app_id;
}
