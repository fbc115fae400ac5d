/*
 * Runs one chat session: it loads the session's message history, shows new incoming messages,
 * sends text messages and replies, uploads picked images and documents, and downloads attached
 * documents into public storage. onCreate reads the account preferences and the ChatModel and
 * user2 extras, then calls init, which wires the views and the adapter and starts the history
 * load. Every entry lives in the shared `list` that the adapter renders. A send appends a local
 * entry first, and the network callbacks later replace or flag the entry at that index through
 * adapter.updateSending or updateSendingFile. Downloaded bytes are written either through
 * MediaStore (Android Q and later) or straight to a file, and the adapter is told the entry's
 * state afterwards.
 */
package ir.bravalia.shafadoc.activities;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.normal.TedPermission;

import io.socket.client.Socket;

import ir.bravalia.shafadoc.Adapter.DetailChatAdapter;
import ir.bravalia.shafadoc.Models.Chat.ChatModel;
import ir.bravalia.shafadoc.Models.Chat.DetailChatModel;
import ir.bravalia.shafadoc.Models.Chat.ReplyTo;
import ir.bravalia.shafadoc.Models.Chat.Sender;
import ir.bravalia.shafadoc.Models.ImageModel;
import ir.bravalia.shafadoc.R;
import ir.bravalia.shafadoc.Utils.FileUtils;
import ir.bravalia.shafadoc.Utils.Utils;
import ir.bravalia.shafadoc.imagePicker.RealPathUtil;
import ir.bravalia.shafadoc.interfaces.AsyncResponse;
import ir.bravalia.shafadoc.network.Trans;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.FileNameMap;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

/**
 * Also acts as the adapter's callback target: onClick(model, position) arms a reply, download
 * fetches an attachment, showFile opens a saved file and scrollToReply jumps to a quoted message.
 */
public class DetailChatActivity extends AppCompatActivity implements View.OnClickListener, DetailChatAdapter.OnItemClick, DetailChatAdapter.DownloadFile, DetailChatAdapter.ScrollToReplyMessage {
    CoordinatorLayout detail_chat_parent ;
    RecyclerView recyclerView ;
    ImageView sendIcon ;
    ImageView attachIcon ;
    EditText message ;
    TextView title ;
    Toolbar toolbar ;
    LinearLayout mainMsgParent ;
    Sender user2 ;
    SharedPreferences account ;
    String userId ;
    RelativeLayout back ;
    Intent intent ;
    private Uri selectedUri;
    private Socket socket;
    DetailChatAdapter adapter ;
    /**
     * Raw list shared with the adapter; the code casts its entries to DetailChatModel for messages
     * and to ImageModel for locally picked files, and it only ever appends, so an index taken
     * right after an add keeps pointing at that entry.
     */
    List list ;
    Gson gson ;
    ChatModel chatModel ;
    String chatId ;
    String docName ;
    String userName ;
    String userProfilePic ;
    String startTime ;
    String endTime ;
    Boolean firstMessageUser = true ;
    Boolean firstMessageSupporter = true ;
    String chatUserToken ;
    public static final int PICK_FILE = 99;
    /**
     * File Uri of the picked file, set by the upload success callbacks just before
     * sendMessageChats, which reads it to copy the local file into the public folder.
     */
    Uri finalSelectedFile ;
    String mimeType = "";
    /**
     * Set to true once the LiveData observer has fired, so init's own removeUnreadMessage call is
     * skipped if the observer already ran.
     */
    Boolean unreadeCall = false ;
    ProgressBar progressBar ;
    PdfRenderer renderer;
    Bitmap bitmap ;
    String filePath;
    LinearLayoutManager linearLayoutManager ;
    RelativeLayout replyLayout ;
    RelativeLayout closeReplyLayout ;
    ImageView closeReplyIcon ;
    View replyView ;
    LinearLayout replyViewParent ;
    TextView ReplyUserName ;
    TextView ReplyUserMessage ;
    /**
     * List index of the message being replied to; it is stored in the outgoing ReplyTo and
     * restored on the server's response so scrollToReply can jump back to it.
     */
    int repliedPosition ;
    /**
     * True from the moment the reply composer is opened until a send, an attach, or either close
     * control resets it; it decides between sendReplyToMessageChats and sendMessageChats.
     */
    Boolean reply = false ;
    LinearLayout replyParent ;
    LinearLayout msgParentWithReply ;
    String productImageName ;
    /**
     * Server ID of the message being replied to, passed to the reply endpoint.
     */
    String messageId ;
    String uploadFile ;
    String path ;
    /**
     * Content-Type header fetched by the background thread in saveDocumentFile and read by its
     * UI-thread runnable; it starts as "" and keeps the previous value when a lookup fails.
     */
    String type = "" ;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_chat);

        // Back returns the chat of the last list entry as the result, so the caller can refresh
        // that chat's row. With an empty list, list.get(-1) throws, the catch swallows it, and the
        // activity finishes with no result set.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                try {
                    DetailChatModel model = (DetailChatModel) list.get(list.size() - 1);
                    if (model.getChat() != null){
                        Intent intent = new Intent();
                        intent.putExtra("chat", model.getChat());
                        setResult(RESULT_OK, intent);
                    }

                }catch (Exception e){

                }
                finish();
            }
        });





        Utils.applyBottomSystemBarInset(this);


        // Missing preferences fall back to the key name itself for the id and name, and to an
        // empty token.
        intent = getIntent() ;
        account = getSharedPreferences("account",0);
        userId = account.getString("chat_user_id","chat_user_id");
        userName = account.getString("chat_user_name","chat_user_name");
        chatUserToken = account.getString("chat_user_token","");
        gson = new Gson();
        // startTime and endTime are only set here; the time check below relies on them being
        // strings in the "yyyy/MM/dd HH:mm:ss" pattern.
        if (intent.getParcelableExtra("ChatModel") != null) {
            chatModel = intent.getParcelableExtra("ChatModel");
            chatId = chatModel.getID();
            startTime = chatModel.getStartTime();
            endTime = chatModel.getEndTime();

        }

        if (intent.getParcelableExtra("user2") != null){
            user2 = (Sender) intent.getParcelableExtra("user2");
            docName = user2.getUsername();

        }


        // Must run after chatId and docName are filled in, because init uses docName for the
        // toolbar title and chatId for the history request.
        init();

        // Formatting now and parsing it back drops the milliseconds, so now is compared at the
        // same one-second precision as the parsed session times.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        Date date = new Date();

        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss" );
        try {
            Date now = format.parse(sdf.format(date));
            Date startDate = format.parse(startTime);
            Date endDate = format.parse(endTime);
            // the input is hidden before the session starts and 24 hours after it ends
            if(now.before(startDate)) {
                mainMsgParent.setVisibility(View.GONE);
            } else {
                mainMsgParent.setVisibility(View.VISIBLE);
            }
            Calendar c = Calendar.getInstance();
            c.setTime(endDate);
            // Example: an endTime of 18:30:00 gives a cut-off of 18:30:00 the following day, and
            // the input hides only once now is strictly later than that.
            c.add(Calendar.HOUR, 24);
            long endDateAdd = c.getTimeInMillis();
            if (now.getTime() > endDateAdd) {
                mainMsgParent.setVisibility(View.GONE);
            }


        } catch (ParseException e) {
            e.printStackTrace();
        }




    }

    private void init() {
        recyclerView = findViewById(R.id.recyclerView);
        sendIcon = findViewById(R.id.sendIcon);
        attachIcon = findViewById(R.id.attachIcon);
        message = findViewById(R.id.message);
        title = findViewById(R.id.title);
        toolbar = findViewById(R.id.chat_toolbar);
        progressBar = findViewById(R.id.progressBar);
        detail_chat_parent = findViewById(R.id.detail_chat_parent);
        replyParent = findViewById(R.id.replyParent);
        mainMsgParent = findViewById(R.id.mainMsgParent);
        replyLayout = findViewById(R.id.replyLayout);
        closeReplyLayout = findViewById(R.id.closeReplyLayout);
        replyView = findViewById(R.id.replyView);
        replyViewParent = findViewById(R.id.replyViewParent);
        closeReplyIcon = findViewById(R.id.closeReplyIcon);
        msgParentWithReply = findViewById(R.id.msgParentWithReply);
        ReplyUserName = findViewById(R.id.ReplyUserName);
        ReplyUserMessage = findViewById(R.id.ReplyUserMessage);


        list = new ArrayList();
        adapter = new DetailChatAdapter(DetailChatActivity.this, list,userId,this,this,this, this);
        linearLayoutManager = new LinearLayoutManager(DetailChatActivity.this);
        // Stacking from the end keeps the newest messages at the bottom, next to the input.
        linearLayoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setLayoutAnimation(new LayoutAnimationController(AnimationUtils.loadAnimation(DetailChatActivity.this, android.R.anim.slide_in_left)));
        recyclerView.setAdapter(adapter);
        sendIcon.setOnClickListener(this);
        attachIcon.setOnClickListener(this);
        replyLayout.setOnClickListener(this);
        closeReplyLayout.setOnClickListener(this);
        closeReplyIcon.setOnClickListener(this);
        toolbar.setTitle("دکتر "+docName);
        setSupportActionBar(toolbar);
        // Asynchronous; the list is empty until the response arrives.
        getSpecificChats();



        // ChatActivity.recivedMessage is shared LiveData that carries messages for every chat.
        // Only messages for this chatId are taken. The user's own messages are dropped because
        // sends already add them locally. list.contains guards against adding the same delivery
        // twice, and each accepted message is marked read at once.
        ChatActivity.recivedMessage.observe(this, new Observer<DetailChatModel>() {
            @Override
            public void onChanged(DetailChatModel model) {
                unreadeCall = true ;


                if (model != null ) {
                    if (model.getChat().getID().equals(chatId)){
                        if (!model.getSender().getID().equals(userId) && !list.contains(model)) {
                            list.add(model);
                            adapter.notifyDataSetChanged();
                            recyclerView.smoothScrollToPosition(list.size());
                            removeUnreadMessage();
                        }

                    }
                }
            }
        });

        // On opening, the server's unread flags are cleared only when the latest message came from
        // the other side and unread messages exist.
        if (chatModel.getLatestMessage() != null) {
            if (!(chatModel.getLatestMessage().getSender().getID().equals(userId))){
                if (chatModel.getUnreadMessages().length > 0) {
                    if (!unreadeCall)
                        removeUnreadMessage();
                }
            }
        }


    }


    @Override
    public void onClick(View view) {

        // Optimistic send: a local entry with an empty ID is appended first, and the server's copy
        // later replaces it at the same index.
        if (view.getId() == R.id.sendIcon){
            String sendingMessage = message.getText().toString() ;
            // Local wall-clock time as HH:mm; the server receives this string as the message time.
            String currentTime = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());

            if (sendingMessage.length() != 0){
                message.setText("");
                InputMethodManager manager = (InputMethodManager) view.getContext().
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                DetailChatModel model = new DetailChatModel();
                model.setID("");
                model.setContent(sendingMessage);
                Sender user = new Sender(userId);
                user.setUsername(userName);
                model.setSender(user);
                model.setType("text");
                model.setTime(currentTime);
                // The quoted part is built from what the reply bar shows, not from the original
                // message object; its sender ID is the user's own ID and its name is the bar's
                // label.
                if (reply){
                    ReplyTo replyTo = new ReplyTo() ;
                    replyTo.setID(messageId);
                    replyTo.setRepliedPosition(repliedPosition);
                    replyTo.setContent(ReplyUserMessage.getText().toString());
                    Sender sender = new Sender(userId);
                    sender.setUsername(ReplyUserName.getText().toString());
                    replyTo.setSender(sender);
                    replyTo.setType("text");
                    model.setReplyTo(replyTo);
                }
                replyView.setVisibility(View.GONE);
                replyViewParent.setVisibility(View.GONE);

                list.add(model);
                adapter.notifyDataSetChanged();
                // Scrolls to the entry just appended, so the sent message is visible before the
                // server answers.
                recyclerView.scrollToPosition(adapter.getItemCount() - 1);
                if (reply){
                    // list.size() - 1 is this new entry's index, because nothing was added between
                    // the append and this call.
                    sendReplyToMessageChats(sendingMessage,currentTime,list.size() - 1);
                }else
                sendMessageChats(sendingMessage,currentTime,list.size() - 1,"text","text");
                reply = false ;
            }
        }

        // Asks for storage permission with request code 1000 when it is missing;
        // onRequestPermissionsResult continues to the picker on success.
        if (view.getId() == R.id.attachIcon){
            if (!isStoragePermissionGranted()) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 1000);
            } else {
                selectPhotos1();
            }
            reply = false ;
        }
        if (view.getId() == R.id.replyLayout){
            msgParentWithReply.setVisibility(View.VISIBLE);
            replyView.setVisibility(View.VISIBLE);
            replyViewParent.setVisibility(View.VISIBLE);
            replyParent.setVisibility(View.GONE);
            mainMsgParent.setVisibility(View.VISIBLE);
            reply = true ;
        }
        if (view.getId() == R.id.closeReplyLayout) {
            replyParent.setVisibility(View.GONE);
            msgParentWithReply.setVisibility(View.VISIBLE);
            reply = false ;

        }
        if (view.getId() == R.id.closeReplyIcon) {
            replyView.setVisibility(View.GONE);
            replyViewParent.setVisibility(View.GONE);
            reply = false ;

        }



    }



    /**
     * Goes through TedPermission for the write permission before opening the picker; a denial only
     * shows a toast that lists the denied permissions.
     */
    private void selectPhotos1() {
        checkPermission(new PermissionListener() {
            @Override
            public void onPermissionGranted() {

                selectPhotos();
            }

            @Override
            public void onPermissionDenied(List<String> deniedPermissions) {
                Toast.makeText(DetailChatActivity.this, "مجوز لازم صادر نشده است\n" + deniedPermissions.toString(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Returns true only when both the write and the read storage permissions are granted.
     */
    public boolean isStoragePermissionGranted() {
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    public void selectPhotos() {
        Intent intent = new Intent();
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/pdf", "image/png", "image/jpeg", "image/jpg","application/msword","application/zip","application/vnd.openxmlformats-officedocument.wordprocessingml.document"});

        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "انتخاب فایل"), 99);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked, which is the write permission in the order
        // requested in onClick.
        switch (requestCode) {
            case 1000:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    selectPhotos1();
                } else {
                    Toast.makeText(this, "لطفا مجوز خواسته شده را صادر کنید...", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The order matters: the file is copied first, then its preview entry is appended, and
        // only then is list.size() - 1 read, so the upload callbacks flag or replace that preview
        // entry. The MIME type from the content resolver routes images to the message endpoint and
        // everything else to the document endpoint.
        if (requestCode == PICK_FILE && resultCode == RESULT_OK && data != null) {
            Uri uriFile = onActivityResultGallery(data);
            showFileInChatAfterSuccessConnecting(data.getData());
            String fileType = getContentResolver().getType(data.getData());
            if (fileType.contains("image")){
                SendImage(uriFile,list.size() - 1,fileType);
            }else {
                SendDocument(uriFile,list.size() - 1,fileType);
            }
            recyclerView.smoothScrollToPosition(adapter.getItemCount() - 1);

        }
    }
    /**
     * Picks the preview by MIME type. Images are decoded once through MediaStore and then added,
     * PDFs open a PdfRenderer and render page 0, and any other type is added as a plain
     * ImageModel. An IOException from decoding or opening the file ends the method silently with
     * no entry added.
     */
    private void showFileInChatAfterSuccessConnecting(Uri uri) {
        try {
            String fileType = getContentResolver().getType(uri);
            if (fileType.contains("image")){
                MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);
                _displayImage(uri);

            }else if (fileType.contains("pdf")){
                // A PdfRenderer that fails on the descriptor, for example on a corrupt file, shows
                // a toast instead of adding an entry.
                ParcelFileDescriptor fileDescriptor = getContentResolver().openFileDescriptor(uri, "r");
                try {
                renderer = new PdfRenderer(fileDescriptor);
                    _display(0, uri);
                }
                catch (Exception e){
                Utils.customToast(this,"فایل انتخاب شده خراب است یا فرمت درستی انتخاب نشده است.");

                }
            }else {
                ImageModel model = new ImageModel(uri,false);
                adapter.addFile(model);
            }
        } catch (IOException e) {
        }
    }
    /**
     * Renders page `index` into an ARGB_8888 bitmap of the page's size, then adds the picked
     * file's Uri as an entry. The page is closed afterwards because a PdfRenderer allows only one
     * open page at a time, and another openPage would throw until it is closed.
     */
    private void _display(int index, Uri uri) {
        if(renderer != null) {
            PdfRenderer.Page page = renderer.openPage(index);

            Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);


            ImageModel model = new ImageModel(uri,false);

            adapter.addFile(model);



            page.close();
        }
    }
    private void _displayImage(Uri uri) {

        ImageModel model = new ImageModel(uri,false);

        adapter.addFile(model);



    }

    /**
     * The renderer is held in a field until here so its file descriptor is released when the
     * activity is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (renderer != null)
            renderer.close();
    }

    /**
     * Loads the full history for chatId with the user's token. A response that cannot be parsed
     * only hides the spinner. A network error shows an indefinite snackbar whose retry action
     * calls this method again.
     */
    private void getSpecificChats(){
        progressBar.setVisibility(View.VISIBLE);
        Trans.getDetailChatList(new AsyncResponse<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // The anonymous TypeToken subclass keeps the generic element type, so Gson
                    // builds DetailChatModel objects rather than maps.
                    ArrayList<DetailChatModel> chatList = gson.fromJson(response, new TypeToken<ArrayList<DetailChatModel>>(){}.getType());
                    list.addAll(chatList);
                    adapter.notifyDataSetChanged();
                    progressBar.setVisibility(View.GONE);
                    recyclerView.scrollToPosition(adapter.getItemCount() - 1);
                }catch (Exception e){
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onErrorResponse(String error) {

                progressBar.setVisibility(View.GONE);
                Utils.customSnackBarForServerError(getApplicationContext(), detail_chat_parent, error, Snackbar.LENGTH_INDEFINITE, "سعی مجدد", new Callable() {
                    @Override
                    public Object call() throws Exception {
                        getSpecificChats();

                        return null;
                    }
                });


            }
        },chatId,chatUserToken);
    }
    /**
     * Posts the message content, which is the typed text or, for files, the upload endpoint's
     * response. On success it parses the server's copy, clears its sending flag, copies a sent
     * file into public storage, relays the raw response over the socket and replaces the entry at
     * position. On error it marks the entry at position as failed.
     */
    private void sendMessageChats(String message,String time, int position, String type,String mimeType){
        Trans.sendMessageChat(chatId,message,time,startTime,endTime, type, new AsyncResponse<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    DetailChatModel model = gson.fromJson(response, DetailChatModel.class);
                    model.setSendingState(false);
                    if (!type.equals("text")){
                        File folder = null;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            // From Android Q the copy goes to the Documents subfolder, and before
                            // Q to Download under external storage.
                            folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS + "/shafadoc/");
                        }else {
                            folder = new File(Environment.getExternalStorageDirectory() + "/Download/shafadoc/");
                        }
                        String folderPath = folder.getPath() ;
                        // finalSelectedFile is a file Uri, so getPath gives a real filesystem path
                        // to copy from.
                        File file = new File(finalSelectedFile.getPath());
                        // The saved name is the server path's last segment; for content
                        // "/uploads/abc/report.pdf" it is "report.pdf".
                        String imgFileName = model.getContent().substring(model.getContent().lastIndexOf("/") + 1);
                        copyFileOrDirectory(file.getPath(),folderPath,imgFileName);
                    }

                    // The raw server JSON is emitted as "new message" only while the shared socket
                    // exists and is connected.
                    if (SplashActivity.socket != null && SplashActivity.socket.connected()){
                        SplashActivity.socket.emit("new message", response);

                    }

                    adapter.updateSending(model,position,false);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onErrorResponse(String error) {
                progressBar.setVisibility(View.GONE);
                try {
                    // Text sends leave a DetailChatModel at position and file sends leave an
                    // ImageModel, so a ClassCastException here routes file entries to the second
                    // branch.
                    DetailChatModel latestMessage = (DetailChatModel) list.get(position);
                    latestMessage.setSendingState(true);
                    adapter.updateSending(latestMessage,position,true);
                }catch (Exception e){
                    ImageModel imageModel = (ImageModel) list.get(position);
                    imageModel.setState(true);
                    adapter.updateSendingFile(imageModel, position, true);
                }
            }
        },"",chatUserToken);
    }
    /**
     * Same flow as sendMessageChats, but through the reply endpoint with messageId. The server's
     * copy gets the local repliedPosition on its ReplyTo, so tapping the quote can scroll back to
     * the original.
     */
    private void sendReplyToMessageChats(String sendingMessage, String currentTime, int position) {
        Trans.sendReplyToMessageChat(messageId,chatId,sendingMessage,currentTime,startTime,endTime,"text", new AsyncResponse<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    DetailChatModel model = gson.fromJson(response, DetailChatModel.class);
                    model.getReplyTo().setRepliedPosition(repliedPosition);
                    adapter.updateSending(model,position,false);
                    if (SplashActivity.socket != null && SplashActivity.socket.connected()){
                        SplashActivity.socket.emit("new message", response);

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onErrorResponse(String error) {
                progressBar.setVisibility(View.GONE);
                try {
                    DetailChatModel latestMessage = (DetailChatModel) list.get(position);
                    latestMessage.setSendingState(true);
                    adapter.updateSending(latestMessage,position,true);
                }catch (Exception e){

                }
            }
        },"",chatUserToken);

    }
    /**
     * Images go to the message upload endpoint. On success, the returned content is sent as a chat
     * message against the file entry's own list index.
     */
    private void SendImage(Uri uri, int position, String fileType) {
        // FileUtils turns the content Uri into a filesystem path, and the extension in the file
        // name picks the message type: "scan.jpg" gives "file", while "report.pdf" gives
        // "document".
        FileUtils fileUtils = new FileUtils(this);
        String final_path = fileUtils.getPath(uri);
        String imagName = final_path.substring(final_path.lastIndexOf("/") + 1);
        String type;

        if (imagName.contains(".png") || imagName.contains(".jpeg") || imagName.contains(".jpg") ) {

            type = "file" ;

        }else {
            type = "document" ;

        }

            String url = "https://chat.medical-app.example/api/upload/message";
        Trans.UploadChatFile(url, chatId, userName, final_path, new AsyncResponse<String>() {
            @Override
            public void onResponse(String response) {
                String currentTime = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());
                // Set just before sendMessageChats, because its success path reads this field to
                // find the local file to copy.
                finalSelectedFile = uri;
                sendMessageChats(response,currentTime,position, type,fileType);
            }
            @Override
            public void onErrorResponse(String error) {
                // An upload failure flags the preview entry at position as failed; a cast failure
                // is ignored.
                try {
                    ImageModel message = (ImageModel) list.get(position);
                    message.setState(true);
                    adapter.updateSendingFile(message,position,true);
                }catch (Exception e){
                }
            }
        },chatUserToken);

    }
    /**
     * Same flow as SendImage, but it uploads to the document endpoint; the type still comes from
     * the file name, so a non-image name gives "document".
     */
    private void SendDocument(Uri uri, int position, String fileType) {
        FileUtils fileUtils = new FileUtils(this);

        String path =  fileUtils.getPath(uri);
        String imagName = path.substring(path.lastIndexOf("/") + 1);

        String type;

        if (imagName.contains(".png") || imagName.contains(".jpeg") || imagName .contains(".jpg") ) {
            type = "file" ;

        }else {
            type = "document" ;

        }

            String url = "https://chat.medical-app.example/api/upload/document";

        Trans.UploadChatFile(url,chatId, userName, path, new AsyncResponse<String>() {
            @Override
            public void onResponse(String response) {
                String currentTime = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());
                finalSelectedFile = uri;
                sendMessageChats(response,currentTime,position, type,fileType);
            }
            @Override
            public void onErrorResponse(String error) {
                try {
                    ImageModel message = (ImageModel) list.get(position);
                    message.setState(true);
                    adapter.updateSendingFile(message,position,true);
                }catch (Exception e){
                }
            }
        },chatUserToken);
    }
    /**
     * Asks the server to clear the unread flags for this chat; both the result and any error are
     * ignored.
     */
    private void removeUnreadMessage(){
        Trans.removeUnreadMessage(chatId, new AsyncResponse<String>() {


            @Override
            public void onErrorResponse(String error) {

            }

            @Override
            public void onResponse(String response) {

            }
        },"",chatUserToken);

    }

    /**
     * Called by the adapter when a message is chosen for reply. It fills the reply bar with a
     * sender label, which differs for the user's own messages, and with the text, or the file name
     * part of the content for non-text messages. It then shows the bar and hides the plain input;
     * a click on replyLayout later opens the reply composer.
     */
    @Override
    public void onClick(DetailChatModel model, int position) {
        repliedPosition = list.size() - 1;
        if (model.getSender().getID().equals(userId))
            ReplyUserName.setText("\u064e\u0634\u0645\u0627");
        else
            ReplyUserName.setText("دکتر");
        messageId = model.getID();
        repliedPosition = position ;
        if (model.getType().equals("text"))
            ReplyUserMessage.setText(model.getContent());
        else
            ReplyUserMessage.setText(model.getContent().substring(model.getContent().lastIndexOf("/") + 1));
        replyParent.setVisibility(View.VISIBLE);
        msgParentWithReply.setVisibility(View.GONE);
    }

    /**
     * From Android O, queries the display name, copies the content in 1 KB chunks into the app's
     * files directory and returns that File. Below O, or on an IOException, it returns null. A
     * later file with the same name overwrites the earlier copy.
     */
    public static File copyFileToInternal(Context context, Uri uri) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Cursor returnCursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null);
            returnCursor.moveToFirst();
            String fileName = returnCursor.getString(returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
            // keep only the last path segment so the name can't leave the files directory
            if (fileName != null)
                fileName = new File(fileName).getName();
            File file = new File(context.getFilesDir() + "/" + fileName);
            try {
                FileOutputStream outputStream = new FileOutputStream(file);
                InputStream inputStream = context.getContentResolver().openInputStream(uri);
                int read = 0;
                final byte[] buffers = new byte[1024];
                while ((read = inputStream.read(buffers)) != -1) {
                    outputStream.write(buffers, 0, read);
                }
                inputStream.close();
                outputStream.close();
                return file;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null ;
    }
    /**
     * Requests only WRITE_EXTERNAL_STORAGE; the denied message tells the user to enable the
     * permission in settings.
     */
    private void checkPermission(PermissionListener permissionListener) {
        TedPermission.create().setPermissionListener(permissionListener)
                .setDeniedMessage("لطفا از قسمت تنظیمات مجوز دوربین را فعال کنید در غیر اینصورت نمی توانید از این امکانات استفاده کنید")
                .setPermissions(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                ).check();
    }
    /**
     * From Android O, the picked content is copied into internal storage and its file Uri is
     * returned. Earlier versions resolve a real path through RealPathUtil and fall back to parsing
     * the path as a Uri if building a file Uri throws.
     */
    private Uri onActivityResultGallery(Intent data) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return Uri.fromFile(copyFileToInternal(getApplicationContext(),data.getData()));
        }
        String path = RealPathUtil.getRealPath(this, data.getData());

        Uri uri;
        try {
            uri = Uri.fromFile(new File(path));
        } catch (Exception e) {
            uri = Uri.parse(path);
        }

        String uriPath = uri.getPath();

        if (uriPath.length() > 0)
            uriPath.lastIndexOf("/");


        return uri;
    }
    /**
     * Fetches the attachment at url as a String, then makes sure the target folder exists:
     * Downloads under the app's subfolder from Android Q, or Download under external storage
     * before that. The file name is the url's last segment, and both the data and the target are
     * handed to downloadDocument. Errors are ignored.
     */
    @Override
    public void download(DetailChatModel model, String url, int position) {
        Trans.downloadChatDocument(url, new AsyncResponse<String>() {
            @Override
            public void onResponse(String response) {
                try{

                    File folder = null;


                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        File rootPath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "/shafadoc");
                        if (!rootPath.exists()) {
                            rootPath.mkdirs();
                        }
                        folder = rootPath;
                    }else {
                        File rootPath = new File(Environment.getExternalStorageDirectory() + "/Download/shafadoc/");
                        if(!rootPath.exists()) {
                            rootPath.mkdirs();
                        }
                        folder = rootPath;
                    }
                    File file = null;
                    // The File target is only used before Android Q; from Q the save goes through
                    // MediaStore using fileName.
                    if (folder.exists())
                        file = new File(folder, url.substring(url.lastIndexOf("/") + 1));
                    downloadDocument(response, file,url.substring(url.lastIndexOf("/") + 1),model, position);

                }catch (Exception e){
                }
            }

            @Override
            public void onErrorResponse(String error) {

            }
        },"",chatUserToken);
    }
    /**
     * Called by the adapter for an already saved file; the type argument is not used, as
     * showFileIntent works the MIME type out from the file name.
     */
    @Override
    public void showFile(File file, String type) {
        showFileIntent(file);
    }
    private void downloadDocument(String response, File file, String fileName, DetailChatModel model, int position) {

        try {




            // ISO-8859-1 maps every char from 0 to 255 back to one byte of the same value, so the
            // String body turns back into its raw bytes; any char above 255 becomes '?'.
            InputStream inputStream = new ByteArrayInputStream(response.getBytes(StandardCharsets.ISO_8859_1));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                 saveDocumentFile(
                         this,
                         inputStream,
                         fileName,
                         model, position
                );
            }else {
                // Before Android Q the bytes go straight to the file in 1 MB chunks, and the entry
                // is then marked through updateSending with state true.
                FileOutputStream outputStream = new FileOutputStream(file);
                byte[] buffer = new byte[1024 * 1024];


                int data;
                while ((data = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, data);
                }
                adapter.updateSending(model, position,true);
                outputStream.close();
            }





        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * The MIME lookup requests the attachment's own URL through Trans.chatAddress. A null model or
     * a failed lookup leaves the shared type field unchanged. The finally block updates the
     * adapter entry even when saving fails, and it runs on the UI thread like the save.
     */
    private void saveDocumentFile(
            Context context,
            InputStream inputStream,
            String fileName, DetailChatModel model,
            int position
    ) {
        // The Content-Type lookup opens a network connection, which Android does not allow on the
        // main thread. The file is saved on the main thread once the lookup has finished.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {


                try {
                    if (model != null) {
                        URL pdf =null;
                        pdf = new URL(Trans.chatAddress("https://chat.medical-app.example"+ model.getContent()));
                        URLConnection ucon = pdf.openConnection();
                        type = ucon.getHeaderField("Content-Type");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            saveFileInShafadocPath(type, inputStream, fileName);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }finally {
                            adapter.updateSending(model, position,true);
                        }
                    }
                });
            }
        });
        thread.start();
    }
    /**
     * Inserts a MediaStore Files row named fileName with the given MIME type under Documents/ in
     * the app's subfolder. It writes the stream through a file descriptor in 4 KB chunks, then
     * sets IS_PENDING to 0 so other apps can see the file. A failure inside the write is only
     * printed, and the row is still published.
     */
    private Uri saveFileInShafadocPath(String mediaType, InputStream inputStream, String fileName) throws Exception {
        String relativeLocation = Environment.DIRECTORY_DOCUMENTS + "/shafadoc/";
        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, mediaType);
        contentValues.put(MediaStore.Files.FileColumns.RELATIVE_PATH, relativeLocation);

        ContentResolver resolver = getContentResolver();
        OutputStream stream = null;
        Uri uri = null;

        try {
            Uri contentUri = MediaStore.Files.getContentUri("external");
            uri = resolver.insert(contentUri, contentValues);

            try {
                ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(uri, "w");
                FileOutputStream fileOutputStream = new FileOutputStream(parcelFileDescriptor.getFileDescriptor());

                byte[] buff = new byte[1024 * 4];
                while (true) {
                    int data = inputStream.read(buff);
                    if (data <= 0) break;
                    fileOutputStream.write(buff, 0, data);
                }
                fileOutputStream.close();
                inputStream.close();
                parcelFileDescriptor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // clear the pending status
            contentValues.clear();
            contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0);
            getContentResolver().update(uri, contentValues, null, null);

            // A null output stream is treated as a failure: the catch deletes the inserted row and
            // rethrows the IOException.
            stream = resolver.openOutputStream(uri);
            if (stream == null) {
                throw new IOException("Failed to get output stream.");
            }
            return uri;
        } catch (IOException e) {
            if (uri != null) {
                resolver.delete(uri, null, null);
            }
            throw e;
        } finally {
            if (stream != null) {
                stream.close();
            }
        }

    }
    /**
     * Copies a regular file to dstDir/imgFileName. For a directory, each child is processed in
     * turn with dst's path as the new destination directory and the same target name. Any
     * exception is printed rather than thrown, so callers never see a copy failure.
     */
    public static void copyFileOrDirectory(String srcDir, String dstDir, String imgFileName) {

        try {

            File src = new File(srcDir);

            File dst = new File(dstDir, imgFileName);


            if (src.isDirectory()) {

                String files[] = src.list();

                int filesLength = files.length;

                for (int i = 0; i < filesLength; i++) {

                    String src1 = (new File(src, files[i]).getPath());

                    String dst1 = dst.getPath();

                    copyFileOrDirectory(src1, dst1, imgFileName);

                }

            } else {

                copyFile(src, dst);

            }

        } catch (Exception e) {
            e.printStackTrace();

        }

    }
    /**
     * Creates the parent folders and an empty target if they are missing, then copies
     * source.size() bytes in one transferFrom call. Opening the FileOutputStream truncates an
     * existing target, and both channels are closed in finally, even when the transfer throws.
     */
    public static void copyFile(File sourceFile, File destFile)
            throws IOException {

        if (!destFile.getParentFile().exists())

            destFile.getParentFile().mkdirs();


        if (!destFile.exists()) {

            destFile.createNewFile();

        }


        FileChannel source = null;

        FileChannel destination = null;

        try {

            source = new FileInputStream(sourceFile).getChannel();

            destination = new FileOutputStream(destFile).getChannel();

            destination.transferFrom(source, 0, source.size());

        } finally {

            if (source != null) {

                source.close();

            }

            if (destination != null) {

                destination.close();

            }

        }

    }

    /**
     * -1 means the quoted message's position is unknown, so no scroll happens.
     */
    @Override
    public void scrollToReply(DetailChatModel model, int repliedPosition) {
        if (repliedPosition != -1){
            recyclerView.smoothScrollToPosition(repliedPosition);
        }

    }
    /**
     * The MIME type comes from the file name. From Android N the file is shared through the
     * FileProvider authority made of the package name plus ".provider"; earlier versions use a
     * plain file Uri. Any exception, such as no app to handle the type, is swallowed, so nothing
     * opens and no error is shown.
     */
    private void showFileIntent(File file) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri = Uri.parse(file.getPath());
            File new_file = new File(uri.getPath());
            mimeType = getContentType(new_file) ;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri uri_file = FileProvider.getUriForFile(this, getPackageName() + ".provider", new_file);
                intent.setDataAndType(uri_file, mimeType);
                intent.setFlags(1073741824);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                intent.setDataAndType(Uri.fromFile(new_file), mimeType);
            }
            startActivity(intent);
        }catch (Exception e){

        }

    }
    /**
     * The JDK's file-name map guesses the type from the extension, and getContentTypeFor returns
     * null for extensions it does not know, so the view intent then carries a null type.
     */
    private static final FileNameMap MIMETYPES = URLConnection.getFileNameMap();
    public static String getContentType(File f) {
        return getContentType(f.getName());
    }
    public static String getContentType(String fileName) {
        return MIMETYPES.getContentTypeFor(fileName);
    }
}
