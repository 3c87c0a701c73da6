package com.obterex.sdk.notice.api;

import android.util.Base64;

import com.milavia.sdk.base.http.FunRequest;
import com.milavia.sdk.base.log.FunLog;
import com.milavia.sdk.base.utils.FunJson;
import com.milavia.sdk.base.utils.FunMapUtil;
import com.obterex.sdk.notice.FPNoticeSDK;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Builds the notice server's requests: a POST of {"data": Base64(AES/CBC/PKCS5Padding(extra))}.
 * The key and IV are the "apiKey" (16, 24 or 32 bytes) and "apiIV" (16 bytes) of the jsonData
 * the game gave at init.
 */
public final class FPRequestHelper {

    private FPRequestHelper() {
    }

    public static FunRequest.Builder buildAesRequestBuilder(String url, JSONObject extra) {
        Map<String, Object> parameter = FPNoticeSDK.getInstance().parameter;
        String key = FunMapUtil.getString(parameter, "apiKey", "");
        String iv = FunMapUtil.getString(parameter, "apiIV", "");
        JSONObject body = new JSONObject();
        FunJson.put(body, "data", encrypt(extra.toString(), key, iv));
        return new FunRequest.Builder(url).json(body.toString());
    }

    /**
     * A key or IV of a wrong length gives "", which the server refuses.
     */
    private static String encrypt(String src, String key, String iv) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
            return Base64.encodeToString(cipher.doFinal(src.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            FunLog.w("[FPRequestHelper|encrypt] failed, check apiKey and apiIV", e);
            return "";
        }
    }
}
