/*
 * Shows a comment tree for one doctor and adds to it locally after the server accepts a new entry.
 * newInstance packs the comments and the doctor id into the arguments, and onCreateView copies
 * them into fields that later calls share. addComment checks the "account" preferences and opens a
 * dialog with a live character counter, then sends the text through Trans.addComment. When the
 * reply parses to a positive id, showNewComment builds a CommentModel and either appends it or
 * nests it under the parent found by the recursive find. It then refreshes the adapter, so the
 * list updates without reloading from the server.
 */
package ir.bravalia.shafadoc.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.bravalia.shafadoc.Adapter.CommentsAdapter;
import ir.bravalia.shafadoc.Models.CommentModel;
import ir.bravalia.shafadoc.R;
import ir.bravalia.shafadoc.Utils.ConvertDate;
import ir.bravalia.shafadoc.Utils.Utils;
import ir.bravalia.shafadoc.activities.LoginActivity;
import ir.bravalia.shafadoc.interfaces.AsyncResponse;
import ir.bravalia.shafadoc.network.Trans;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The comments on a doctor, each with its replies. addComment opens the form for a new comment
 * (parent 0) or a reply to the comment with that id; the server stores it and the list shows it.
 */
public class CommentFragment extends Fragment {
    /**
     * The same limit drives the counter text and the send check; the counter counts raw
     * characters, while the check uses the trimmed text.
     */
    private static final int MAX_LENGTH = 500;
    ArrayList<CommentModel> comments;
    long docId;
    CommentsAdapter commentsAdapter;
    View no_result;

    public CommentFragment() {
    }

    public static CommentFragment newInstance(ArrayList<CommentModel> comments, long docId) {
        CommentFragment fragment = new CommentFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("comments", comments);
        args.putLong("docId", docId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_comment, container, false);
        // Starts empty so a fragment without arguments still has a list; with arguments it is
        // replaced by the passed list.
        comments = new ArrayList<>();
        if (getArguments() != null) {
            comments = getArguments().getParcelableArrayList("comments");
            // docId defaults to 0 when absent, and addComment sends this value as the doctor.
            docId = getArguments().getLong("docId", 0);
        }
        no_result = view.findViewById(R.id.error_layout);
        no_result.setVisibility(comments.isEmpty() ? View.VISIBLE : View.GONE);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter holds the same list object that showNewComment later mutates, so
        // notifyDataSetChanged there picks up the additions.
        commentsAdapter = new CommentsAdapter(comments, this);
        recyclerView.setAdapter(commentsAdapter);
        return view;
    }

    /**
     * Opens the comment form; parentId 0 is a new comment, any other id a reply to that comment.
     * A visitor who is not logged in is sent to log in first.
     */
    public void addComment(final long parentId) {
        final Context context = getContext();
        final SharedPreferences account = context.getSharedPreferences("account", Context.MODE_PRIVATE);
        // Without the "logged" flag the form is never built; the login screen opens and this call
        // ends.
        if (!account.getBoolean("logged", false)) {
            startActivity(new Intent(context, LoginActivity.class));
            return;
        }
        View form = LayoutInflater.from(context).inflate(R.layout.activity_add_comment, null);
        final EditText text = form.findViewById(R.id.comment_text);
        final TextView length = form.findViewById(R.id.comment_length);
        // Before any typing the counter reads "0/500", converted to Persian digits.
        length.setText(Utils.convertNumberToPersian("0/" + MAX_LENGTH));
        text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Counts every character, spaces included; 502 characters of which two are
                // trailing spaces show 502/500 but still pass the trimmed check at send time.
                length.setText(Utils.convertNumberToPersian(s.length() + "/" + MAX_LENGTH));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // The dialog is built before the button listener is attached, so the response callback can
        // dismiss it.
        final AlertDialog dialog = new AlertDialog.Builder(context).setView(form).create();
        form.findViewById(R.id.comment_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String message = text.getText().toString().trim();
                // Empty or over-long text is ignored silently, with no message, and the dialog
                // stays open.
                if (message.isEmpty() || message.length() > MAX_LENGTH)
                    return;
                // Disabling the button blocks a second send while the request is pending; both
                // failure paths below enable it again.
                v.setEnabled(false);
                Trans.addComment(new AsyncResponse<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The server answers with the new comment's id.
                        long id;
                        try {
                            // A reply of "42\n" trims and parses to 42, which counts as success;
                            // "0", "-1" or any non-number ends at 0 or below and counts as
                            // failure.
                            id = Long.parseLong(response.trim());
                        } catch (NumberFormatException e) {
                            id = 0;
                        }
                        if (id > 0) {
                            dialog.dismiss();
                            // The author name joins the stored first and last names with a space;
                            // when both are absent the name is just " ".
                            showNewComment(id, parentId, account.getString("name", "") + " " + account.getString("family", ""), message);
                            Utils.customToast(getActivity(), getString(R.string.add_comment_successful));
                        } else {
                            v.setEnabled(true);
                            Utils.customToast(getActivity(), getString(R.string.add_comment_unsuccessful));
                        }
                    }

                    @Override
                    public void onErrorResponse(String error) {
                        v.setEnabled(true);
                        Utils.customToast(getActivity(), error);
                    }
                }, "CommentFragment", docId, parentId, message);
            }
        });
        dialog.show();
    }

    /** Puts the stored comment into the list: at the end, or under the comment it answers. */
    private void showNewComment(long id, long parentId, String name, String message) {
        // Calendar months count from 0, hence the +1 before ConvertDate builds the Iranian date.
        Calendar now = Calendar.getInstance();
        ConvertDate date = new ConvertDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH));
        int minute = now.get(Calendar.MINUTE);
        CommentModel comment = new CommentModel();
        comment.id = id;
        comment.name = name;
        comment.text = message;
        // Hours are not padded but minutes are, so 9:05 prints as "9:05" and 14:30 as "14:30".
        comment.date = date.getIranianDate() + " - " + now.get(Calendar.HOUR_OF_DAY) + ":" + (minute < 10 ? "0" + minute : minute);
        if (parentId == 0) {
            comments.add(comment);
        } else {
            CommentModel parent = find(comments, parentId);
            // If the parent is not in the local tree, the reply is not shown, and the empty view
            // and adapter are not touched.
            if (parent == null)
                return;
            // A reply sits one layer below the comment it answers, so replying to a layer-1 reply
            // gives layer 2.
            comment.layer = parent.layer + 1;
            if (parent.replies == null)
                parent.replies = new ArrayList<>();
            parent.replies.add(comment);
        }
        no_result.setVisibility(View.GONE);
        commentsAdapter.notifyDataSetChanged();
    }

    /**
     * Searches depth first, each comment before its replies, and returns the first match; a null
     * list, such as a comment with no replies, yields null.
     */
    private static CommentModel find(List<CommentModel> list, long id) {
        if (list == null)
            return null;
        for (CommentModel comment : list) {
            if (comment.id == id)
                return comment;
            CommentModel inReplies = find(comment.replies, id);
            if (inReplies != null)
                return inReplies;
        }
        return null;
    }
}
