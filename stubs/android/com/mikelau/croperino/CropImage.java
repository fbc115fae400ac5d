// Stand-in for the Croperino library (com.mikelau.croperino): its crop screen, which crops to the asked aspect without a UI.
package com.mikelau.croperino;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import java.io.FileOutputStream;
import java.io.IOException;

/** Cuts the largest centred aspectX:aspectY part out of the image, writes it back and returns RESULT_OK. */
public class CropImage extends Activity {

    static final String IMAGE_PATH = "image-path";
    static final String ASPECT_X = "aspectX";
    static final String ASPECT_Y = "aspectY";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String path = getIntent().getStringExtra(IMAGE_PATH);
        int aspectX = Math.max(1, getIntent().getIntExtra(ASPECT_X, 1));
        int aspectY = Math.max(1, getIntent().getIntExtra(ASPECT_Y, 1));
        Bitmap image = BitmapFactory.decodeFile(path);
        if (image == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        int width = Math.min(image.getWidth(), image.getHeight() * aspectX / aspectY);
        int height = Math.min(image.getHeight(), width * aspectY / aspectX);
        Bitmap cropped = Bitmap.createBitmap(image, (image.getWidth() - width) / 2, (image.getHeight() - height) / 2, width, height);
        try (FileOutputStream out = new FileOutputStream(path)) {
            cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
            setResult(RESULT_OK);
        } catch (IOException e) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
