package com.lorlabex.tools.http;

import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.ThreadUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Description: 网络请求 builder (HttpURLConnection)
 * <p>
 * Set it up with the chained setters, then start(): the request runs on a worker thread and the
 * callback gets the result on the UI thread, or on the worker thread after backOnThread().
 */
public final class KGRequest {

    private static final String TAG = "[sdk-log-tools]";

    private String mUrl;
    // With neither get() nor post() the request is a POST: IapApi.iapProducts sends its JSON body
    // without choosing.
    private String mMethod = "POST";
    private final Map<String, String> mHeaders = new LinkedHashMap<>();
    private KGRequestBody mBody;
    private int mTimeout = 10000;
    private List<String> mBackupUrls;
    private int mRetryCount;
    private boolean mBackOnThread;
    private Callback mCallback;

    public KGRequest url(String url) {
        this.mUrl = url;
        return this;
    }

    /**
     * The main URL as set by url(String), even when a backup URL gave the answer.
     */
    public String url() {
        return mUrl;
    }

    /**
     * A GET sends no body: the body's form fields go into the query string.
     */
    public KGRequest get() {
        this.mMethod = "GET";
        return this;
    }

    public KGRequest post() {
        this.mMethod = "POST";
        return this;
    }

    /**
     * A Content-Type set here replaces the one the body would give.
     */
    public KGRequest addHeader(String name, String value) {
        mHeaders.put(name, value);
        return this;
    }

    public KGRequest body(KGRequestBody body) {
        this.mBody = body;
        return this;
    }

    /**
     * Connect timeout and read timeout, each in milliseconds, per attempt. Default 10 s.
     */
    public KGRequest timeout(int millis) {
        this.mTimeout = millis;
        return this;
    }

    /**
     * Tried in order once the main URL fails with no answer or a 5xx; null and empty entries are
     * skipped.
     */
    public KGRequest backupUrls(List<String> urls) {
        this.mBackupUrls = urls;
        return this;
    }

    /**
     * How many more times each URL is tried after it fails with no answer or a 5xx. Default 0.
     */
    public KGRequest retryCount(int count) {
        this.mRetryCount = Math.max(0, count);
        return this;
    }

    /**
     * Delivers the callback on the worker thread instead of the UI thread.
     */
    public KGRequest backOnThread() {
        this.mBackOnThread = true;
        return this;
    }

    public KGRequest callback(Callback callback) {
        this.mCallback = callback;
        return this;
    }

    public void start() {
        ThreadUtil.start(this::execute);
    }

    // 工作线程: main URL first, then the backups, each tried 1 + retryCount times
    private void execute() {
        List<String> urls = new ArrayList<>();
        urls.add(mUrl);
        if (mBackupUrls != null) {
            for (String backup : mBackupUrls) {
                if (backup != null && !backup.isEmpty()) {
                    urls.add(backup);
                }
            }
        }

        KGResponse response = null;
        tryUrls:
        for (String url : urls) {
            for (int attempt = 0; attempt <= mRetryCount; attempt++) {
                response = call(url);
                // Only "no answer" and server errors are worth another try; a 4xx would repeat.
                if (response.code() != -1 && response.code() < 500) {
                    break tryUrls;
                }
                KGLog.w(TAG, "[KGRequest|execute]==> attempt failed: " + response);
            }
        }

        final KGResponse result = response;
        final boolean success = result.code() >= 200 && result.code() < 300;
        Runnable deliver = new Runnable() {
            @Override
            public void run() {
                if (mCallback == null) {
                    return;
                }
                if (success) {
                    mCallback.onResponse(result);
                } else {
                    mCallback.onError(result);
                }
            }
        };
        if (mBackOnThread) {
            deliver.run();
        } else {
            ThreadUtil.runOnUI(deliver);
        }
    }

    /**
     * One attempt on one URL. Never throws: a failure without an HTTP answer gives code -1.
     */
    private KGResponse call(String url) {
        boolean isGet = "GET".equals(mMethod);
        HttpURLConnection conn = null;
        try {
            String target = url;
            if (isGet && mBody != null) {
                String query = mBody.formString();
                if (!query.isEmpty()) {
                    target = url + (url.indexOf('?') >= 0 ? '&' : '?') + query;
                }
            }
            KGLog.d(TAG, "[KGRequest|call]==> " + mMethod + " " + url);

            conn = (HttpURLConnection) new URL(target).openConnection();
            conn.setRequestMethod(mMethod);
            conn.setConnectTimeout(mTimeout);
            conn.setReadTimeout(mTimeout);
            conn.setUseCaches(false);

            byte[] payload = (!isGet && mBody != null) ? mBody.bytes() : null;
            // The body's type goes first so that a caller's own Content-Type header replaces it.
            if (payload != null) {
                conn.setRequestProperty("Content-Type", mBody.contentType());
            }
            for (Map.Entry<String, String> header : mHeaders.entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
            if (payload != null) {
                conn.setDoOutput(true);
                conn.setFixedLengthStreamingMode(payload.length);
                OutputStream out = conn.getOutputStream();
                try {
                    out.write(payload);
                } finally {
                    out.close();
                }
            }

            int code = conn.getResponseCode();
            // getInputStream throws for 4xx/5xx; their body (if any) is in the error stream.
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String body = readText(in);
            KGLog.d(TAG, "[KGRequest|call]==> " + code + " " + url);
            return new KGResponse(url, code, conn.getResponseMessage(), body);
        } catch (Exception e) {
            KGLog.w(TAG, "[KGRequest|call]==> request failed: " + mMethod + " " + url, e);
            return new KGResponse(url, -1, e.toString(), "");
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static String readText(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] buff = new byte[4096];
            int length;
            while ((length = in.read(buff)) != -1) {
                buffer.write(buff, 0, length);
            }
            return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }
}
