/*
 * Creates files in app-specific external storage and exposes them as content URIs through
 * FileProvider.
 */
package com.dalmeria.inevent.helper;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.IOException;

public class FileProviderHelper {

    public static Uri getUri(Context context, File file) {
        // The authority must match a provider declared in the manifest as the package name plus
        // .fileprovider.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    public static File createFile(Context context, String storageDirectory, String fileExtension) {
        // getExternalFilesDir can return null when storage is unavailable. createTempFile then
        // falls back to the system temp directory.
        File storageDir = context.getExternalFilesDir(storageDirectory);
        if (storageDir != null && !storageDir.exists()) {
            storageDir.mkdirs();
        }
        File file = null;
        try {
            // The name is "file", then random digits, then fileExtension, so pass the extension
            // with its dot, as in ".jpg". Returns null if creation fails.
            file = File.createTempFile("file", fileExtension, storageDir);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }
}
