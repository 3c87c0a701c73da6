// A stand-in for ZipResourceFile of Google's APK-expansion zip library
// (com.android.vending.expansion.zipfile), because that library is not served here. It reads
// entries from a list of zip files with java.util.zip; a later file patches (wins over) an earlier
// one.
package com.android.vending.expansion.zipfile;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class ZipResourceFile {

    private final List<File> files;

    ZipResourceFile(List<File> files) throws IOException {
        this.files = new ArrayList<>(files);
        // fail now, as opening the expansion files would, when one is no zip
        for (File file : this.files) {
            new ZipFile(file).close();
        }
    }

    /**
     * A stream over the entry at assetPath from the last file that has it, or null when none
     * has; closing the stream closes the zip file it reads.
     */
    public InputStream getInputStream(String assetPath) throws IOException {
        for (int i = files.size() - 1; i >= 0; i--) {
            ZipFile zip = new ZipFile(files.get(i));
            ZipEntry entry = zip.getEntry(assetPath);
            if (entry == null || entry.isDirectory()) {
                zip.close();
                continue;
            }
            try {
                return new FilterInputStream(zip.getInputStream(entry)) {
                    @Override
                    public void close() throws IOException {
                        try {
                            super.close();
                        } finally {
                            zip.close();
                        }
                    }
                };
            } catch (IOException | RuntimeException e) {
                zip.close();
                throw e;
            }
        }
        return null;
    }
}
