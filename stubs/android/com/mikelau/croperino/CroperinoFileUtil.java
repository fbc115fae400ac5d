// Stand-in for the Croperino library (com.mikelau.croperino): its file helpers.
package com.mikelau.croperino;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CroperinoFileUtil {

    public static void verifyStoragePermissions(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
    }

    public static void setupDirectory(Activity activity) {
        new File(Environment.getExternalStorageDirectory(), CroperinoConfig.directory).mkdirs();
    }

    /** The file the camera writes to, the gallery pick is copied to and the crop overwrites. */
    public static File getTempFile() {
        return new File(new File(Environment.getExternalStorageDirectory(), CroperinoConfig.directory), CroperinoConfig.imageName);
    }

    /** Copies the image picked in the gallery into the temp file. */
    public static File newGalleryFile(Intent data, Activity activity) {
        File file = getTempFile();
        try (InputStream in = activity.getContentResolver().openInputStream(data.getData());
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        return file;
    }
}
