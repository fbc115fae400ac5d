/*
 * Lets a user change the insurance on an account and returns the new choice to the caller. The
 * spinner is filled from a list of insurance items, with entries limited by whether the user is
 * foreign, and its selection drives selectedInsuranceId and whether a number may be typed. On
 * submit the number is checked and an update request is sent; on success the stored account values
 * are updated when the edited user is the signed-in one, and the activity finishes with RESULT_OK.
 */
package ir.bravalia.shafadoc;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.List;

import ir.bravalia.shafadoc.Utils.AppUtils;
import ir.bravalia.shafadoc.models.InsuranceItem;

public class EditInsuranceActivity extends AppCompatActivity {

    Spinner insuranceSpinner;
    TextInputLayout insuranceLayout;
    EditText insuranceNumberEdit;
    List<String> insuranceNames;
    List<Integer> insuranceIds;
    /**
     * selectedInsuranceId follows the spinner and stays 0 until an item is selected; insuranceId
     * is the starting value from the intent.
     */
    int selectedInsuranceId, insuranceId;
    String insuranceNum;
    boolean isForeigner;
    long userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_insurance);
        // The window takes the full width and only the height its content needs.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        insuranceSpinner = findViewById(R.id.insurance_spinner);
        insuranceLayout = findViewById(R.id.edittxt_insur);
        insuranceNumberEdit = insuranceLayout.getEditText();
        userId = getIntent().getLongExtra("userId", 0);
        insuranceId = getIntent().getIntExtra("insuranceId", 0);
        isForeigner = getIntent().getBooleanExtra("isForeigner", false);
        insuranceNum = getIntent().getStringExtra("insuranceNum");
        // Both ids are required; with either missing the activity closes, and the return keeps the
        // rest of setup from running.
        if (userId == 0 || insuranceId == 0) {
            finish();
            return;
        }
        insuranceNumberEdit.setText(insuranceNum);
        insuranceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // insuranceIds and insuranceNames are parallel lists, so the spinner position maps
                // straight to an id.
                selectedInsuranceId = insuranceIds.get(position);
                // These insurances need no insurance number
                if (selectedInsuranceId == 1 || selectedInsuranceId == 4 || selectedInsuranceId == 71) {
                    insuranceNumberEdit.setEnabled(false);
                    // Clearing the text keeps a stale number from being sent with an insurance
                    // that takes none.
                    insuranceNumberEdit.setText("");
                }
                else
                    insuranceNumberEdit.setEnabled(true);
                insuranceLayout.setError(null);
                // The layout's second child, when present, is treated as its error view and is
                // hidden along with the cleared error.
                if (insuranceLayout.getChildCount() == 2) {
                    View passwordError = insuranceLayout.getChildAt(1);
                    passwordError.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        findViewById(R.id.edit_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitInsurance();
            }
        });
        loadInsurances();
    }

    private void submitInsurance() {
        // Nothing is sent before any insurance has been selected.
        if (selectedInsuranceId == 0) return;
        boolean dataValid = true;
        // Same id set as in the listener: those ids skip the number check, all others need a
        // non-empty number.
        if (selectedInsuranceId != 1 && selectedInsuranceId != 4 && selectedInsuranceId != 71) {
            if (insuranceNumberEdit.getText().toString().isEmpty()) {
                dataValid = false;
                if (insuranceLayout.getChildCount() == 2) {
                    View passwordError = insuranceLayout.getChildAt(1);
                    passwordError.setVisibility(View.VISIBLE);
                }
                insuranceLayout.setError("شماره بیمه را وارد کنید.");
            } else {
                insuranceLayout.setError(null);
                if (insuranceLayout.getChildCount() == 2) {
                    View passwordError = insuranceLayout.getChildAt(1);
                    passwordError.setVisibility(View.GONE);
                }
            }
        } else {
            insuranceLayout.setError(null);
            if (insuranceLayout.getChildCount() == 2) {
                View passwordError = insuranceLayout.getChildAt(1);
                passwordError.setVisibility(View.GONE);
            }
        }
        if (dataValid) {
            (findViewById(R.id.progressBar)).setVisibility(View.VISIBLE);
            findViewById(R.id.content).setVisibility(View.GONE);
            ApiClient.updateInsurance(new ResponseCallback<String>() {
                @Override
                public void onError(String message) {
                    AppUtils.showToast(EditInsuranceActivity.this,
                            getResources().getString(R.string.network_problem));
                    (findViewById(R.id.progressBar)).setVisibility(View.GONE);
                    findViewById(R.id.content).setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(String result) {
                    // Only a body of exactly true counts as success; any other body shows the
                    // failure toast.
                    if (result.equals("true")) {
                        SharedPreferences preferences = getSharedPreferences("account", MODE_PRIVATE);
                        // The stored account copy is updated only when the edited user is the one
                        // saved in the account preferences.
                        if (preferences.getLong("id", 0) == userId) {
                            SharedPreferences.Editor editor = getSharedPreferences("account", Context.MODE_PRIVATE).edit();
                            editor.putInt("insur", selectedInsuranceId);
                            editor.putString("insur_num", insuranceNumberEdit.getText().toString());
                            editor.apply();
                        }
                        // The caller receives the chosen id and number through the result intent.
                        Intent resultIntent = new Intent();
                        resultIntent.putExtra("insuranceId", selectedInsuranceId);
                        resultIntent.putExtra("insuranceNumber", insuranceNumberEdit.getText().toString());
                        setResult(RESULT_OK, resultIntent);
                        finish();
                    } else {
                        (findViewById(R.id.progressBar)).setVisibility(View.GONE);
                        findViewById(R.id.content).setVisibility(View.VISIBLE);
                        AppUtils.showToast(EditInsuranceActivity.this, "ویرایش بیمه موفقیت آمیز نبود!");
                    }
                }
            }, "EditInsuranceActivity", userId, selectedInsuranceId + "", insuranceNumberEdit.getText().toString(), -1);
        }
    }

    /**
     * Fills the spinner from AppUtils.loadInsuranceItems; when that returns null the method stops,
     * and the callback's onSuccess runs it again to read the list.
     */
    public void loadInsurances() {
        List<InsuranceItem> insuranceItems = AppUtils.loadInsuranceItems(new ResponseCallback<Void>() {
            @Override
            public void onError(String message) {
                AppUtils.showToast(EditInsuranceActivity.this,
                        getResources().getString(R.string.network_problem));
            }

            @Override
            public void onSuccess(Void result) {
                loadInsurances();
            }
        });
        if (insuranceItems == null) return;
        insuranceIds = new ArrayList<>();
        insuranceNames = new ArrayList<>();
        for (InsuranceItem insuranceItem : insuranceItems) {
            insuranceNames.add(insuranceItem.name);
            insuranceIds.add(insuranceItem.id);
        }
        // Entries are enabled by name: foreign users may pick only names containing اتباع, others
        // only names without it, and disabled rows are drawn grey in the drop-down.
        ArrayAdapter<String> daysAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, insuranceNames) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                TextView tv = (TextView) view;
                if (!isEnabled(position))
                    tv.setTextColor(Color.GRAY);
                else
                    tv.setTextColor(Color.BLACK);
                return view;
            }

            @Override
            public boolean isEnabled(int position) {
                if (isForeigner)
                    return insuranceNames.get(position).contains("اتباع");
                else
                    return !insuranceNames.get(position).contains("اتباع");
            }
        };
        insuranceSpinner.setAdapter(daysAdapter);

        // The current insurance is preselected when it is in the list, e.g. ids [1, 4, 9] with
        // insuranceId 9 select position 2, and the spinner then reports it to the listener, which
        // sets selectedInsuranceId.
        if (insuranceIds.contains(insuranceId))
            insuranceSpinner.setSelection(insuranceIds.indexOf(insuranceId));
    }
}
