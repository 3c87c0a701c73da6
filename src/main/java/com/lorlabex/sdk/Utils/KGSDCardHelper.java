package com.lorlabex.sdk.Utils;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.lorlabex.tools.KGTools;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The mounted storage volumes that the app can write to, with their free space.
 */
public final class KGSDCardHelper {

    private KGSDCardHelper() {
    }

    /**
     * One entry per mounted volume (the primary external storage and removable cards), found
     * through the app's own folder on each.
     */
    public static List<SDCardInfo> getSDCardInfo() {
        List<SDCardInfo> infos = new ArrayList<>();
        Context context = KGTools.getAppContext();
        for (File dir : context.getExternalFilesDirs(null)) {
            if (dir != null && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dir))) {
                StatFs statFs = new StatFs(dir.getPath());
                infos.add(new SDCardInfo(dir.getPath(), statFs.getAvailableBytes()));
            }
        }
        return infos;
    }

    public static class SDCardInfo {
        private final String path;
        private final long availableSize;

        SDCardInfo(String path, long availableSize) {
            this.path = path;
            this.availableSize = availableSize;
        }

        public long getAvailableSize() {
            return availableSize;
        }

        @Override
        public String toString() {
            return path + ": " + availableSize;
        }
    }
}
