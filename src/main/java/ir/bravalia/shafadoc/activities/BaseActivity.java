package ir.bravalia.shafadoc.activities;

import androidx.appcompat.app.AppCompatActivity;

import ir.bravalia.shafadoc.application.AppController;

/** A screen whose server calls carry its tag; they are cancelled when it finishes. */
public abstract class BaseActivity extends AppCompatActivity {

    abstract String getTAG();

    @Override
    public void finish() {
        AppController.getInstance().removeFromRequestQueue(getTAG());
        super.finish();
    }
}
