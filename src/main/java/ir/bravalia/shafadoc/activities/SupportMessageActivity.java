/*
 * A support chat in which the user reads past messages and sends new ones. loadMessages runs on
 * every resume and replaces the adapter's list with the server's messages, enabling the input once
 * they arrive. The text watcher recomputes canSend on each edit, and the send button uses that
 * flag to send the text or to explain the length rule. A successful send appends the message
 * locally and clears the input, while failed loads and sends show a snackbar whose retry repeats
 * the same action. A toolbar phone item opens the dialer with the support number.
 */
package ir.bravalia.shafadoc.activities;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ir.bravalia.shafadoc.Adapter.SupportMessageAdapter;
import ir.bravalia.shafadoc.Models.SupportMessageModel;
import ir.bravalia.shafadoc.R;
import ir.bravalia.shafadoc.Utils.Utils;
import ir.bravalia.shafadoc.application.AppController;
import ir.bravalia.shafadoc.interfaces.AsyncResponse;
import ir.bravalia.shafadoc.network.Trans;

public class SupportMessageActivity extends BaseActivity {

    EditText messageInput;
    SupportMessageAdapter adapter;
    RecyclerView recyclerView;
    CoordinatorLayout coordinatorLayout;
    FloatingActionButton sendButton;
    /**
     * Set only by the text watcher: true when the trimmed text has 6 to 99 words.
     */
    boolean canSend = false;

    private void loadMessages() {
        Trans.fetchMessages(new AsyncResponse<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // The whole list is replaced on each load, so messages appended locally are
                    // swapped for the server's copy on the next resume.
                    JSONArray jsonArray = new JSONArray(response);
                    List<SupportMessageModel> messages = new ArrayList<>();
                    for (int i =0 ; i < jsonArray.length(); i++) {
                        JSONObject jo = jsonArray.getJSONObject(i);
                        SupportMessageModel message = new SupportMessageModel();
                        jo.getLong("id");
                        message.message = jo.getString("message_body");
                        jo.getBoolean("is_read");
                        // A message counts as the client's only when creator_type is exactly
                        // "client"; any other value shows it as a support reply.
                        message.fromClient = jo.getString("creator_type").equals("client");
                        messages.add(message);
                    }
                    adapter.setList(messages);
                    // The input becomes usable only after a load succeeds; a parse failure leaves
                    // it unchanged.
                    messageInput.setEnabled(true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(String errorMessage) {
                // The snackbar stays until acted on, and its retry runs loadMessages again.
                Utils.customSnackBar(getApplicationContext(), coordinatorLayout, getResources().getString(R.string.network_problem), Snackbar.LENGTH_INDEFINITE, "سعی مجدد", new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        loadMessages();
                        return null;
                    }
                });
            }
        }, getTAG());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("پشتیبانی نوبتیار");
        setSupportActionBar(toolbar);
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);

        adapter = new SupportMessageAdapter(getApplicationContext());
        messageInput = (EditText) findViewById(R.id.editText);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        // Anchors the list at the bottom so the newest messages show first, as in a chat.
        llm.setStackFromEnd(true);
        recyclerView.setLayoutManager(llm);
        recyclerView.setAdapter(adapter);
        sendButton = (FloatingActionButton) findViewById(R.id.send_fab);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (canSend) {
                    // Both controls are locked while the request is in flight, so the text read
                    // back on success is the text that was sent.
                    messageInput.setEnabled(false);
                    sendButton.setEnabled(false);
                    Trans.sendMessage(new AsyncResponse<String>() {
                        @Override
                        public void onResponse(String response) {
                            sendButton.setEnabled(true);
                            // Only the exact body "true" counts as accepted; any other reply takes
                            // the retry path.
                            if (response.equals("true")) {
                                SupportMessageModel message = new SupportMessageModel();
                                // The local copy is trimmed, while the request sent the untrimmed
                                // input text.
                                message.message = messageInput.getText().toString().trim();
                                message.fromClient = true;
                                adapter.addItem(message);
                                recyclerView.scrollToPosition(adapter.getItemCount() - 1);
                                // The watcher then sees "" as 1 word and sets canSend to false.
                                messageInput.setText("");
                            } else {
                                Utils.customSnackBar(getApplicationContext(), coordinatorLayout, getResources().getString(R.string.network_problem), Snackbar.LENGTH_LONG, "سعی مجدد", new Callable<Void>() {
                                    @Override
                                    public Void call() throws Exception {
                                        // Retry clicks the send button again, so it rechecks
                                        // canSend and resends the current input.
                                        sendButton.callOnClick();
                                        return null;
                                    }
                                });
                            }
                            // A rejected message stays in the input, so retry sends it again.
                            messageInput.setEnabled(true);
                        }

                        @Override
                        public void onErrorResponse(String errorMessage) {
                            sendButton.setEnabled(true);
                            messageInput.setEnabled(true);
                            Utils.customSnackBar(getApplicationContext(), coordinatorLayout, getResources().getString(R.string.network_problem), Snackbar.LENGTH_LONG, "سعی مجدد", new Callable<Void>() {
                                @Override
                                public Void call() throws Exception {
                                    sendButton.callOnClick();
                                    return null;
                                }
                            });
                        }
                    }, getTAG(), messageInput.getText().toString());
                } else {
                    // Shown when the word count is outside 6 to 99.
                    Utils.customSnackBar(SupportMessageActivity.this, coordinatorLayout, "حداقلِ طول متن سوال باید شش کلمه باشد.", Snackbar.LENGTH_LONG);
                }
            }
        });

        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Trimming and splitting on whitespace give the word count. "a b c d e f" gives 6
                // words and allows sending, while an empty input gives [""], which counts as 1
                // word.
                String[] words = s.toString().trim().split("\\s+");
                int count1 = words.length;
                if (count1 > 5 && count1 < 100)
                    canSend = true;
                else
                    canSend = false;
                // The button turns the accent color when sending is allowed and gray otherwise.
                sendButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(canSend? R.color.colorAccent : R.color.gray)));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Runs the watcher once, so the button starts with the tint that matches the empty input.
        messageInput.setText("");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 0 is the id that onOptionsItemSelected checks for the call action.
        menu.add(0, 0, 0, "تماس با پشتیبانی").setIcon(R.drawable.phone).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 0) {
            try {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                // supportTell is used as the complete dial URI. Any exception, including a null
                // value or no dialer, shows the unavailable message.
                intent.setData(Uri.parse(AppController.getInstance().supportTell));
                startActivity(intent);
            } catch (Exception e) {
                Utils.customSnackBar(this, coordinatorLayout, getResources().getString(R.string.telephone_not_available), Snackbar.LENGTH_LONG);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading here rather than in onCreate refreshes the conversation each time the screen
        // returns to the front.
        loadMessages();
    }

    @Override
    String getTAG() {
        return "SupportMessageActivity";
    }
}
