package com.obterex.sdk.tool.util;

import com.milavia.sdk.base.log.FunLog;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public final class FPIOUtil {

    private FPIOUtil() {
    }

    /**
     * Copies the whole input to the output and closes both; false when the copy fails.
     */
    public static boolean copyStreamToFile(InputStream in, OutputStream out) {
        try {
            byte[] buffer = new byte[8192];
            for (int len; (len = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, len);
            }
            out.flush();
            return true;
        } catch (Exception e) {
            FunLog.w("[FPIOUtil|copyStreamToFile]==> copy failed", e);
            return false;
        } finally {
            close(in, out);
        }
    }

    /**
     * Reads the stream to its end as UTF-8 text and closes it; "" when it cannot be read.
     */
    public static String readString(InputStream in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        return copyStreamToFile(in, out) ? new String(out.toByteArray(), StandardCharsets.UTF_8) : "";
    }

    /**
     * Closes each one that is not null; a failing close does not keep the others open.
     */
    public static void close(Closeable... closeables) {
        for (Closeable closeable : closeables) {
            if (closeable == null) {
                continue;
            }
            try {
                closeable.close();
            } catch (Exception e) {
                FunLog.w("[FPIOUtil|close]==> close failed", e);
            }
        }
    }
}
