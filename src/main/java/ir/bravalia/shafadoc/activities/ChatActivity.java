/*
 * Shows the user's chat list and keeps it current. On creation it reads the chat user id and token
 * from the account preferences and requests the full list. It also observes the online and offline
 * user lists held by SplashActivity to flag each chat's other participant. A listener on the
 * shared SplashActivity socket republishes incoming messages through recivedMessage and refetches
 * single chats, as does a result from the detail screen. The list is shared with ChatAdapter,
 * changed in place, and followed by adapter notifications.
 */
package ir.bravalia.shafadoc.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.socket.emitter.Emitter;

import ir.bravalia.shafadoc.Adapter.ChatAdapter;
import ir.bravalia.shafadoc.Models.Chat.Chat;
import ir.bravalia.shafadoc.Models.Chat.ChatModel;
import ir.bravalia.shafadoc.Models.Chat.DetailChatModel;
import ir.bravalia.shafadoc.Models.Chat.OnlineUsers;
import ir.bravalia.shafadoc.Models.Chat.Sender;
import ir.bravalia.shafadoc.R;
import ir.bravalia.shafadoc.Utils.Utils;
import ir.bravalia.shafadoc.Utils.WrapContentLinearLayoutManager;
import ir.bravalia.shafadoc.interfaces.AsyncResponse;
import ir.bravalia.shafadoc.network.Trans;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class ChatActivity extends AppCompatActivity implements View.OnClickListener, ChatAdapter.OnItemClick {
    Toolbar toolbar;
    RecyclerView recyclerView;
    ChatAdapter adapter;
    List<ChatModel> list;
    ImageView sendIcon;
    List<OnlineUsers> onlineUsers, offlineUsers;
    Gson gson = new Gson();
    Emitter.Listener messageListener;
    /**
     * Request code sent with the detail screen and checked in onActivityResult before its result
     * is read.
     */
    public static int DETAILCHATREQUESTEDCODE = 105;
    String userId, chatUserToken;
    ProgressBar progressBar;
    CoordinatorLayout parent_chat;
    /**
     * Static so other screens can observe incoming messages; it is written with postValue, which
     * may be called off the main thread, as the socket callback does.
     */
    public static MutableLiveData<DetailChatModel> recivedMessage = new MutableLiveData<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chat);

        init();
    }

    private void init() {
        recyclerView = findViewById(R.id.recyclerView);
        sendIcon = findViewById(R.id.sendIcon);
        toolbar = findViewById(R.id.chat_toolbar);
        progressBar = findViewById(R.id.progressBar);
        parent_chat = findViewById(R.id.parent_chat);

        SharedPreferences prefs = getSharedPreferences("account", MODE_PRIVATE);
        // When a key is missing, the default is the key name itself, so later requests carry that
        // literal string.
        userId = prefs.getString("chat_user_id", "chat_user_id");
        chatUserToken = prefs.getString("chat_user_token", "chat_user_token");


        list = new ArrayList<>();

        // The adapter gets this same list instance, so the code below edits list in place and then
        // notifies the adapter.
        adapter = new ChatAdapter(this, list, userId, this);

        recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(this, RecyclerView.VERTICAL, false));
        recyclerView.setLayoutAnimation(new LayoutAnimationController(AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left)));
        recyclerView.setAdapter(adapter);

        toolbar.setTitle("چت ها");
        setSupportActionBar(toolbar);

        progressBar.setVisibility(View.VISIBLE);

        onlineUsers = new ArrayList<>();
        offlineUsers = new ArrayList<>();

        if (SplashActivity.onlineUsers != null) {
            // The observers are bound to this activity's lifecycle; if SplashActivity's LiveData
            // fields are null, no status updates arrive here.
            SplashActivity.onlineUsers.observe(this, new Observer<List<OnlineUsers>>() {
                @Override
                public void onChanged(List<OnlineUsers> onlineUsers) {
                    for (int i = 0; i < onlineUsers.size(); i++) {
                    }
                    // The field is cleared and refilled rather than replaced, keeping the single
                    // list that getSpecificChats also reads.
                    ChatActivity.this.onlineUsers.clear();
                    ChatActivity.this.onlineUsers.addAll(onlineUsers);
                    setOnlineUsers();

                }
            });
        }
        if (SplashActivity.offlineUsers != null) {
            SplashActivity.offlineUsers.observe(this, new Observer<List<OnlineUsers>>() {
                @Override
                public void onChanged(List<OnlineUsers> onlineUsers1) {
                    offlineUsers.clear();
                    offlineUsers.addAll(onlineUsers1);
                    setOfflineUsers();

                }
            });
        }


        // The listener is registered only if the socket is connected at this moment. The callback
        // uses gson, which is created with this screen. Messages sent by
        // the current user do not trigger a chat refresh.
        if (SplashActivity.socket != null && SplashActivity.socket.connected()) {
            SplashActivity.socket.on("message recieved", messageListener = new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    // args[0] holds the message payload, and String.valueOf turns it into JSON
                    // text for Gson.
                    DetailChatModel model = gson.fromJson(String.valueOf(args[0]), DetailChatModel.class);
                    recivedMessage.postValue(model);
                    if (!model.getSender().getID().equals(userId)) {
                        // The changed chat is refetched from its Chat data and replaced in place
                        // by getSpecificChats.
                        getSpecificChats(model.getChat());
                    }

                }
            });
        }


        // The list request starts whatever the socket state; online flags are applied once it
        // returns.
        getChats();

    }

    /**
     * Resets every chat to offline, then marks a chat online and notifies its row when its other
     * participant is online. The other participant is the last user whose ID differs from userId,
     * or "-1" when none does. With IDs "7" and "12" and userId "7", 12 is compared with each
     * online id. A non-numeric ID makes Integer.parseInt throw NumberFormatException.
     */
    private void setOnlineUsers() {

        if (list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                list.get(i).setUser_state(false);
            }
            // With no one online, the reset above is already the final state, so the whole list is
            // refreshed at once.
            if (onlineUsers.size() == 0) {
                adapter.notifyDataSetChanged();
                return;
            }
            for (int i = 0; i < onlineUsers.size(); i++) {//آنلاین یوزرها
                for (int j = 0; j < list.size(); j++) {//چتها
                    ChatModel chatModel = list.get(j);
                    String userToCheckStatus = "-1";
                    for (int k = 0; k < chatModel.getUsers().length; k++) {
                        if (!chatModel.getUsers()[k].getID().equals(userId)) {
                            userToCheckStatus = chatModel.getUsers()[k].getID();
                        }
                    }
                    if (Integer.parseInt(userToCheckStatus) == onlineUsers.get(i).getId()) {
                        chatModel.setUser_state(true);
                        adapter.notifyItemChanged(j, chatModel);
                    }
                }
            }
        }
    }

    /**
     * Marks offline only those chats whose other participant, found as in setOnlineUsers, is in
     * offlineUsers; other chats keep their flag, and nothing happens when either list is empty.
     */
    private void setOfflineUsers() {
        if (list.size() > 0 && offlineUsers.size() > 0) {
            for (int i = 0; i < offlineUsers.size(); i++) {// آفلاین یوزرها
                for (int j = 0; j < list.size(); j++) {// چتها
                    ChatModel chatModel = list.get(j);
                    String userToCheckStatus = "-1";
                    for (int k = 0; k < chatModel.getUsers().length; k++) {
                        if (!chatModel.getUsers()[k].getID().equals(userId)) {
                            userToCheckStatus = chatModel.getUsers()[k].getID();
                        }
                    }
                    if (Integer.parseInt(userToCheckStatus) == offlineUsers.get(i).getId()) {
                        chatModel.setUser_state(false);
                        adapter.notifyItemChanged(j, chatModel);
                    }
                }
            }
        }
    }

    private void getChats() {
        Trans.getChatList(new AsyncResponse<String>() {
            @Override
            public void onResponse(String response) {

                gson = new Gson();
                ArrayList<ChatModel> loaded = gson.fromJson(response, new TypeToken<ArrayList<ChatModel>>() {
                }.getType());
                // Loaded chats are appended, so the retry clears the list first to avoid
                // duplicates; setOnlineUsers then applies any online list that arrived before the
                // chats.
                list.addAll(loaded);
                adapter.notifyDataSetChanged();
                setOnlineUsers();
                progressBar.setVisibility(View.GONE);

            }

            @Override
            public void onErrorResponse(String error) {
                progressBar.setVisibility(View.GONE);
                Utils.customSnackBarForServerError(getApplicationContext(), parent_chat, error, Snackbar.LENGTH_INDEFINITE, "سعی مجدد", new Callable() {
                    @Override
                    public Object call() throws Exception {
                        list.clear();
                        getChats();

                        return null;
                    }
                });

            }
        }, chatUserToken);
    }


    @Override
    public void onClick(View v) {
    }


    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The socket is shared with SplashActivity and outlives this screen, so the listener is
        // removed here; it is null when the socket was not connected at creation.
        if (messageListener != null && SplashActivity.socket != null) {
            SplashActivity.socket.off("message recieved", messageListener);
        }
    }

    /**
     * Serializes the Chat with Jackson into the chatData field, fetches that one chat, and swaps
     * it into the list at the row with the same ID. If serialization fails, the request is still
     * sent without chatData. A fetched chat with no matching row is ignored.
     */
    private void getSpecificChats(Chat chatModel) {
        Map<String, String> data = new HashMap<>();
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            data.put("chatData", objectMapper.writeValueAsString(chatModel));
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

        Trans.getSpecificChat(new AsyncResponse<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    ChatModel loaded = gson.fromJson(response, ChatModel.class);

                    for (int i = 0; i < list.size(); i++) {
                        // Only the first chat with a matching ID is replaced; the return below
                        // ends the search there.
                        if (list.get(i).getID().equals(loaded.getID())) {
                            String userToCheckStatus = "-1";
                            for (int k = 0; k < loaded.getUsers().length; k++) {
                                if (!loaded.getUsers()[k].getID().equals(userId)) {
                                    userToCheckStatus = loaded.getUsers()[k].getID();
                                }
                            }
                            // mark the chat online when its other user is among the online users
                            int otherUserId = Integer.parseInt(userToCheckStatus);
                            for (OnlineUsers onlineUser : onlineUsers) {
                                if (onlineUser.getId() == otherUserId) {
                                    loaded.setUser_state(true);
                                    break;
                                }
                            }
                            adapter.updateChat(loaded, i);
                            return;
                        }

                    }
                } catch (Exception e) {
                    // Any failure while parsing or matching, such as a non-numeric user ID, only
                    // hides the progress bar.
                    progressBar.setVisibility(View.GONE);
                }


            }

            @Override
            public void onErrorResponse(String error) {
                progressBar.setVisibility(View.GONE);
            }
        }, chatModel.getID(), chatUserToken, data);
    }


    @Override
    public void onClick(ChatModel model, Sender user2) {
        Intent intent = new Intent(this, DetailChatActivity.class);
        // The detail screen is started for a result so that the chat can be refetched when it
        // returns.
        intent.putExtra("ChatModel", model).putExtra("user2", user2);
        startActivityForResult(intent, DETAILCHATREQUESTEDCODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == DETAILCHATREQUESTEDCODE && resultCode == RESULT_OK) {
            // The detail screen hands back the chat under the key "chat"; when it is absent,
            // nothing is refreshed.
            Chat currentModel = data.getParcelableExtra("chat");
            if (currentModel != null) {
                getSpecificChats(currentModel);
            }

        }
    }



}
