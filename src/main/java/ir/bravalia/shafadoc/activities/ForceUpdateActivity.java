package ir.bravalia.shafadoc.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import ir.bravalia.shafadoc.Helper.HandleAppStores;
import ir.bravalia.shafadoc.R;
import ir.bravalia.shafadoc.Utils.Utils;

/**
 * Shown when the server says this version is no longer supported: the only way on is the
 * update. MainActivity opens it in a new, cleared task, so back leaves the app.
 */
public class ForceUpdateActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_force_update);
        findViewById(R.id.update_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    startActivity(HandleAppStores.showView(Intent.ACTION_VIEW, HandleAppStores.URL_STORE_TYPE + getPackageName(), HandleAppStores.PACKAGE_TYPE));
                } catch (ActivityNotFoundException e) {
                    Utils.customToast(ForceUpdateActivity.this, HandleAppStores.ERROR_MESSAGE_TYPE);
                }
            }
        });
    }
}
