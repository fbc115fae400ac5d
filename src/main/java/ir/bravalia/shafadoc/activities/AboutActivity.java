package ir.bravalia.shafadoc.activities;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import ir.bravalia.shafadoc.BuildConfig;
import ir.bravalia.shafadoc.R;
import ir.bravalia.shafadoc.Utils.Utils;

/** About the app: its name, version and a short description. */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("درباره ما");
        setSupportActionBar(toolbar);
        ((TextView) findViewById(R.id.version_text)).setText("نسخه " + Utils.convertNumberToPersian(BuildConfig.VERSION_NAME));
    }
}
