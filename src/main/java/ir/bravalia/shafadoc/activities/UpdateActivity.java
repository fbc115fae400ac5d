/*
 * Prompts the user to update the app. Intent extras choose a direct update link and whether the
 * update is forced. The update button opens that link, or the store page for this package, or a
 * fallback website when no store app can handle it. The back key is ignored.
 */
package ir.bravalia.shafadoc.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import ir.bravalia.shafadoc.R;
import ir.bravalia.shafadoc.Utils.Utils;
import ir.bravalia.shafadoc.application.AppController;

public class UpdateActivity extends AppCompatActivity {

    /**
     * Update link from the "updateUrl" extra; null or empty means use the store.
     */
    String updateUrl = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);
        AppController.getInstance().removeAllRequests();
        ProgressBar bar = (ProgressBar) findViewById(R.id.progressBar);
        updateUrl = getIntent().getStringExtra("updateUrl");
        // With no "force" extra the update counts as forced, and the dismiss button is hidden.
        if (getIntent().getBooleanExtra("force", true)) {
            findViewById(R.id.dismiss_btn).setVisibility(View.GONE);
        }

        findViewById(R.id.dismiss_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.update_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent update;
                // The store intent is checked with resolveActivity first; if no app resolves it,
                // the fallback website is opened instead.
                if (updateUrl == null || updateUrl.isEmpty()) {
                    update = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
                    if (update.resolveActivity(getPackageManager()) == null) {
                        update = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.nobatyar.example"));
                    }
                } else {
                    update = new Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl));
                }
                try {
                    startActivity(update);
                } catch (ActivityNotFoundException e) {
                    Utils.customToast(UpdateActivity.this, "لطفا اپلیکیشنی برای مرور صفحات وب نصب نمایید");
                }
            }
        });
    }

    /**
     * The back key does nothing, so with a forced update the screen can only be left through the
     * update link.
     */
    @Override
    public void onBackPressed() {}
}
