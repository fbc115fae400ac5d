/*
 * Shows a single image in full screen, taken from one of two intent extras: "image_url1" is passed
 * to Glide as a string source, and "image_url2" is treated as a local file path and wrapped in a
 * file Uri. If both extras are set, both loads target the same ImageView, and the later file load
 * replaces the first request.
 */
package ir.bravalia.shafadoc.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

import ir.bravalia.shafadoc.R;

import java.io.File;

public class ShowImageActivity extends AppCompatActivity {
    ImageView show_image;
    Intent intent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_image);
        intent = getIntent();
        // The view lookup happens inside each branch, so when neither extra is present nothing is
        // loaded and the layout stays empty.
        if (intent.getStringExtra("image_url1") != null) {
            show_image = findViewById(R.id.show_image);

            Glide.with(ShowImageActivity.this)
                    .load(intent.getStringExtra("image_url1"))
                    .into(show_image);
        }
        if(intent.getStringExtra("image_url2") != null) {
            show_image = findViewById(R.id.show_image);

            Glide.with(ShowImageActivity.this)
                    .load(Uri.fromFile(new File(intent.getStringExtra("image_url2"))))
                    .into(show_image);

        }
    }
}
