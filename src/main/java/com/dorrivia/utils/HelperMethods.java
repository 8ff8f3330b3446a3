package com.dorrivia.utils;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

import java.io.File;
import java.io.IOException;

/**
 * File helpers shared by the viewers and the background tasks: what a status file is, which one is
 * newest, and saving a copy to the gallery folder StorySaver.
 */
public class HelperMethods {

    private Context context;

    public HelperMethods(Context context) {
        this.context = context;
    }

    /**
     * Copies the file under its own name into StorySaver, overwriting an earlier copy, and has the
     * media scanner index the copy.
     */
    public void transfer(File file) {
        File destinationFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/StorySaver/", file.getName());
        try {
            FileUtils.copyFile(file, destinationFile);
            MediaScannerConnection.scanFile(context, new String[]{destinationFile.getAbsolutePath()}, null, null);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static boolean isImage(File file) {
        return file.isFile() && FilenameUtils.isExtension(file.getName().toLowerCase(), new String[]{"jpg", "jpeg", "png"});
    }

    public static boolean isVideo(File file) {
        return file.isFile() && FilenameUtils.isExtension(file.getName().toLowerCase(), new String[]{"mp4", "3gp"});
    }

    /**
     * The most recently modified file in the folder, or null when it is empty, missing or
     * unreadable.
     */
    public static File getLatestFileFromDir(String dirPath) {
        File[] files = new File(dirPath).listFiles();
        File latest = null;
        if (files != null) {
            for (File file : files) {
                if (latest == null || file.lastModified() > latest.lastModified()) {
                    latest = file;
                }
            }
        }
        return latest;
    }
}
