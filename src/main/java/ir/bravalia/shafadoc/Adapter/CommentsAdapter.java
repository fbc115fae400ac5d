/*
 * Shows top-level comments as RecyclerView rows and builds each comment's reply tree inside its
 * row. It does this by inflating the same row layout again and nesting it, recursively, in the
 * parent's replies container. Only the top-level rows are recycled by RecyclerView; nested replies
 * are rebuilt from scratch on every bind. Reply buttons at every level pass the target comment's
 * id to the owning CommentFragment through addComment.
 */
package ir.bravalia.shafadoc.Adapter;

import static ir.bravalia.shafadoc.Utils.Utils.convertNumberToPersian;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ir.bravalia.shafadoc.Models.CommentModel;
import ir.bravalia.shafadoc.R;
import ir.bravalia.shafadoc.fragments.CommentFragment;

import java.util.List;

public class CommentsAdapter extends RecyclerView.Adapter<CommentsAdapter.ViewHolder> {
    /**
     * The list is kept as given and not copied, so the caller must notify the adapter after
     * changing it.
     */
    private final List<CommentModel> commentModels;
    /**
     * Supplies the Context used to inflate nested replies, and receives reply requests through
     * addComment.
     */
    private final CommentFragment commentFragment;

    public CommentsAdapter(List<CommentModel> commentModels, CommentFragment commentFragment) {
        this.commentModels = commentModels;
        this.commentFragment = commentFragment;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_layout_comment, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        CommentModel commentModel = commentModels.get(position);

        holder.name.setText(commentModel.name);
        holder.date.setText(convertNumberToPersian(commentModel.date));
        holder.text.setText(convertNumberToPersian(commentModel.text));

        // Rows are recycled, so any replies added for the comment this holder showed before must
        // be removed first. Otherwise they would pile up under the new comment.
        holder.replies.removeAllViews();

        if (commentModel.replies != null) {
            showReplies(commentModel, holder.replies);
        }

        // Top-level rows always get this blue divider; nested replies get a color chosen by their
        // layer in showReplies.
        holder.divider.setBackgroundColor(0xFF4688F1);
    }

    // Inflates the replies of a comment recursively, one nested row per reply
    private void showReplies(CommentModel commentModel, LinearLayout replies) {
        ViewGroup root;
        for (final CommentModel reply : commentModel.replies) {
            // Passing replies as the parent with attachToRoot false gives the row the right layout
            // params without attaching it. It is attached later by addView.
            root = (ViewGroup) LayoutInflater.from(commentFragment.getContext()).inflate(R.layout.row_layout_comment, replies, false);

            ((TextView) root.findViewById(R.id.text)).setText(convertNumberToPersian(reply.text));
            ((TextView) root.findViewById(R.id.name)).setText(reply.name);
            ((TextView) root.findViewById(R.id.date)).setText(convertNumberToPersian(reply.date));

            View reply_button = root.findViewById(R.id.reply);
            // Replying is offered only below layer 3. A layer 1 or 2 reply shows the button; a
            // layer 3 or deeper reply hides it, although its click listener is still set.
            if (reply.layer < 3) {
                reply_button.setVisibility(View.VISIBLE);
            } else {
                reply_button.setVisibility(View.GONE);
            }

            reply_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addReply(reply.id);
                }
            });

            View divider = root.findViewById(R.id.divider);

            // Layers 1, 2 and 3 each get their own divider color. Any other layer keeps the
            // layout's default background.
            switch (reply.layer) {
                case 1:
                    divider.setBackgroundColor(0xFFE8453C);
                    break;
                case 2:
                    divider.setBackgroundColor(0xFFF9BB2D);
                    break;
                case 3:
                    divider.setBackgroundColor(0xFF3AA757);
                    break;
            }

            replies.addView(root);

            // Recurses into the nested row's own replies container. For example, a reply to a
            // reply ends up two containers deep, inside the row of the reply it answers.
            if (reply.replies != null) {
                showReplies(reply, (LinearLayout) root.findViewById(R.id.replies));
            }
        }
    }

    private void addReply(long id) {
        commentFragment.addComment(id);
    }

    @Override
    public int getItemCount() {
        return commentModels.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout replies;
        TextView name;
        TextView text;
        TextView date;
        View reply;
        View divider;

        ViewHolder(@NonNull View itemView) {
            super(itemView);

            replies = itemView.findViewById(R.id.replies);
            text = itemView.findViewById(R.id.text);
            this.name = itemView.findViewById(R.id.name);
            date = itemView.findViewById(R.id.date);
            reply = itemView.findViewById(R.id.reply);
            divider = itemView.findViewById(R.id.divider);

            reply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the holder's position at click time, not at bind time, so the id
                    // belongs to whichever comment the recycled holder shows now.
                    addReply(commentModels.get(getAdapterPosition()).id);
                }
            });
        }
    }

}
