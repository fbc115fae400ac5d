/*
 * Lists the signed-in account and its sub-users so one can be picked and handed back to the
 * calling screen. loadSubUsers fetches the sub-users, puts the account holder built from the
 * "account" preferences at the head of the list, and fills the RecyclerView. The search box
 * filters a copy of that list in place. Picking a row ends in returnSelectedUser, which sets
 * RESULT_OK with the chosen person's fields and closes the screen.
 */
package ir.bravalia.shafadoc;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ir.bravalia.shafadoc.Utils.AppUtils;
import ir.bravalia.shafadoc.adapter.UserAdapter;
import ir.bravalia.shafadoc.models.SubUser;

public class UserSelectionActivity extends BaseActivity {

    /**
     * Full list: the account holder at index 0, then sub-users in server order; null until the
     * first successful load.
     */
    List<SubUser> users;
    /**
     * Filtered rows on screen; this is the list handed to the adapter, so the search listener
     * rewrites its contents rather than replacing it.
     */
    List<SubUser> filteredUsers;
    UserAdapter adapter;
    View progressBar;
    MaterialSearchView searchView;
    /**
     * Id of the account holder, set during loading and sent back with every selection.
     */
    long parentId;

    private void loadSubUsers() {
        ApiClient.fetchSubUsers(new ResponseCallback<String>() {
            @Override
            public void onSuccess(String response) {
                Log.d("getSubUsers", response);
                // Hidden before parsing; a parse failure closes the screen with a message.
                progressBar.setVisibility(View.GONE);
                try {
                    // Any missing or mistyped required key below throws JSONException, so one bad
                    // entry discards the whole response and closes the screen.
                    JSONArray jsonArray = new JSONArray(response);
                    users = new ArrayList<>();
                    SharedPreferences account = getSharedPreferences("account", MODE_PRIVATE);
                    // The account holder is built from stored preferences, with "" or 0 when a key
                    // is absent, because the server response holds only sub-users.
                    SubUser mainUser = new SubUser();
                    mainUser.name = account.getString("name", "");
                    mainUser.family = account.getString("family", "");
                    mainUser.father = account.getString("father", "");
                    mainUser.codemeli = account.getString("codemeli", "");
                    mainUser.insuranceId = account.getInt("insur", 0);
                    mainUser.insuranceNumber = account.getString("insur_num", "");
                    mainUser.insuranceBoxId = account.getInt("insur_box", 0);
                    mainUser.id = account.getLong("id", 0L);
                    parentId = mainUser.id;
                    users.add(mainUser);

                    for (int i = 0; i < jsonArray.length(); ++i) {
                        JSONObject jo = jsonArray.getJSONObject(i);
                        SubUser subUser = new SubUser();
                        subUser.name = jo.getString("client_name");
                        subUser.family = jo.getString("client_family");
                        subUser.codemeli = jo.getString("client_codemeli");
                        subUser.father = jo.getString("client_father");
                        subUser.insuranceId = jo.getInt("client_insur");
                        subUser.insuranceNumber = jo.getString("client_insur_num");
                        // The only optional field: a missing box id becomes -1, whereas the
                        // account holder's default is 0.
                        subUser.insuranceBoxId = jo.optInt("client_insur_box", -1);
                        subUser.id = jo.getLong("id");
                        users.add(subUser);
                    }
                    filteredUsers = new ArrayList<>();
                    // Starts unfiltered, showing every user until a query is typed.
                    filteredUsers.addAll(users);
                    adapter = new UserAdapter(filteredUsers, UserSelectionActivity.this);
                    RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
                    recyclerView.setLayoutManager(new LinearLayoutManager(UserSelectionActivity.this));
                    recyclerView.addItemDecoration(new SpaceItemDecoration(UserSelectionActivity.this, getResources().getDimension(R.dimen.padding_8)));
                    recyclerView.setAdapter(adapter);
                } catch (JSONException e) {
                    e.printStackTrace();
                    AppUtils.showToast(UserSelectionActivity.this, getString(R.string.network_problem));
                    UserSelectionActivity.this.finish();
                }
            }

            @Override
            public void onError(String errorMessage) {
                AppUtils.showToast(UserSelectionActivity.this, getString(R.string.network_problem));
                UserSelectionActivity.this.finish();
            }
        }, getTag());
    }

    /**
     * Result contract for the caller: extras "id", "parentId", "name", "codemeli", "insuranceId",
     * "insuranceNumber" and "insuranceBoxId".
     */
    public void returnSelectedUser(long id, String name, String codemeli, int insuranceId, String insuranceNumber, int insuracneBoxId) {
        Intent intent = new Intent();
        intent.putExtra("id", id);
        intent.putExtra("parentId", parentId);
        intent.putExtra("name", name);
        intent.putExtra("codemeli", codemeli);
        intent.putExtra("insuranceId", insuranceId);
        intent.putExtra("insuranceNumber", insuranceNumber);
        intent.putExtra("insuranceBoxId", insuracneBoxId);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_selection);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("انتخاب کاربر");
        setupToolbar(toolbar);
        // Sizes the window to full width and content height; touches outside it do not close the
        // screen.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setFinishOnTouchOutside(false);

        progressBar = findViewById(R.id.progressBar);
        // Must be found here, before onCreateOptionsMenu attaches the search menu item to it.
        searchView = (MaterialSearchView) findViewById(R.id.search_view);
        getSharedPreferences("account", MODE_PRIVATE);

        loadSubUsers();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_menu, menu);
        MenuItem actionSearch = menu.findItem(R.id.action_search);
        searchView.setMenuItem(actionSearch);
        searchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                // Ignores typing that happens before the list has loaded.
                if (users == null || filteredUsers == null)
                    return false;
                filteredUsers.clear();
                for (SubUser user : users) {
                    // A user matches when the query occurs in "name family", in the father's name,
                    // or in codemeli after digit normalization. For example, "Ali R" matches name
                    // "Ali" with family "Rezaei", and an empty query matches every user.
                    if (
                            (user.name + " " + user.family).contains(query) ||
                                    user.father.contains(query) ||
                                    user.codemeli.contains(AppUtils.normalizeDigits(query))
                    )
                        filteredUsers.add(user);
                }
                adapter.h();
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String newText) {
                return true;
            }
        });
        return true;
    }

    @Override
    String getTag() {
        // Name sent as the tag with this screen's network requests.
        return "UserSelectionActivity";
    }
}
