/*
 * Lists users so one can be chosen, with a final extra row that leads to adding a new user. Each
 * user row shows the name, father's name and an ID code with bold labels. Its select button hands
 * the user's details to the owning UserSelectionActivity through selectUser. The add row opens
 * SubUserActivity and closes the selection screen.
 */
package ir.bravalia.shafadoc.Adapter;

import android.content.Intent;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ir.bravalia.shafadoc.Models.UserModel;
import ir.bravalia.shafadoc.R;
import ir.bravalia.shafadoc.Utils.Utils;
import ir.bravalia.shafadoc.activities.SubUserActivity;
import ir.bravalia.shafadoc.activities.UserSelectionActivity;

import java.util.List;

public class UserSelectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final List<UserModel> userModels;
    private final StyleSpan bold;
    /**
     * Held as the concrete activity so click handlers can call selectUser and finish on it.
     */
    private final UserSelectionActivity context;

    public UserSelectionAdapter(List<UserModel> userModels, UserSelectionActivity context) {

        this.context = context;
        this.userModels = userModels;
        bold = new StyleSpan(Typeface.BOLD);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // View type 1 is the add row; any other type is a user row.
        if (viewType==0){
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_layout_user_selection, parent, false);
            return new SubUserViewHolder(view);
        }else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_layout_user_selection_add, parent, false);
            return new AddSubUserHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // The add row has nothing to bind.
        if (holder instanceof SubUserViewHolder){

            SubUserViewHolder viewHolder = (SubUserViewHolder) holder;

            UserModel userModel = userModels.get(position);

            SpannableStringBuilder nameBuilder = new SpannableStringBuilder("نام: " + userModel.name + " " + userModel.family);
            // Bolds only the label before the name, its first four characters up to and including
            // the colon. The spans on the lines below likewise end right after their own label's
            // colon.
            nameBuilder.setSpan(bold, 0, 4, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            viewHolder.name.setText(nameBuilder);

            SpannableStringBuilder fatherBuilder = new SpannableStringBuilder("نام پدر: " + userModel.father);
            fatherBuilder.setSpan(bold, 0, 8, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            viewHolder.father.setText(fatherBuilder);


            SpannableStringBuilder coddeBuilder;


            // A code of exactly ten characters gets one label and any other length gets the other.
            // The bold span length, 7 or 12, matches the label chosen.
            if (userModel.codemeli.length()==10){
                coddeBuilder = new SpannableStringBuilder("کد ملی: " + Utils.convertNumberToPersian(userModel.codemeli));
                coddeBuilder.setSpan(bold, 0, 7, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }else {
                coddeBuilder = new SpannableStringBuilder("شناسه اتباع: " + Utils.convertNumberToPersian(userModel.codemeli));
                coddeBuilder.setSpan(bold, 0, 12, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            viewHolder.codemeli.setText(coddeBuilder);
        }
    }

    @Override
    public int getItemCount() {
        // One more than the number of users, for the add row. With 2 users, positions 0 and 1 are
        // users and position 2 is the add row.
        return userModels.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == userModels.size()) {
            return 1;
        } else {
            return 0;
        }
    }

    final class SubUserViewHolder extends RecyclerView.ViewHolder {

        TextView name, father, codemeli;
        View select;

        SubUserViewHolder(@NonNull View itemView) {
            super(itemView);

            name = itemView.findViewById(R.id.name_txt);
            codemeli = itemView.findViewById(R.id.codemeli_txt);
            father = itemView.findViewById(R.id.father_txt);
            select = itemView.findViewById(R.id.select_btn);
            select.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the user at click time so the handler stays correct after the holder
                    // is recycled.
                    UserModel userModel = userModels.get(getAdapterPosition());
                    // The name is passed as name and family joined by one space.
                    context.selectUser(userModel.id , userModel.name+" "+userModel.family , userModel.codemeli ,userModel.insurance , userModel.insurNum,userModel.insuranceBox);
                }
            });
        }
    }

    final class AddSubUserHolder extends RecyclerView.ViewHolder {

        AddSubUserHolder(@NonNull View itemView) {
            super(itemView);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    context.startActivity(new Intent(context , SubUserActivity.class));
                    // Finishing right after the start keeps the selection screen off the back
                    // stack behind the new screen.
                    context.finish();
                }
            });


        }
    }
}
