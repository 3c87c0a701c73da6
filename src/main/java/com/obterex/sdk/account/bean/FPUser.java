/*
 * Holds the account the server returns after a login, bind or session check. fromJson reads
 * fp_uid, session_key, user_display_name and the bind_info array, and returns null when the uid or
 * session key is missing. toJson writes the same keys back out, with each binding serialized by
 * BindInfo. getBindInfo looks up a binding by its type code.
 */
package com.obterex.sdk.account.bean;

import com.milavia.sdk.base.utils.FunJson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The logged-in account as the account server gives it:
 * {fp_uid, session_key, user_display_name, bind_info: [{type, display_name}]}.
 */
public class FPUser {
    public long fpUid;
    public String sessionKey;
    public String userDisplayName;
    /**
     * Starts as an empty list so getBindInfo can loop over a user built without fromJson.
     */
    public List<BindInfo> bindInfo = new ArrayList<>();

    /**
     * What the account is bound to: a phone (101), an e-mail (102), WeChat (11).
     */
    public static class BindInfo implements FunJson.JsonSerialization<BindInfo> {
        public int type;
        public String displayName;

        @Override
        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            FunJson.put(json, "type", type);
            FunJson.put(json, "display_name", displayName);
            return json;
        }

        @Override
        public BindInfo fromJson(JSONObject json) {
            BindInfo info = new BindInfo();
            info.type = FunJson.optInt(json, "type");
            info.displayName = FunJson.optString(json, "display_name");
            return info;
        }

        @Override
        public boolean isLegal() {
            return type != 0;
        }
    }

    /**
     * The binding of that type, or null.
     */
    public BindInfo getBindInfo(int type) {
        // Returns the first entry of the type, so a later entry with the same type is never
        // returned.
        for (BindInfo info : bindInfo) {
            if (info.type == type) {
                return info;
            }
        }
        return null;
    }

    /**
     * The user in that JSON, or null when it has no fp_uid or session_key.
     */
    public static FPUser fromJson(JSONObject json) {
        FPUser user = new FPUser();
        user.fpUid = FunJson.optLong(json, "fp_uid");
        user.sessionKey = FunJson.optString(json, "session_key");
        user.userDisplayName = FunJson.optString(json, "user_display_name");
        user.bindInfo = FunJson.toList(FunJson.optJArray(json, "bind_info"), new BindInfo());
        // For example, fp_uid 0 or session_key "" yields null, and FPAccountAPI.post then answers
        // -1000 with "unreadable data".
        return user.fpUid == 0 || user.sessionKey.isEmpty() ? null : user;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        FunJson.put(json, "fp_uid", fpUid);
        FunJson.put(json, "session_key", sessionKey);
        FunJson.put(json, "user_display_name", userDisplayName);
        // Uses the bind_info key that fromJson reads, so this output can be parsed back by
        // fromJson.
        FunJson.put(json, "bind_info", FunJson.toJArray(FunJson.toString(bindInfo)));
        return json;
    }

    @Override
    public String toString() {
        // The session key is left out of this string.
        return "FPUser{fpUid=" + fpUid + ", userDisplayName='" + userDisplayName + "'}";
    }
}
