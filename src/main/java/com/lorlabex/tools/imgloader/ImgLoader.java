package com.lorlabex.tools.imgloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.ThreadUtil;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Description: 图片加载
 * <p>
 * ImgLoader.load(source)...into(view). The source is "android_asset://path" (app assets),
 * "http://..." or "https://..." (downloaded), or else a file path. Reading and decoding run on a
 * worker thread; the view is set on the UI thread. A load that fails leaves the view as it was.
 */
public final class ImgLoader {

    private static final String TAG = "[sdk-log-tools]";
    private static final String ASSET_PREFIX = "android_asset://";

    // 内存缓存: at most 1/16 of the heap, counted in KB. Keyed by source and size.
    private static final LruCache<String, Bitmap> sMemoryCache =
            new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 16)) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount() / 1024;
                }
            };

    private final String mSource;
    private boolean mSkipMemoryCache;
    private int mSize;
    private boolean mAsDrawable;
    private boolean mAutoMirrored;

    private ImgLoader(String source) {
        this.mSource = source;
    }

    public static ImgLoader load(String url) {
        return new ImgLoader(url);
    }

    /**
     * Neither reads from nor writes to the memory cache.
     */
    public ImgLoader skipMemoryCache() {
        this.mSkipMemoryCache = true;
        return this;
    }

    /**
     * Scales the image down so that its longer side is at most maxSide pixels; a smaller image is
     * kept as it is. 0 or less means no scaling (the default).
     */
    public ImgLoader size(int maxSide) {
        this.mSize = maxSide;
        return this;
    }

    /**
     * The image is set as the view's background, for any kind of view.
     */
    public ImgLoader asDrawable() {
        this.mAsDrawable = true;
        return this;
    }

    /**
     * The default: an ImageView gets the image as its bitmap (so its scale type applies), any
     * other view as its background.
     */
    public ImgLoader asBitmap() {
        this.mAsDrawable = false;
        return this;
    }

    /**
     * In a right-to-left layout the image is shown mirrored.
     */
    public ImgLoader autoMirrored() {
        this.mAutoMirrored = true;
        return this;
    }

    public void into(final View view) {
        final String key = mSource + "#" + mSize;
        if (!mSkipMemoryCache) {
            final Bitmap cached = sMemoryCache.get(key);
            if (cached != null) {
                ThreadUtil.runOnUI(() -> show(view, cached));
                return;
            }
        }

        ThreadUtil.start(() -> {
            final Bitmap bitmap = decode();
            if (bitmap == null) {
                return;
            }
            if (!mSkipMemoryCache) {
                sMemoryCache.put(key, bitmap);
            }
            ThreadUtil.runOnUI(() -> show(view, bitmap));
        });
    }

    private void show(View view, Bitmap bitmap) {
        BitmapDrawable drawable = new BitmapDrawable(view.getResources(), bitmap);
        drawable.setAutoMirrored(mAutoMirrored);
        if (!mAsDrawable && view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(drawable);
        } else {
            view.setBackground(drawable);
        }
    }

    /**
     * Worker thread. Returns null (and logs) when the source can't be read or is not an image.
     */
    private Bitmap decode() {
        try {
            byte[] data = readSource();

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            int longer = Math.max(options.outWidth, options.outHeight);
            if (longer <= 0) {
                KGLog.w(TAG, "[ImgLoader|decode]==> not an image: " + mSource);
                return null;
            }

            // Subsample by powers of 2 while the result stays at least mSize, so the exact scaling
            // below starts from a smaller bitmap.
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            if (mSize > 0) {
                while (longer / (options.inSampleSize * 2) >= mSize) {
                    options.inSampleSize *= 2;
                }
            }
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            if (bitmap == null) {
                KGLog.w(TAG, "[ImgLoader|decode]==> decode failed: " + mSource);
                return null;
            }

            int side = Math.max(bitmap.getWidth(), bitmap.getHeight());
            if (mSize > 0 && side > mSize) {
                float scale = (float) mSize / side;
                int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
                int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
                if (scaled != bitmap) {
                    bitmap.recycle();
                }
                bitmap = scaled;
            }
            return bitmap;
        } catch (Exception | OutOfMemoryError e) {
            KGLog.w(TAG, "[ImgLoader|decode]==> load failed: " + mSource, e);
            return null;
        }
    }

    private byte[] readSource() throws IOException {
        if (mSource == null || mSource.isEmpty()) {
            throw new IOException("empty image source");
        }

        if (mSource.startsWith(ASSET_PREFIX)) {
            return readAll(KGTools.getAppContext().getAssets().open(mSource.substring(ASSET_PREFIX.length())));
        }

        if (mSource.startsWith("http://") || mSource.startsWith("https://")) {
            HttpURLConnection conn = (HttpURLConnection) new URL(mSource).openConnection();
            try {
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                int code = conn.getResponseCode();
                if (code < 200 || code >= 300) {
                    throw new IOException("HTTP " + code + " for " + mSource);
                }
                return readAll(conn.getInputStream());
            } finally {
                conn.disconnect();
            }
        }

        return readAll(new FileInputStream(mSource));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] buff = new byte[8192];
            int length;
            while ((length = in.read(buff)) != -1) {
                buffer.write(buff, 0, length);
            }
            return buffer.toByteArray();
        } finally {
            in.close();
        }
    }
}
