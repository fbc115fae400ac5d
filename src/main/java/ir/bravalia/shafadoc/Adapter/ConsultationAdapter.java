/*
 * Feeds a RecyclerView with mixed search results (doctors, care nodes, services and ads), plus an
 * optional load-more row at the end. getItemViewType maps each list entry to a code.
 * onCreateViewHolder turns that code into a holder, and onBindViewHolder fills the holder from the
 * matching model. A doctor row also builds one sub-row per membership node through addSub and
 * showSub. The list, the sorting flags and the footer flags are shared state: setSortingMode,
 * addItems, addItem, refreshAdapter, showLoading and removeLoadMore change them and then notify
 * the view. Click listeners are wired once in each holder's constructor; they read the item at the
 * holder's current adapter position and start other activities or send like requests.
 */
package ir.bravalia.shafadoc.Adapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

import ir.bravalia.shafadoc.Models.BaseNodeModel;
import ir.bravalia.shafadoc.Models.DocModel;
import ir.bravalia.shafadoc.Models.NodeModel;
import ir.bravalia.shafadoc.Models.SearchAdModel;
import ir.bravalia.shafadoc.Models.ServiceModel;
import ir.bravalia.shafadoc.R;
import ir.bravalia.shafadoc.Utils.Utils;
import ir.bravalia.shafadoc.activities.ClinicActivity;
import ir.bravalia.shafadoc.activities.ConsultationActivity;
import ir.bravalia.shafadoc.activities.DrugStoreActivity;
import ir.bravalia.shafadoc.activities.LoginActivity;
import ir.bravalia.shafadoc.activities.NodeActivity;
import ir.bravalia.shafadoc.activities.OnlineConsultationActivity;
import ir.bravalia.shafadoc.activities.ReservationActivity;
import ir.bravalia.shafadoc.interfaces.AsyncResponse;
import ir.bravalia.shafadoc.network.Trans;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for consultation search results.
 * Shows each item type (doctor, node, service, ad, load-more footer) in a separate layout.
 */

public class ConsultationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Used for inflating sub-rows, loading images, reading preferences and starting activities.
     * Many listeners add FLAG_ACTIVITY_NEW_TASK because the second constructor accepts any
     * Context, not only an Activity.
     */
    private final Context context;
    /**
     * Anchor for the not-reservable snackbar in ServiceHolder. It may be null, and then that
     * message is skipped.
     */
    private final View view;

    /**
     * Base paths that each model's avatar file name is appended to, one per row kind. The doctor
     * base also goes to OnlineConsultationActivity as the avatar extra, and the service base goes
     * to ReservationActivity.
     */
    private final String docAvatarUrl;
    private final String nodeAvatarUrl;
    private final String serviceAvatarUrl;

    /**
     * Set together by setSortingMode. distance adds a distance line to node, service and
     * membership text; reserveTime adds the nearest reservation slot to membership text.
     */
    private boolean distance = false;
    private boolean reserveTime = false;
    /**
     * While true, getItemCount reports one extra row past the list, which getItemViewType treats
     * as the footer. loading decides whether that footer shows its spinner or its load-more
     * button.
     */
    private boolean isLoadMoreEnabled = true;
    private boolean loading = false;
    /**
     * Raw list because it mixes model types; getItemViewType tells them apart by runtime class.
     */
    private final List arrayList;
    /**
     * Set to true by showSub when a membership's reserve status is 2. onlineReserveType is set
     * when a membership has any advices.
     */
    private Boolean reserveType = false;

    private Boolean onlineReserveType = false;
    boolean conclution = false;
    /**
     * Overwritten by showSub for each membership it binds, so after a bind they hold the last
     * membership shown.
     */
    long nodeId = 0;
    String nodeName = "";


    /**
     * Starts with an adapter-owned empty list and the footer enabled, so the first layout shows
     * only the load-more row until addItems supplies results.
     */
    public ConsultationAdapter(ConsultationActivity context, View view) {
        this.arrayList = new ArrayList<>();

        this.context = context;
        this.view = view;

        docAvatarUrl = "https://medical-portal.example//Content/images/avatars/";
        nodeAvatarUrl = "https://medical-portal.example//Content/images/Files/";
        serviceAvatarUrl = "https://medical-portal.example//Content/assets/global/img/";
    }

    /**
     * Keeps the caller's list itself rather than a copy, so addItems, addItem and refreshAdapter
     * change that same list. The footer starts disabled, so getItemCount equals the list size.
     */
    public ConsultationAdapter(List arrayList, Context context, View view) {
        this.arrayList = arrayList;
        this.context = context;
        this.view = view;

        docAvatarUrl = "https://medical-portal.example//Content/images/avatars/";
        nodeAvatarUrl = "https://medical-portal.example//Content/images/Files/";
        serviceAvatarUrl = "https://medical-portal.example//Content/assets/global/img/";

        isLoadMoreEnabled = false;
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Codes must match getItemViewType: 0 is doctor, 1 is node, 3 is service and 2 is footer.
        if (viewType == 0) {
            return new DocHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_layout_consultation_search_doctor, parent, false));
        } else if (viewType == 1) {
            return new NodeHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_layout_search_node, parent, false));
        } else if (viewType == 3) {
            return new ServiceHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_layout_search_service, parent, false));
        } else if (viewType == 2) {
            return new FooterViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_layout_load_more_footer, parent, false));
        }
        // Every other code, which is 4 for entries that aren't node models, falls through to the
        // ad layout.
        return new AdHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_layout_search_ad, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {

        String s;
        if (holder instanceof DocHolder) {
            final DocHolder docHolder = (DocHolder) holder;
            // A recycled holder may still show fields from an earlier doctor. Every optional line
            // is hidden first and re-shown below only when this model has a value for it.
            docHolder.title2.setVisibility(View.GONE);
            docHolder.hoze.setVisibility(View.GONE);
            docHolder.attribute.setVisibility(View.GONE);
            docHolder.fellowship.setVisibility(View.GONE);
            docHolder.board_certifaction.setVisibility(View.GONE);
            docHolder.degree.setVisibility(View.GONE);

            final DocModel model = (DocModel) arrayList.get(position);

            docHolder.title.setText(model.name);
            // The like count goes through Utils.convertNumberToPersian and Utils.format before
            // display. Each like handler uses the same pair, so a bound count and a freshly
            // incremented one are shown the same way.
            s = Utils.convertNumberToPersian(model.like);
            docHolder.like_txt.setText("" + Utils.format(Long.parseLong(s)));
            Glide.with(context).load(docAvatarUrl + model.avatar).centerCrop().into(docHolder.avatar);
            // degree and doc_type are only tested for emptiness, so they are expected to be
            // non-null. The four fields below are also tested for null.
            if (!model.degree.isEmpty()) {
                docHolder.degree.setVisibility(View.VISIBLE);
                docHolder.degree.setText(TextUtils.concat(Utils.degreeTitle, model.degree));
            }

            if (!model.doc_type.isEmpty()) {
                docHolder.title2.setVisibility(View.VISIBLE);
                // doc_type is treated as HTML markup and rendered as styled text.
                docHolder.title2.setText(Html.fromHtml(model.doc_type));
            }

            if (model.fellowship != null && !model.fellowship.toString().isEmpty()) {
                docHolder.fellowship.setVisibility(View.VISIBLE);
                docHolder.fellowship.setText(TextUtils.concat(Utils.fellowShipTitle, model.fellowship));
            }
            if (model.proficiency != null && !model.proficiency.toString().isEmpty()) {
                docHolder.hoze.setVisibility(View.VISIBLE);
                docHolder.hoze.setText(TextUtils.concat(Utils.proficiencyTitle, model.proficiency));
            }

            if (model.boardCertification != null && !model.boardCertification.toString().isEmpty()) {
                docHolder.board_certifaction.setVisibility(View.VISIBLE);
                docHolder.board_certifaction.setText(TextUtils.concat(Utils.boardTitle, model.boardCertification));
            }

            if (model.attributeNames != null && !model.attributeNames.toString().isEmpty()) {
                docHolder.attribute.setVisibility(View.VISIBLE);
                docHolder.attribute.setText(TextUtils.concat(Utils.attributeTitle, model.attributeNames));
            }

            // Sub-rows live inside the recycled holder's layout, so their count is matched to this
            // doctor's memberships before binding.
            addSub(model.memberShip, model, docHolder.layout);

        } else if (holder instanceof NodeHolder) {
            final NodeHolder nodeHolder = (NodeHolder) holder;

            final NodeModel model = (NodeModel) arrayList.get(position);

            nodeHolder.title.setText(model.name);
            s = Utils.convertNumberToPersian(model.like);
            nodeHolder.like_txt.setText("" + Utils.format(Long.parseLong(s)));
            nodeHolder.address.setVisibility(View.VISIBLE);

            // Empty unless distance sorting is on; then it becomes a new line with an orange
            // label. Above 1000 the value is divided by 1000 and given a kilometre unit; otherwise
            // it is shown as is with a metre unit. For example, 1000 exactly stays in metres,
            // while 2400 is shown as 2400 / 1000.
            CharSequence distanceText = "";
            if (distance) {
                if (model.distance > 1000) {
                    distanceText = TextUtils.concat("\n", Html.fromHtml(
                            "<font color='#FD6601'>" + Utils.distanceTitle + Utils.convertNumberToPersian("" + (model.distance / 1000)) + " کیلومتر"));
                } else {
                    distanceText = TextUtils.concat("\n", Html.fromHtml(
                            "<font color='#FD6601'>" + Utils.distanceTitle + Utils.convertNumberToPersian(model.distance + "") + " متر"));
                }
            }
            Log.d("type", model.type + "");
            // Types 8, 9 and 2 show the raw address without a label. Every other node type gets
            // Utils.addressTitle in front.
            if (model.type == 8 || model.type == 9 || model.type == 2) {
                nodeHolder.address.setText(TextUtils.concat(model.address, distanceText));
            } else {
                nodeHolder.address.setText(TextUtils.concat(Utils.addressTitle, model.address, distanceText));
            }
            // out collects the attribute line and the services line, joined by a newline when both
            // exist. It stays null when both are missing or empty, and the attribute view is then
            // hidden so a recycled row drops its older text.
            CharSequence out = null;
            if (model.attributeNames != null && !model.attributeNames.toString().isEmpty()) {
                out = TextUtils.concat(Utils.hospAttributeTitle, model.attributeNames);
            }
            if (model.services != null && !model.services.toString().isEmpty()) {
                if (out == null) {
                    out = TextUtils.concat(Utils.servicesTitle, model.services);
                } else {
                    out = TextUtils.concat(out, "\n", Utils.servicesTitle, model.services);
                }
            }
            if (out != null) {
                nodeHolder.attribute.setVisibility(View.VISIBLE);
                nodeHolder.attribute.setText(out);
            } else {
                nodeHolder.attribute.setVisibility(View.GONE);
            }
            Glide.with(context).load(nodeAvatarUrl + model.avatar).centerCrop().into(nodeHolder.avatar);

        } else if (holder instanceof ServiceHolder) {
            ServiceHolder serviceHolder = (ServiceHolder) holder;
            ServiceModel model = (ServiceModel) arrayList.get(position);
            serviceHolder.title.setText(model.name);
            s = Utils.convertNumberToPersian(model.like);
            serviceHolder.like_txt.setText("" + Utils.format(Long.parseLong(s)));

            // description must be non-null here. An empty one hides the view, which also clears
            // what a recycled row showed.
            if (!model.description.isEmpty()) {
                serviceHolder.description.setVisibility(View.VISIBLE);
                serviceHolder.description.setText(TextUtils.concat(Utils.descriptionTitle, model.description));
            } else {
                serviceHolder.description.setVisibility(View.GONE);
            }

            serviceHolder.address.setVisibility(View.VISIBLE);
            // nodeName is wrapped in bold tags and parsed as HTML, so any markup inside it is
            // rendered too.
            serviceHolder.node_title.setText(Html.fromHtml("<b>" + model.nodeName + "</b>"));

            // Uses the same metre/kilometre rule as node rows. The address block always has three
            // lines (address, work time and phone), and the distance line is appended only when
            // distance sorting is on.
            CharSequence distanceText = "";
            if (distance) {
                if (model.distance > 1000) {
                    distanceText = TextUtils.concat("\n", Html.fromHtml(
                            "<font color='#FD6601'>" + Utils.distanceTitle + Utils.convertNumberToPersian("" + (model.distance / 1000)) + " کیلومتر"));
                } else {
                    distanceText = TextUtils.concat("\n", Html.fromHtml(
                            "<font color='#FD6601'>" + Utils.distanceTitle + Utils.convertNumberToPersian(model.distance + "") + " متر"));
                }
                serviceHolder.address.setText(TextUtils.concat(Utils.addressTitle, model.address, "\n", Utils.workTimeTitle, model.worktime, "\n", Utils.telTitle, model.tell, distanceText));
            } else {
                serviceHolder.address.setText(TextUtils.concat(Utils.addressTitle, model.address, "\n", Utils.workTimeTitle, model.worktime, "\n", Utils.telTitle, model.tell));
            }

            // The reserve button only looks disabled here; it stays clickable. Its listener checks
            // reservationStatus again and shows the not-reservable message instead.
            if (!model.reservationStatus) {
                serviceHolder.reserve.setBackground(context.getResources().getDrawable(R.drawable.button_shape_disabled));
            } else {
                serviceHolder.reserve.setBackground(context.getResources().getDrawable(R.drawable.button_shape_enabled));
            }
            Glide.with(context).load(serviceAvatarUrl + model.avatar).centerCrop().into(serviceHolder.avatar);

        } else if (holder instanceof AdHolder) {
            // Entries that aren't node models arrive here as ads, and so do null entries, because
            // instanceof fails on null. A null entry loads no image.
            SearchAdModel model = (SearchAdModel) arrayList.get(position);
            if (model != null) {
                AdHolder adHolder = (AdHolder) holder;
                Glide.with(context).load(model.imageUrl).into(adHolder.cover);
            }
        } else {

            // Only the footer reaches this branch, at position arrayList.size(). The spinner and
            // the button swap with INVISIBLE rather than GONE, so both keep their space in the
            // layout.
            FooterViewHolder footerViewHolder = (FooterViewHolder) holder;
            if (loading) {
                footerViewHolder.progressBar.setVisibility(View.VISIBLE);
                footerViewHolder.loadMore.setVisibility(View.INVISIBLE);
            } else {
                footerViewHolder.progressBar.setVisibility(View.INVISIBLE);
                footerViewHolder.loadMore.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Expects a non-null membership list. Surplus children are removed from the front, missing
     * ones are inflated at the end, then every index is rebound. For example, 2 memberships in a
     * layout with 5 children removes 3 children, and 4 memberships with 1 child inflates 3.
     * Reusing children this way avoids inflating every sub-row on each bind.
     */
    private void addSub(final List<NodeModel> memberShip, final DocModel docModel, final LinearLayout layout) {

        int size = memberShip.size();
        int childCount = layout.getChildCount();
        int diff = size - childCount;
        if (size > childCount) {
            for (int i = 0; i < diff; i++) {
                LayoutInflater inflater = LayoutInflater.from(context);
                layout.addView(inflater.inflate(R.layout.row_layout_consultation_node_sub, layout, false));
            }
        } else if (size < childCount) {
            diff = childCount - size;
            for (int i = 0; i < diff; i++) {
                layout.removeViewAt(0);
            }
        }
        for (int i = 0; i < size; i++) {
            showSub(memberShip, docModel, i, layout);
        }
    }

    /**
     * Binds membership i into child i of layout, so addSub must already have made the child count
     * equal the membership count.
     */
    private void showSub(final List<NodeModel> memberShip, final DocModel docModel, int i, final LinearLayout layout) {

        final NodeModel nodeModel = memberShip.get(i);
        // These adapter fields are overwritten on every call. The click listener below captures
        // nodeModel instead, so each sub-row's button keeps its own node.
        nodeId = nodeModel.id;
        nodeName = nodeModel.name.toString();

        final View view = layout.getChildAt(i);
        final TextView textView = view.findViewById(R.id.text);
        final Button button = view.findViewById(R.id.online_reserve_btn);
        final ImageView onlineCall = view.findViewById(R.id.online_call_icon);
        final ImageView onlineChat = view.findViewById(R.id.online_chat_icon);

        // Values that are null or the literal text "null" are replaced by empty strings in the
        // model itself, so later readers of this model see the cleaned values. address is cleared
        // whenever its text contains "null" anywhere.
        if (nodeModel.worktime == null || nodeModel.worktime.equals("null")) {
            nodeModel.worktime = "";
        }
        if (nodeModel.address == null || nodeModel.address.toString().contains("null")) {
            nodeModel.address = "";
        }
        if (nodeModel.tell == null || nodeModel.tell.equals("null")) {
            nodeModel.tell = "";
        }

        CharSequence distanceStr = "";
        // Same 1000 threshold as the other rows, but here the span also closes its font tag.
        if (distance) {
            if (nodeModel.distance > 1000) {
                distanceStr = TextUtils.concat("\n",
                        Html.fromHtml(
                                "<font color='#FD6601'>" + Utils.distanceTitle + Utils.convertNumberToPersian("" + (nodeModel.distance / 1000)) + " کیلومتر</font>"));
            } else {
                distanceStr = TextUtils.concat("\n",
                        Html.fromHtml(
                                "<font color='#FD6601'>" + Utils.distanceTitle + Utils.convertNumberToPersian(nodeModel.distance + "") + " متر</font>"));
            }
        }

        CharSequence reserveTimeText = "";
        // Shown only when reservation-time sorting is on and this node takes reservations. The
        // date, start and end are joined with their Utils labels on one orange line.
        if (reserveTime && nodeModel.reservationStatus) {
            reserveTimeText = TextUtils.concat("\n",
                    Html.fromHtml(
                            "<font color='#FD6601'>" + Utils.nearestReserveDateTitle + nodeModel.nearestReserveDate +
                                    " " + Utils.nearestReserveTimeTitleOf + nodeModel.nearestReserveOf +
                                    " " + Utils.nearestReserveTimeTitleTo + nodeModel.nearestReserveTo +
                                    "</font>"));
        }

        // A trailing newline follows the name, distance and reservation text.
        textView.setText(TextUtils.concat(nodeModel.name, distanceStr, reserveTimeText, "\n"));

        // Status 0 means no consultation slot is defined and 1 means capacity is full; both
        // disable the button. Status 2 enables phone consultation. Other values change none of the
        // button's text, background or enabled state.
        switch (nodeModel.reserveStatus) {
            case 0:
                button.setBackground(context.getResources().getDrawable(R.drawable.button_shape_disabled));
                button.setText("نوبت مشاوره تعریف نشده");
                button.setEnabled(false);
                break;
            case 1:
                button.setBackground(context.getResources().getDrawable(R.drawable.button_attention));
                button.setText("مشاوره ظرفیت تکمیل");
                button.setEnabled(false);
                break;
            case 2:
                button.setBackground(context.getResources().getDrawable(R.drawable.button_shape_enabled));
                button.setText("مشاوره تلفنی");
                button.setEnabled(true);
                reserveType = true;
                break;
        }
        // Each membership keeps its own advice types, and a recycled sub-row drops the last one's
        // icons.
        final List<String> advice_types = new ArrayList<>();
        onlineCall.setVisibility(View.GONE);
        onlineChat.setVisibility(View.GONE);
        // Only advices whose field_value is "1" count. voice_adv shows the call icon and text_adv
        // shows the chat icon, while video_adv is only added to the list. The collected names go
        // to OnlineConsultationActivity as the advice_types extra. The button is made visible
        // whenever advices exist.
        if (nodeModel.getAdvices() != null && nodeModel.getAdvices().size() > 0) {
            onlineReserveType = true;
            button.setVisibility(View.VISIBLE);
            for (int y = 0; y < nodeModel.getAdvices().size(); y++) {

                if (nodeModel.getAdvices().get(y).getField_value().equals("1")) {
                    if (nodeModel.getAdvices().get(y).getField_name().equals("voice_adv")) {
                        advice_types.add(nodeModel.getAdvices().get(y).getField_name());
                        onlineCall.setVisibility(View.VISIBLE);
                    } else if (nodeModel.getAdvices().get(y).getField_name().equals("video_adv")) {

                        advice_types.add(nodeModel.getAdvices().get(y).getField_name());
                    } else if (nodeModel.getAdvices().get(y).getField_name().equals("text_adv")) {

                        advice_types.add(nodeModel.getAdvices().get(y).getField_name());
                        onlineChat.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        Log.e("TAG", "check2: " + button.isEnabled());

        // Login state comes from the "logged" key in the "account" preferences, defaulting to
        // false. A logged-out user is sent to LoginActivity, and no consultation data is passed.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences preferences = context.getSharedPreferences("account", Context.MODE_PRIVATE);
                if (preferences.getBoolean("logged", false)) {
                    Intent intent = new Intent(context, OnlineConsultationActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("node_id", nodeModel.id);
                    intent.putExtra("node", nodeModel.name.toString());
                    intent.putExtra("doc_id", docModel.id);
                    intent.putExtra("avatar", docAvatarUrl + docModel.avatar);
                    intent.putExtra("name", docModel.name.toString());
                    // The cast makes putExtra pick the Serializable overload; ArrayList implements
                    // Serializable.
                    intent.putExtra("advice_types", (Serializable) advice_types);
                    context.startActivity(intent);
                } else {
                    Intent intent = new Intent(context, LoginActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }
        });
    }


    /**
     * Skips the full rebind when neither flag changes. Otherwise every visible row is rebound,
     * since the distance and reservation text depend on both flags.
     */
    public void setSortingMode(boolean distance, boolean reserveTime) {
        if (this.distance == distance && this.reserveTime == reserveTime) return;

        this.distance = distance;
        this.reserveTime = reserveTime;
        notifyDataSetChanged();
    }

    /**
     * A null list is ignored. finishList removes the footer until showLoading or refreshAdapter
     * turn it on again. loading is cleared so a remaining footer shows its button, not the
     * spinner.
     */
    public void addItems(List list, boolean finishList) {
        if (list == null) return;
        arrayList.addAll(list);
        if (finishList) isLoadMoreEnabled = false;
        loading = false;
        notifyDataSetChanged();
    }

    /**
     * Stores the flag and rebinds every row.
     */
    public void checkConclution(boolean concluion) {
        this.conclution = concluion;
        notifyDataSetChanged();
    }


    /**
     * An index past the end is clamped to size - 1, so the item goes before the current last item
     * rather than being appended. For example, with size 5 and index 7 the item is inserted at 4.
     * index == size appends. On an empty list, any index goes to 0.
     */
    public void addItem(Object item, int index) {
        if (index > arrayList.size()) index = Math.max(arrayList.size() - 1, 0);
        arrayList.add(index, item);
        notifyDataSetChanged();
    }

    /**
     * The footer is the last position, so only that row is redrawn to show the spinner, or
     * inserted when finishList had turned it off.
     */
    public void showLoading() {
        // count is taken before the flag change, so comparing the two counts shows whether the
        // footer was absent. With 10 items and the footer off, count is 10 and then 11, so
        // position 10 is inserted. With the footer already on, position 10 is just rebound to show
        // the spinner.
        int count = getItemCount();
        isLoadMoreEnabled = true;
        loading = true;
        if (getItemCount() > count) notifyItemInserted(count);
        else notifyItemChanged(getItemCount() - 1);
    }

    /**
     * The counts before and after disabling the footer give the removed range. With 10 items and a
     * footer, the range starts at 10 with length 1; if the footer was already off, the length is
     * 0.
     */
    public void removeLoadMore() {
        int count = getItemCount();
        isLoadMoreEnabled = false;
        loading = false;
        notifyItemRangeRemoved(getItemCount(), count - getItemCount());
    }

    /**
     * Clears the list, which is the caller's own list if the second constructor was used. Only the
     * footer row remains, in whatever loading state it was.
     */
    public void refreshAdapter() {
        isLoadMoreEnabled = true;
        arrayList.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {

        // A position equal to the list size exists only while the footer is enabled, and that row
        // has no model.
        if (position == arrayList.size()) return 2;

        // Order matters: ServiceModel is checked before the type field, so a service is never
        // drawn as a doctor even if its type is 6. Among the other node models, type 6 picks the
        // doctor layout.
        if (arrayList.get(position) instanceof BaseNodeModel) {
            BaseNodeModel temp = (BaseNodeModel) arrayList.get(position);
            if (temp instanceof ServiceModel) {
                return 3;
            } else if (temp.type == 6) {
                return 0;
            } else {
                return 1;
            }
        } else {
            // Anything that isn't a BaseNodeModel, including null, is shown as an ad.
            return 4;
        }
    }

    @Override
    public int getItemCount() {
        if (isLoadMoreEnabled) return arrayList.size() + 1;
        return arrayList.size();
    }

    /**
     * The like listener is attached once here and looks up the model through getAdapterPosition at
     * click time, so it follows the holder when it is recycled.
     */
    private final class DocHolder extends RecyclerView.ViewHolder {

        TextView title;
        TextView title2;
        TextView attribute;
        TextView hoze;
        TextView fellowship;
        TextView board_certifaction;
        TextView degree;
        CircleImageView avatar;
        TextView like_txt;
        View like;
        LinearLayout layout;

        DocHolder(View view) {
            super(view);
            title = view.findViewById(R.id.search_title);
            layout = view.findViewById(R.id.subs);
            avatar = view.findViewById(R.id.search_avatar);
            title2 = view.findViewById(R.id.search_title2);
            attribute = view.findViewById(R.id.search_attribute);
            like_txt = view.findViewById(R.id.search_like_txt);
            like = view.findViewById(R.id.like);
            hoze = view.findViewById(R.id.search_hoze);
            fellowship = view.findViewById(R.id.search_fellowship);
            board_certifaction = view.findViewById(R.id.search_board_certifaction);
            degree = view.findViewById(R.id.search_degree);
            // add listeners
            like.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each model can be liked at most once in the adapter. liked is set and the
                    // count raised locally before the request, so the new number shows at once.
                    final DocModel model = (DocModel) arrayList.get(getAdapterPosition());
                    if (!model.liked) {
                        model.liked = true;
                        model.like++;
                        String s = Utils.convertNumberToPersian(model.like);
                        like_txt.setText("" + Utils.format(Long.parseLong(s)));

                        // The like request needs a node id, taken from the first membership, so a
                        // doctor with no memberships is only liked locally.
                        if (model.memberShip.size() != 0) {
                            Trans.like(context, new AsyncResponse<String>() {
                                @Override
                                public void onResponse(String s) {
                                    s.equals("true");
                                }

                                @Override
                                public void onErrorResponse(String s) {
                                }
                            }, "", model.memberShip.get(0).id, model.id);
                        }
                    }
                }
            });
        }
    }

    /**
     * Besides the like button, node rows have a more button that opens the node's own page.
     */
    private final class NodeHolder extends RecyclerView.ViewHolder {

        TextView title;
        CircleImageView avatar;
        TextView address;
        TextView attribute;
        TextView like_txt;
        View like;
        View more;

        NodeHolder(View view) {
            super(view);
            title = view.findViewById(R.id.search_title);
            avatar = view.findViewById(R.id.search_avatar);
            address = view.findViewById(R.id.search_address);
            attribute = view.findViewById(R.id.search_attribute);
            like_txt = view.findViewById(R.id.search_like_txt);
            like = view.findViewById(R.id.like);
            more = view.findViewById(R.id.search_more_button);

            // Type 8 nodes open DrugStoreActivity and all others open NodeActivity; both receive
            // the node name and id.
            more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    NodeModel model = (NodeModel) arrayList.get(getAdapterPosition());
                    Intent intent;
                    if (model.type == 8) {
                        intent = new Intent(context, DrugStoreActivity.class);
                    } else {
                        intent = new Intent(context, NodeActivity.class);
                    }
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("nodeName", model.name.toString());
                    intent.putExtra("nodeId", model.id);
                    context.startActivity(intent);
                }
            });

            like.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Same once-only local like as for doctors. The request sends the node id
                    // followed by a fixed second id.
                    final NodeModel model = (NodeModel) arrayList.get(getAdapterPosition());
                    if (!model.liked) {
                        model.liked = true;
                        model.like++;
                        String s = Utils.convertNumberToPersian(model.like);
                        like_txt.setText("" + Utils.format(Long.parseLong(s)));

                        Trans.like(context, new AsyncResponse<String>() {
                            @Override
                            public void onResponse(String s) {
                                s.equals("true");
                            }

                            @Override
                            public void onErrorResponse(String s) {
                            }
                        }, "", model.id, 40775L);
                    }
                }
            });
        }
    }

    /**
     * Service rows have a reserve button and a like button, and both look up their model at click
     * time.
     */
    private final class ServiceHolder extends RecyclerView.ViewHolder {
        TextView title;
        CircleImageView avatar;
        TextView address;
        TextView like_txt;
        TextView description;
        TextView node_title;
        View like, reserve;

        ServiceHolder(View view) {
            super(view);
            title = view.findViewById(R.id.search_title);
            avatar = view.findViewById(R.id.search_avatar);
            address = view.findViewById(R.id.search_address);
            like_txt = view.findViewById(R.id.search_like_txt);
            description = view.findViewById(R.id.search_description);
            node_title = view.findViewById(R.id.search_node_title);
            like = view.findViewById(R.id.like);
            reserve = view.findViewById(R.id.search_reserve_button);

            reserve.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // reservationStatus is read again at click time, matching the look set in
                    // onBindViewHolder.
                    ServiceModel model = (ServiceModel) arrayList.get(getAdapterPosition());
                    if (model.reservationStatus) {
                        SharedPreferences preferences = context.getSharedPreferences("account", Context.MODE_PRIVATE);
                        if (preferences.getBoolean("logged", false)) {
                            Intent intent = new Intent(context, ReservationActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("node_id", model.nodeId);
                            intent.putExtra("serviceId", model.id);
                            intent.putExtra("name", model.name.toString());
                            intent.putExtra("avatar", serviceAvatarUrl + model.avatar);
                            intent.putExtra("type", model.type);
                            intent.putExtra("node", model.nodeName);
                            context.startActivity(intent);
                        } else {
                            Intent intent = new Intent(context, LoginActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        }
                    } else {
                        if (ConsultationAdapter.this.view != null)
                            Utils.customSnackBar(context, ConsultationAdapter.this.view, context.getResources().getString(R.string.doc_is_not_reservable), 5000);
                    }
                }
            });


            like.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The service like sends its node id first and the service id second.
                    final ServiceModel model = (ServiceModel) arrayList.get(getAdapterPosition());
                    if (!model.liked) {
                        model.liked = true;
                        model.like++;
                        String s = Utils.convertNumberToPersian(model.like);
                        like_txt.setText("" + Utils.format(Long.parseLong(s)));

                        Trans.like(context, new AsyncResponse<String>() {
                            @Override
                            public void onResponse(String s) {
                                s.equals("true");
                            }

                            @Override
                            public void onErrorResponse(String s) {
                            }
                        }, "", model.nodeId, model.id);
                    }
                }
            });
        }
    }

    // private RV holders
    private class FooterViewHolder extends RecyclerView.ViewHolder {
        View loadMore;
        View progressBar;

        FooterViewHolder(View itemView) {
            super(itemView);
            loadMore = itemView.findViewById(R.id.more_btn);
            progressBar = itemView.findViewById(R.id.progressBar);
            loadMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only a ConsultationActivity context can load more; with any other context
                    // the button does nothing.
                    if (context instanceof ConsultationActivity) {
                        ((ConsultationActivity) context).search();
                    }
                }
            });
        }
    }

    /**
     * The whole ad row is clickable, and its target depends on the model's nodeId and nodeType.
     */
    private final class AdHolder extends RecyclerView.ViewHolder {
        TextView title, description;
        ImageView cover;

        AdHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            cover = view.findViewById(R.id.cover);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SearchAdModel model = (SearchAdModel) arrayList.get(getAdapterPosition());
                    // A null entry is bound with no image and has nowhere to go.
                    if (model == null) return;
                    // A non-null nodeId means an in-app target chosen by nodeType. Without one,
                    // the ad's url is opened in a Custom Tab.
                    if (model.nodeId != null) {
                        switch (model.nodeType) {
                            case "clinic": {
                                Intent intent = new Intent(context, ClinicActivity.class);
                                intent.putExtra("nodeId", model.nodeId);
                                intent.putExtra("nodeName", model.nodeTitle);
                                context.startActivity(intent);
                                break;
                            }
                            case "drugstore": {
                                Intent intent = new Intent(context, DrugStoreActivity.class);
                                intent.putExtra("nodeId", model.nodeId);
                                intent.putExtra("nodeName", model.nodeTitle);
                                context.startActivity(intent);
                                break;
                            }
                            default: {
                                Intent intent = new Intent(context, NodeActivity.class);
                                // With a doctor id, the name is cut from desc up to its first "(",
                                // so desc must contain one; for example "Name (Clinic)" gives
                                // "Name". Without a doctor id, the trimmed nodeTitle is used.
                                if (model.docId != null) {
                                    intent.putExtra("docId", model.docId);
                                    intent.putExtra("nodeName", model.desc.substring(0, model.desc.indexOf("(")).trim());
                                } else {
                                    intent.putExtra("nodeName", model.nodeTitle.trim());
                                }
                                intent.putExtra("nodeId", model.nodeId);
                                context.startActivity(intent);
                                break;
                            }
                        }
                    } else {
                        // The Custom Tab is launched from the application context, hence
                        // FLAG_ACTIVITY_NEW_TASK. If no app can handle it, the
                        // ActivityNotFoundException is only logged and nothing opens.
                        try {
                            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                            builder.setToolbarColor(context.getResources().getColor(R.color.colorPrimary));
                            builder.setShowTitle(true);
                            builder.enableUrlBarHiding();
                            builder.setSecondaryToolbarColor(context.getResources().getColor(R.color.colorPrimaryDark));
                            CustomTabsIntent customTabsIntent = builder.build();
                            customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            customTabsIntent.launchUrl(context.getApplicationContext(), Uri.parse(model.url));
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }
}
