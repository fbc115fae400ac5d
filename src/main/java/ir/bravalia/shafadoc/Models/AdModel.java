/*
 * Plain ad record of four strings that can be passed between Android components as a Parcelable.
 */
package ir.bravalia.shafadoc.Models;

import android.os.Parcel;
import android.os.Parcelable;

public class AdModel implements Parcelable {
    public String description;
    public String title;
    public String url;
    public String image;

    /**
     * Reads the strings in the same order writeToParcel writes them; changing one order without
     * the other shifts every later field.
     */
    protected AdModel(Parcel in) {
        description = in.readString();
        title = in.readString();
        url = in.readString();
        image = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(description);
        dest.writeString(title);
        dest.writeString(url);
        dest.writeString(image);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AdModel> CREATOR = new Creator<AdModel>() {
        @Override
        public AdModel createFromParcel(Parcel in) {
            return new AdModel(in);
        }

        @Override
        public AdModel[] newArray(int size) {
            return new AdModel[size];
        }
    };

    /**
     * Empty constructor for code that fills the public fields directly.
     */
    public AdModel() {

    }

}
