/*
 * Empties cache folders by walking each one depth first: the folder itself stays, while every file
 * and subfolder under it is deleted. The external cache is touched only while external storage
 * reports mounted.
 */
package com.norrerel.core.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Deletes the files under the app's cache folders.
 */
public class DataCleanManager {

    public static void cleanExternalCache(Context context) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            deleteFilesByDirectory(context.getExternalCacheDir());
        }
    }

    public static void cleanCustomCache(String filePath) {
        deleteFilesByDirectory(new File(filePath));
    }

    private static void deleteFilesByDirectory(File directory) {
        File[] files = directory == null ? null : directory.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Children go first because File.delete fails on a folder that still has entries; a
            // plain file lists as null and the call just returns.
            deleteFilesByDirectory(file);
            file.delete();
        }
    }
}
