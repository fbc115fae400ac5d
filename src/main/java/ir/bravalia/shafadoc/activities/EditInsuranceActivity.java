/*
 * Edits a user's insurance type and number in a window sized to its content. onCreate needs
 * nonzero userId and insuranceId extras. It prefills the number, wires the spinner and the save
 * button, and calls getIns to fill the spinner. Choosing an item stores its id in
 * selectedInsurance and enables or disables the number field. editInsurance sends that id and the
 * field text; on success it updates the cached account when it belongs to the same user and
 * returns both values as the activity result.
 */
package ir.bravalia.shafadoc.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;

import ir.bravalia.shafadoc.Models.InsuranceModel;
import ir.bravalia.shafadoc.R;
import ir.bravalia.shafadoc.Utils.Utils;
import ir.bravalia.shafadoc.interfaces.AsyncResponse;
import ir.bravalia.shafadoc.network.Trans;

import java.util.ArrayList;
import java.util.List;

public class EditInsuranceActivity extends AppCompatActivity {
    private static final String TAG = "EditInsuranceActivity";
    long userId;
    /**
     * selectedInsurance is set only by the spinner listener, from the item chosen or selected
     * automatically.
     */
    int insuranceId, selectedInsurance;
    boolean isForeigner;
    String insuranceNum;
    /**
     * Parallel lists: position i in the spinner maps to insuranceids[i] and insurancenames[i].
     */
    List<Integer> insuranceids;
    List<String> insurancenames;
    Spinner insuranceSpinner;
    EditText insuranceNumberEditText;
    TextInputLayout insuranceNumberInputLayout;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_insurance);

        // Full width, with height wrapping the content, so the screen shows as a dialog-sized
        // panel.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        insuranceSpinner = findViewById(R.id.insurance_spinner);
        insuranceNumberInputLayout = findViewById(R.id.edittxt_insur);
        insuranceNumberEditText = insuranceNumberInputLayout.getEditText();

        Intent getData = getIntent();
        userId = getData.getLongExtra("userId", 0);
        insuranceId = getData.getIntExtra("insuranceId", 0);
        isForeigner = getData.getBooleanExtra("isForeigner", false);
        insuranceNum = getData.getStringExtra("insuranceNum");
        // 0 is the default of getLongExtra and getIntExtra, so a missing or zero extra closes the
        // screen before any view is wired.
        if (userId == 0 || insuranceId == 0) {
            finish();
            return;
        }
        insuranceNumberEditText.setText(insuranceNum);
        insuranceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedInsurance = insuranceids.get(position);
                // For ids 1, 4 and 71 the number field is disabled and cleared. Picking 4
                // therefore sends an empty number, and it also clears a prefilled number when one
                // of these ids is preselected.
                if (selectedInsurance != 1 && selectedInsurance != 4 && selectedInsurance != 71) {
                    insuranceNumberEditText.setEnabled(true);
                } else {
                    insuranceNumberEditText.setEnabled(false);
                    insuranceNumberEditText.setText("");
                }
                insuranceNumberInputLayout.setError(null);
                // When the input layout has exactly two children, the second one is hidden along
                // with the cleared error.
                if (insuranceNumberInputLayout.getChildCount() == 2)
                    insuranceNumberInputLayout.getChildAt(1).setVisibility(View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        findViewById(R.id.edit_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editInsurance();
            }
        });
        getIns();
    }

    /**
     * The id and the number are read when the request is made, and the form is hidden behind the
     * progress bar until a reply comes.
     */
    private void editInsurance() {
        findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        findViewById(R.id.content).setVisibility(View.GONE);
        Trans.editInsurance(new AsyncResponse<String>() {
            @Override
            public void onResponse(String result) {
                // Only the exact body "true" counts as success; any other body restores the form
                // and shows a failure toast.
                if (result.equals("true")) {
                    // The cached insurance in the "account" preferences is updated only when its
                    // stored id equals userId, so editing another user's insurance leaves it
                    // unchanged.
                    if (getSharedPreferences("account", 0).getLong("id", 0) == userId) {
                        SharedPreferences.Editor editor = getSharedPreferences("account", 0).edit();
                        editor.putInt("insur", selectedInsurance);
                        editor.putString("insur_num", insuranceNumberEditText.getText().toString());
                        editor.apply();
                    }

                    Intent data = new Intent();
                    data.putExtra("insuranceId", selectedInsurance);
                    data.putExtra("insuranceNumber", insuranceNumberEditText.getText().toString());
                    setResult(RESULT_OK, data);
                    finish();
                } else {
                    findViewById(R.id.progressBar).setVisibility(View.GONE);
                    findViewById(R.id.content).setVisibility(View.VISIBLE);
                    Utils.customToast(EditInsuranceActivity.this, "ویرایش بیمه موفقیت آمیز نبود!");
                }
            }

            @Override
            public void onErrorResponse(String result) {
                Utils.customToast(EditInsuranceActivity.this, result);
                findViewById(R.id.progressBar).setVisibility(View.GONE);
                findViewById(R.id.content).setVisibility(View.VISIBLE);
            }
        }, TAG, userId, "" + selectedInsurance, insuranceNumberEditText.getText().toString(), -1);
    }

    /**
     * Fills the spinner from Utils.getInsurances. When that returns null nothing is built here;
     * onResponse calls getIns again to build it. Errors show a message and close the screen.
     */
    public void getIns() {
        List<InsuranceModel> insuranceModelList = Utils.getInsurances(new AsyncResponse<Void>() {
            @Override
            public void onResponse(Void result) {
                getIns();
            }

            @Override
            public void onErrorResponse(String result) {
                Utils.customToast(EditInsuranceActivity.this, getString(R.string.network_problem));
                finish();
            }
        });
        // When the list is null the spinner is left empty here, and no selection event sets
        // selectedInsurance yet.
        if (insuranceModelList != null) {
            insuranceids = new ArrayList<>();
            insurancenames = new ArrayList<>();
            for (InsuranceModel m : insuranceModelList) {
                insurancenames.add(m.name);
                insuranceids.add(m.id);
            }
            ArrayAdapter adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, insurancenames) {
                @Override
                public boolean isEnabled(int position) {
                    if (isForeigner)
                        return insurancenames.get(position).contains("اتباع");
                    return !insurancenames.get(position).contains("اتباع");
                }

                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    // Disabled rows are drawn gray and enabled rows black, using the same
                    // isEnabled rule.
                    View mView = super.getDropDownView(position, convertView, parent);
                    TextView mTextView = (TextView) mView;
                    if (!isEnabled(position)) {
                        mTextView.setTextColor(Color.GRAY);
                    } else {
                        mTextView.setTextColor(Color.BLACK);
                    }
                    return mView;
                }
            };
            insuranceSpinner.setAdapter(adapter);
            // Preselects the current insurance. If its id is not in the list, the spinner keeps
            // its first item and the listener sets selectedInsurance from that item.
            if (insuranceids.contains(insuranceId))
                insuranceSpinner.setSelection(insuranceids.indexOf(insuranceId));
        }
    }
}
