/*
 * Renders a RecyclerView of sub-users with one extra first row that is either an info card with an
 * add button or an inline add form. Rows 1 and up show userModels entries shifted by one index,
 * each with a remove action and an edit action. Adding starts in a dialog that sends a code
 * through Trans.checkAndAddIfClientExist. Depending on the reply, the user is added at once, or
 * addMode and prefillCodemeli are set and row 0 is rebound as the form with that code filled in.
 * The form validates its fields, builds a slash-separated birthdate from three spinners and posts
 * it with Trans.addSubUser. The adapter-wide flags addMode, foreigner and selectedMonth are shared
 * by the bind code, the spinner adapters and the listeners, so they decide what row 0 shows and
 * which spinner items can be picked.
 */
package ir.bravalia.shafadoc.Adapter;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.textfield.TextInputLayout;

import ir.bravalia.shafadoc.Models.InsuranceModel;
import ir.bravalia.shafadoc.Models.UserModel;
import ir.bravalia.shafadoc.R;
import ir.bravalia.shafadoc.Utils.ConvertDate;
import ir.bravalia.shafadoc.Utils.Utils;
import ir.bravalia.shafadoc.activities.EditInsuranceActivity;
import ir.bravalia.shafadoc.activities.SubUserActivity;
import ir.bravalia.shafadoc.application.AppController;
import ir.bravalia.shafadoc.interfaces.AsyncResponse;
import ir.bravalia.shafadoc.network.Trans;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Row 0 is always the add/info row and every later row maps to userModels at position minus one;
 * getItemViewType, getItemCount and onBindViewHolder all rely on that offset.
 */
public class SubUserAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Public and read directly by position, so any change to this list must be followed by a
     * notify call, or bound rows and the list go out of step.
     */
    public List<UserModel> userModels;
    /**
     * Built in the same loop as insuranceids, so the same index refers to the same insurance in
     * both lists; the insurance spinner's position is turned into an id through this pairing.
     */
    private List<String> insurancenames;
    private List<Integer> insuranceids;
    /**
     * Each list starts with a placeholder at index 0, so a real value sits at spinner position one
     * or higher and position 0 means nothing has been picked yet.
     */
    private List<String> days, months, years;
    /**
     * Hold the date from ConvertDate, not the raw Calendar values; only currentYear is read later,
     * as the upper bound of the year list.
     */
    private int currentDay, currentMonth, currentYear;
    private View coordinatorLayout;
    private SubUserActivity subUserActivity;
    /**
     * Every character typed into the name, family and father fields must occur in this string; see
     * validateDigits.
     */
    private String validDigits;
    /**
     * When true, row 0 binds as the add form; when false, as the info card. It is set to true only
     * after the code check reports the user may register, and it is set back to false by success,
     * by the form's remove button and by a successful delete.
     */
    private boolean addMode;
    /**
     * Read live by the insurance adapter's isEnabled and by the form's validation and focus
     * listener, so changing it changes which insurances can be picked and which code length is
     * accepted, without building new adapters.
     */
    private boolean foreigner = false;
    /**
     * A one-shot value: the add-form bind copies it into the code field and then sets it to null,
     * so later rebinds do not overwrite what the user typed.
     */
    private String prefillCodemeli;

    public SubUserAdapter(List<UserModel> userModels, View coordinatorLayout, SubUserActivity subUserActivity) {
        this.userModels = userModels;
        this.coordinatorLayout = coordinatorLayout;
        this.subUserActivity = subUserActivity;

        years = new ArrayList<>();
        days = new ArrayList<>();
        months = new ArrayList<>();

        insurancenames = new ArrayList<>();
        insuranceids = new ArrayList<>();
        // Insurances are read once from the AppController singleton; entries added to that list
        // after construction never reach this adapter's lists.
        for (InsuranceModel model : AppController.getInstance().insurances) {
            insurancenames.add(model.name);
            insuranceids.add(model.id);
        }

        days.add("روز");
        months.add("ماه");
        years.add("سال");

        // With the placeholder at index 0, spinner position i holds day i, for days 1 to 31, and
        // the same holds for months 1 to 12 below.
        for (int i = 1; i < 32; i++)
            days.add(Utils.convertNumberToPersian(i));

        for (int i = 1; i < 13; i++)
            months.add(Utils.convertNumberToPersian(i));

        // Calendar.MONTH counts from 0, hence the +1 before the ConvertDate call expects a 1-based
        // month.
        Calendar calendar = Calendar.getInstance();
        currentYear = calendar.get(Calendar.YEAR);
        currentMonth = calendar.get(Calendar.MONTH) + 1;
        currentDay = calendar.get(Calendar.DAY_OF_MONTH);

        ConvertDate date = new ConvertDate(currentYear, currentMonth, currentDay);
        currentYear = date.getIranianYear();
        currentMonth = date.getIranianMonth();
        currentDay = date.getIranianDay();
        // The year list runs from 1300 up to the converted current year, so spinner position p
        // holds year 1299 + p, with position 1 being 1300.
        for (int i = 1300; i <= currentYear; i++)
            years.add(Utils.convertNumberToPersian(i));
        validDigits = subUserActivity.getResources().getString(R.string.app_lan);
    }

    /**
     * Picks the layout from the view type: type 1 inflates a sub-user row, and any other type,
     * meaning row 0, inflates the add/info row.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == 1)
            return new SubUserViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_layout_sub_user, parent, false));
        return new AddSubUserViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_layout_sub_user_add, parent, false));
    }

    /**
     * Sub-user rows are filled from userModels and given a remove action. Row 0 is fully rebuilt
     * on every bind: new spinner adapters, new listeners, and either the form or the info card,
     * depending on addMode.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof SubUserViewHolder) {
            final SubUserViewHolder subUserViewHolder = (SubUserViewHolder) holder;
            // Row 0 is the add row, so adapter position 1 reads list index 0.
            UserModel userModel = userModels.get(position - 1);
            subUserViewHolder.name.setText(userModel.name);
            subUserViewHolder.family.setText(userModel.family);
            subUserViewHolder.father.setText(userModel.father);
            // A code of exactly 10 characters gets the first label and any other length gets the
            // second, which matches the 12-character codes accepted in foreigner mode.
            if (userModel.codemeli.length() == 10)
                subUserViewHolder.codemeli_txt.setText("کدملی: ");
            else
                subUserViewHolder.codemeli_txt.setText("شناسه اتباع: ");
            subUserViewHolder.codemeli.setText(Utils.convertNumberToPersian(userModel.codemeli));
            subUserViewHolder.mobile.setText(Utils.convertNumberToPersian(userModel.mobile));
            subUserViewHolder.birthdate.setText(Utils.convertNumberToPersian(userModel.birthdate));
            // An insurance id that is not in insuranceids is shown as "-" instead of failing on
            // indexOf returning -1.
            String insuranceName = insuranceids.contains(userModel.insurance) ? insurancenames.get(insuranceids.indexOf(userModel.insurance)) : "-";
            subUserViewHolder.insurance.setText(insuranceName);
            subUserViewHolder.insurNum.setText(Utils.convertNumberToPersian(userModel.insurNum));

            // Deleting takes two steps: a confirmation dialog, and then a server call whose reply
            // picks a success dialog or an error dialog.
            subUserViewHolder.remove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(subUserActivity);
                    builder1.setView(R.layout.layout_dialog);
                    builder1.setPositiveButton("بله", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            // The button is swapped for a progress view during the request, and
                            // every reply path swaps them back, so the button cannot be pressed
                            // twice while a request is pending.
                            subUserViewHolder.removeProg.setVisibility(View.VISIBLE);
                            subUserViewHolder.remove.setVisibility(View.GONE);

                            // The user id is taken from the userModel captured at bind time, so
                            // the delete targets the row as it was when it was bound.
                            Trans.removeSubUsers(new AsyncResponse<String>() {
                                @Override
                                public void onResponse(String response) {
                                    subUserViewHolder.removeProg.setVisibility(View.GONE);
                                    subUserViewHolder.remove.setVisibility(View.VISIBLE);

                                    // Only the exact strings "true" and "false" open a dialog; any
                                    // other reply just restores the button with no message.
                                    if (response.equals("true")) {
                                        // addMode is cleared before prepareView so that, if the
                                        // activity rebinds the list, row 0 comes back as the info
                                        // card.
                                        addMode = false;
                                        subUserActivity.prepareView();
                                        AlertDialog.Builder builder1 = new AlertDialog.Builder(subUserActivity);
                                        builder1.setView(R.layout.layout_dialog);
                                        builder1.setPositiveButton("ادامه", null);
                                        AlertDialog dialog1 = builder1.create();
                                        dialog1.show();
                                        // getButton and findViewById are called only after show(),
                                        // because an AlertDialog builds its buttons and its custom
                                        // layout when it is shown; before that they come back
                                        // null.
                                        dialog1.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_PX, subUserActivity.getResources().getDimension(R.dimen.dialog_button_text_size));
                                        TextView title = dialog1.findViewById(R.id.title);
                                        TextView text = dialog1.findViewById(R.id.text);
                                        title.setText("توجه!");
                                        text.setText("کاربر زیرمجموعه باموفقیت حذف شد.");
                                    } else if (response.equals("false")) {
                                        AlertDialog.Builder builder1 = new AlertDialog.Builder(subUserActivity);
                                        builder1.setView(R.layout.layout_dialog);
                                        builder1.setPositiveButton("ادامه", null);
                                        AlertDialog dialog1 = builder1.create();
                                        dialog1.show();
                                        dialog1.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_PX, subUserActivity.getResources().getDimension(R.dimen.dialog_button_text_size));
                                        TextView title = dialog1.findViewById(R.id.title);
                                        TextView text = dialog1.findViewById(R.id.text);
                                        title.setText("خطا!");
                                        text.setText("مشکلی در هنگام حذف کاربر زیرمجموعه پیش آمد. لطفاً دوباره تکرار فرمایید.");
                                    }
                                }

                                // On a transport or server failure the button comes back and a
                                // snackbar is shown on the coordinator view, with no dialog.
                                @Override
                                public void onErrorResponse(String message) {
                                    subUserViewHolder.removeProg.setVisibility(View.GONE);
                                    subUserViewHolder.remove.setVisibility(View.VISIBLE);

                                    Utils.customSnackBarForServerError(subUserActivity, coordinatorLayout, message, BaseTransientBottomBar.LENGTH_LONG);
                                }
                            }, "SubUserActivity", userModel.id);
                        }
                    });

                    builder1.setNegativeButton("خیر", null);
                    AlertDialog dialog = builder1.create();
                    // The title and text views of the custom layout are filled in after show() for
                    // the same reason given above for the success dialog.
                    dialog.show();
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_PX, subUserActivity.getResources().getDimension(R.dimen.dialog_button_text_size));
                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_PX, subUserActivity.getResources().getDimension(R.dimen.dialog_button_text_size));
                    TextView title = dialog.findViewById(R.id.title);
                    TextView text = dialog.findViewById(R.id.text);
                    title.setText("توجه!");
                    text.setText("برای ویرایش کاربر زیرمجموعه از گزینه\u200cی حذف استفاده نکنید و در صورتی که مشخصات را به اشتباه وارد کرده\u200cاید بخش سوالات متداول را مطالعه نمایید.\n\nآیا از حذف کاربر زیرمجموعه مطمئن هستید؟");
                }
            });

        } else {
            final AddSubUserViewHolder addSubUserViewHolder = (AddSubUserViewHolder) holder;
            // Adapters and listeners are installed only in add mode; in info mode the form views
            // are hidden and keep whatever they had from before.
            if (addMode) {

                // The day adapter reads selectedMonth every time it checks an item, so a month
                // change takes effect the next time the dropdown opens, with no new adapter.
                addSubUserViewHolder.birthdate_day.setAdapter(new ArrayAdapter<String>(subUserActivity, R.layout.row_layout_spinner, days) {
                    @Override
                    public boolean isEnabled(int position) {
                        // Position 0 is the placeholder and is always disabled; when the month
                        // position is above 6, position 31 (the 31st day) is disabled as well. For
                        // example, month 8 leaves days 1 to 30 enabled.
                        boolean rs = position != 0;
                        if (selectedMonth > 6)
                            return rs && position != 31;
                        else
                            return rs;
                    }

                    @Override
                    public View getDropDownView(int position, View convertView, ViewGroup parent) {
                        // Enabled items are drawn black and disabled ones gray, using the same
                        // isEnabled check, so how an item looks matches whether it can be picked.
                        TextView tv = (TextView) super.getDropDownView(position, convertView, parent);
                        if (isEnabled(position))
                            tv.setTextColor(Color.BLACK);
                        else
                            tv.setTextColor(Color.GRAY);
                        return tv;
                    }

                });

                // This listener records the position for the day adapter's isEnabled, and resets a
                // selected day 31 to the placeholder when the new month does not have it.
                // selectedMonth starts at 0, so every day from 1 to 31 is enabled until a month is
                // picked.
                addSubUserViewHolder.birthdate_month.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        selectedMonth = position;
                        // Resetting to position 0 covers a day 31 that was picked before the month
                        // changed; validation will then reject the empty day.
                        if (position > 6 && addSubUserViewHolder.birthdate_day.getSelectedItemPosition() == 31)
                            addSubUserViewHolder.birthdate_day.setSelection(0);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });

                // Month and year only disable their placeholder; every real month and year can be
                // picked.
                addSubUserViewHolder.birthdate_month.setAdapter(new ArrayAdapter<String>(subUserActivity, R.layout.row_layout_spinner, months) {

                    @Override
                    public View getDropDownView(int position, View convertView, ViewGroup parent) {
                        TextView tv = (TextView) super.getDropDownView(position, convertView, parent);
                        if (position == 0)
                            tv.setTextColor(Color.GRAY);
                        else
                            tv.setTextColor(Color.BLACK);
                        return tv;
                    }

                    @Override
                    public boolean isEnabled(int position) {
                        return position != 0;
                    }
                });

                addSubUserViewHolder.birthdate_year.setAdapter(new ArrayAdapter<String>(subUserActivity, R.layout.row_layout_spinner, years) {

                    @Override
                    public View getDropDownView(int position, View convertView, ViewGroup parent) {
                        TextView tv = (TextView) super.getDropDownView(position, convertView, parent);
                        if (position == 0)
                            tv.setTextColor(Color.GRAY);
                        else
                            tv.setTextColor(Color.BLACK);
                        return tv;
                    }

                    @Override
                    public boolean isEnabled(int position) {
                        return position != 0;
                    }
                });

                addSubUserViewHolder.add_card.setVisibility(View.VISIBLE);
                addSubUserViewHolder.info_card.setVisibility(View.GONE);
                // The insurance spinner has no placeholder, so position 0 is a real insurance and
                // submitting never finds an empty choice.
                addSubUserViewHolder.insurance.setAdapter(new ArrayAdapter<String>(subUserActivity, android.R.layout.simple_spinner_item, insurancenames) {

                    @Override
                    public boolean isEnabled(int position) {
                        // When foreigner is true, only names containing the tested substring are
                        // enabled; when it is false, only names without it. The two groups never
                        // overlap.
                        if (foreigner)
                            return insurancenames.get(position).contains("اتباع");
                        return !insurancenames.get(position).contains("اتباع");
                    }

                    @Override
                    public View getDropDownView(int position, View convertView, ViewGroup parent) {
                        TextView tv = (TextView) super.getDropDownView(position, convertView, parent);
                        if (!isEnabled(position))
                            tv.setTextColor(Color.GRAY);
                        else
                            tv.setTextColor(Color.BLACK);
                        return tv;
                    }

                });

                // The checks run in a fixed order. Each failing text field gets an error, and only
                // the first failing one takes focus. The request is sent only if nothing failed.
                addSubUserViewHolder.add2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String name = addSubUserViewHolder.name.getEditText().getText().toString();
                        String family = addSubUserViewHolder.family.getEditText().getText().toString();
                        String codemeli = addSubUserViewHolder.codemeli.getEditText().getText().toString();
                        String father = addSubUserViewHolder.father.getEditText().getText().toString();
                        String mobile = addSubUserViewHolder.mobile.getEditText().getText().toString();
                        // Despite its name, error starts true and becomes false at the first
                        // failed check, so true at the end means the form is valid.
                        boolean error = true;
                        if (name.isEmpty()) {
                            addSubUserViewHolder.name.setError("نام نامعتبر است.");
                            addSubUserViewHolder.name.requestFocus();
                            error = false;
                        } else
                            addSubUserViewHolder.name.setErrorEnabled(false);
                        if (family.isEmpty()) {
                            addSubUserViewHolder.family.setError("نام خانوادگی نامعتبر است.");
                            if (error) {
                                addSubUserViewHolder.family.requestFocus();
                                error = false;
                            }
                        } else
                            addSubUserViewHolder.family.setErrorEnabled(false);
                        if (father.isEmpty()) {
                            addSubUserViewHolder.father.setError("نام پدر نامعتبر است.");
                            if (error) {
                                addSubUserViewHolder.father.requestFocus();
                                error = false;
                            }
                        } else
                            addSubUserViewHolder.father.setErrorEnabled(false);
                        // A foreigner code passes on length alone (exactly 12 characters). Any
                        // other code must pass Utils.codeMelliValidation.
                        if (foreigner) {
                            if (codemeli.length() != 12) {
                                addSubUserViewHolder.codemeli.setError("کد ملی نامعتبر است.");
                                if (error) {
                                    addSubUserViewHolder.codemeli.requestFocus();
                                    error = false;
                                }
                            } else
                                addSubUserViewHolder.codemeli.setErrorEnabled(false);
                        } else if (!Utils.codeMelliValidation(codemeli)) {
                            addSubUserViewHolder.codemeli.setError("کد ملی نامعتبر است.");
                            if (error) {
                                addSubUserViewHolder.codemeli.requestFocus();
                                error = false;
                            }
                        } else
                            addSubUserViewHolder.codemeli.setErrorEnabled(false);
                        // Only a minimum length of 11 is checked, with no upper bound and no
                        // character check.
                        if (mobile.length() < 11) {
                            addSubUserViewHolder.mobile.setError("موبایل نادرست است.");
                            if (error) {
                                addSubUserViewHolder.mobile.requestFocus();
                                error = false;
                            }
                        } else
                            addSubUserViewHolder.mobile.setErrorEnabled(false);

                        // A date spinner still on its placeholder fails the form and turns its
                        // shown text red, but does not take focus. A failure here scrolls the list
                        // to row 0.
                        if (addSubUserViewHolder.birthdate_day.getSelectedItemPosition() == 0) {
                            error = false;
                            ((TextView) addSubUserViewHolder.birthdate_day.getSelectedView()).setTextColor(Color.RED);
                        }
                        if (addSubUserViewHolder.birthdate_month.getSelectedItemPosition() == 0) {
                            error = false;
                            ((TextView) addSubUserViewHolder.birthdate_month.getSelectedView()).setTextColor(Color.RED);
                        }
                        if (addSubUserViewHolder.birthdate_year.getSelectedItemPosition() == 0) {
                            error = false;
                            ((TextView) addSubUserViewHolder.birthdate_year.getSelectedView()).setTextColor(Color.RED);
                        }

                        if (error) {
                            // The insurance number is read from the plain EditText and sent even
                            // if empty; the insurance listener clears it for some ids.
                            String insurNum = addSubUserViewHolder.edittxt_insur.getText().toString();
                            // Joins year/month/day and left-pads a one-character month or day with
                            // "0". For example, year 1375, month 7 and day 3 become 1375/07/03
                            // after convertNumberToEnglish. The placeholder is ruled out by the
                            // checks above.
                            String birthdate = addSubUserViewHolder.birthdate_year.getSelectedItem() + "/" + (addSubUserViewHolder.birthdate_month.getSelectedItem().toString().length() < 2 ? "0" + addSubUserViewHolder.birthdate_month.getSelectedItem().toString() : addSubUserViewHolder.birthdate_month.getSelectedItem().toString()) + "/" + (addSubUserViewHolder.birthdate_day.getSelectedItem().toString().length() < 2 ? "0" + addSubUserViewHolder.birthdate_day.getSelectedItem().toString() : addSubUserViewHolder.birthdate_day.getSelectedItem().toString());
                            birthdate = Utils.convertNumberToEnglish(birthdate);
                            // Spinner position maps straight to an id because insuranceids and
                            // insurancenames were filled in the same order.
                            int insuranceID = insuranceids.get(addSubUserViewHolder.insurance.getSelectedItemPosition());
                            // Gender is 1 when the female button is checked and 0 otherwise, which
                            // includes when neither is checked.
                            int gender = addSubUserViewHolder.female.isChecked() ? 1 : 0;

                            // The submit button is hidden while the request runs, and both reply
                            // callbacks show it again.
                            addSubUserViewHolder.addProg.setVisibility(View.VISIBLE);
                            addSubUserViewHolder.add2.setVisibility(View.GONE);

                            // name, family, codemeli, father and mobile are sent as typed; the
                            // birthdate is the only value converted before sending.
                            Trans.addSubUser(new AsyncResponse<String>() {
                                @Override
                                public void onResponse(String response) {
                                    addSubUserViewHolder.addProg.setVisibility(View.GONE);
                                    addSubUserViewHolder.add2.setVisibility(View.VISIBLE);

                                    // On "true", add mode ends and the activity's prepareView
                                    // runs. Any other reply is shown as the error text with its
                                    // double quotes stripped.
                                    if (response.equals("true")) {
                                        addMode = false;
                                        subUserActivity.prepareView();
                                        AlertDialog.Builder builder1 = new AlertDialog.Builder(subUserActivity);
                                        builder1.setView(R.layout.layout_dialog);
                                        builder1.setPositiveButton("ادامه", null);
                                        AlertDialog dialog1 = builder1.create();
                                        dialog1.show();
                                        dialog1.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_PX, subUserActivity.getResources().getDimension(R.dimen.dialog_button_text_size));
                                        TextView title = dialog1.findViewById(R.id.title);
                                        TextView text = dialog1.findViewById(R.id.text);
                                        title.setText("توجه!");
                                        text.setText("کاربر زیرمجموعه باموفقیت ایجاد شد.");
                                    } else {
                                        AlertDialog.Builder builder1 = new AlertDialog.Builder(subUserActivity);
                                        builder1.setView(R.layout.layout_dialog);
                                        builder1.setPositiveButton("ادامه", null);
                                        AlertDialog dialog1 = builder1.create();
                                        dialog1.show();
                                        dialog1.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_PX, subUserActivity.getResources().getDimension(R.dimen.dialog_button_text_size));
                                        TextView title = dialog1.findViewById(R.id.title);
                                        TextView text = dialog1.findViewById(R.id.text);
                                        title.setText("خطا!");
                                        text.setText(response.replaceAll("\"", ""));
                                    }
                                }

                                // A transport failure leaves the form and add mode as they are, so
                                // the user can submit again.
                                @Override
                                public void onErrorResponse(String message) {
                                    addSubUserViewHolder.addProg.setVisibility(View.GONE);
                                    addSubUserViewHolder.add2.setVisibility(View.VISIBLE);

                                    Utils.customSnackBarForServerError(subUserActivity, coordinatorLayout, message, BaseTransientBottomBar.LENGTH_LONG);
                                }
                            }, "SubUserActivity", name, family, codemeli, father, mobile, birthdate, insuranceID, insurNum, gender, -1, foreigner);
                        } else
                            subUserActivity.recyclerView.smoothScrollToPosition(0);
                    }
                });

                // Clears every field and resets each spinner to position 0. For the insurance
                // spinner that is the first real insurance, not a placeholder.
                addSubUserViewHolder.remove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        addSubUserViewHolder.name.getEditText().setText("");
                        addSubUserViewHolder.family.getEditText().setText("");
                        addSubUserViewHolder.father.getEditText().setText("");
                        addSubUserViewHolder.mobile.getEditText().setText("");
                        addSubUserViewHolder.codemeli.getEditText().setText("");
                        addSubUserViewHolder.edittxt_insur.setText("");
                        addSubUserViewHolder.insurance.setSelection(0);
                        addSubUserViewHolder.birthdate_year.setSelection(0);
                        addSubUserViewHolder.birthdate_month.setSelection(0);
                        addSubUserViewHolder.birthdate_day.setSelection(0);
                        // Rebinding row 0 with addMode false turns it back into the info card.
                        addMode = false;
                        notifyItemChanged(0);
                    }
                });

                // Choosing id 1, 4 or 71 disables the insurance-number view and empties the number
                // field; any other id enables it. The view is hidden in both cases.
                addSubUserViewHolder.insurance.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        int insuranceId = insuranceids.get(position);
                        if (insuranceId == 1 || insuranceId == 4 || insuranceId == 71) {
                            addSubUserViewHolder.insurNum.setEnabled(false);
                            addSubUserViewHolder.edittxt_insur.setText("");
                        } else
                            addSubUserViewHolder.insurNum.setEnabled(true);
                        addSubUserViewHolder.insurNum.setVisibility(View.GONE);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });

                // The error is cleared on every change and set again in afterTextChanged, which
                // runs later, so the shown error always reflects the current text.
                addSubUserViewHolder.name.getEditText().addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        addSubUserViewHolder.name.setErrorEnabled(false);
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // An empty field passes validateDigits, so deleting all the text also
                        // clears the error; emptiness is caught on submit.
                        if (!validateDigits(s))
                            addSubUserViewHolder.name.setError("نام نامعتبر است.");
                    }
                });

                addSubUserViewHolder.family.getEditText().addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        addSubUserViewHolder.family.setErrorEnabled(false);
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        if (!validateDigits(s))
                            addSubUserViewHolder.family.setError("نام خانوادگی نامعتبر است.");
                    }
                });

                addSubUserViewHolder.father.getEditText().addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        addSubUserViewHolder.father.setErrorEnabled(false);
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        if (!validateDigits(s))
                            addSubUserViewHolder.father.setError("نام پدر نامعتبر است.");
                    }
                });

                // Typing only clears the code error; the code is checked again only on submit.
                addSubUserViewHolder.codemeli.getEditText().addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        addSubUserViewHolder.codemeli.setErrorEnabled(false);
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });

                // In foreigner mode, leaving the field left-pads a short code with zeros up to 12
                // characters. For example, "12345" becomes "000000012345". Codes of 12 characters
                // or more are left as they are.
                addSubUserViewHolder.codemeli.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus && foreigner && addSubUserViewHolder.codemeli.getEditText().getText().toString().length() != 12) {
                            int zeros = 12 - addSubUserViewHolder.codemeli.getEditText().getText().toString().trim().length();
                            if (zeros > 0) {
                                String txt = "";
                                for (int i = 0; i < zeros; i++)
                                    txt += "0";
                                addSubUserViewHolder.codemeli.getEditText().setText(txt + addSubUserViewHolder.codemeli.getEditText().getText().toString());
                            }
                        }
                    }
                });

                // Typing in the mobile field only clears its error; the length is checked on
                // submit.
                addSubUserViewHolder.mobile.getEditText().addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        addSubUserViewHolder.mobile.setErrorEnabled(false);
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });

                // Typing an insurance number hides the insurNum view.
                addSubUserViewHolder.edittxt_insur.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        addSubUserViewHolder.insurNum.setVisibility(View.GONE);
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });

                // Any checked button other than the Iranian one counts as foreign.
                addSubUserViewHolder.nationalityGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        applyNationality(addSubUserViewHolder, checkedId != R.id.iranian);
                    }
                });

                // The radio button is set to match the prefilled code's length: 12 means foreign.
                if (prefillCodemeli != null) {
                    boolean foreignCodemeli = prefillCodemeli.length() == 12;
                    addSubUserViewHolder.nationalityGroup.check(foreignCodemeli ? R.id.foreign : R.id.iranian);
                    // check() fires the change listener only when the checked button actually
                    // changes, so applyNationality is called directly as well, to apply hint,
                    // filter and insurance even when the button was already checked.
                    applyNationality(addSubUserViewHolder, foreignCodemeli);
                    addSubUserViewHolder.codemeli.getEditText().setText(prefillCodemeli);
                    // Clearing the prefill here means it is used on this one bind only.
                    prefillCodemeli = null;
                }

            } else {
                // Outside add mode the add button opens the code-check dialog and does not switch
                // to the form straight away.
                addSubUserViewHolder.add_card.setVisibility(View.GONE);
                addSubUserViewHolder.info_card.setVisibility(View.VISIBLE);
                addSubUserViewHolder.add.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showCheckCodemeliDialog();
                    }
                });
            }
        }
    }

    /**
     * Sets foreigner first, so the insurance adapter's isEnabled already reflects the new mode
     * when setSelection runs. For a foreigner the code is limited to 12 characters and insurance
     * id 71 is selected; otherwise the limit is 11 and id 1 is selected.
     */
    private void applyNationality(AddSubUserViewHolder holder, boolean isForeign) {
        foreigner = isForeign;
        if (isForeign) {
            holder.codemeli.setHint("شناسه اتباع خارجی");
            holder.codemeli.getEditText().setFilters(new InputFilter[]{new InputFilter.LengthFilter(12)});
            // Changing the selection here also fires the insurance listener, which disables and
            // clears the insurance number for both id 71 and id 1.
            holder.insurance.setSelection(insuranceids.indexOf(71));
        } else {
            holder.codemeli.setHint("کد ملی");
            holder.codemeli.getEditText().setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
            holder.insurance.setSelection(insuranceids.indexOf(1));
        }
    }

    /**
     * Asks for one code, checks its format, calls checkAndAddIfClientExist, and then either
     * finishes the add or opens row 0 in add mode with the code filled in.
     */
    private void showCheckCodemeliDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(subUserActivity);
        dialogBuilder.setView(R.layout.layout_dialog_check_codemeli);
        dialogBuilder.setPositiveButton("ادامه", null);
        dialogBuilder.setNegativeButton("انصراف", null);
        // The window is null-checked before the soft input mode is set; the mode keeps the
        // keyboard shown for the code field.
        AlertDialog alertDialog = dialogBuilder.create();
        if (alertDialog.getWindow() != null)
            alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        alertDialog.show();
        // Buttons, layout views and the progress bar can only be looked up after show(). Replacing
        // the positive button's listener here also stops it from closing the dialog on every
        // press.
        final Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        final Button negativeButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        positiveButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, subUserActivity.getResources().getDimension(R.dimen.dialog_button_text_size));
        negativeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, subUserActivity.getResources().getDimension(R.dimen.dialog_button_text_size));
        final TextInputLayout codemeliLayout = alertDialog.findViewById(R.id.codemeli_etxt);
        final View progressBar = alertDialog.findViewById(R.id.progressBar);
        // Focus goes to the field at once so the keyboard shown for this dialog types into it.
        codemeliLayout.getEditText().requestFocus();
        codemeliLayout.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                codemeliLayout.setErrorEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The code is trimmed and converted with convertNumberToEnglish, so the digit form
                // the user typed does not affect the checks or the request.
                final String codemeli = Utils.convertNumberToEnglish(codemeliLayout.getEditText().getText().toString().trim());
                // A code is accepted if it passes codeMelliValidation or is exactly 12 characters
                // long. An invalid code shows an error and returns early, leaving the dialog open.
                if (!Utils.codeMelliValidation(codemeli) && codemeli.length() != 12) {
                    codemeliLayout.setError("کد ملی نامعتبر است.");
                    return;
                }
                codemeliLayout.setErrorEnabled(false);
                progressBar.setVisibility(View.VISIBLE);
                // Both buttons stay disabled until a reply comes back, so the check cannot be sent
                // twice and the dialog cannot be cancelled through its buttons meanwhile.
                positiveButton.setEnabled(false);
                negativeButton.setEnabled(false);
                Trans.checkAndAddIfClientExist(new AsyncResponse<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressBar.setVisibility(View.GONE);
                        positiveButton.setEnabled(true);
                        negativeButton.setEnabled(true);

                        // Defaults apply when a key is missing: success false, may-register false,
                        // message null.
                        boolean isSuccess = false;
                        boolean isValidToRegister = false;
                        String message = null;
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            isSuccess = jsonObject.optBoolean("IsSuccess", false);
                            // The isNull check keeps message null when the JSON holds an explicit
                            // null, since optString would otherwise return the text "null".
                            if (!jsonObject.isNull("Message"))
                                message = jsonObject.optString("Message");
                            JSONObject dataObject = jsonObject.optJSONObject("Data");
                            if (dataObject != null)
                                isValidToRegister = dataObject.optBoolean("IsValidToRegister", false);
                        } catch (JSONException e) {
                            // Older responses are a plain "true"/"false" string
                            isSuccess = response.replaceAll("\"", "").equals("true");
                        }

                        // Whether the dialog was still showing is read before dismiss(). A failure
                        // reply opens a follow-up only if the user had not already closed the
                        // dialog some other way, while a success reply is always handled.
                        boolean isDialogShow = alertDialog.isShowing();
                        alertDialog.dismiss();
                        if (isSuccess) {
                            addMode = false;
                            subUserActivity.prepareView();
                            showMessageDialog("توجه!", (message != null && !message.isEmpty()) ? message : "کاربر زیرمجموعه باموفقیت اضافه شد.");
                        } else if (isDialogShow) {
                            // If the server says the code may register, the code is stored as the
                            // prefill, add mode is turned on, and row 0 is rebound so the form
                            // opens with the code in it.
                            if (isValidToRegister) {
                                prefillCodemeli = codemeli;
                                addMode = true;
                                notifyItemChanged(0);
                            } else
                                showMessageDialog("توجه!", (message != null && !message.isEmpty()) ? message : "امکان افزودن کاربر زیرمجموعه وجود ندارد.");
                        }
                    }

                    // On a transport failure the dialog stays open with its buttons enabled again,
                    // so the check can be retried.
                    @Override
                    public void onErrorResponse(String message) {
                        progressBar.setVisibility(View.GONE);
                        positiveButton.setEnabled(true);
                        negativeButton.setEnabled(true);
                        Utils.customToast(subUserActivity, message);
                    }
                }, "SubUserActivity", codemeli);
            }
        });
    }

    /**
     * A one-button dialog with the custom layout; its title and text are set after show() for the
     * same reason as the other dialogs.
     */
    private void showMessageDialog(String title, String text) {
        AlertDialog.Builder builder = new AlertDialog.Builder(subUserActivity);
        builder.setView(R.layout.layout_dialog);
        builder.setPositiveButton("ادامه", null);
        AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_PX, subUserActivity.getResources().getDimension(R.dimen.dialog_button_text_size));
        TextView titleTxt = dialog.findViewById(R.id.title);
        TextView textTxt = dialog.findViewById(R.id.text);
        titleTxt.setText(title);
        textTxt.setText(text);
    }

    /**
     * Returns false at the first character that does not occur in validDigits. Empty input has no
     * characters, so it returns true.
     */
    boolean validateDigits(Editable s) {
        for (char c : s.toString().toCharArray()) {
            if (!validDigits.contains(String.valueOf(c)))
                return false;
        }
        return true;
    }

    /**
     * Shared by every add-row bind. It starts at 0, so day 31 stays enabled until a month is
     * picked, and it keeps the last pick even after the form is rebuilt.
     */
    private int selectedMonth;

    /**
     * Type 0 marks the add/info row at position 0 and type 1 every sub-user row;
     * onCreateViewHolder picks layouts from these same values.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0)
            return 0;
        return 1;
    }

    /**
     * The count is one more than the list size because of the add/info row, so an empty list still
     * shows that row.
     */
    @Override
    public int getItemCount() {
        return userModels.size() + 1;
    }

    /**
     * Holds both the info-card views and the add-form views of row 0; onBindViewHolder toggles the
     * two cards and wires the form.
     */
    private final class AddSubUserViewHolder extends RecyclerView.ViewHolder {
        TextInputLayout name, family, codemeli, father, mobile;
        TextView insurNum;
        EditText edittxt_insur;
        Spinner birthdate_year, birthdate_month, birthdate_day, insurance;
        View add;
        View remove;
        View add2;
        View add_card;
        View info_card;
        View addProg;
        RadioButton female;
        RadioGroup nationalityGroup;

        /**
         * All views are looked up once here, and every bind of row 0 reuses them.
         */
        AddSubUserViewHolder(View itemView) {
            super(itemView);

            info_card = itemView.findViewById(R.id.info_card);
            add_card = itemView.findViewById(R.id.add_card);
            add = itemView.findViewById(R.id.add_sub_user_btn);
            name = itemView.findViewById(R.id.name_etxt);
            family = itemView.findViewById(R.id.last_name_etxt);
            codemeli = itemView.findViewById(R.id.codemeli_etxt);
            father = itemView.findViewById(R.id.father_etxt);
            mobile = itemView.findViewById(R.id.mobile_etxt);
            insurNum = itemView.findViewById(R.id.insurnum_etxt);
            edittxt_insur = itemView.findViewById(R.id.edittxt_insur);

            birthdate_year = itemView.findViewById(R.id.birth_year_spinner);
            birthdate_month = itemView.findViewById(R.id.birth_month_spinner);
            birthdate_day = itemView.findViewById(R.id.birth_day_spinner);

            insurance = itemView.findViewById(R.id.insurance_spinner);
            remove = itemView.findViewById(R.id.remove_btn);
            add2 = itemView.findViewById(R.id.add_btn);
            addProg = itemView.findViewById(R.id.progressBar);

            female = itemView.findViewById(R.id.female);
            nationalityGroup = itemView.findViewById(R.id.nationality);
        }

    }

    /**
     * Holds a sub-user row's views. The edit action is wired once here and reads the current
     * position when clicked, while the remove action is wired again on every bind.
     */
    private final class SubUserViewHolder extends RecyclerView.ViewHolder {
        TextView name, family, codemeli, codemeli_txt, father, mobile, birthdate, insurance, insuranceBox, insurNum;
        View remove;
        View edit;
        View removeProg;

        SubUserViewHolder(View itemView) {
            super(itemView);

            name = itemView.findViewById(R.id.name_txt);
            family = itemView.findViewById(R.id.last_name_txt);
            codemeli = itemView.findViewById(R.id.codemeli_txt);
            codemeli_txt = itemView.findViewById(R.id.codemeli__txt);
            father = itemView.findViewById(R.id.father_txt);
            mobile = itemView.findViewById(R.id.mobile_txt);
            birthdate = itemView.findViewById(R.id.birthdate_txt);
            insurance = itemView.findViewById(R.id.insurance_txt);
            insurNum = itemView.findViewById(R.id.insurnum_txt);
            remove = itemView.findViewById(R.id.remove_btn);
            edit = itemView.findViewById(R.id.edit_btn);
            removeProg = itemView.findViewById(R.id.progressBar);

            edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read when the button is clicked, not when the row is bound,
                    // and shifted by one for the add row. The >= 0 check skips a holder with no
                    // position, which gives -2 after the shift.
                    int position = getAdapterPosition() - 1;
                    if (position >= 0) {
                        UserModel userModel = userModels.get(position);
                        // Opens EditInsuranceActivity for a result with request code 2, passing
                        // the user's id, insurance id, insurance number and insurance box.
                        subUserActivity.startActivityForResult(new Intent(subUserActivity, EditInsuranceActivity.class).putExtra("userId", userModel.id).putExtra("insuranceId", userModel.insurance).putExtra("insuranceNum", userModel.insurNum).putExtra("insuranceBoxId", userModel.insuranceBox), 2);
                    }
                }
            });

        }

    }
}
