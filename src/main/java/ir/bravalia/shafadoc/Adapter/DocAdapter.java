/*
 * Binds a list of DocModel entries that all belong to one node (node_id, node_name) to
 * RecyclerView rows. It also wires the row controls to reservation, like, bookmark and reminder
 * actions. onBindViewHolder hides every optional text line, then shows only those whose value is
 * non-empty. It loads the avatar with Glide from the fixed base URL plus the entry's avatar name,
 * and picks the bookmark and bell icons by looking the entry up in the shared bookmarks and alarms
 * lists. The bookmark and alarm listeners are installed once per holder. They check the "logged"
 * flag in the "account" preferences, change those same lists, call Trans, show a snackbar, save
 * the list through Utils and rebind the row with notifyItemChanged, so the icons follow each
 * toggle.
 */
package ir.bravalia.shafadoc.Adapter;

import static ir.bravalia.shafadoc.Utils.Utils.convertNumberToPersian;
import static ir.bravalia.shafadoc.Utils.Utils.customSnackBar;
import static ir.bravalia.shafadoc.Utils.Utils.setBookmarks;
import static ir.bravalia.shafadoc.Utils.Utils.setReservationTimeAlarms;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.Html;
import android.text.Layout;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

import ir.bravalia.shafadoc.Models.DocModel;
import ir.bravalia.shafadoc.R;
import ir.bravalia.shafadoc.Utils.Utils;
import ir.bravalia.shafadoc.activities.LoginActivity;
import ir.bravalia.shafadoc.activities.NodeActivity;
import ir.bravalia.shafadoc.activities.ReservationActivity;
import ir.bravalia.shafadoc.interfaces.AsyncResponse;
import ir.bravalia.shafadoc.network.Trans;

import java.util.List;

public class DocAdapter extends RecyclerView.Adapter<DocAdapter.ViewHolder> {
    /**
     * Replaced wholesale by setList. Binding and every click handler read it by the holder's
     * current position.
     */
    private List<DocModel> arrayList;
    /**
     * Ids of bookmarked entries, shared between binding, which picks the icon, and the bookmark
     * button. The button adds and removes ids in place and saves the whole list with setBookmarks.
     */
    private List<Long> bookmarks;
    /**
     * Reminder keys stored as (node id, doc id) pairs. Pair.equals compares both members, so a
     * freshly built Pair finds a stored one with the same two values. The same doc under another
     * node has its own separate entry.
     */
    private List<Pair<Long, Long>> alarms;
    private final Context context;
    private final long node_id;
    private final String url;
    private final String node_name;
    /**
     * Holds the negation of the constructor's clickable argument. Passing false stores true here,
     * and the holder constructor then makes the whole row open NodeActivity.
     */
    private boolean clickable;
    //View view for used in CustomSnackBar
    private View view;
    /**
     * Read only in the holder constructor, where it decides for each holder whether the reserve
     * button and the like control are shown.
     */
    private boolean reservable;
    /**
     * Passed unchanged to ReservationActivity as the reservationWaitingTime extra.
     */
    float reservationWaitingTime;
    /**
     * These two flags only decide whether the bell button and the bookmark button are visible, in
     * every row alike.
     */
    boolean resTimeAlarmStatus;
    boolean bookmarkStatus;

    public DocAdapter(List<DocModel> arrayList, List<Long> bookmarks, List<Pair<Long, Long>> alarms, Context context, View view, long node_id, String node_name, float reservationWaitingTime, boolean clickable, boolean reservable, boolean resTimeAlarmStatus, boolean bookmarkStatus) {
        this.arrayList = arrayList;
        this.bookmarks = bookmarks;
        this.alarms = alarms;
        this.context = context;
        this.node_id = node_id;
        this.node_name = node_name;
        this.clickable = !clickable;
        this.reservable = reservable;
        this.view = view;
        this.resTimeAlarmStatus = resTimeAlarmStatus;
        Log.d("DocAdapter", "resTimeAlarmStatus: " + resTimeAlarmStatus);
        this.bookmarkStatus = bookmarkStatus;
        this.reservationWaitingTime = reservationWaitingTime;
        // Base for avatar addresses. The entry's avatar name is appended to it both for the Glide
        // load and for the avatar extra sent to ReservationActivity.
        url = "https://clinic-portal.example//Content/images/avatars/";
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_layout_doc, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Holders are recycled, so every optional line is hidden first and shown again below only
        // when this entry has a value for it. Otherwise text from an earlier entry would stay
        // visible.
        holder.degree.setVisibility(View.GONE);
        holder.title2.setVisibility(View.GONE);
        holder.degree.setVisibility(View.GONE);
        holder.description.setVisibility(View.GONE);
        holder.hoze.setVisibility(View.GONE);
        holder.board_certifaction.setVisibility(View.GONE);
        holder.attribute.setVisibility(View.GONE);
        holder.fellowship.setVisibility(View.GONE);

        DocModel docModel = arrayList.get(position);

        Glide.with(context).load(url + docModel.avatar).centerCrop().into(holder.avatar);

        // setJustificationMode exists only from API 26; older versions keep the default alignment.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            holder.description.setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
        }

        if (!docModel.doc_type.isEmpty()) {
            holder.title2.setVisibility(View.VISIBLE);
            holder.title2.setText(docModel.doc_type);
        }

        holder.title.setText(docModel.name);

        // These fields are tested through toString(), so an empty value hides the line just as
        // null does. Each line that is shown gets its fixed title from Utils placed in front with
        // TextUtils.concat, which keeps any styling.
        if (docModel.attributeNames != null && !docModel.attributeNames.toString().isEmpty()) {
            holder.attribute.setVisibility(View.VISIBLE);
            // Html.fromHtml renders the bold label in front of the attribute names.
            holder.attribute.setText(Html.fromHtml("<b>تخصص: </b>" + docModel.attributeNames));
        }

        if (docModel.proficiency != null && !docModel.proficiency.toString().isEmpty()) {
            holder.hoze.setVisibility(View.VISIBLE);
            holder.hoze.setText(TextUtils.concat(Utils.proficiencyTitle, docModel.proficiency));
        }

        // Besides null and empty, the fixed literal compared here also counts as no degree and
        // keeps the line hidden.
        if (docModel.degree != null && !docModel.degree.isEmpty() && !docModel.degree.equals("ندارد")) {
            holder.degree.setVisibility(View.VISIBLE);
            holder.degree.setText(TextUtils.concat(Utils.degreeTitle, docModel.degree));
        }

        if (docModel.description != null && !docModel.description.isEmpty()) {
            holder.description.setVisibility(View.VISIBLE);
            holder.description.setText(TextUtils.concat(Utils.descriptionTitle, docModel.description));
        }

        if (docModel.fellowship != null && !docModel.fellowship.toString().isEmpty()) {
            holder.fellowship.setVisibility(View.VISIBLE);
            holder.fellowship.setText(TextUtils.concat(Utils.fellowShipTitle, docModel.fellowship));
        }

        if (docModel.boardCertification != null && !docModel.boardCertification.toString().isEmpty()) {
            holder.board_certifaction.setVisibility(View.VISIBLE);
            holder.board_certifaction.setText(TextUtils.concat(Utils.boardTitle, docModel.boardCertification));
        }

        holder.bookmarkButton.setVisibility(bookmarkStatus ? View.VISIBLE : View.GONE);

        holder.alarmButton.setVisibility(resTimeAlarmStatus ? View.VISIBLE : View.GONE);

        // After a toggle, notifyItemChanged rebinds the row and this lookup picks the new icon.
        if (bookmarks.contains(docModel.id)) {
            holder.bookmarkButton.setImageResource(R.drawable.bookmark_enabled);
        } else {
            holder.bookmarkButton.setImageResource(R.drawable.bookmark_disabled);
        }
        // Keyed by both ids, so the bell reflects the reminder for this doc under this adapter's
        // node only.
        if (alarms.contains(new Pair<>(node_id, docModel.id))) {
            holder.alarmButton.setImageResource(R.drawable.bell_enabled);
        } else {
            holder.alarmButton.setImageResource(R.drawable.bell_disabled);
        }

        // The count goes through convertNumberToPersian and back through Long.parseLong, which
        // accepts any Unicode decimal digits, before Utils.format builds the text shown. The like
        // listener repeats the same steps after its increment.
        String txt = Utils.format(Long.parseLong(convertNumberToPersian(docModel.like)));
        holder.like_txt.setText(txt);

        // Status 0 shows the disabled shape, 1 the attention shape and 2 the enabled shape, each
        // with its own label. Any other value keeps the background and text the recycled row had
        // before. The reserve listener treats both 1 and 2 as reservable.
        switch (docModel.reserveStatus) {
            case 0:
                holder.reserve.setBackground(context.getResources().getDrawable(R.drawable.button_shape_disabled));
                holder.reserve.setText("نوبت تعریف نشده");
                break;
            case 1:
                holder.reserve.setBackground(context.getResources().getDrawable(R.drawable.button_attention));
                holder.reserve.setText("ظرفیت تکمیل");
                break;
            case 2:
                holder.reserve.setBackground(context.getResources().getDrawable(R.drawable.button_shape_enabled));
                holder.reserve.setText("رزرو");
                break;
        }
    }

    /**
     * Swaps in a new list reference and redraws every row; the bookmarks and alarms lists are left
     * as they are.
     */
    public void setList(List<DocModel> list) {
        this.arrayList = list;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        CircleImageView avatar;
        TextView title;
        TextView title2;
        TextView attribute;
        TextView description;
        TextView hoze;
        TextView degree;
        TextView fellowship;
        TextView board_certifaction;
        Button reserve;
        TextView like_txt;
        View like;
        ImageView alarmButton;
        ImageView bookmarkButton;

        ViewHolder(@NonNull View itemView) {
            super(itemView);

            title2 = itemView.findViewById(R.id.doc_title2);
            title = itemView.findViewById(R.id.doc_title);
            attribute = itemView.findViewById(R.id.doc_attribute);
            hoze = itemView.findViewById(R.id.doc_hoze);
            degree = itemView.findViewById(R.id.doc_degree);
            description = itemView.findViewById(R.id.doc_description);
            avatar = itemView.findViewById(R.id.doc_avatar);
            reserve = itemView.findViewById(R.id.doc_reserve_button);
            fellowship = itemView.findViewById(R.id.doc_fellowship);
            bookmarkButton = itemView.findViewById(R.id.bookmark_button);
            alarmButton = itemView.findViewById(R.id.reserve_alarm_button);
            board_certifaction = itemView.findViewById(R.id.doc_board_certifaction);
            like = itemView.findViewById(R.id.doc_like);

            // Checked once, when the holder is built, so changing reservable later affects only
            // holders created after that.
            if (!reservable) {
                reserve.setVisibility(View.GONE);
                like.setVisibility(View.GONE);
            }

            like_txt = itemView.findViewById(R.id.doc_like_txt);

            reserve.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DocModel docModel = arrayList.get(getAdapterPosition());
                    // Any status above 0 goes on, so status 1 as well as 2 leads to the login
                    // check and then ReservationActivity.
                    if (docModel.reserveStatus > 0) {
                        // Check login with sharedPreference
                        SharedPreferences sp = context.getSharedPreferences("account", Context.MODE_PRIVATE);
                        // A missing flag counts as logged out and opens LoginActivity instead.
                        boolean isLoged = sp.getBoolean("logged", false);
                        if (isLoged) {
                            Intent intent = new Intent(context, ReservationActivity.class);
                            intent.putExtra("node_id", node_id);
                            intent.putExtra("doc_id", docModel.id);
                            intent.putExtra("avatar", url + docModel.avatar);
                            // The name extra is read back from the bound title view rather than
                            // from the model.
                            intent.putExtra("name", title.getText().toString());
                            intent.putExtra("node", node_name);
                            intent.putExtra("reservationWaitingTime", reservationWaitingTime);
                            // FLAG_ACTIVITY_NEW_TASK lets startActivity work when context is not
                            // an Activity, for example an application context.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        } else {
                            //Should Login
                            Intent intent = new Intent(context, LoginActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        }
                    } else {
                        // Status 0 ends here. The snackbar appears only when a non-null view was
                        // passed to the constructor.
                        if (DocAdapter.this.view != null) {
                            customSnackBar(context, DocAdapter.this.view, context.getResources().getString(R.string.doc_is_not_reservable), 5000);
                        }
                    }
                }
            });

            like.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DocModel model = arrayList.get(getAdapterPosition());
                    // Liking works once per model object: liked is set, the count is raised and
                    // the text is redrawn at once, before the server call and without rebinding
                    // the row. Example: a count of 41 shows as 42 immediately.
                    if (!model.liked) {
                        model.liked = true;
                        model.like++;

                        String txt = Utils.format(Long.parseLong(convertNumberToPersian(model.like)));
                        like_txt.setText(txt);

                        AsyncResponse<String> asyncResponse = new AsyncResponse<String>() {
                            @Override
                            public void onResponse(String response) {
                                response.equals("true");
                            }

                            @Override
                            public void onErrorResponse(String error) {
                            }
                        };

                        // The ids come from this adapter's node and from the entry at the holder's
                        // current position.
                        Trans.like(context, asyncResponse, "", node_id, arrayList.get(getAdapterPosition()).id);
                    }
                }
            });

            bookmarkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Needs the same logged flag as reservation; without it, only LoginActivity
                    // opens.
                    SharedPreferences sp = context.getSharedPreferences("account", Context.MODE_PRIVATE);
                    boolean isLoged = sp.getBoolean("logged", false);
                    if (isLoged) {
                        DocModel model = arrayList.get(getAdapterPosition());
                        if (bookmarks.contains(model.id)) {
                            // model.id is a long and cannot narrow to int, so this resolves to
                            // remove(Object) and removes the id by value, not by index.
                            bookmarks.remove(model.id);
                            AsyncResponse<String> asyncResponse = new AsyncResponse<String>() {
                                @Override
                                public void onResponse(String response) {

                                }

                                @Override
                                public void onErrorResponse(String error) {
                                }
                            };
                            // The local list change, the snackbar and the save all happen right
                            // away. The server callbacks do nothing with the result they receive.
                            Trans.removeBookmark(asyncResponse, "", model.id);
                            customSnackBar(context, v, model.name + " از علاقه مندی‌های شما حذف شد.", 5000);
                        } else {
                            bookmarks.add(model.id);
                            AsyncResponse<String> asyncResponse = new AsyncResponse<String>() {
                                @Override
                                public void onResponse(String response) {

                                }

                                @Override
                                public void onErrorResponse(String error) {
                                }
                            };
                            Trans.setBookmark(asyncResponse, "", model.id);
                            customSnackBar(context, v, model.name + " به علاقه مندی‌های شما اضافه شد.", 5000);
                        }
                        // Rebinds only this row to refresh the icon, then saves the whole updated
                        // list through setBookmarks.
                        notifyItemChanged(getAdapterPosition());
                        setBookmarks(context, bookmarks);
                    } else {
                        Intent intent = new Intent(context, LoginActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                }
            });

            alarmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharedPreferences sp = context.getSharedPreferences("account", Context.MODE_PRIVATE);
                    boolean isLoged = sp.getBoolean("logged", false);
                    if (isLoged) {
                        DocModel model = arrayList.get(getAdapterPosition());
                        // Works the same way as the bookmark toggle, but is keyed by the (node_id,
                        // doc id) pair so each node keeps its own reminder for a doc. Its
                        // snackbars stay up for 7000 ms instead of 5000.
                        if (alarms.contains(new Pair<>(node_id, model.id))) {
                            alarms.remove(new Pair<>(node_id, model.id));
                            AsyncResponse<String> asyncResponse = new AsyncResponse<String>() {
                                @Override
                                public void onResponse(String response) {

                                }

                                @Override
                                public void onErrorResponse(String error) {
                                }
                            };
                            Trans.removeReservationTimeAlarm(asyncResponse, "", node_id, model.id);
                            customSnackBar(context, v, model.name + " در " + node_name + " از لیست اطلاع رسانی‌های شما حذف شد.", 7000);
                        } else {
                            alarms.add(new Pair<>(node_id, model.id));
                            AsyncResponse<String> asyncResponse = new AsyncResponse<String>() {
                                @Override
                                public void onResponse(String response) {

                                }

                                @Override
                                public void onErrorResponse(String error) {
                                }
                            };
                            Trans.setReservationTimeAlarm(asyncResponse, "", node_id, model.id);
                            customSnackBar(context, v, "در صورت تعریف نوبت برای " + model.name + " در " + node_name + " برای شما اطلاع رسانی خواهد شد.", 7000);
                        }
                        // Refreshes this row's bell icon, then saves all pairs through
                        // setReservationTimeAlarms.
                        notifyItemChanged(getAdapterPosition());
                        setReservationTimeAlarms(context, alarms);
                    } else {
                        Intent intent = new Intent(context, LoginActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                }
            });

            // A row tap opens NodeActivity only when the stored flag is true, that is, when the
            // constructor received false.
            if (clickable) {
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // NodeActivity gets camelCase extra keys (docId, nodeId, docName,
                            // nodeName), unlike the snake_case keys sent to ReservationActivity.
                            DocModel model = arrayList.get(getAdapterPosition());
                            Intent intent = new Intent(context, NodeActivity.class);
                            intent.putExtra("docId", model.id);
                            intent.putExtra("nodeId", node_id);
                            intent.putExtra("docName", model.name.toString());
                            intent.putExtra("nodeName", node_name);
                            context.startActivity(intent);
                        } catch (ArrayIndexOutOfBoundsException ignored) {
                        }
                    }
                });
            }
        }
    }

}
