/*
 * Lists cities for SelectCityActivity and passes the tapped position back to its citySelected
 * method. When firstTime is set, a null entry is drawn as a notice row without a submit button.
 * The entry that is the same object as userCity is highlighted and shows its submit button. One
 * position gets the colorBack background, and that position depends on firstTime.
 */
package ir.bravalia.shafadoc.Adapter;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ir.bravalia.shafadoc.Models.CitiesModel;
import ir.bravalia.shafadoc.R;
import ir.bravalia.shafadoc.activities.SelectCityActivity;

import java.util.List;

public class CityAdapter extends RecyclerView.Adapter<CityAdapter.ViewHolder> {
    private List<CitiesModel> cities;
    private SelectCityActivity selectCityActivity;
    private CitiesModel userCity;
    /**
     * Changes which rows are special: a null entry becomes a notice row, and the colorBack
     * highlight moves to position 1 instead of position 0.
     */
    private boolean firstTime;

    public CityAdapter(List<CitiesModel> cities, CitiesModel userCity, boolean firstTime, SelectCityActivity selectCityActivity) {
        this.cities = cities;
        this.selectCityActivity = selectCityActivity;
        this.userCity = userCity;
        this.firstTime = firstTime;
    }
    @NonNull
    @Override
    public CityAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new CityAdapter.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_layout_city, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull CityAdapter.ViewHolder holder, int position) {
        CitiesModel city = cities.get(position);
        // Each branch sets the background, text, button visibility and divider colour, so a
        // recycled holder is fully reset whichever branch runs.
        if(city == null && firstTime){
            holder.itemView.setBackgroundColor(selectCityActivity.getResources().getColor(R.color.darkWhite));
            holder.titleTextView.setText(Html.fromHtml("<font color='#FD6601'>\u0645\u0648\u0642\u0639\u06cc\u062a \u0641\u0639\u0644\u06cc \u0634\u0645\u0627 \u0634\u0646\u0627\u0633\u0627\u06cc\u06cc \u0646\u0634\u062f.<br></font>\u0644\u0637\u0641\u0627 \u0627\u0632 \u0644\u06cc\u0633\u062a \u0632\u06cc\u0631\u060c" +" \u0634\u0647\u0631 \u0645\u0648\u0631\u062f \u0646\u0638\u0631 \u062e\u0648\u062f \u0631\u0627 \u0627\u0646\u062a\u062e\u0627\u0628 \u06a9\u0646\u06cc\u062f."));
            holder.submitButton.setVisibility(View.GONE);
            holder.divider.setBackgroundColor(0xffDCDBDC);
            return;
        }
        // Compares references with ==, so userCity must be the very object held in cities, not an
        // equal copy.
        if(city == userCity) {
            holder.itemView.setBackgroundColor(selectCityActivity.getResources().getColor(R.color.darkWhite));
            holder.titleTextView.setText(cities.get(position).name);
            holder.submitButton.setVisibility(View.VISIBLE);
            holder.divider.setBackgroundColor(0xffDCDBDC);
            return;
        }

        // With firstTime true, position 1 gets colorBack; with it false, position 0 does. For
        // example, position 1 with firstTime false is white. The userCity row returns earlier and
        // keeps darkWhite.
        if((position == 1 && firstTime) || position == 0 && !firstTime) holder.itemView.setBackgroundColor(selectCityActivity.getResources().getColor(R.color.colorBack));
        else holder.itemView.setBackgroundColor(selectCityActivity.getResources().getColor(R.color.white));
        holder.titleTextView.setText(cities.get(position).name);
        holder.submitButton.setVisibility(View.GONE);
        holder.divider.setBackgroundColor(selectCityActivity.getResources().getColor(R.color.darkWhite));
    }

    @Override
    public int getItemCount() {
        return cities.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder{
        TextView titleTextView;
        View divider;
        Button submitButton;
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            titleTextView = itemView.findViewById(R.id.title);
            divider = itemView.findViewById(R.id.dividerView);
            submitButton = itemView.findViewById(R.id.submitButton);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap on position 0 is ignored only when there is no user city and firstTime
                    // is set. Every other tap passes its position on.
                    if(getAdapterPosition() == 0 && userCity == null && firstTime) return;
                    selectCityActivity.citySelected(getAdapterPosition());
                }
            });

            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The submit button passes its position on without that guard. It is visible
                    // only on the userCity row.
                    selectCityActivity.citySelected(getAdapterPosition());
                }
            });
        }
    }

}
