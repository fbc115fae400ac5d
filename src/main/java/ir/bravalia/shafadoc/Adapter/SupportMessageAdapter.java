/*
 * Shows a support chat as client and system message bubbles, followed by footer rows. While
 * showWarning is true there is a warning row with a help button, and after it always a blank
 * spacer row. Row kinds are chosen by position in getItemViewType, so getItemCount,
 * getItemViewType and addItem must agree on how many footer rows follow the messages. Only message
 * rows are bound with data; footer rows are set up once when created.
 */
package ir.bravalia.shafadoc.Adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.recyclerview.widget.RecyclerView;

import ir.bravalia.shafadoc.Models.SupportMessageModel;
import ir.bravalia.shafadoc.R;

import java.util.List;

public class SupportMessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    Context context;
    /**
     * Null until setList runs. getItemCount reports zero in that state, and addItem needs setList
     * to have run first.
     */
    List<SupportMessageModel> list;
    private boolean showWarning = true;

    public SupportMessageAdapter(Context context) {
        this.context = context;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // View types: 0 is a client message, 1 a system message, 2 the warning row, and 3 a spacer
        // whose height is the offset dimension.
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_layout_support_message_client, parent, false);
            return new ViewHolder(view);
        } else if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_layout_support_message_system, parent, false);
            return new ViewHolder(view);
        } else if (viewType == 2) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_layout_support_message_warning, parent, false);
            return new FooterViewHolder(view);
        } else {
            View view = new View(parent.getContext());
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) parent.getContext().getResources().getDimension(R.dimen.offset)));
            return new FooterViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Footer holders carry no data, so only message rows are bound.
        if (holder instanceof ViewHolder) {
            ViewHolder viewHolder = (ViewHolder) holder;

            SupportMessageModel supportMessageModel = list.get(position);

            viewHolder.textView.setText(supportMessageModel.message);
        }
    }

    public void setList(List<SupportMessageModel> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    public void addItem(SupportMessageModel supportMessageModel) {
        // Once a message is added the warning row is gone for good, since nothing here sets
        // showWarning back to true. The first message takes the warning's row; later ones are
        // inserted before the spacer.
        boolean warningShown = showWarning;
        showWarning = false;
        list.add(supportMessageModel);
        // Example: with 3 messages and the warning, positions 0 to 2 are messages, 3 is the
        // warning and 4 the spacer, 5 items in all. After the add, position 3 is the new message
        // and 4 the spacer, still 5 items, so only position 3 is reported changed.
        if (warningShown) notifyItemChanged(list.size() - 1);
        else notifyItemInserted(list.size() - 1);
    }

    public List<SupportMessageModel> getList() {
        return list;
    }

    @Override
    public int getItemViewType(int position) {
        // Footer positions are checked before indexing the list, because they lie past its end and
        // list.get would throw for them.
        if (showWarning) {
            if (position == list.size()) {
                return 2;
            } else if (position == list.size() + 1) {
                return 3;
            }
        } else {
            if (position == list.size()) {
                return 3;
            }
        }
        if (list.get(position).fromClient) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public int getItemCount() {
        if (list != null) {
            // One spacer row always follows the messages, plus the warning row while showWarning
            // is true.
            return list.size() + (showWarning ? 2 : 1);
        } else {
            return 0;
        }
    }

    final class ViewHolder extends RecyclerView.ViewHolder {

        TextView textView;

        ViewHolder(View view) {
            super(view);

            textView = view.findViewById(R.id.text);
        }
    }

    final class FooterViewHolder extends RecyclerView.ViewHolder {

        FooterViewHolder(View view) {
            super(view);

            // Both footer kinds use this holder, but only the warning layout has the help button,
            // so the spacer gets no listener.
            if (view.findViewById(R.id.faq_button) != null) {
                view.findViewById(R.id.faq_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                        builder.setToolbarColor(context.getResources().getColor(R.color.colorPrimary));
                        builder.setShowTitle(true);
                        builder.enableUrlBarHiding();
                        builder.setSecondaryToolbarColor(context.getResources().getColor(R.color.colorPrimaryDark));
                        CustomTabsIntent customTabsIntent = builder.build();
                        // Needed because the context may not be an Activity.
                        customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        customTabsIntent.launchUrl(context, Uri.parse("https://clinic-portal.example//fa/Page/help"));
                    }
                });
            }
        }
    }

}
