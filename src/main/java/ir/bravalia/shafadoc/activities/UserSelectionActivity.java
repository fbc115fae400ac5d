/*
 * Lets the user pick either the logged-in account holder or one of their sub-users, and returns
 * that choice to the calling screen as an activity result. onCreate sets up the window and calls
 * getUsers. getUsers fetches the sub-users through Trans.getSubUsers, puts the account holder
 * first, and shows a copy of the list in the adapter. The search menu filters that copy in place.
 * selectUser packs the chosen user's fields, plus the holder's id, into the result and closes. On
 * a network or parse failure a toast is shown and the screen finishes without setting any result.
 */
package ir.bravalia.shafadoc.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.bravalia.shafadoc.Adapter.UserSelectionAdapter;
import ir.bravalia.shafadoc.Models.UserModel;
import ir.bravalia.shafadoc.R;
import ir.bravalia.shafadoc.UI.MaterialSearchView;
import ir.bravalia.shafadoc.UI.SimpleDivider;
import ir.bravalia.shafadoc.Utils.Utils;
import ir.bravalia.shafadoc.interfaces.AsyncResponse;
import ir.bravalia.shafadoc.network.Trans;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserSelectionActivity extends BaseActivity {

    /**
     * Holds every selectable user, with the account holder always at index 0; stays null until the
     * sub-user response has been parsed.
     */
    List<UserModel> list;
    /**
     * Backing list handed to the adapter; search clears and refills this same instance, so the
     * adapter never needs a new list.
     */
    List<UserModel> filtered;
    UserSelectionAdapter userSelectionAdapter;
    /**
     * Id of the account holder, taken from the "account" preferences; it is 0 before the response
     * arrives or when no id is stored.
     */
    long parentId;
    View progressBar;
    MaterialSearchView searchView;
    SharedPreferences account;
    @Override
    String getTAG() {
        return TAG;
    }

    private static final String TAG = "UserSelectionActivity";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_selection);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("انتخاب کاربر");
        setSupportActionBar(toolbar);

        // Fills the width and wraps the height, so the window sizes itself to its rows; touches
        // outside the window do not close it, so a result or an explicit finish is the only way
        // out.
        getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        setFinishOnTouchOutside(false);

        progressBar = findViewById(R.id.progressBar);
        searchView = (MaterialSearchView) findViewById(R.id.search_view);
        account = getSharedPreferences("account", 0);

        getUsers();
    }

    /**
     * Builds the user list only after the server answers, so list, filtered and the adapter exist
     * only from that point on.
     */
    private void getUsers() {
        Trans.getSubUsers(new AsyncResponse<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("getSubUsers", response);
                // The progress bar is hidden before parsing, so it disappears on both the success
                // and the failure path.
                progressBar.setVisibility(View.GONE);
                try {
                    JSONArray jsonArray = new JSONArray(response);

                    list = new ArrayList<>();
                    // Missing preference values become empty strings, or 0 for insurance,
                    // insurance box and id, so the holder's row is always present even with no
                    // stored profile.
                    SharedPreferences sharedPreferences = getSharedPreferences("account", MODE_PRIVATE);
                    UserModel mainUser = new UserModel();
                    mainUser.name = sharedPreferences.getString("name", "");
                    mainUser.family = sharedPreferences.getString("family", "");
                    mainUser.father = sharedPreferences.getString("father", "");
                    mainUser.codemeli = sharedPreferences.getString("codemeli", "");
                    mainUser.insurance = sharedPreferences.getInt("insur", 0);
                    mainUser.insurNum = sharedPreferences.getString("insur_num", "");
                    mainUser.insuranceBox = sharedPreferences.getInt("insur_box", 0);
                    mainUser.id = sharedPreferences.getLong("id", 0);

                    // Every later result carries this id as parentId, whichever row is picked.
                    parentId = mainUser.id;

                    list.add(mainUser);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);
                        UserModel userModel = new UserModel();
                        userModel.name = object.getString("client_name");
                        userModel.family = object.getString("client_family");
                        userModel.codemeli = object.getString("client_codemeli");
                        userModel.father = object.getString("client_father");
                        userModel.insurance = object.getInt("client_insur");
                        userModel.insurNum = object.getString("client_insur_num");
                        // Only the insurance box is optional and becomes -1 when absent, while the
                        // account holder defaults to 0. Any other missing field throws, and the
                        // catch below then closes the screen with no result.
                        userModel.insuranceBox = object.optInt("client_insur_box", -1);
                        userModel.id = object.getLong("id");


                        list.add(userModel);
                    }

                    // A separate copy, so filtering can empty it while list keeps all users for
                    // the next query.
                    filtered =  new ArrayList<>();
                    filtered.addAll(list);
                    userSelectionAdapter = new UserSelectionAdapter(filtered, UserSelectionActivity.this);
                    RecyclerView recyclerView = findViewById(R.id.recyclerview);
                    recyclerView.setLayoutManager(new LinearLayoutManager(UserSelectionActivity.this));
                    recyclerView.addItemDecoration(new SimpleDivider(UserSelectionActivity.this, getResources().getDimension(R.dimen.padding_8)));
                    recyclerView.setAdapter(userSelectionAdapter);

                } catch (JSONException e) {
                    e.printStackTrace();
                    // Malformed JSON is treated like a network error: toast and finish with no
                    // result.
                    Utils.customToast(UserSelectionActivity.this, getString(R.string.network_problem));
                    finish();
                }
            }

            @Override
            public void onErrorResponse(String error) {
                Utils.customToast(UserSelectionActivity.this, getString(R.string.network_problem));
                finish();

            }
        }, "UserSelectionActivity");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_menu, menu);
        MenuItem item = menu.findItem(R.id.action_search);
        searchView.setMenuItem(item);
        searchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // The menu can be created before the response arrives; while both lists are null,
                // typing changes nothing.
                if (list != null && filtered != null) {
                filtered.clear();
                for (UserModel user : list) {
                    // Name and family are joined with a space, so "A B" matches name "A" with
                    // family "B". Only the national-code check runs the query through
                    // Utils.convertNumberToEnglish; the name and father checks use the raw text.
                    // An empty query matches every user.
                    if ((user.name + " " + user.family).contains(newText) || user.father.contains(newText) || user.codemeli.contains(Utils.convertNumberToEnglish(newText))) {
                        filtered.add(user);
                    }
                }

                userSelectionAdapter.notifyDataSetChanged();
                }

                return false;
            }
        });
        return true;
    }

    /**
     * Returns RESULT_OK with the chosen user's fields under fixed extra keys and closes the
     * screen. When the holder is picked, id and parentId are the same value.
     */
    public void selectUser(long userId, String name, String codemeli, int insuranceId, String insurNum, int insuranceBoxId) {
        Intent intent = new Intent();
        intent.putExtra("id", userId);
        intent.putExtra("parentId", parentId);
        intent.putExtra("name", name);
        intent.putExtra("codemeli", codemeli);
        intent.putExtra("insuranceId", insuranceId);
        intent.putExtra("insuranceNumber", insurNum);
        intent.putExtra("insuranceBoxId", insuranceBoxId);
        setResult(RESULT_OK, intent);
        finish();
    }
}
