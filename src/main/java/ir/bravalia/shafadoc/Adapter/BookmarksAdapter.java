/*
 * Binds a list of DocModel entries into bookmark rows. Each row shows a name, an avatar loaded by
 * Glide, and optional detail lines that start hidden and appear only when the model has a value.
 * Each row also hosts a LinearLayout of sub-rows, one per NodeModel in the model's memberShip
 * list, and reuses those child views by adding or removing them before binding. Tapping a sub-row
 * opens ClinicActivity or NodeActivity. Its reserve button opens ReservationActivity or
 * LoginActivity, depending on a stored "logged" flag. The bookmark button asks for confirmation,
 * sends a remove request, drops the id from the locally stored bookmark ids and removes the row
 * from the shared list.
 */
package ir.bravalia.shafadoc.Adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

import ir.bravalia.shafadoc.Models.CitiesModel;
import ir.bravalia.shafadoc.Models.DocModel;
import ir.bravalia.shafadoc.Models.NodeModel;
import ir.bravalia.shafadoc.R;
import ir.bravalia.shafadoc.Utils.Utils;
import ir.bravalia.shafadoc.activities.ClinicActivity;
import ir.bravalia.shafadoc.activities.LoginActivity;
import ir.bravalia.shafadoc.activities.NodeActivity;
import ir.bravalia.shafadoc.activities.ReservationActivity;
import ir.bravalia.shafadoc.application.AppController;
import ir.bravalia.shafadoc.interfaces.AsyncResponse;
import ir.bravalia.shafadoc.network.Trans;

import java.util.List;

public class BookmarksAdapter extends RecyclerView.Adapter<BookmarksAdapter.ViewHolder> {
    /**
     * The caller's list is kept by reference, not copied, so removing a bookmark in ViewHolder
     * also shrinks the list the caller holds.
     */
    private List<DocModel> arrayList;
    private Context context;
    private final String docAvatarUrl;
    /**
     * Used only as the anchor for the not-reservable snackbar; when it is null, that message is
     * skipped.
     */
    private View view;

    public BookmarksAdapter(List<DocModel> arrayList, Context context, View view) {
        this.arrayList = arrayList;
        this.context = context;
        // Base URL for avatars; the model's avatar value is appended to it directly, both for
        // Glide and for the ReservationActivity extra.
        docAvatarUrl = "https://doctors.example//Content/images/avatars/";
        this.view = view;
    }

    @NonNull
    @Override
    public BookmarksAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new BookmarksAdapter.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_layout_bookmarks, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final BookmarksAdapter.ViewHolder holder, final int position) {
        final DocModel model = arrayList.get(position);
        // Every optional line is hidden first because recycled holders keep the previous row's
        // visibility; without this reset a row with no value would show stale text.
        holder.title2.setVisibility(View.GONE);
        holder.hoze.setVisibility(View.GONE);
        holder.attribute.setVisibility(View.GONE);
        holder.fellowship.setVisibility(View.GONE);
        holder.board_certifaction.setVisibility(View.GONE);
        holder.degree.setVisibility(View.GONE);

        holder.title.setText(model.name);

        Glide.with(context)
                .load(docAvatarUrl + model.avatar)
                .centerCrop().into(holder.avatar);
        // degree and doc_type are only tested with isEmpty(), so they must be non-null; the fields
        // below are null-checked and tested through toString().
        if (!model.degree.isEmpty()) {
            holder.degree.setVisibility(View.VISIBLE);
            // TextUtils.concat joins the label from Utils with the value and keeps any spans
            // either side carries.
            holder.degree.setText(TextUtils.concat(Utils.degreeTitle, model.degree));
        }
        if (!model.doc_type.isEmpty()) {
            holder.title2.setVisibility(View.VISIBLE);
            // doc_type is treated as HTML markup and rendered through Html.fromHtml.
            holder.title2.setText(Html.fromHtml(model.doc_type));
        }
        if (model.fellowship != null && !model.fellowship.toString().isEmpty()) {
            holder.fellowship.setVisibility(View.VISIBLE);
            holder.fellowship.setText(TextUtils.concat(Utils.fellowShipTitle, model.fellowship));
        }
        if (model.proficiency != null && !model.proficiency.toString().isEmpty()) {
            holder.hoze.setVisibility(View.VISIBLE);
            holder.hoze.setText(TextUtils.concat(Utils.proficiencyTitle, model.proficiency));
        }
        if (model.boardCertification != null && !model.boardCertification.toString().isEmpty()) {
            holder.board_certifaction.setVisibility(View.VISIBLE);
            holder.board_certifaction.setText(TextUtils.concat(Utils.boardTitle, model.boardCertification));
        }
        if (model.attributeNames != null && !model.attributeNames.toString().isEmpty()) {
            holder.attribute.setVisibility(View.VISIBLE);
            holder.attribute.setText(TextUtils.concat(Utils.attributeTitle, model.attributeNames));
        }
        // memberShip must be non-null here, because addSub calls size() on it.
        addSub(model.memberShip, model, holder.layout_2);

    }

    /**
     * Makes the child count of layout_1 match the number of subs, then binds each child. For
     * example, with 3 subs and 5 existing children it removes 2 children and binds indices 0 to 2.
     * With 4 subs and 1 child it inflates 3 more children.
     */
    private void addSub(List<NodeModel> subs, final DocModel model, LinearLayout layout_1) {

        int subSize = subs.size();
        int layoutSize = layout_1.getChildCount();
        if (subSize > layoutSize) {
            for (int i = 0; i < subSize - layoutSize; i++) {
                // The view is inflated with attachToRoot false, so it gets the parent's layout
                // params, and is then added explicitly.
                View view = LayoutInflater.from(context).inflate(R.layout.row_layout_node_sub, layout_1, false);
                layout_1.addView(view);
            }
        } else if (subSize < layoutSize) {
            // Removing index 0 repeatedly is enough because every child uses the same layout and
            // all remaining children are rebound below.
            for (int i = 0; i < layoutSize - subSize; i++)
                layout_1.removeViewAt(0);
        }

        for (int i = 0; i < subSize; i++) {
            showSub(subs, model, i, layout_1);
        }
    }

    /**
     * Fills child i with node i. Its text and both listeners are set again on every bind, so a
     * reused child never points at an old node or doctor.
     */
    private void showSub(List<NodeModel> subs, final DocModel docModel, int i, LinearLayout layout_1) {
        final NodeModel node = subs.get(i);
        View view = layout_1.getChildAt(i);
        TextView text = view.findViewById(R.id.text);
        Button reserve_btn = view.findViewById(R.id.reserve_btn);
        String cityName = "";
        // Linear scan of the app-wide city list for the node's cityId. If nothing matches,
        // cityName stays empty and the text reads like "name ()".
        for (CitiesModel city : AppController.getInstance().cities)
            if (city.id == node.cityId) {
                cityName = city.name.toString();
                break;
            }
        text.setText(node.name + " (" + cityName + ")" + "\n");

        // The background reflects reservationStatus. The click handler checks the same flag at
        // click time to choose between reserving and the snackbar.
        if (!node.reservationStatus) {
            reserve_btn.setBackground(context.getResources().getDrawable(R.drawable.button_shape_disabled));
        } else {
            reserve_btn.setBackground(context.getResources().getDrawable(R.drawable.button_shape_enabled));
        }

        reserve_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (node.reservationStatus) {
                    // Login state is read from the "account" preferences at click time, defaulting
                    // to false, so a login made after binding takes effect without a rebind.
                    boolean logged = context.getSharedPreferences("account", Context.MODE_PRIVATE).
                            getBoolean("logged", false);
                    if (logged) {
                        Intent intent = new Intent(context, ReservationActivity.class);
                        // FLAG_ACTIVITY_NEW_TASK allows starting the activity even when context is
                        // not an Activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("node_id", node.id);
                        intent.putExtra("node", node.name.toString());
                        intent.putExtra("doc_id", docModel.id);
                        intent.putExtra("avatar", docAvatarUrl + docModel.avatar);
                        intent.putExtra("name", docModel.name.toString());
                        context.startActivity(intent);
                    } else {
                        Intent intent = new Intent(context, LoginActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                } else if (BookmarksAdapter.this.view != null) {
                    Utils.customSnackBar(context, BookmarksAdapter.this.view, context.getResources().getString(R.string.doc_is_not_reservable), 5000);
                }
            }
        });

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nodes with type 3 open ClinicActivity with only the node id and name. Every
                // other type opens NodeActivity, which also receives the doctor's id and name.
                if (node.type == 3) {
                    Intent intent = new Intent(context, ClinicActivity.class);
                    intent.putExtra("nodeId", node.id);
                    intent.putExtra("nodeName", node.name.toString());
                    context.startActivity(intent);
                } else {
                    Intent intent = new Intent(context, NodeActivity.class);
                    intent.putExtra("nodeId", node.id);
                    intent.putExtra("docId", docModel.id);
                    intent.putExtra("docName", docModel.name.toString());
                    intent.putExtra("nodeName", node.name.toString());
                    context.startActivity(intent);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    /**
     * Non-static inner class, so its click handler can reach the adapter's arrayList, context and
     * notify methods.
     */
    final class ViewHolder extends RecyclerView.ViewHolder {
        private TextView title, like_txt, title2, fellowship, hoze, board_certifaction, attribute, degree;
        private LinearLayout layout_2;
        private CircleImageView avatar;
        private ImageView bookmarkButton;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.search_title);
            layout_2 = itemView.findViewById(R.id.subs);
            avatar = itemView.findViewById(R.id.search_avatar);
            title2 = itemView.findViewById(R.id.search_title2);
            attribute = itemView.findViewById(R.id.search_attribute);
            like_txt = itemView.findViewById(R.id.search_like_txt);
            hoze = itemView.findViewById(R.id.search_hoze);
            fellowship = itemView.findViewById(R.id.search_fellowship);
            board_certifaction = itemView.findViewById(R.id.search_board_certifaction);
            degree = itemView.findViewById(R.id.search_degree);

            bookmarkButton = itemView.findViewById(R.id.bookmark_button);
            // The listener is attached once per holder. It reads the row through
            // getAdapterPosition() when clicked, so it stays correct after rows shift.
            bookmarkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(context);
                    alert.setView(R.layout.layout_dialog);
                    alert.setPositiveButton("\u0628\u0644\u0647", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Guards against a tap arriving after the list has been emptied.
                            if (arrayList.isEmpty()) return;
                            DocModel docModel = arrayList.get(getAdapterPosition());
                            // The server request is sent with empty callbacks. Local state below
                            // is updated at once, without waiting for the reply or reacting to an
                            // error.
                            Trans.removeBookmark(new AsyncResponse<String>() {
                                @Override
                                public void onResponse(String value) {
                                }

                                @Override
                                public void onErrorResponse(String error) {
                                }
                            }, "", docModel.id);
                            List<Long> longs = Utils.getBookmarks(context);
                            // Long.valueOf forces List.remove(Object), which removes the matching
                            // id. Passing a raw long would not compile against remove(int), and an
                            // int would be treated as an index.
                            longs.remove(Long.valueOf(docModel.id));
                            Utils.setBookmarks(context, longs);
                            // The same adapter position is used for the list removal and the
                            // notification, so the RecyclerView animates away exactly the removed
                            // row.
                            arrayList.remove(getAdapterPosition());
                            notifyItemRemoved(getAdapterPosition());
                        }
                    });
                    alert.setNegativeButton("\u062e\u06cc\u0631", null);
                    AlertDialog dialog = alert.create();
                    // Button text sizes and the custom layout's text are set after show(), because
                    // the dialog creates those views when it is shown.
                    dialog.show();
                    // getDimension returns pixels, so the size is applied in COMPLEX_UNIT_PX to
                    // avoid scaling it a second time.
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.dialog_button_text_size));
                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.dialog_button_text_size));
                    ((TextView) dialog.findViewById(R.id.title)).setText("\u062d\u0630\u0641 \u0639\u0644\u0627\u0642\u0645\u0646\u062f\u06cc");
                    ((TextView) dialog.findViewById(R.id.text)).setText("\u0622\u06cc\u0627 \u0627\u0632 \u062d\u0630\u0641 \u0627\u06cc\u0646 \u067e\u0632\u0634\u06a9 \u0627\u0632 \u0644\u06cc\u0633\u062a \u0639\u0644\u0627\u0642\u0645\u0646\u062f\u06cc\u200c\u0647\u0627\u06cc \u062e\u0648\u062f \u0645\u0637\u0645\u0626\u0646 \u0647\u0633\u062a\u06cc\u062f\u061f");
                }
            });
        }
    }
}
