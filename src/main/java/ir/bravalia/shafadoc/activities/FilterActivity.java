/*
 * Shows a filter screen that is opened for a result and returns the chosen filter to its caller.
 * On start it reads the current filter from intent extras, falling back to the saved city id. The
 * user can tick node-type checkboxes, pick a city and a specialty in two child activities, choose
 * a service type and toggle two sorting switches. Ticked node types live in `selectedTypes` as one
 * string of checkbox tags, which a shared listener appends to or strips from. The city label is
 * looked up in the list from `Utils.getCities`, both at start and when the city picker returns.
 */
package ir.bravalia.shafadoc.activities;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import ir.bravalia.shafadoc.Models.CitiesModel;
import ir.bravalia.shafadoc.R;
import ir.bravalia.shafadoc.Utils.Utils;
import ir.bravalia.shafadoc.interfaces.AsyncResponse;

import java.util.List;

public class FilterActivity extends BaseActivity {

    /**
     * Both strings hold checkbox tags joined together, e.g. "38" for tags 3 and 8; `visibleTypes`
     * decides which checkboxes are shown at all.
     */
    String visibleTypes, selectedTypes;
    /**
     * Id 0 matches the catch-all entry that `getCities` appends, so an unset city still resolves
     * to a label.
     */
    int city_id = 0;
    List<CitiesModel> citiesModels;
    /**
     * Both start empty and go back to the caller unchanged unless the specialty picker or the
     * radio group sets them.
     */
    String query = "", serviceType = "";
    TextView cityTextView, specialityTextView;
    private Switch distanceCheckBox, reserveTimeCheckBox;
    String online = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_filter);

        Typeface typeface = ResourcesCompat.getFont(FilterActivity.this, R.font.iransansfont);
        distanceCheckBox = (Switch) findViewById(R.id.distance);
        distanceCheckBox.setTypeface(typeface);
        reserveTimeCheckBox = (Switch) findViewById(R.id.reserve_time);
        reserveTimeCheckBox.setTypeface(typeface);
        SharedPreferences preferences = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        // The intent's "city" extra wins; the default city saved in preferences is used only when
        // that extra is absent.
        city_id = getIntent().getIntExtra("city", preferences.getInt("cityId", 0));

        selectedTypes = getIntent().getStringExtra("selectedTypes");
        visibleTypes = getIntent().getStringExtra("visibleTypes");
        if (getIntent().getStringExtra("online") != null) {
            online = getIntent().getStringExtra("online");
        }
        // The distance switch stays off unless the caller enables it, and only an enabled switch
        // restores the caller's previous checked state.
        distanceCheckBox.setEnabled(getIntent().getBooleanExtra("distanceEnabled", false));
        if (distanceCheckBox.isEnabled())
            distanceCheckBox.setChecked(getIntent().getBooleanExtra("distanceSorting", false));
        reserveTimeCheckBox.setChecked(getIntent().getBooleanExtra("reserveSorting", false));
        if (selectedTypes == null)
            selectedTypes = "";
        // A missing list of visible types shows every tag from 1 to 9 and 0.
        if (visibleTypes == null)
            visibleTypes = "1234567890";
        // Any "0" in the selection hides the specialty row whatever else is ticked, while tag 8
        // hides it only when it is the sole selection.
        if (selectedTypes.equals("8") || selectedTypes.contains("0")) {
            findViewById(R.id.parent_specialty).setVisibility(View.GONE);
        }
        // The empty-visit frame shows for no selection, for exactly "3", or for any selection
        // containing "0"; otherwise both of its views are hidden.
        if (selectedTypes.equals("3") || selectedTypes.contains("0") || selectedTypes.equals("")) {
            findViewById(R.id.empty_visit_frm).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.empty_visit_frm).setVisibility(View.GONE);
            findViewById(R.id.empty_visit_view).setVisibility(View.GONE);
        }

        if (selectedTypes.equals("3")) {
            findViewById(R.id.reserve_type).setVisibility(View.GONE);
        } else {
            findViewById(R.id.reserve_type).setVisibility(View.GONE);
        }
        getWindow().setLayout(MATCH_PARENT, WRAP_CONTENT);

        cityTextView = findViewById(R.id.filter_city_text);
        cityTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(FilterActivity.this, SelectCityActivity.class)
                                .putExtra("saveAsDefault", false),
                        100
                );
            }
        });

        specialityTextView = findViewById(R.id.filter_speciality_text);
        if (getIntent().getStringExtra("speciality") != null) {
            specialityTextView.setText(getIntent().getStringExtra("speciality"));
        }
        specialityTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(FilterActivity.this, SelectSpecialtyActivity.class)
                                .putExtra("saveAsDefault", false),
                        101
                );
            }
        });

        /**
         * Node Type filter
         */
        LinearLayout linearLayout = findViewById(R.id.filter_container);

        // With only one visible type there is nothing to choose, so this flag hides every
        // checkbox.
        boolean first = visibleTypes.length() == 1;

        // Each checkbox is expected to have a sibling view right after it, which is hidden
        // together with the checkbox.
        for (int i = 0; i < linearLayout.getChildCount(); i++) {
            View view = linearLayout.getChildAt(i);
            if (view instanceof CheckBox) {
                CheckBox checkBox = (CheckBox) view;
                // The listener is attached before `setChecked`, so pre-checking a box runs it too;
                // it skips tags already present, so no duplicate is appended.
                checkBox.setOnCheckedChangeListener(nodeTypeOnCheckedChange);
                if (selectedTypes.contains(String.valueOf(checkBox.getTag())))
                    checkBox.setChecked(true);

                if (!visibleTypes.contains(String.valueOf(checkBox.getTag())) || first) {
                    view.setVisibility(View.GONE);
                    linearLayout.getChildAt(i + 1).setVisibility(View.GONE);
                }

                // For a consulting selection or an online consultation, every checkbox is hidden,
                // while its following sibling stays as set above.
                if (selectedTypes.equals("3Consulting") || online.equals("online_consultation")) {
                    view.setVisibility(View.GONE);
                }
            }
        }

        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        // Everything is returned through extras named like the inputs; "title" carries the
        // specialty label currently on screen.
        findViewById(R.id.filter_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("selectedTypes", selectedTypes);
                intent.putExtra("city", city_id);
                intent.putExtra("distanceSorting", distanceCheckBox.isChecked());
                intent.putExtra("reserveSorting", reserveTimeCheckBox.isChecked());
                intent.putExtra("query", query);
                intent.putExtra("serviceType", serviceType);
                intent.putExtra("title", specialityTextView.getText().toString());
                setResult(RESULT_OK, intent);
                FilterActivity.this.finish();
                // Zero animation resources make the close happen without a transition.
                overridePendingTransition(0, 0);
            }
        });
        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radio_group);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Each of the three radio ids maps to a fixed service-type string; any other id
                // leaves `serviceType` as it was.
                RadioButton radioButton = radioGroup.findViewById(checkedId);
                if (radioButton.getId() == R.id.radio1) {
                    serviceType = "مطب-مشاوره";
                }
                if (radioButton.getId() == R.id.radio2) {
                    serviceType = "مطب-حضوری";
                }
                if (radioButton.getId() == R.id.radio3) {
                    serviceType = "مطب";
                }
            }
        });

        getCities();
    }

    /**
     * Ticking appends the tag only when it is not already in the string; unticking removes every
     * occurrence of the tag's text. E.g. with "38" selected, unticking tag 3 leaves "8".
     */
    CompoundButton.OnCheckedChangeListener nodeTypeOnCheckedChange = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                if (!selectedTypes.contains(buttonView.getTag() + ""))
                    selectedTypes += buttonView.getTag();
            } else selectedTypes = selectedTypes.replace(buttonView.getTag() + "", "");

        }
    };

    /**
     * `Utils.getCities` may return null, and its success callback calls this method again, so the
     * label is filled once the list is available. Each non-null list gets an id-0 entry appended,
     * then the entry whose id equals `city_id` supplies the label.
     */
    private void getCities() {
        citiesModels = Utils.getCities(new AsyncResponse<Void>() {
            @Override
            public void onResponse(Void response) {
                getCities();
            }

            @Override
            public void onErrorResponse(String error) {
            }
        });
        if (citiesModels != null) {
            citiesModels.add(new CitiesModel(0, "همه"));
            for (CitiesModel city : citiesModels) {
                if (city.id == city_id)
                    cityTextView.setText(city.name);
            }
        }
    }

    @Override
    String getTAG() {
        // Returns no tag for this screen.
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The city picker answers with "cityId", and a missing value falls back to 0, the
        // catch-all entry. The label is updated only when the city list has already loaded.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            city_id = data.getIntExtra("cityId", 0);
            if (citiesModels != null) {
                for (CitiesModel city : citiesModels) {
                    if (city.id == city_id) {
                        cityTextView.setText(city.name);
                    }
                }
            }
        }
        // The specialty picker returns the search query and a title; the title is shown here and
        // later sent back to the caller as "title".
        if (requestCode == 101 && resultCode == RESULT_OK) {
            query = data.getStringExtra("query");
            specialityTextView.setText(data.getStringExtra("title"));
        }
    }
}
