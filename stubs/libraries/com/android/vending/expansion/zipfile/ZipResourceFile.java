// Stand-in for the APK expansion zip reader that ships with the cocos2d-x Java library, written for
// this app; holds only what the app calls.
package com.android.vending.expansion.zipfile;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * An OBB file read as a zip archive.
 */
public class ZipResourceFile {
    private final ZipFile zipFile;

    public ZipResourceFile(String zipFileName) throws IOException {
        this.zipFile = new ZipFile(zipFileName);
    }

    /**
     * The content of the entry at assetPath; FileNotFoundException when there is none.
     */
    public InputStream getInputStream(String assetPath) throws IOException {
        ZipEntry entry = zipFile.getEntry(assetPath);
        // A missing entry throws here, while the library's ZipResourceFile returns null instead.
        if (entry == null)
            throw new FileNotFoundException(assetPath + " is not in " + zipFile.getName());
        return zipFile.getInputStream(entry);
    }

    public void close() throws IOException {
        zipFile.close();
    }
}
