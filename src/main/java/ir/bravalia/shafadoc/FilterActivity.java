/*
 * Shows a filter screen that starts from the filter values in its intent extras and returns the
 * user's choices through setResult. onCreate reads the selected and visible type codes and the
 * sorting flags, and sets up the type check boxes. loadCities then gets the city list, and
 * setupCitySpinner wires the city switch and the spinner. The check boxes share selectedTypes, a
 * string of their tags. The city controls share selectedCityId, which stays 0 while no city is
 * chosen.
 */
package ir.bravalia.shafadoc;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;

import androidx.appcompat.widget.AppCompatSpinner;

import java.util.ArrayList;
import java.util.List;

import ir.bravalia.shafadoc.Utils.AppUtils;
import ir.bravalia.shafadoc.model.City;

public class FilterActivity extends BaseActivity {
    AppCompatSpinner citySpinner;
    List<City> cities;
    List<String> cityNames;
    /**
     * City id sent back as the "city" extra; 0 means the city filter is off.
     */
    int selectedCityId = 0;
    Switch cityCheck;
    /**
     * Joined tags of the checked type boxes, e.g. "13" when the boxes tagged 1 and 3 are checked.
     */
    String selectedTypes;
    /**
     * Type tags that may be shown; a check box whose tag is not contained here is hidden.
     */
    String visibleTypes;
    private Switch distanceSwitch;
    private Switch reserveTimeSwitch;

    public FilterActivity() {
        this.cityNames = new ArrayList();
    }

    /**
     * Switching on fills the spinner with cityNames and preselects the first city's id. Switching
     * off empties the spinner, disables it and resets the id to 0. With an empty city list,
     * switching on changes nothing.
     */
    CompoundButton.OnCheckedChangeListener cityCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                if (!cities.isEmpty()) {
                    citySpinner.setEnabled(true);
                    citySpinner.setAdapter(new ArrayAdapter<>(FilterActivity.this, R.layout.row_layout_spinner, cityNames));
                    selectedCityId = cities.get(0).id;
                }
            } else {
                citySpinner.setAdapter(new ArrayAdapter<>(FilterActivity.this,
                        R.layout.row_layout_spinner, new ArrayList<String>()));
                citySpinner.setEnabled(false);
                selectedCityId = 0;
            }

        }
    };

    @Override
    String getPageName() {
        return null;
    }

    /**
     * Adds or removes a box's tag in selectedTypes. Checking tag 2 with "13" gives "132", and
     * unchecking tag 1 then gives "32". The contains test stops a tag being appended twice.
     */
    CompoundButton.OnCheckedChangeListener typeCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                if (!selectedTypes.contains(buttonView.getTag() + ""))
                    selectedTypes += buttonView.getTag();
            } else
                selectedTypes = selectedTypes.replace(buttonView.getTag() + "", "");
        }
    };

    private void loadCities() {
        // Returns null while the cities are still loading; the callback retries once they are available.
        cities = AppUtils.getCities(new ResponseCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                // Runs loadCities again so the list, now available, is read and the spinner set
                // up.
                loadCities();
            }

            @Override
            public void onError(String error) {

            }
        });

        // The spinner is set up only once a non-null list comes back; while it is null, the
        // callback above takes over.
        if (this.cities != null)
            setupCitySpinner();
    }

    /**
     * Needs cities to be non-null; it fills cityNames, restores a city passed in the "city" extra
     * and installs the selection listener.
     */
    private void setupCitySpinner() {
        citySpinner.setEnabled(false);

        // Attached before setChecked below, so checking the switch fills the spinner's adapter
        // before setSelection runs on it.
        cityCheck.setOnCheckedChangeListener(cityCheckListener);

        cityNames.clear();
        for (int i = 0; i < cities.size(); i++)
            cityNames.add(cities.get(i).name.toString());

        // The extra holds a city id and is compared with City.id; 0 leaves the city filter off.
        int selectedCityIndex = getIntent().getIntExtra("city", 0);
        if (selectedCityIndex != 0) {
            cityCheck.setChecked(true);
            citySpinner.setEnabled(true);
            // Finds the position of the matching id; if none matches, the first city preselected
            // by cityCheckListener stays.
            for (int i = 0; i < cities.size(); i++) {
                if (cities.get(i).id == selectedCityIndex) {
                    citySpinner.setSelection(i);
                    break;
                }
            }
        }

        citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Selections only count while the switch is on, so selectedCityId stays 0
                // otherwise.
                if (cityCheck.isChecked())
                    selectedCityId = cities.get(position).id;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter);

        Typeface font = b.g.e.c.f.b(this, R.font.iransansfont);
        distanceSwitch = findViewById(R.id.distance);
        distanceSwitch.setTypeface(font);

        reserveTimeSwitch = findViewById(R.id.reserve_time);
        reserveTimeSwitch.setTypeface(font);

        selectedTypes = getIntent().getStringExtra("selectedTypes");
        visibleTypes = getIntent().getStringExtra("visibleTypes");
        // The distance switch's checked state is restored only when the caller enabled distance
        // sorting.
        distanceSwitch.setEnabled(getIntent().getBooleanExtra("distanceEnabled", false));
        if (distanceSwitch.isEnabled())
            distanceSwitch.setChecked(getIntent().getBooleanExtra("distanceSorting", false));
        reserveTimeSwitch.setChecked(getIntent().getBooleanExtra("reserveSorting", false));

        // Must run before the check box loop, which calls contains on both strings.
        if (selectedTypes == null)
            selectedTypes = "";
        if (visibleTypes == null)
            visibleTypes = "1234567890";

        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        citySpinner = findViewById(R.id.filter_city_spinner);
        cityCheck = findViewById(R.id.filter_city_check);

        LinearLayout filterContainer = findViewById(R.id.filter_container);
        // When exactly one type is visible, every check box is hidden, since there is nothing to
        // choose between.
        boolean singleChoice = visibleTypes.length() == 1;
        for (int i = 0; i < filterContainer.getChildCount(); i++) {
            View view = filterContainer.getChildAt(i);
            if (view instanceof CheckBox) {
                CheckBox checkBox = (CheckBox) view;
                checkBox.setOnCheckedChangeListener(typeCheckListener);
                // Checking here fires typeCheckListener, attached just above; it leaves
                // selectedTypes unchanged because the tag is already in it.
                if (selectedTypes.contains(String.valueOf(checkBox.getTag())))
                    checkBox.setChecked(true);
                // Hides the check box and the view following it when its type is not visible or only one type is offered.
                if (!visibleTypes.contains(String.valueOf(checkBox.getTag())) || singleChoice) {
                    view.setVisibility(View.GONE);
                    filterContainer.getChildAt(i + 1).setVisibility(View.GONE);
                }

            }
        }

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        // Returns the types, the city id (0 when off) and both sorting flags as RESULT_OK.
        // overridePendingTransition(0, 0) suppresses the closing animation.
        findViewById(R.id.filter_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("selectedTypes", selectedTypes);
                intent.putExtra("city", selectedCityId);
                intent.putExtra("distanceSorting", distanceSwitch.isChecked());
                intent.putExtra("reserveSorting", reserveTimeSwitch.isChecked());
                setResult(Activity.RESULT_OK, intent);
                finish();
                overridePendingTransition(0, 0);
            }
        });

        // Runs last because setupCitySpinner uses citySpinner and cityCheck, both looked up above.
        loadCities();
    }
}
