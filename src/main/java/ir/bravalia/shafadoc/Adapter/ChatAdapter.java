package ir.bravalia.shafadoc.Adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import de.hdodenhof.circleimageview.CircleImageView;

import ir.bravalia.shafadoc.Models.Chat.ChatModel;
import ir.bravalia.shafadoc.Models.Chat.Sender;
import ir.bravalia.shafadoc.R;
import ir.bravalia.shafadoc.activities.SplashActivity;

import java.util.List;

/**
 * Chat list. Each row shows the first user in the chat's user array, a preview of the latest
 * message, read ticks and the unread count.
 */
public class ChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    Activity activity;
    /**
     * Raw list; items are cast to ChatModel where used.
     */
    List list;
    String userId;
    OnItemClick listener;

    public ChatAdapter(Activity activity, List<ChatModel> list, String userId,OnItemClick listener) {
        this.activity = activity;
        this.list = list;
        this.userId = userId;
        this.listener = listener;
    }

    /**
     * position must lie inside the current list.
     */
    public void updateChat(ChatModel model, int position) {
        list.set(position, model);
        notifyItemChanged(position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ChatViewHolder(
                LayoutInflater.from(activity).inflate(
                        R.layout.chat_row_layout,
                        parent,
                        false
                )
        );
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof ChatViewHolder) {
            if (list.size() > 0) {
                final ChatViewHolder holder1 = (ChatViewHolder) holder;
                final ChatModel object = (ChatModel) list.get(position);
                // getUsers() must hold at least one entry.
                holder1.name.setText(object.getUsers()[0].getUsername());
                if (object.getLatestMessage() != null) {
                    if (object.getLatestMessage().getType().equals("text")) {
                        holder1.text.setText(object.getLatestMessage().getContent());
                    } else {
                        // Non-text messages show only the text after the last '/'. For
                        // "a/b/photo.jpg" that is "photo.jpg"; with no '/', -1 + 1 = 0 keeps the
                        // whole content.
                        holder1.text.setText(object.getLatestMessage().getContent().substring(object.getLatestMessage().getContent().lastIndexOf("/") + 1));
                    }
                    holder1.time.setText(object.getLatestMessage().getTime());
                    // Own latest message: double tick when nothing is unread, single check
                    // otherwise. getUnreadMessages() must be non-null.
                    if (object.getLatestMessage().getSender().getID().equals(userId)) {
                        if (object.getUnreadMessages().length == 0)
                            holder1.seen_icon.setImageResource(R.drawable.ic_baseline_done_all_24);
                        else holder1.seen_icon.setImageResource(R.drawable.ic_check);
                        holder1.seen_icon.setVisibility(View.VISIBLE);
                    } else {
                        holder1.seen_icon.setVisibility(View.GONE);
                    }

                    // The unread badge appears only when the latest message came from someone
                    // else.
                    if (!object.getLatestMessage().getSender().getID().equals(userId)) {
                        if (object.getUnreadMessages().length > 0) {
                            holder1.number.setVisibility(View.VISIBLE);
                            holder1.number.setText(object.getUnreadMessages().length + "");
                        } else holder1.number.setVisibility(View.INVISIBLE);
                    } else holder1.number.setVisibility(View.INVISIBLE);
                } else if (object.getDefaultMessage() != null)
                    holder1.text.setText(object.getDefaultMessage());
                // position is captured at bind time and used for list.get when clicked.
                holder1.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (list.size() > 0) {
                            // With no socket the join is not emitted, but the listener is still
                            // called.
                            if (SplashActivity.socket != null) {
                                SplashActivity.socket.emit("join chat", ((ChatModel) list.get(position)).getID());
                            }
                            listener.onClick((ChatModel) list.get(position), object.getUsers()[0]);
                        }
                    }
                });

                // A null user_state counts as offline.
                if (object.getUser_state() !=null &&object.getUser_state()) holder1.user_state.setImageResource(R.drawable.online_user);
                else holder1.user_state.setImageResource(R.drawable.offline_user);
            }
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    public class ChatViewHolder extends RecyclerView.ViewHolder {
        TextView name, text, time, status, number;
        CircleImageView userPic;
        ImageView seen_icon, user_state;

        public ChatViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.name_chat);
            userPic = view.findViewById(R.id.pic_chat);
            text = view.findViewById(R.id.message_chat);
            time = view.findViewById(R.id.time_chat);
            number = view.findViewById(R.id.number_chat);
            seen_icon = view.findViewById(R.id.seen_icon);
            user_state = view.findViewById(R.id.user_state);
        }
    }

    public interface OnItemClick {
        void onClick(ChatModel model, Sender sender);
    }

}
