// A stand-in for APKExpansionSupport of Google's APK-expansion zip library
// (com.android.vending.expansion.zipfile), because that library is not served here. It finds the
// expansion files where Android keeps them, in the app's OBB directory
// (context.getObbDir(), else <external storage>/Android/obb/<package>/ when the context has none):
// main.<mainVersion>.<package>.obb and patch.<patchVersion>.<package>.obb (a version of 0 or less
// means none of that kind).
package com.android.vending.expansion.zipfile;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class APKExpansionSupport {

    private APKExpansionSupport() {
    }

    /**
     * The main and patch files that exist, main first, opened as one ZipResourceFile whose patch
     * entries win; null when neither exists.
     */
    public static ZipResourceFile getAPKExpansionZipFile(Context context, int mainVersion, int patchVersion)
            throws IOException {
        String packageName = context.getPackageName();
        File obbDir = context.getObbDir();
        if (obbDir == null) {
            obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + packageName);
        }
        List<File> files = new ArrayList<>();
        if (mainVersion > 0) {
            addIfFile(files, new File(obbDir, "main." + mainVersion + "." + packageName + ".obb"));
        }
        if (patchVersion > 0) {
            addIfFile(files, new File(obbDir, "patch." + patchVersion + "." + packageName + ".obb"));
        }
        return files.isEmpty() ? null : new ZipResourceFile(files);
    }

    private static void addIfFile(List<File> files, File file) {
        if (file.isFile()) {
            files.add(file);
        }
    }
}
