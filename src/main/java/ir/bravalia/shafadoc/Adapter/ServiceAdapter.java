/*
 * Shows a list of clinic services, each with a name, a round image, an HTML description and a
 * reserve button whose look depends on the service's reservation and capacity flags. Binding only
 * styles rows. The button's click handler, set once per holder, re-reads the service at the
 * holder's current adapter position and then either opens the reservation screen, sends the user
 * to login, or shows a snackbar. The adapter keeps the caller's list as given, so changes made to
 * it elsewhere appear only after a notify call.
 */
package ir.bravalia.shafadoc.Adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

import ir.bravalia.shafadoc.Models.ServiceModel;
import ir.bravalia.shafadoc.R;
import ir.bravalia.shafadoc.Utils.Utils;
import ir.bravalia.shafadoc.activities.LoginActivity;
import ir.bravalia.shafadoc.activities.ReservationActivity;

import java.util.List;

public class ServiceAdapter extends RecyclerView.Adapter<ServiceAdapter.ViewHolder> {

    List<ServiceModel> list;
    Context context;
    /**
     * Anchor for the "not reservable" snackbar; when it is null, a click on a non-reservable
     * service does nothing.
     */
    View view;
    /**
     * nodeId and nodeName stay fixed for the adapter's life and go unchanged into every
     * reservation intent.
     */
    private long nodeId;
    private String nodeName;

    public ServiceAdapter(List<ServiceModel> list, Context context,View view , long nodeId , String nodeName) {
        this.list = list;
        this.context = context;
        this.view = view;
        this.nodeId = nodeId;
        this.nodeName = nodeName;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_layout_service, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        ServiceModel serviceModel = list.get(position);

        holder.title.setText(serviceModel.name);
        // There are three button states. Reservable with capacity uses the enabled shape,
        // reservable but full uses the attention shape with a different label, and not reservable
        // uses the disabled shape. Every branch sets both background and text, because recycled
        // holders keep whatever the previous row set.
        if (serviceModel.reservationStatus){
            if (serviceModel.hasCapacity){
                holder.reserve.setBackground(context.getResources().getDrawable(R.drawable.button_shape_enabled));
                holder.reserve.setText("رزرو");
            }else {
                holder.reserve.setBackground(context.getResources().getDrawable(R.drawable.button_attention));
                holder.reserve.setText("تکمیل ظرفیت");
            }
        }else {
            holder.reserve.setBackground(context.getResources().getDrawable(R.drawable.button_shape_disabled));
            holder.reserve.setText("رزرو");
        }

        // The avatar field is a path appended to a fixed base address; the same joined string is
        // sent as the avatar extra on click.
        Glide.with(context)
                .load("https://clinic-portal.example/" + serviceModel.avatar)
                .centerCrop()
                .into(holder.avatar);

        // API 24 and up use the compact HTML mode; older versions only have the one-argument
        // fromHtml.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            holder.description.setText(Html.fromHtml(serviceModel.description, Html.FROM_HTML_MODE_COMPACT));
        } else {
            holder.description.setText(Html.fromHtml(serviceModel.description));
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }


    class ViewHolder extends RecyclerView.ViewHolder {

        TextView title;
        CircleImageView avatar;
        TextView description;
        Button reserve;


        public ViewHolder(View view) {
            super(view);

            title = view.findViewById(R.id.title);
            avatar = view.findViewById(R.id.avatar);
            description = view.findViewById(R.id.description);
            reserve = view.findViewById(R.id.reserve_button);
            reserve.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Looks up the row at click time rather than capturing it at bind time, so the
                    // handler follows the holder when it is recycled for another position.
                    ServiceModel serviceModel = list.get(getAdapterPosition());

                    // Only reservationStatus picks the path here; hasCapacity changes the button's
                    // look but not what a click does.
                    if (serviceModel.reservationStatus){

                        // Login state is the "logged" boolean in the private "account"
                        // preferences, read as false when absent.
                        SharedPreferences preferences = context.getSharedPreferences("account", Context.MODE_PRIVATE);
                        boolean logged = preferences.getBoolean("logged", false);
                        if (logged) {

                            Intent reservation = new Intent(context, ReservationActivity.class);
                            reservation.putExtra("node_id" , nodeId);
                            reservation.putExtra("serviceId", serviceModel.id);
                            reservation.putExtra("avatar", "https://clinic-portal.example/" + serviceModel.avatar);
                            // The name comes from the title view, which onBindViewHolder filled
                            // with serviceModel.name.
                            reservation.putExtra("name", title.getText().toString());
                            reservation.putExtra("node", nodeName);
                            reservation.putExtra("description", serviceModel.description);
                            // The context may not be an Activity, and starting an activity from a
                            // non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
                            reservation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(reservation);

                        } else {

                            Intent intent = new Intent(context, LoginActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);

                        }
                    }else {
                        if (ServiceAdapter.this.view != null) {
                            Utils.customSnackBar(context, ServiceAdapter.this.view, context.getResources().getString(R.string.service_is_not_reservable),5000);
                        }
                    }
                }
            });
        }
    }
}
