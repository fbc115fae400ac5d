/*
 * A RecyclerView adapter that shows a user's reserved appointments for a ReservedFragment. After
 * the last reservation row it adds a load-more footer. Rows come from arrayList, and getItemCount
 * adds one footer position while the list is non-empty and isLoadMoreEnabled is set. addItems
 * appends a page and clears the busy state. showLoading switches the footer to its progress bar,
 * and removeLoadMore or a last page drops the footer. The footer button calls the fragment's
 * fetchReservedList. Each row can open its print page in ReservedTimesWebViewActivity or cancel
 * the reservation through Trans.cancelReserve, confirming first and reporting the result in
 * dialogs.
 */
package ir.bravalia.shafadoc.Adapter;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import ir.bravalia.shafadoc.Models.ReservedTimesModel;
import ir.bravalia.shafadoc.R;
import ir.bravalia.shafadoc.Utils.Utils;
import ir.bravalia.shafadoc.activities.ReservedTimesActivity;
import ir.bravalia.shafadoc.activities.ReservedTimesWebViewActivity;
import ir.bravalia.shafadoc.fragments.ReservedFragment;
import ir.bravalia.shafadoc.interfaces.AsyncResponse;
import ir.bravalia.shafadoc.network.Trans;

import java.util.ArrayList;
import java.util.List;

/**
 * There are two view types: 0 for a reservation row and 1 for the footer. Which one a position
 * gets depends only on whether it lies inside arrayList.
 */
public class ReservedTimesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * True while a page is being fetched, so the footer shows its progress bar in place of the
     * load-more button. showLoading sets it; addItems and removeLoadMore clear it.
     */
    private boolean loading = false;


    /**
     * Decides whether the footer position is counted. A last page in addItems or a call to
     * removeLoadMore turns it off. showLoading and refreshAdapter turn it back on.
     */
    private boolean isLoadMoreEnabled = true;
    /**
     * The host fragment. It supplies the activity, resources and context for dialogs, starts the
     * print activity and fetches the next page.
     */
    private final ReservedFragment context;
    public final List<ReservedTimesModel> arrayList = new ArrayList<>();
    /**
     * Sent with every cancel request together with the row's ft_id and res_id.
     */
    private final long userId;


    public ReservedTimesAdapter(ReservedFragment context, long userId) {
        this.context = context;
        this.userId = userId;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Any view type other than 0 inflates the footer layout.
        switch (viewType) {
            case 0:
                return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_layout_reserved_times, parent, false));
            default:
                return new FooterViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_layout_load_more_footer, parent, false));
        }
    }


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ViewHolder) {

            ViewHolder holder1 = (ViewHolder) holder;
            ReservedTimesModel reservedTimes = arrayList.get(position);
            // The download button is visible only for status "Reserved". The ft_type branch below
            // may override this for online consultations.
            holder1.download.setVisibility(reservedTimes.res_status.equals("Reserved") ? View.VISIBLE : View.GONE);
            // Cancel appears only when the row is both cancelable and "Reserved". Every other case
            // sets it to GONE explicitly, so a recycled view does not keep a visible button.
            if (reservedTimes.cancelable) {
                if (reservedTimes.res_status.equals("Reserved")) {

                    holder1.cancel.setVisibility(View.VISIBLE);
                } else {
                    holder1.cancel.setVisibility(View.GONE);
                }
            } else {
                holder1.cancel.setVisibility(View.GONE);
            }

            holder1.datetxt.setText(reservedTimes.date);
            // With a title, the doctor field shows the title and the time gets its own view.
            // Without one, the time goes into the doctor field and the time view is hidden.
            if (reservedTimes.title != null) {
                holder1.doctxt.setText(reservedTimes.title);
                holder1.timetxt.setVisibility(View.VISIBLE);
                holder1.timetxt.setText(reservedTimes.time);
            } else {
                holder1.timetxt.setVisibility(View.GONE);
                holder1.doctxt.setText(reservedTimes.time);
            }
            holder1.node_titletxt.setText(reservedTimes.node_title);
            // A null ft_type, or a value matching none of the cases below, leaves the type label
            // and icon as the view last had them.
            if (reservedTimes.ft_type != null) {
                // The literal string "null" is treated the same as the default and general types:
                // plain label, no icon, and the download rule from above.
                if (reservedTimes.ft_type.equals("null") || reservedTimes.ft_type.equals("Default") || reservedTimes.ft_type.equals("general")) {
                    holder1.ft_type.setText("عادی");
                    holder1.online_icons.setVisibility(View.GONE);
                    holder1.download.setVisibility(reservedTimes.res_status.equals("Reserved") ? View.VISIBLE : View.GONE);

                } else if (reservedTimes.ft_type.equals("video_adv")) {
                    // The three online consultation types hide the print button and show a
                    // type-specific icon, tinted through addColor.
                    holder1.download.setVisibility(View.GONE);
                    holder1.ft_type.setText("مشاوره تصویری");
                    addColor(holder1.online_icons, R.drawable.ic_videocam);
                } else if (reservedTimes.ft_type.equals("voice_adv")) {
                    holder1.download.setVisibility(View.GONE);
                    holder1.ft_type.setText("مشاوره تلفنی");
                    addColor(holder1.online_icons, R.drawable.ic_voice_call);
                } else if (reservedTimes.ft_type.equals("text_adv")) {
                    holder1.download.setVisibility(View.GONE);
                    holder1.ft_type.setText("مشاوره متنی");
                    addColor(holder1.online_icons, R.drawable.ic_chat);
                } else if (reservedTimes.ft_type.equals("IsAttached")) {
                    // Attached-file reservations keep the print button under the same "Reserved"
                    // rule.
                    holder1.download.setVisibility(reservedTimes.res_status.equals("Reserved") ? View.VISIBLE : View.GONE);
                    holder1.ft_type.setText("دارای پیوست");
                    addColor(holder1.online_icons, R.drawable.ic_attach_file);
                }
            }
        } else if (holder instanceof FooterViewHolder) {
            FooterViewHolder holder1 = (FooterViewHolder) holder;
            // The footer shows either the progress bar or the button, never both. Using INVISIBLE
            // keeps the footer height steady while it switches.
            if (loading) {
                holder1.progressBar.setVisibility(View.VISIBLE);
                holder1.loadMore.setVisibility(View.INVISIBLE);
            } else {
                holder1.progressBar.setVisibility(View.INVISIBLE);
                holder1.loadMore.setVisibility(View.VISIBLE);
            }
        }
    }

    public void addItems(List<ReservedTimesModel> list, boolean isLastPage) {
        // A null page is ignored completely, so loading stays true and the footer keeps spinning.
        if (list == null) {
            return;
        }

        arrayList.addAll(list);
        // Example: 10 rows plus footer, then 10 more arrive. With isLastPage false the count
        // becomes 21 (20 rows plus footer); with true it becomes 20.
        if (isLastPage) {
            isLoadMoreEnabled = false;
        }
        loading = false;
        // New rows are appended after the existing ones, and the footer moves, turns back to its
        // button or goes, so every row is redrawn.
        notifyDataSetChanged();
    }

    public void showLoading() {
        // The count is taken before the flags change, so it can be compared with the count
        // afterwards.
        int count = getItemCount();
        isLoadMoreEnabled = true;
        loading = true;
        // The footer is always the last position, so rebinding it switches it to the progress bar.
        // A footer that the last page had turned off is inserted again.
        if (getItemCount() > count) {
            notifyItemInserted(count);
        } else {
            notifyItemChanged(getItemCount() - 1);
        }
    }

    /**
     * The footer, if shown, was the last row: the rows past the new count are removed.
     */
    public void removeLoadMore() {
        // The count taken before disabling is compared with the count after it.
        int count = getItemCount();
        isLoadMoreEnabled = false;
        loading = false;
        // Example: 20 rows plus footer gives count 21; afterwards the count is 20, so one item is
        // removed at position 20. If the footer was already off, the range is empty.
        notifyItemRangeRemoved(getItemCount(), count - getItemCount());
    }

    /**
     * Clears every row and re-enables the footer. With the list empty, getItemCount is 0, so no
     * footer shows until addItems brings rows. The loading flag is left as it was.
     */
    public void refreshAdapter() {
        isLoadMoreEnabled = true;
        arrayList.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // An empty list yields 0, with no footer even when load-more is enabled. Example: 5 rows
        // with the footer on gives 6; with it off, 5.
        return arrayList.isEmpty() ? 0 : arrayList.size() + (isLoadMoreEnabled ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // Every position at or past the row count, which in practice is only the footer, gets type
        // 1.
        return position < arrayList.size() ? 0 : 1;
    }

    /**
     * Listeners are attached once, when the holder is created. They read getAdapterPosition at
     * click time, so a recycled holder acts on the row it currently shows.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        final View cancel, download;
        final ImageView online_icons;
        final TextView datetxt, timetxt, doctxt, node_titletxt, ft_type;
        final ProgressBar progressBar;

        ViewHolder(View itemView) {
            super(itemView);
            cancel = itemView.findViewById(R.id.cancel_reserve_btn);
            download = itemView.findViewById(R.id.download_btn);
            ft_type = itemView.findViewById(R.id.type_of_consultation);
            online_icons = itemView.findViewById(R.id.online_icons);
            datetxt = itemView.findViewById(R.id.reserved_date);
            timetxt = itemView.findViewById(R.id.reserved_time);
            node_titletxt = itemView.findViewById(R.id.node_title);
            doctxt = itemView.findViewById(R.id.reserved_doctor);
            // This per-row progress bar is shown only while a cancel request is in flight.
            progressBar = itemView.findViewById(R.id.progressBar);

            download.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final int pos = getAdapterPosition();
                    ReservedTimesModel model = arrayList.get(pos);
                    // Nothing happens when the fragment is not attached to an activity.
                    if (model != null) {
                        if (context.getActivity() != null) {
                            try {
                                CustomTabsIntent.Builder tabsIntent = new CustomTabsIntent.Builder();
                                tabsIntent.setToolbarColor(context.getResources().getColor(R.color.colorPrimary));
                                tabsIntent.setShowTitle(true);
                                tabsIntent.enableUrlBarHiding();
                                tabsIntent.setSecondaryToolbarColor(context.getResources().getColor(R.color.colorPrimaryDark));
                                CustomTabsIntent tab = tabsIntent.build();
                                tab.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                // Service reservations and ordinary ones use different print
                                // paths. The path and res_id travel as the "id" and "url" extras.
                                String url = model.isService ? "/fa/PrintService/" : "/fa/Print/";

                                // The print page is shown in the in-app web view activity
                                Intent intent = new Intent(context.getActivity(), ReservedTimesWebViewActivity.class);
                                intent.putExtra("id", model.res_id);
                                intent.putExtra("url", url);
                                context.startActivity(intent);
                            } catch (ActivityNotFoundException anfe) {
                                Utils.customToast(context.getActivity(), "انجام عملیات پرداخت بدلیل عدم وجود امکان مرور وب در دستگاه شما امکان پذیر نیست.");
                            }
                        }
                    }
                }
            });

            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row is captured when cancel is clicked, so the request uses that row's
                    // ids even if the list changes while the dialog is open.
                    final int pos = getAdapterPosition();
                    final ReservedTimesModel rtm = arrayList.get(pos);
                    AlertDialog.Builder linkDialog = new AlertDialog.Builder(context.getActivity());
                    linkDialog.setView(R.layout.layout_dialog);
                    linkDialog.setPositiveButton("بله", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Returns when the rows were cleared while the dialog was up, for
                            // example by refreshAdapter.
                            if (arrayList.isEmpty()) return;
                            // Disabling the button until a response or error arrives keeps a
                            // second request from being sent for the same row.
                            cancel.setEnabled(false);
                            progressBar.setVisibility(View.VISIBLE);
                            Trans.cancelReserve(new AsyncResponse<String>() {
                                @Override
                                public void onResponse(String result) {
                                    // The button and progress bar are restored before the activity
                                    // check, so the row recovers even when no dialog can be shown.
                                    cancel.setEnabled(true);
                                    progressBar.setVisibility(View.GONE);
                                    // A user who left the screen meanwhile gets no dialog.
                                    if (context.getActivity() == null) return;
                                    // The server reply is compared as text. "true" means the
                                    // cancellation succeeded. "-3" and "-1" mean the medical
                                    // centre does not allow cancelling. Anything else is reported
                                    // as a failed attempt.
                                    switch (result) {
                                        case "true":
                                            AlertDialog.Builder b = new AlertDialog.Builder(context.getActivity());
                                            b.setView(R.layout.layout_dialog);
                                            b.setPositiveButton("ادامه", null);
                                            AlertDialog dialog = b.create();
                                            dialog.show();
                                            // getButton is called only after show(), because
                                            // AlertDialog creates its buttons when it is shown.
                                            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.dialog_button_text_size));
                                            ((TextView) dialog.findViewById(R.id.title)).setText("توجه!");
                                            ((TextView) dialog.findViewById(R.id.text)).setText("نوبت رزرو شده از سامانه شفاداک لغو گردید و در صورت پرداخت وجه ویزیت، مبلغ پرداخت شده پس از کسر کسورات قانونی به حساب شما واریز خواهد شد.");
                                            // The host activity is cast to ReservedTimesActivity
                                            // so it can rebuild its fragments and reload the
                                            // lists. Any other host would throw here.
                                            if (context.getActivity() != null)
                                                ((ReservedTimesActivity) context.getActivity()).resetFragments();
                                            break;
                                        case "-3":
                                        case "-1":
                                            AlertDialog.Builder dialog1 = new AlertDialog.Builder(context.getActivity());
                                            dialog1.setView(R.layout.layout_dialog);
                                            dialog1.setPositiveButton("ادامه", null);
                                            AlertDialog dialog2 = dialog1.create();
                                            dialog2.show();
                                            dialog2.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.dialog_button_text_size));
                                            ((TextView) dialog2.findViewById(R.id.title)).setText("خطا!");
                                            ((TextView) dialog2.findViewById(R.id.text)).setText("در این مرکز درمانی فرآیند لغو امکان پذیر نیست. لطفاً برای کسب اطلاعات بیشتر با پذیرش مرکز درمانی تماس حاصل نمایید.");
                                            break;
                                        default:
                                            AlertDialog.Builder dialog3 = new AlertDialog.Builder(context.getActivity());
                                            dialog3.setView(R.layout.layout_dialog);
                                            dialog3.setPositiveButton("ادامه", null);
                                            AlertDialog dialog4 = dialog3.create();
                                            dialog4.show();
                                            dialog4.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.dialog_button_text_size));
                                            ((TextView) dialog4.findViewById(R.id.title)).setText("خطا!");
                                            ((TextView) dialog4.findViewById(R.id.text)).setText("عملیات لغو نوبت موفقیت‌آمیز نبود. لطفاً چند لحظه‌ی دیگر تلاش فرمایید.");
                                            break;
                                    }
                                }

                                @Override
                                public void onErrorResponse(String VolleyError) {
                                    // A network error restores the row like a response does and
                                    // shows the same message as an unrecognised result.
                                    cancel.setEnabled(true);
                                    progressBar.setVisibility(View.GONE);
                                    if (context.getActivity() == null) return;
                                    AlertDialog.Builder dialog1 = new AlertDialog.Builder(context.getActivity());
                                    dialog1.setView(R.layout.layout_dialog);
                                    dialog1.setPositiveButton("ادامه", null);
                                    AlertDialog dialog2 = dialog1.create();
                                    dialog2.show();
                                    dialog2.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.dialog_button_text_size));
                                    ((TextView) dialog2.findViewById(R.id.title)).setText("خطا!");
                                    ((TextView) dialog2.findViewById(R.id.text)).setText("عملیات لغو نوبت موفقیت‌آمیز نبود. لطفاً چند لحظه‌ی دیگر تلاش فرمایید.");
                                }
                            }, "ReservedTimesActivity", rtm.ft_id, rtm.res_id, userId);
                        }
                    });
                    // Choosing "no" just dismisses the dialog without sending anything.
                    linkDialog.setNegativeButton("خیر", null);
                    AlertDialog a = linkDialog.create();
                    a.show();
                    // The confirmation dialog's buttons, title and text are set after show(),
                    // since the custom layout's views and the buttons exist only once it is shown.
                    a.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.dialog_button_text_size));
                    a.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.dialog_button_text_size));
                    ((TextView) a.findViewById(R.id.title)).setText("تایید لغو رزرو");
                    ((TextView) a.findViewById(R.id.text)).setText("آیا از لغو نوبت رزرو شده مطمئن هستید؟");
                }
            });
        }
    }

    /**
     * Holds the load-more button and the spinner that onBindViewHolder toggles from the loading
     * flag.
     */
    private class FooterViewHolder extends RecyclerView.ViewHolder {
        final View loadMore, progressBar;

        FooterViewHolder(View itemView) {
            super(itemView);
            loadMore = itemView.findViewById(R.id.more_btn);
            progressBar = itemView.findViewById(R.id.progressBar);

            loadMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only starts the fetch. The footer switches to its spinner only once
                    // showLoading is called.
                    context.fetchReservedList();
                }
            });
        }
    }

    /**
     * Loads the icon and wraps it with DrawableCompat so tinting also works on older API levels,
     * then tints it with the online consultation colour.
     */
    private void addColor(ImageView imageView, int drawable) {
        Drawable normalDrawable = AppCompatResources.getDrawable(context.getContext(), drawable);
        Drawable wrapDrawable = DrawableCompat.wrap(normalDrawable);
        DrawableCompat.setTint(wrapDrawable, ContextCompat.getColor(context.getContext(), R.color.online_consultation));
        imageView.setImageDrawable(wrapDrawable);
        // A recycled row may have hidden the icon for a general appointment
        imageView.setVisibility(View.VISIBLE);
    }

}
