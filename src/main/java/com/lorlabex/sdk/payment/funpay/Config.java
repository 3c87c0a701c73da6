/*
 * Holds the payment endpoints and keys that FunPay fills in, and turns them into request URLs for
 * the in-app product list, the store config query and the web pay page. Each builder appends its
 * route to a base address with exactly one joining slash. The pay page URL carries the user id
 * encrypted with AES using encKey and encIV, then Base64-encoded.
 */
package com.lorlabex.sdk.payment.funpay;

import android.text.TextUtils;
import android.util.Base64;

import com.lorlabex.tools.KGLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;

public final class Config {

    public String   lang;
    public String   project;
    public String   source;
    public String   payUrl;
    public String   iapProductsUrl;
    public String   validPayUrl;
    public boolean  isUsedWebViewPay;
    /**
     * Set from the order JSON on each pay call; the raw bytes of these strings serve directly as
     * the AES key and IV.
     */
    public String   encKey;
    public String   encIV;
    /**
     * Product backups already carry the products route added by parseProductListUrl, while pay
     * backups stay bare bases.
     */
    public List<String> productBackupUrls;
    public List<String> payBackupUrls;

    public String getIapProductsUrl() {
        return formatProductsUrl(iapProductsUrl);
    }

    /**
     * A null base becomes "" and yields "/api/sdk/inappproducts"; both "x/" and "x" produce
     * "x/api/sdk/inappproducts".
     */
    private String formatProductsUrl(String url) {
        if(url == null){
            url = "";
        }
        StringBuilder iapProductsUrl = new StringBuilder(url);
        if(url.endsWith("/")){
            iapProductsUrl.append("api/sdk/inappproducts");
        }else{
            iapProductsUrl.append("/api/sdk/inappproducts");
        }
        return iapProductsUrl.toString();
    }

    /**
     * Returns an empty list, never null, for a null or empty array; each entry is passed through
     * formatProductsUrl.
     */
    public List<String> parseProductListUrl(JSONArray jsonArray) {
        List<String> backUpProductUrls = new ArrayList<>();
        if (jsonArray != null && jsonArray.length() > 0) {
            for (int i = 0; i < jsonArray.length(); i++) {
                backUpProductUrls.add(formatProductsUrl(jsonArray.optString(i)));
            }
        }
        return backUpProductUrls;
    }

    public String getIapConfigUrl() {
        StringBuilder sb = new StringBuilder(iapProductsUrl);
        if(iapProductsUrl != null && iapProductsUrl.endsWith("/")){
            sb.append("api/sdk/conf");
        }else{
            sb.append("/api/sdk/conf");
        }
        // Project, device country and source are appended unescaped.
        sb.append("?game_project=");
        sb.append(project);
        sb.append("&country=");
        sb.append(Locale.getDefault().getCountry());
        sb.append("&source=");
        sb.append(source);
        return sb.toString();
    }

    public String getWebUrl(String openid, String orderId) {
        // prefer the pay domain that passed the reachability check
        String webUrl = TextUtils.isEmpty(validPayUrl) ? payUrl : validPayUrl;
        // webUrl must be non-null here; init sets payUrl through optString, which yields "" when
        // the key is missing.
        StringBuilder sb = new StringBuilder(webUrl);
        if(webUrl.endsWith("/")){
            sb.append("sdk/pay");
        }else{
            sb.append("/sdk/pay");
        }
        sb.append("?openid=");
        sb.append(encOpenId(openid));
        sb.append("&oid=");
        sb.append(orderId);
        sb.append("&l=");
        sb.append(lang);
        sb.append("&g=");
        sb.append(project);
        sb.append("&s=");
        sb.append(source);
        return sb.toString();
    }

    /**
     * When encryption fails the byte array is empty, so the openid parameter becomes an empty
     * string.
     */
    private String encOpenId(String openid) {
        byte[] bytes = encToBytes_aes_cbc(openid);
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    private byte[] encToBytes_aes_cbc(String src) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // Key and IV bytes come from String.getBytes in the platform default charset. The key
            // must be 16, 24 or 32 bytes and the IV 16 bytes; otherwise init throws, and the catch
            // below returns an empty array.
            SecretKeySpec skeySpec = new SecretKeySpec(IapUtil.fixNull(encKey).getBytes(), "AES");
            IvParameterSpec ivParameterSpec = new IvParameterSpec(IapUtil.fixNull(encIV).getBytes());
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivParameterSpec);
            return cipher.doFinal(IapUtil.fixNull(src).getBytes());
        } catch (Throwable e) {
            KGLog.w(FunPay.TAG, "Config.encToBytes_aes_cbc error: " + src, e);
        }
        return new byte[0];
    }

}
