/*
 * Holds store URI prefixes and messages, and builds an Intent that opens a URI, optionally pinned
 * to one package.
 */
package ir.bravalia.shafadoc.Helper;

import android.content.Intent;
import android.net.Uri;

import ir.bravalia.shafadoc.R;

public class HandleAppStores {
    public static final String PACKAGE_TYPE = "";
    public static final int SHARE_MESSAGE_TYPE = R.string.share_text_myket;
    public static final String ERROR_MESSAGE_TYPE = "اپلیکیشن مایکت نصب نیست.";
    public static final String URL_STORE_TYPE = "myket://details?id=";
    public static final String URL_STORE_COMMENT = "myket://comment?id=";

    public static Intent showView(String intent_type, String url, String package_type) {
        Intent intent = new Intent(intent_type);
        intent.setData(Uri.parse(url));
        // An empty package leaves the intent open to any app that handles the URI; package_type
        // must not be null, since its length is read.
        if (package_type.length() > 0)
            intent.setPackage(package_type);
        return intent;
    }
}
