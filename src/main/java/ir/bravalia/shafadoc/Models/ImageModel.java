package ir.bravalia.shafadoc.Models;

import android.net.Uri;

/** A local file being sent in a chat; state is true once its sending failed. */
public class ImageModel {
    private final Uri content;
    private boolean state;

    public ImageModel(Uri content, boolean state) {
        this.content = content;
        this.state = state;
    }

    public Uri getContent() {
        return content;
    }

    public boolean getState() {
        return state;
    }

    public void setState(boolean state) {
        this.state = state;
    }
}
