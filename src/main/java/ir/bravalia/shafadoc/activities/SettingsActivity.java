/*
 * Shows the settings screen. The profile and sub-user rows open only for a logged-in account and
 * otherwise offer a login snackbar, while the default-city row opens the city picker. The label
 * under that row is filled by getCities, which looks up the saved cityId in the cities list from
 * Utils. It runs again on each resume, so a city chosen in the picker shows on return.
 */
package ir.bravalia.shafadoc.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import com.google.android.material.snackbar.Snackbar;

import ir.bravalia.shafadoc.Models.CitiesModel;
import ir.bravalia.shafadoc.R;
import ir.bravalia.shafadoc.Utils.Utils;
import ir.bravalia.shafadoc.interfaces.AsyncResponse;

import java.util.List;
import java.util.concurrent.Callable;

public class SettingsActivity extends BaseActivity {
    CoordinatorLayout coordinatorLayout;
    TextView cityTextView;
    /**
     * preferences holds cityId, and user is the account store whose logged flag gates the profile
     * screens.
     */
    SharedPreferences preferences;
    SharedPreferences user;
    List<CitiesModel> citiesModels;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("تنظیمات");
        setSupportActionBar(toolbar);
        coordinatorLayout = findViewById(R.id.activity_settings);
        cityTextView = findViewById(R.id.city_text);
        preferences = getSharedPreferences("preferences", MODE_PRIVATE);
        user = getSharedPreferences("account", MODE_PRIVATE);

        // Opens the profile only when logged is true. A missing flag counts as logged out and
        // shows a snackbar whose action opens LoginActivity.
        findViewById(R.id.edit_profile_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (user.getBoolean("logged", false))
                    startActivity(new Intent(SettingsActivity.this, ProfileActivity.class));
                else {
                    Utils.customSnackBar(SettingsActivity.this, coordinatorLayout, "برای ادامه به حساب کاربری خود وارد شوید و یا ثبت نام کنید.", Snackbar.LENGTH_LONG, "ورود/ثبت\u200cنام", new Callable<Object>() {
                        @Override
                        public Object call() throws Exception {
                            startActivity(new Intent(SettingsActivity.this, LoginActivity.class));
                            return null;
                        }
                    });
                }
            }
        });
        // Same gate as the profile row, here for the sub-user screen.
        findViewById(R.id.sub_user_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (user.getBoolean("logged", false))
                    startActivity(new Intent(SettingsActivity.this, SubUserActivity.class));
                else {
                    Utils.customSnackBar(SettingsActivity.this, coordinatorLayout, "برای ادامه به حساب کاربری خود وارد شوید و یا ثبت نام کنید.", Snackbar.LENGTH_LONG, "ورود/ثبت\u200cنام", new Callable<Object>() {
                        @Override
                        public Object call() throws Exception {
                            startActivity(new Intent(SettingsActivity.this, LoginActivity.class));
                            return null;
                        }
                    });
                }
            }
        });
        findViewById(R.id.default_city_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingsActivity.this, SelectCityActivity.class));
            }
        });
        getCities();
    }

    /**
     * Utils.getCities may return null, and its onResponse callback calls this method again, so the
     * label is filled once that response arrives. An "all" entry with id 0 is put first, and a
     * missing cityId reads as 0, so having no saved city shows that entry. A stored -1 leaves the
     * label as it is. Any other id is matched by a linear scan, the first match sets the text, and
     * nothing changes if none matches.
     */
    private void getCities() {
        citiesModels = Utils.getCities(new AsyncResponse<Void>() {
            @Override
            public void onResponse(Void response) {
                getCities();
            }

            @Override
            public void onErrorResponse(String message) {

            }
        });

        if (citiesModels == null) {
            return;
        }
        CitiesModel citiesModel = new CitiesModel();
        citiesModel.id = 0;
        citiesModel.name = "همه";
        citiesModels.add(0, citiesModel);
        int cityId = preferences.getInt("cityId", 0);
        if (cityId == -1)
            return;
        for (int i = 0; i < citiesModels.size(); i++) {
            CitiesModel model = citiesModels.get(i);
            if (model.id == cityId) {
                cityTextView.setText(model.name);
                break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the city label, for example after returning from SelectCityActivity.
        getCities();
    }

    @Override
    String getTAG() {
        // Gives BaseActivity no tag for this screen.
        return null;
    }
}
