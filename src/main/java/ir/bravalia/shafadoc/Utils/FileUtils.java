package ir.bravalia.shafadoc.Utils;

import android.content.Context;
import android.net.Uri;

import ir.bravalia.shafadoc.imagePicker.RealPathUtil;

/** The file system path of a picked file. */
public class FileUtils {
    private final Context context;

    public FileUtils(Context context) {
        this.context = context;
    }

    public String getPath(Uri uri) {
        return RealPathUtil.getRealPath(context, uri);
    }
}
