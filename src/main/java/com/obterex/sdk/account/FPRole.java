package com.obterex.sdk.account;

/**
 * The game role bound to the account: its nickname and avatar.
 */
public class FPRole {
    public String nickName;
    public String avatar;

    @Override
    public String toString() {
        return "FPRole{nickName='" + nickName + "', avatar='" + avatar + "'}";
    }
}
