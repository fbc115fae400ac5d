/*
 * Shows a list of sub-users in a RecyclerView and filters it with a search box. It first makes
 * sure insurance data is loaded into AppController, then fetches a JSON array through
 * Trans.getSubUsers and parses each entry into a UserModel. Two lists are kept: users holds every
 * parsed record, and filteredUsers holds the visible subset and is the same list object the
 * adapter reads, so the search listener changes it in place and notifies the adapter. Loading
 * starts from onCreate, from the retry action on error snackbars, and when the screen started with
 * request code 2 returns RESULT_OK.
 */
package ir.bravalia.shafadoc.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ir.bravalia.shafadoc.Adapter.SubUserAdapter;
import ir.bravalia.shafadoc.Models.UserModel;
import ir.bravalia.shafadoc.R;
import ir.bravalia.shafadoc.UI.MaterialSearchView;
import ir.bravalia.shafadoc.Utils.Utils;
import ir.bravalia.shafadoc.application.AppController;
import ir.bravalia.shafadoc.interfaces.AsyncResponse;
import ir.bravalia.shafadoc.network.Trans;

/**
 * Lists sub-users and filters them in place with a search box.
 */
public class SubUserActivity extends BaseActivity {

    /**
     * Hidden while a load is running and made visible only after a response parses without error.
     */
    public RecyclerView recyclerView;
    private CoordinatorLayout coordinatorLayout;
    private ProgressBar progressBar;
    /**
     * Every record from the latest load, in server order. It stays null until the first response
     * arrives, which the search listener checks for.
     */
    private List<UserModel> users;
    /**
     * The subset on screen. It is handed to the adapter, so clearing or refilling it changes the
     * displayed rows directly.
     */
    private List<UserModel> filteredUsers;
    /**
     * Created lazily on the first load with an empty list; each later load swaps its backing list
     * rather than making a new adapter.
     */
    private SubUserAdapter adapter;
    private MaterialSearchView searchView;

    /**
     * Shows the spinner and reloads the whole list. The adapter is created once and reused across
     * reloads.
     */
    public void prepareView(){
        recyclerView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        // Insurances must be loaded first; on success this method runs again and takes the else
        // branch.
        if (AppController.getInstance().insurances == null) {
            // Uses AsyncResponse<Void> because success only means the shared insurances field is
            // now filled in.
            Utils.getInsurances(new AsyncResponse<Void>() {
                @Override
                public void onErrorResponse(String error) {
                    // On failure only the spinner hides; the list stays hidden.
                    findViewById(R.id.progressBar).setVisibility(View.GONE);
                }

                @Override
                public void onResponse(Void data) {
                    prepareView();
                }
            });
        } else {

            if (adapter == null) {
                adapter = new SubUserAdapter(new ArrayList<UserModel>(), coordinatorLayout, this);
            }

            // The response arrives as raw text and is parsed as a JSON array in onResponse.
            Trans.getSubUsers(new AsyncResponse<String>() {
                @Override
                public void onErrorResponse(String error) {
                    progressBar.setVisibility(View.GONE);
                    // The retry action calls prepareView again, which hides the list, shows the
                    // spinner and sends a new request.
                    Utils.customSnackBar(SubUserActivity.this, coordinatorLayout, getResources().getString(R.string.network_problem), Snackbar.LENGTH_LONG, "سعی مجدد", new Callable() {
                        @Override
                        public Object call() {
                            prepareView();
                            return null;
                        }
                    });
                }

                @Override
                public void onResponse(String data) {
                    progressBar.setVisibility(View.GONE);
                    try {
                        // Text that is not a JSON array throws JSONException here and lands in the
                        // catch block, which offers the same retry.
                        JSONArray json = new JSONArray(data);
                        // Fresh lists on each load, so a reload replaces entries instead of
                        // appending.
                        users = new ArrayList<>();
                        filteredUsers = new ArrayList<>();

                        // A missing key or a wrong type in any entry throws JSONException and
                        // stops the whole load, so the recycler stays hidden.
                        for (int i = 0; i < json.length(); i++) {
                            JSONObject rootJO = json.getJSONObject(i);

                            UserModel subUser = new UserModel();
                            subUser.name = rootJO.getString("client_name");
                            subUser.family = rootJO.getString("client_family");
                            subUser.codemeli = rootJO.getString("client_codemeli");
                            subUser.father = rootJO.getString("client_father");
                            subUser.mobile = rootJO.getString("client_mobile");

                            rootJO.getBoolean("client_sex");
                            // Expects at least 10 characters, with year at 0-3, month at 5-6 and
                            // day at 8-9. For example "1370/05/21" is shown as 1370/05/21.
                            String cBD = rootJO.getString("client_birthdate");
                            subUser.birthdate = cBD.substring(0, 4) + "/" + cBD.substring(5, 7) + "/" + cBD.substring(8, 10);
                            subUser.insurance = rootJO.getInt("client_insur");
                            subUser.insurNum = rootJO.getString("client_insur_num");
                            subUser.id = rootJO.getLong("id");
                            users.add(subUser);
                        }

                        // The adapter is attached only once.
                        if (recyclerView.getAdapter() == null)
                            recyclerView.setAdapter(adapter);

                        // The visible list starts as a full copy, so any earlier search filter is
                        // dropped after a reload.
                        filteredUsers.addAll(users);
                        // The adapter shares this list, so the search listener's clear and add
                        // change what is shown.
                        adapter.userModels = filteredUsers;
                        adapter.notifyDataSetChanged();

                        recyclerView.setVisibility(View.VISIBLE);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                        Utils.customSnackBar(SubUserActivity.this, coordinatorLayout, getResources().getString(R.string.network_problem), Snackbar.LENGTH_LONG, "سعی مجدد", new Callable() {
                            @Override
                            public Object call() {
                                prepareView();
                                return null;
                            }
                        });
                    }
                }
            }, "SubUserActivity");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads only when the screen started with request code 2 returns RESULT_OK.
        if(requestCode == 2) {
            if(resultCode == RESULT_OK) {
                prepareView();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // While the search box is open, back closes it instead of leaving the screen.
        if(searchView.isSearchOpen())
            searchView.closeSearch();
        else
            super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below can find the views.
        setContentView(R.layout.activity_sub_user);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("کاربران زیر مجموعه");
        setSupportActionBar(toolbar);

        coordinatorLayout = findViewById(R.id.coordinatorlayout);
        recyclerView = findViewById(R.id.recyclerview);
        // Only the layout manager is set here; the adapter is attached later, once the first
        // response parses.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        progressBar = findViewById(R.id.progressBar);

        // Called last because prepareView and its callbacks use progressBar, recyclerView and
        // coordinatorLayout, which are assigned just above.
        prepareView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_menu, menu);

        MenuItem item = menu.findItem(R.id.action_search);

        // searchView is only assigned once the menu is created.
        searchView = findViewById(R.id.search_view);
        // Ties the search view to the toolbar's search action so that tapping the item opens it.
        searchView.setMenuItem(item);
        searchView.setHintTextColor(getResources().getColor(R.color.lightGray));
        searchView.setBackIcon(getResources().getDrawable(R.drawable.back_icon));
        searchView.setHint(getString(R.string.search_hint));

        searchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // users is null until the first load succeeds, so queries before then are ignored.
                // A query matches the full name, the father's name, or the national code.
                if(users != null) {
                    // Filtering runs only when a query is submitted. String.contains is
                    // case-sensitive, so with name "Ali" and family "Rezaei" the query "Ali R"
                    // matches "Ali Rezaei" but "ali" does not. An empty query matches every user,
                    // which restores the full list. Digits in the query are converted with
                    // Utils.convertNumberToEnglish only for the national-code check.
                    filteredUsers.clear();
                    for (UserModel user : users) {
                        String fullName = user.name + " " + user.family;
                        if(fullName.contains(query) ||
                                user.father.contains(query) ||
                                user.codemeli.contains(Utils.convertNumberToEnglish(query)))
                            filteredUsers.add(user);
                    }
                    adapter.notifyDataSetChanged();
                }
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                // Typing alone does nothing; the list changes only on submit.
                return false;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    String getTAG() {
        // Returns the same string that prepareView passes to Trans.getSubUsers.
        return "SubUserActivity";
    }
}
