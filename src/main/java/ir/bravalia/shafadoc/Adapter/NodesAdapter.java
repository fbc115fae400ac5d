/*
 * Binds a mixed list of search results (doctors, nodes, services and ads) into a RecyclerView.
 * getItemViewType picks a row layout for each item, and onBindViewHolder fills that layout from
 * the item's model. When load-more is enabled, one extra footer row sits after the last item. A
 * paged load calls showLoading, which sets the isLoadMoreEnabled and loading flags that
 * getItemCount and the footer binding read, and then addItems, which appends results and clears
 * loading. Doctor rows build one sub-row per membership through addSub and showSub, which also
 * wire the reservation, online consultation and detail clicks. The flags set by setSortingMode
 * decide whether distance and nearest-reservation text is appended to rows.
 */
package ir.bravalia.shafadoc.Adapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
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
import ir.bravalia.shafadoc.activities.DrugStoreActivity;
import ir.bravalia.shafadoc.activities.LoginActivity;
import ir.bravalia.shafadoc.activities.NodeActivity;
import ir.bravalia.shafadoc.activities.OnlineConsultationActivity;
import ir.bravalia.shafadoc.activities.ReservationActivity;
import ir.bravalia.shafadoc.activities.SearchActivity;
import ir.bravalia.shafadoc.interfaces.AsyncResponse;
import ir.bravalia.shafadoc.network.Trans;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class NodesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Used to inflate views, load images with Glide, read resources and shared preferences, and
     * start activities. Several intents add FLAG_ACTIVITY_NEW_TASK so they can be started from a
     * non-Activity context.
     */
    private final Context context;
    /**
     * Base URLs that are put in front of each model's avatar file name. Doctors, nodes and
     * services each use their own folder.
     */
    private final String docAvatarUrl;
    private final String nodeAvatarUrl;
    private final String serviceAvatarUrl;
    /**
     * Anchor for the not-reservable snackbar. It may be null, and the click handlers check for
     * that before using it.
     */
    private final View view;
    /**
     * Raw list that mixes DocModel, NodeModel, ServiceModel and SearchAdModel items. Adapter
     * positions map one-to-one to list indexes, and when the footer is on it occupies position
     * size(). With the list constructor, the caller's list object itself is held and then changed
     * by addItems, addItem and refreshAdapter.
     */
    private final List arrayList;

    /**
     * Sorting flags set by setSortingMode. distance appends distance text to node, service and
     * membership rows. reserveTime appends the nearest reservation slot to membership rows whose
     * reservationStatus is true.
     */
    private boolean distance = false;
    private boolean reserveTime = false;
    /**
     * isLoadMoreEnabled adds the footer row in getItemCount. loading makes that footer show its
     * progress bar instead of the load-more button.
     */
    private boolean isLoadMoreEnabled = true;
    private boolean loading = false;
    boolean conclution = false;


    //SearchActivity
    public NodesAdapter(SearchActivity context, View view) {
        // Starts empty with the footer on, so the first layout shows a single row: the load-more
        // footer.
        this.arrayList = new ArrayList<>();
        this.context = context;
        this.view = view;
        docAvatarUrl = "https://clinic-portal.example//Content/images/avatars/";
        nodeAvatarUrl = "https://clinic-portal.example//Content/images/Files/";
        serviceAvatarUrl = "https://clinic-portal.example//Content/assets/global/img/";
    }

    /**
     * Keeps the caller's list object directly and starts with no footer, so every position is a
     * real item until showLoading or refreshAdapter turns the footer on.
     */
    public NodesAdapter(List arrayList, Context context, View view) {
        this.arrayList = arrayList;
        this.context = context;
        this.view = view;
        docAvatarUrl = "https://clinic-portal.example//Content/images/avatars/";
        nodeAvatarUrl = "https://clinic-portal.example//Content/images/Files/";
        serviceAvatarUrl = "https://clinic-portal.example//Content/assets/global/img/";
        this.isLoadMoreEnabled = false;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // The codes come from getItemViewType. Code 4, and any code not listed, falls through to
        // the ad layout.
        if (viewType == 0){
            return new NodesAdapter.DocHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_layout_search_doctor, parent, false));
        }else if (viewType == 1){
            return new NodesAdapter.NodeHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_layout_search_node, parent, false));
        }else if (viewType == 3){
            return new NodesAdapter.ServiceHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_layout_search_service, parent, false));
        }else if (viewType == 2){
            return new FooterViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_layout_load_more_footer, parent, false));
        }else {
            return new NodesAdapter.AdHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_layout_search_ad, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Holders are recycled across positions, so each branch sets or resets every view whose
        // text or visibility depends on the item. Without the resets, a row would keep the
        // previous item's values.
        if (holder instanceof DocHolder) {
            DocHolder docHolder = (DocHolder) holder;

            // All optional doctor lines start hidden. Each is shown below only when the model has
            // text for it.
            docHolder.title2.setVisibility(View.GONE);
            docHolder.hoze.setVisibility(View.GONE);
            docHolder.attribute.setVisibility(View.GONE);
            docHolder.fellowship.setVisibility(View.GONE);
            docHolder.board_certifaction.setVisibility(View.GONE);
            docHolder.degree.setVisibility(View.GONE);

            // getItemViewType returned the doctor type for this position, so the item here is a
            // doctor model with type 6.
            DocModel docModel = ((DocModel) arrayList.get(position));
            docHolder.title.setText(docModel.name);
            // The like count goes through Utils.convertNumberToPersian, is parsed back to a long
            // and is formatted by Utils.format. The like handlers in the holders repeat the same
            // chain after they increment the count.
            String like_txt = Utils.convertNumberToPersian(docModel.like);
            docHolder.like_txt.setText(Utils.format(Long.parseLong(like_txt)) + "");
            Glide.with(context).load(docAvatarUrl + docModel.avatar).centerCrop().into(docHolder.avatar);

            // degree and doc_type are read without a null check, so they must be non-null. The
            // later fields are null-checked and then tested for empty text through toString().
            if (!docModel.degree.isEmpty()) {
                docHolder.degree.setVisibility(View.VISIBLE);
                docHolder.degree.setText(TextUtils.concat(Utils.degreeTitle, docModel.degree));
            }
            if (!docModel.doc_type.isEmpty()) {
                docHolder.title2.setVisibility(View.VISIBLE);
                // doc_type is parsed as HTML, so any markup it contains is rendered rather than
                // shown as text.
                docHolder.title2.setText(Html.fromHtml(docModel.doc_type));
            }
            if (docModel.fellowship != null && !docModel.fellowship.toString().isEmpty()) {
                docHolder.fellowship.setVisibility(View.VISIBLE);
                docHolder.fellowship.setText(TextUtils.concat(Utils.fellowShipTitle, docModel.fellowship));
            }
            if (docModel.proficiency != null && !docModel.proficiency.toString().isEmpty()) {
                docHolder.hoze.setVisibility(View.VISIBLE);
                docHolder.hoze.setText(TextUtils.concat(Utils.proficiencyTitle, docModel.proficiency));
            }
            if (docModel.boardCertification != null && !docModel.boardCertification.toString().isEmpty()) {
                docHolder.board_certifaction.setVisibility(View.VISIBLE);
                docHolder.board_certifaction.setText(TextUtils.concat(Utils.boardTitle, docModel.boardCertification));
            }
            if (docModel.attributeNames != null && !docModel.attributeNames.toString().isEmpty()) {
                docHolder.attribute.setVisibility(View.VISIBLE);
                docHolder.attribute.setText(TextUtils.concat(Utils.attributeTitle, docModel.attributeNames));
            }

            // Resizes the membership container to one sub-row per membership and binds each one.
            // memberShip must be non-null because addSub reads its size directly.
            addSub(docModel.memberShip, docModel, docHolder.layout);
        } else if (holder instanceof NodeHolder) {
            NodeHolder nodeHolder = (NodeHolder) holder;
            NodeModel nodeModel = ((NodeModel) arrayList.get(position));
            nodeHolder.title.setText(nodeModel.name);
            String like_txt = Utils.convertNumberToPersian(nodeModel.like);
            nodeHolder.like_txt.setText(Utils.format(Long.parseLong(like_txt)) + "");
            // The address line is always shown for nodes. The optional distance text begins with a
            // newline, so it sits on its own line under the address.
            nodeHolder.address.setVisibility(View.VISIBLE);

            CharSequence distanceTxt;
            if (distance) {
                // Only a distance strictly greater than 1000 switches to the value divided by 1000
                // with the longer unit label. A distance of exactly 1000 still shows the raw value
                // with the shorter label.
                if (nodeModel.distance > 1000) {
                    distanceTxt = TextUtils.concat("\n", Html.fromHtml("<font color='#FD6601'>" + Utils.distanceTitle + Utils.convertNumberToPersian((nodeModel.distance / 1000) + "") + " کیلومتر"));
                } else {
                    distanceTxt = TextUtils.concat("\n", Html.fromHtml("<font color='#FD6601'>" + Utils.distanceTitle + Utils.convertNumberToPersian(nodeModel.distance + "") + " متر"));
                }
            } else {
                distanceTxt = "";
            }

            Log.d("type", "" + nodeModel.type);
            // Types 8, 9 and 2 show the bare address without the address title prefix. Every other
            // type gets the prefix in front.
            if (nodeModel.type == 8 || nodeModel.type == 9 || nodeModel.type == 2 )
                nodeHolder.address.setText(TextUtils.concat(nodeModel.address, distanceTxt));
            else
                nodeHolder.address.setText(TextUtils.concat(Utils.addressTitle, nodeModel.address, distanceTxt));

            // Attributes and services share one view. Either one alone gets its own title, and
            // both together are joined by a newline. With neither, the view is hidden so a
            // recycled row drops its old text.
            CharSequence attribute = null;
            if (nodeModel.attributeNames != null && !nodeModel.attributeNames.toString().isEmpty())
                attribute = TextUtils.concat(Utils.hospAttributeTitle, nodeModel.attributeNames);
            if (nodeModel.services != null && !nodeModel.services.toString().isEmpty()) {
                if (attribute == null)
                    attribute = TextUtils.concat(Utils.servicesTitle, nodeModel.services);
                else
                    attribute = TextUtils.concat(attribute, "\n", Utils.servicesTitle, nodeModel.services);
            }
            if (attribute != null) {
                nodeHolder.attribute.setVisibility(View.VISIBLE);
                nodeHolder.attribute.setText(attribute);
            } else {
                nodeHolder.attribute.setVisibility(View.GONE);
            }
            Glide.with(context).load(nodeAvatarUrl + nodeModel.avatar).centerCrop().into(nodeHolder.avatar);

        } else if (holder instanceof ServiceHolder) {
            ServiceHolder serviceHolder = (ServiceHolder) holder;

            // getItemViewType checks for ServiceModel before it checks the type field, so a
            // service item always lands here whatever its type value.
            ServiceModel serviceModel = ((ServiceModel) arrayList.get(position));

            serviceHolder.title.setText(serviceModel.name);

            String like_txt = Utils.convertNumberToPersian(serviceModel.like);
            serviceHolder.like_txt.setText(Utils.format(Long.parseLong(like_txt)) + "");

            // description must be non-null. Empty text hides the line, which also clears a
            // recycled row.
            if (!serviceModel.description.isEmpty()) {
                serviceHolder.description.setVisibility(View.VISIBLE);
                serviceHolder.description.setText(TextUtils.concat(Utils.descriptionTitle, serviceModel.description));
            } else {
                serviceHolder.description.setVisibility(View.GONE);
            }

            serviceHolder.address.setVisibility(View.VISIBLE);
            // The node name is wrapped in bold tags and parsed as HTML, so any markup inside the
            // name is parsed as well.
            serviceHolder.node_title.setText(Html.fromHtml("<b>" + serviceModel.nodeName + "</b>"));

            CharSequence distanceTxt;
            // Service rows always show the address, work time and phone on separate lines. The
            // distance line is added only in distance sorting mode, with the same 1000 threshold
            // as node rows.
            if (distance) {
                if (serviceModel.distance > 1000) {
                    distanceTxt = TextUtils.concat("\n", Html.fromHtml("<font color='#FD6601'>" + Utils.distanceTitle + Utils.convertNumberToPersian((serviceModel.distance / 1000) + "") + " کیلومتر"));
                } else {
                    distanceTxt = TextUtils.concat("\n", Html.fromHtml("<font color='#FD6601'>" + Utils.distanceTitle + Utils.convertNumberToPersian(serviceModel.distance + "") + " متر"));
                }
                serviceHolder.address.setText(TextUtils.concat(Utils.addressTitle, serviceModel.address, "\n", Utils.workTimeTitle, serviceModel.worktime, "\n", Utils.telTitle, serviceModel.tell, distanceTxt));
            } else {
                serviceHolder.address.setText(TextUtils.concat(Utils.addressTitle, serviceModel.address, "\n", Utils.workTimeTitle, serviceModel.worktime, "\n", Utils.telTitle, serviceModel.tell));
            }

            // Only the background reflects reservationStatus. The button stays clickable, and its
            // listener shows a snackbar when reservation is off.
            if (!serviceModel.reservationStatus) {
                serviceHolder.reserve.setBackground(context.getResources().getDrawable(R.drawable.button_shape_disabled));
            } else {
                serviceHolder.reserve.setBackground(context.getResources().getDrawable(R.drawable.button_shape_enabled));
            }

            Glide.with(context).load(serviceAvatarUrl + serviceModel.avatar).centerCrop().into(serviceHolder.avatar);

        } else if (holder instanceof AdHolder){
            // getItemViewType sends null entries to the ad type, so a null item can reach this
            // branch; the check then leaves the row unbound.
            SearchAdModel adModel = (SearchAdModel) arrayList.get(position);
            if (adModel != null){
                AdHolder holder1 = (AdHolder) holder;
                Glide.with(context).load(adModel.imageUrl).into(holder1.cover);
            }
        } else {
            // Only the footer reaches this branch. INVISIBLE, not GONE, keeps each view's layout
            // space while the footer switches between the button and the progress bar.
            FooterViewHolder footerHolder = (FooterViewHolder) holder;
            if (loading) {
                footerHolder.progressBar.setVisibility(View.VISIBLE);
                footerHolder.loadMore.setVisibility(View.INVISIBLE);
            } else {
                footerHolder.progressBar.setVisibility(View.INVISIBLE);
                footerHolder.loadMore.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Reuses the container's existing children. It inflates rows when there are more memberships
     * than children and removes from index 0 when there are fewer, so the child count equals the
     * list size before binding. For example, 2 memberships over 5 children removes three, and
     * children 0 and 1 are then rebound.
     */
    private void addSub(List<NodeModel> memberShips, DocModel docModel, LinearLayout layout) {
        int memberShipSize = memberShips.size();
        int viewCount = layout.getChildCount();
        if (memberShipSize > viewCount) {
            int difference = memberShipSize - viewCount;
            for (int i = 0; i < difference; i++) {
                // Inflated with attachToRoot false and then added, so the sub-row gets layout
                // params from the container without being attached twice.
                View view = LayoutInflater.from(context).inflate(R.layout.row_layout_node_sub, layout, false);
                layout.addView(view);
            }
        } else if (memberShipSize < viewCount) {
            int difference = viewCount - memberShipSize;
            for (int i = 0; i < difference; i++) {
                // Removing index 0 repeatedly drops children from the front. Every remaining child
                // is rebound below, so which children are removed does not change the result.
                layout.removeViewAt(0);
            }
        }
        for (int i = 0; i < memberShipSize; i++) {
            showSub(memberShips, docModel, i, layout);
        }
    }

    /**
     * Binds one membership sub-row at the same index in the container and installs its three click
     * listeners. It is called only from addSub, after the child count matches the list.
     */
    private void showSub(List<NodeModel> memberShips, DocModel docModel, int position, LinearLayout layout) {
        final NodeModel nodeModel = memberShips.get(position);

        View view = layout.getChildAt(position);
        TextView text = view.findViewById(R.id.text);
        Button button = view.findViewById(R.id.reserve_btn);
        Button onlineButton = view.findViewById(R.id.online_reserve_btn);
        ImageView onlineCallIcon = view.findViewById(R.id.online_call_icon);
        ImageView onlineChatIcon = view.findViewById(R.id.online_chat_icon);
        // Null values and the literal text "null" are replaced with empty text and written back
        // into the model, so later binds see the cleaned value. For address, any text that
        // contains "null" anywhere is cleared.
        if (nodeModel.worktime == null || nodeModel.worktime.equals("null"))
            nodeModel.worktime = "";
        if (nodeModel.address == null || nodeModel.address.toString().contains("null"))
            nodeModel.address = "";
        if (nodeModel.tell == null || nodeModel.tell.equals("null"))
            nodeModel.tell = "";

        CharSequence distanceTxt;
        if (distance) {
            // Same 1000 threshold as the node and service rows; here the font tag is closed, so
            // the colour stops at the end of the distance text.
            if (nodeModel.distance > 1000) {
                distanceTxt = TextUtils.concat("\n", Html.fromHtml("<font color='#FD6601'>" + Utils.distanceTitle + Utils.convertNumberToPersian((nodeModel.distance / 1000) + "") + " کیلومتر</font>"));
            } else {
                distanceTxt = TextUtils.concat("\n", Html.fromHtml("<font color='#FD6601'>" + Utils.distanceTitle + Utils.convertNumberToPersian(nodeModel.distance + "") + " متر</font>"));
            }
        } else {
            distanceTxt = "";
        }

        CharSequence reserveTimeTxt;
        // The nearest-slot line needs both the reserveTime flag and reservationStatus. The
        // reserveStatus code is not consulted here.
        if (reserveTime && nodeModel.reservationStatus) {
            reserveTimeTxt = TextUtils.concat("\n", Html.fromHtml("<font color='#FD6601'>" + Utils.nearestReserveDateTitle + nodeModel.nearestReserveDate + " " + Utils.nearestReserveTimeTitleOf + nodeModel.nearestReserveOf + " " + Utils.nearestReserveTimeTitleTo + nodeModel.nearestReserveTo + "</font>"));
        } else {
            reserveTimeTxt = "";
        }

        // Line order is name, work time, address, optional distance, optional nearest slot, then
        // phone. The optional parts carry their own leading newline.
        text.setText(TextUtils.concat(nodeModel.name, "\n", Utils.workTimeTitle, nodeModel.worktime, "\n", Utils.addressTitle, nodeModel.address, distanceTxt, reserveTimeTxt, "\n", Utils.telTitle, nodeModel.tell));
        // Type 10 rows hide the regular reserve button. The type 10 branch below hides it again
        // after the switch, so the online button takes its place.
        if (nodeModel.type == 10)
            button.setVisibility(View.GONE);
        else
            button.setVisibility(View.VISIBLE);
        // reserveStatus 0 and 1 get the disabled and attention styles. Only 2 gets the enabled
        // style and marks this row as having a normal reservation. Other values leave the
        // button as it was from earlier binds.
        final boolean reserveType = nodeModel.reserveStatus == 2;
        // These values are final so the click listeners created below can capture them.
        // advice_types is filled only in the type 10 branch and stays empty for every other type.
        final boolean onlineReserveType = nodeModel.type == 10;
        final List<String> advice_types = new ArrayList<>();
        switch (nodeModel.reserveStatus) {
            case 0:
                button.setBackground(context.getResources().getDrawable(R.drawable.button_shape_disabled));
                button.setText("نوبت تعریف نشده");
                // For type 10, status 0 also disables the online button and gives it the
                // not-defined text. The branch below sets enabled from the same status, with the
                // same outcome.
                if (nodeModel.type == 10){
                    button.setVisibility(View.GONE);
                    onlineButton.setBackground(context.getResources().getDrawable(R.drawable.button_shape_disabled));
                    onlineButton.setText("نوبت مشاوره تعریف نشده");
                    onlineButton.setEnabled(false);
                }
                break;
            case 1:
                button.setBackground(context.getResources().getDrawable(R.drawable.button_attention));
                button.setText("ظرفیت تکمیل");
                break;
            case 2:
                button.setBackground(context.getResources().getDrawable(R.drawable.button_shape_enabled));
                button.setText("رزرو");
                break;
        }

        if (nodeModel.type == 10){
            // The list of advice types is filled for each type 10 row. getAdvices() must be
            // non-null here, because it is read without a check.
                onlineButton.setVisibility(View.VISIBLE);
                button.setVisibility(View.GONE);
                // The online button is enabled for every reserveStatus except 0. Unlike the
                // regular button, its background is changed only in case 0.
                onlineButton.setEnabled(nodeModel.reserveStatus != 0);
                onlineCallIcon.setVisibility(View.INVISIBLE);
                onlineChatIcon.setVisibility(View.INVISIBLE);

                // Each advice whose value is "1" and whose name is voice_adv, video_adv or
                // text_adv adds its name to advice_types. Voice shows the call icon, text shows
                // the chat icon and video has no icon; other names are skipped. For example, voice
                // "1", video "1" and text "0" give [voice_adv, video_adv] with only the call icon
                // visible.
                for (int i = 0; i < nodeModel.getAdvices().size(); i++) {
                    if (((NodeModel.Advices) nodeModel.getAdvices().get(i)).getField_value().equals("1")){
                        if (((NodeModel.Advices) nodeModel.getAdvices().get(i)).getField_name().equals("voice_adv")){
                            advice_types.add(((NodeModel.Advices) nodeModel.getAdvices().get(i)).getField_name());
                            onlineCallIcon.setVisibility(View.VISIBLE);
                        }else if (((NodeModel.Advices) nodeModel.getAdvices().get(i)).getField_name().equals("video_adv")){
                            advice_types.add(((NodeModel.Advices) nodeModel.getAdvices().get(i)).getField_name());
                        } else if (((NodeModel.Advices) nodeModel.getAdvices().get(i)).getField_name().equals("text_adv")){
                            advice_types.add(((NodeModel.Advices) nodeModel.getAdvices().get(i)).getField_name());
                            onlineChatIcon.setVisibility(View.VISIBLE);
                        }
                    }
                }
        } else {
            // Rows that are not type 10 hide the online controls with INVISIBLE, so their space
            // stays reserved in the sub-row.
            onlineButton.setVisibility(View.INVISIBLE);
            onlineCallIcon.setVisibility(View.INVISIBLE);
            onlineChatIcon.setVisibility(View.INVISIBLE);
        }

        // Runs after both branches. An empty advice list hides the online controls for any type,
        // so a type 10 row with no advices ends up with neither button visible.
        if (nodeModel.getAdvices() != null && nodeModel.getAdvices().size() == 0){
            onlineButton.setVisibility(View.INVISIBLE);
            onlineCallIcon.setVisibility(View.INVISIBLE);
            onlineChatIcon.setVisibility(View.INVISIBLE);
        }

        // The boolean reservationStatus gates reservation, not reserveStatus. Logged-in users go
        // to ReservationActivity with node and doctor data, and everyone else goes to
        // LoginActivity.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (nodeModel.reservationStatus) {
                    // Login state is the "logged" boolean in the private "account" preferences,
                    // which reads as false when the key is absent.
                    if (context.getSharedPreferences("account", Context.MODE_PRIVATE).getBoolean("logged", false)) {
                        Intent intent = new Intent(context, ReservationActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("node_id", nodeModel.id);
                        intent.putExtra("node", nodeModel.name.toString());
                        intent.putExtra("doc_id", docModel.id);
                        intent.putExtra("avatar", docAvatarUrl + docModel.avatar);
                        intent.putExtra("name", docModel.name.toString());
                        context.startActivity(intent);
                    } else {
                        Intent intent = new Intent(context, LoginActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                } else {
                    // With no anchor view nothing is shown. Otherwise the snackbar lasts 5000 ms.
                    if (NodesAdapter.this.view != null)
                        Utils.customSnackBar(context, NodesAdapter.this.view, context.getResources().getString(R.string.doc_is_not_reservable), 5000);
                }
            }
        });

        // Tapping the sub-row opens the node. Types 3 and 10 go to ClinicActivity, and every other
        // type goes to NodeActivity with the doctor's id and name.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("TAG", "onClick: " + nodeModel.type);
                if (nodeModel.type == 3) {
                    Intent intent = new Intent(context, ClinicActivity.class);
                    intent.putExtra("nodeId", nodeModel.id);
                    intent.putExtra("nodeName", nodeModel.name.toString());
                    // For type 3, the reserve flags are sent only when the node has at least one
                    // advice. Type 10 always sends them.
                    if (nodeModel.getAdvices() != null && nodeModel.getAdvices().size() > 0){
                        intent.putExtra("reserveType", reserveType);
                        intent.putExtra("onlineReserveType", onlineReserveType);
                    }
                    if (onlineReserveType)
                        intent.putExtra("advice_types", (Serializable) advice_types);
                    context.startActivity(intent);
                }
                else if (nodeModel.type == 10) {
                    Intent intent = new Intent(context, ClinicActivity.class);
                    intent.putExtra("nodeId", nodeModel.id);
                    intent.putExtra("nodeName", nodeModel.name.toString());
                    intent.putExtra("reserveType", reserveType);
                    intent.putExtra("onlineReserveType", onlineReserveType);
                    if (onlineReserveType)
                        intent.putExtra("advice_types", (Serializable) advice_types);
                    context.startActivity(intent);
                }
                else {
                    Intent intent = new Intent(context, NodeActivity.class);
                    intent.putExtra("nodeId", nodeModel.id);
                    intent.putExtra("docId", docModel.id);
                    intent.putExtra("docName", docModel.name.toString());
                    intent.putExtra("nodeName", nodeModel.name.toString());
                    context.startActivity(intent);
                }
            }
        });

        // Online consultation needs a login like the reserve button but does not check
        // reservationStatus. It forwards this row's advice types, an ArrayList cast to
        // Serializable.
        onlineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (context.getSharedPreferences("account", Context.MODE_PRIVATE).getBoolean("logged", false)) {
                    Intent intent = new Intent(context, OnlineConsultationActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("node_id", nodeModel.id);
                    intent.putExtra("node", nodeModel.name.toString());
                    intent.putExtra("doc_id", docModel.id);
                    intent.putExtra("avatar", docAvatarUrl + docModel.avatar);
                    intent.putExtra("name", docModel.name.toString());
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
     * Rebinds all rows only when one of the flags actually changes, because either flag alters
     * text on every node, service and membership row.
     */
    public void setSortingMode(boolean distance, boolean reserveTime) {
        if (this.distance != distance || this.reserveTime != reserveTime) {
            this.distance = distance;
            this.reserveTime = reserveTime;
            notifyDataSetChanged();
        }
    }

    /**
     * Appends a page of results; a null page returns at once without clearing loading. isFinished
     * turns the footer off until showLoading or refreshAdapter turns it back on. loading is
     * cleared either way, so a footer that stays shows its button again.
     */
    public void addItems(List items, boolean isFinished) {
        if (items == null) return;
        arrayList.addAll(items);
        if (isFinished) {
            isLoadMoreEnabled = false;
        }
        loading = false;
        notifyDataSetChanged();
    }

    /**
     * Stores the flag and rebinds all rows.
     */
    public void checkConclution(boolean conclution) {
        this.conclution = conclution;
        notifyDataSetChanged();
    }

    /**
     * An index past the end is clamped to size - 1, so the item lands before the current last
     * item. For example, with size 5 and index 9 it is inserted at 4. An index equal to size
     * appends, and on an empty list any index goes to 0.
     */
    public void addItem(Object item, int index) {
        int index1 = index;
        if (index > arrayList.size())
            index1 = Math.max(arrayList.size() - 1, 0);
        arrayList.add(index1, item);
        notifyDataSetChanged();
    }

    /**
     * With load-more enabled, the last position is the footer, so only that row is rebound to show
     * the progress bar. A footer that a last page turned off is inserted again.
     */
    public void showLoading() {
        int count = getItemCount();
        isLoadMoreEnabled = true;
        loading = true;
        // Example: 10 items with the footer off give count 10 before and 11 after, so position 10
        // is inserted. With the footer already on, both counts are 11 and position 10 is rebound.
        if (getItemCount() > count)
            notifyItemInserted(count);
        else
            notifyItemChanged(getItemCount() - 1);
    }

    /**
     * Turns off the footer and loading. The removed range starts at the new count, which is the
     * footer's old position. With the footer on, 10 items give 11 then 10, so one row at 10 is
     * removed; with the footer already off, the range is empty.
     */
    public void removeLoadMore() {
        int count = getItemCount();
        isLoadMoreEnabled = false;
        loading = false;
        notifyItemRangeRemoved(getItemCount(), count - getItemCount());
    }

    /**
     * Clears all items and re-enables the footer, so the list shows only the footer until addItems
     * runs.
     */
    public void refreshAdapter() {
        isLoadMoreEnabled = true;
        arrayList.clear();
        notifyDataSetChanged();
    }

    // 0 doctor, 1 node, 2 load-more footer, 3 service, 4 ad
    @Override
    public int getItemViewType(int position) {
        // position equals size only when the footer is enabled, because getItemCount adds exactly
        // one row in that case.
        if (position == arrayList.size())
            return 2;
        else if (arrayList.get(position) instanceof BaseNodeModel) {
            BaseNodeModel baseNodeModel = (BaseNodeModel) arrayList.get(position);
            if (baseNodeModel instanceof ServiceModel) {
                return 3;
            }else {
                // Among base models that are not services, type 6 is a doctor and every other type
                // is a node row.
                if (baseNodeModel.type == 6) {
                    return 0;
                } else {
                    return 1;
                }
            }
        } else {
            // Anything that is not a BaseNodeModel, null included, is treated as an ad.
            return 4;
        }
    }

    @Override
    public int getItemCount() {
        if (isLoadMoreEnabled)
            return arrayList.size() + 1;
        else
            return arrayList.size();
    }

    /**
     * Footer row that switches between the load-more button and the progress bar. Its button
     * requests another page only when the context is a SearchActivity.
     */
    private class FooterViewHolder extends RecyclerView.ViewHolder {
        View loadMore;
        View progressBar;

        FooterViewHolder(View view) {
            super(view);

            loadMore = view.findViewById(R.id.more_btn);
            progressBar = view.findViewById(R.id.progressBar);

            loadMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (context instanceof SearchActivity) {
                        ((SearchActivity) context).search();
                    }
                }

            });
        }

    }

    /**
     * Doctor row holder. Its like listener reads the item at the holder's adapter position when it
     * is clicked, not at bind time, so it follows the row after recycling.
     */
    private final class DocHolder extends RecyclerView.ViewHolder {

        TextView title;
        LinearLayout layout;
        CircleImageView avatar;
        TextView title2;
        TextView attribute;
        TextView like_txt;
        View like;
        TextView hoze;
        TextView fellowship;
        TextView board_certifaction;
        TextView degree;

        DocHolder(View view) {
            super(view);
            title = view.findViewById(R.id.search_title);
            layout = view.findViewById(R.id.subs);
            avatar = view.findViewById(R.id.search_avatar);
            title2 = view.findViewById(R.id.search_title2);
            attribute = view.findViewById(R.id.search_attribute);
            like_txt = view.findViewById(R.id.search_like_txt);
            like = view.findViewById(R.id.search_like);
            hoze = view.findViewById(R.id.search_hoze);
            fellowship = view.findViewById(R.id.search_fellowship);
            board_certifaction = view.findViewById(R.id.search_board_certifaction);
            degree = view.findViewById(R.id.search_degree);

            like.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final DocModel docModel = (DocModel) arrayList.get(getAdapterPosition());
                    // The liked flag stops a second count for the same model. The count and label
                    // update locally before the request, and the callbacks leave the row unchanged
                    // whatever the response.
                    if (!docModel.liked) {
                        docModel.liked = true;
                        docModel.like++;
                        String like_txt = Utils.convertNumberToPersian(docModel.like);
                        DocHolder.this.like_txt.setText(Utils.format(Long.parseLong(like_txt)) + "");
                        // The request is sent only for doctors with at least one membership. It
                        // uses the first membership's id together with the doctor id.
                        if (docModel.memberShip.size() != 0) {
                            Trans.like(context, new AsyncResponse<String>() {
                                @Override
                                public void onResponse(String response) {
                                    if (response.equals("true")) {


                                    }
                                }

                                @Override
                                public void onErrorResponse(String response) {

                                }
                            }, "", docModel.memberShip.get(0).id, docModel.id);
                        }
                    }
                }
            });
        }
    }

    /**
     * Node row holder. The more button opens DrugStoreActivity for type 8 and NodeActivity
     * otherwise. The like button follows the same update-first pattern as the doctor row.
     */
    private final class NodeHolder extends RecyclerView.ViewHolder {

        CircleImageView avatar;
        TextView title;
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
            more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final NodeModel nodeModel = (NodeModel) arrayList.get(getAdapterPosition());
                    Intent intent ;
                    if ((nodeModel.type == 8))
                        intent = new Intent(context, DrugStoreActivity.class);
                    else
                        intent = new Intent(context, NodeActivity.class);
                    // The activity is started from the adapter's context, so the flag lets the
                    // launch work when that context is not an Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("nodeName", nodeModel.name.toString());
                    intent.putExtra("nodeId", nodeModel.id);
                    context.startActivity(intent);
                }
            });
            like.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final NodeModel nodeModel = (NodeModel) arrayList.get(getAdapterPosition());
                    if (!nodeModel.liked) {
                        nodeModel.liked = true;
                        nodeModel.like++;
                        String like_txt = Utils.convertNumberToPersian(nodeModel.like);
                        NodeHolder.this.like_txt.setText(Utils.format(Long.parseLong(like_txt)) + "");
                        // The request pairs the node id with a fixed second id, unlike the doctor
                        // and service rows, which pass model ids.
                        Trans.like(context, new AsyncResponse<String>() {
                            @Override
                            public void onResponse(String response) {
                                if (response.equals("true")) {

                                }
                            }

                            @Override
                            public void onErrorResponse(String response) {
                            }
                        }, "", nodeModel.id, 40775L);
                    }
                }
            });
        }


    }

    /**
     * Service row holder. Its reserve and like listeners send the service's nodeId together with
     * the service id.
     */
    private final class ServiceHolder extends RecyclerView.ViewHolder {

        CircleImageView avatar;
        TextView title;
        TextView address;
        TextView like_txt;
        TextView description;
        TextView node_title;
        View like;
        View reserve;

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
                public void onClick(View v) {
                    final ServiceModel serviceModel = (ServiceModel) arrayList.get(getAdapterPosition());
                    // Same gate as the membership reserve button: reservationStatus first, then
                    // login, otherwise a snackbar when an anchor view exists. The extras also
                    // carry the service type and node name.
                    if (serviceModel.reservationStatus) {
                        if (context.getSharedPreferences("account", Context.MODE_PRIVATE).getBoolean("logged", false)) {
                            Intent intent = new Intent(context, ReservationActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("node_id", serviceModel.nodeId);
                            intent.putExtra("serviceId", serviceModel.id);
                            intent.putExtra("name", serviceModel.name.toString());
                            intent.putExtra("avatar", serviceAvatarUrl + serviceModel.avatar);
                            intent.putExtra("type", serviceModel.type);
                            intent.putExtra("node", serviceModel.nodeName);
                            context.startActivity(intent);
                        } else {
                            Intent intent = new Intent(context, LoginActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        }
                    } else {
                        if (NodesAdapter.this.view != null)
                            Utils.customSnackBar(context, NodesAdapter.this.view, context.getResources().getString(R.string.doc_is_not_reservable), 5000);
                    }
                }
            });

            like.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final ServiceModel serviceModel = (ServiceModel) arrayList.get(getAdapterPosition());
                    if (!serviceModel.liked) {
                        serviceModel.liked = true;
                        serviceModel.like++;
                        String like_txt = Utils.convertNumberToPersian(serviceModel.like);
                        ServiceHolder.this.like_txt.setText(Utils.format(Long.parseLong(like_txt)) + "");
                        // Sends nodeId and then the service id, in the same argument order as the
                        // doctor row's membership id and doctor id.
                        Trans.like(context, new AsyncResponse<String>() {
                            @Override
                            public void onResponse(String response) {
                                if (response.equals("true")) {

                                }
                            }

                            @Override
                            public void onErrorResponse(String response) {
                            }
                        }, "", serviceModel.nodeId, serviceModel.id);
                    }
                }
            });

        }


    }

    /**
     * Ad row holder. A click opens an in-app node screen when the ad names a node, or opens the ad
     * URL in a Custom Tab otherwise.
     */
    private final class AdHolder extends RecyclerView.ViewHolder{

        TextView title;
        TextView description;
        ImageView cover;

        AdHolder(View itemView){
            super(itemView);
            title = itemView.findViewById(R.id.title);
            cover = itemView.findViewById(R.id.cover);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SearchAdModel adModel = (SearchAdModel) arrayList.get(getAdapterPosition());
                    if (adModel.nodeId != null){
                        // nodeType picks the screen: clinic and drugstore map to their own
                        // activities, and spec or any other value opens NodeActivity. nodeType
                        // must be non-null, because a switch on a null String throws
                        // NullPointerException.
                        switch (adModel.nodeType){
                            case "clinic":{
                                Intent intent = new Intent(context, ClinicActivity.class);
                                intent.putExtra("nodeId",adModel.nodeId);
                                intent.putExtra("nodeName", adModel.nodeTitle);
                                context.startActivity(intent);
                            }break;

                            case "drugstore":{
                                Intent intent = new Intent(context, DrugStoreActivity.class);
                                intent.putExtra("nodeId",adModel.nodeId);
                                intent.putExtra("nodeName", adModel.nodeTitle);
                                context.startActivity(intent);
                            }break;

                            case "spec":
                            default:{
                                Intent intent = new Intent(context, NodeActivity.class);
                                // With a docId, the node name is the desc text before the first
                                // "(", trimmed, so desc must contain "(". For example, "Name
                                // (Place)" gives "Name". Without a docId, nodeTitle is trimmed and
                                // used instead.
                                if (adModel.docId != null){
                                    intent.putExtra("docId", adModel.docId);
                                    intent.putExtra("nodeName", adModel.desc.substring(0, adModel.desc.indexOf("(")).trim());
                                }
                                else {
                                    intent.putExtra("nodeName", adModel.nodeTitle.trim());
                                }
                                // nodeId is added in both branches, so NodeActivity always
                                // receives it, with or without a docId.
                                intent.putExtra("nodeId",adModel.nodeId);
                                context.startActivity(intent);
                            }break;
                        }
                    }
                    else {
                        // Custom Tab colours come from the app's primary colours. The launch goes
                        // through the application context, which is why the intent carries
                        // FLAG_ACTIVITY_NEW_TASK. If no activity can handle the URL, the exception
                        // is only printed.
                        try {
                            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                            builder.setToolbarColor(context.getResources().getColor(R.color.colorPrimary));
                            builder.setShowTitle(true);
                            builder.enableUrlBarHiding();
                            builder.setSecondaryToolbarColor(context.getResources().getColor(R.color.colorPrimaryDark));

                            CustomTabsIntent customTabsIntent = builder.build();
                            customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            customTabsIntent.launchUrl(context.getApplicationContext(), Uri.parse(adModel.url));

                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

        }
    }
}
