package ir.bravalia.shafadoc.Utils;

import java.util.HashMap;

/** Values shared by several screens. */
public class Constants {
    /** The FCM server key the doctor side's invitations are answered with; it is not in the sources. */
    public static final String REMOTE_MSG_SERVER_KEY = "";

    /** Headers of a message sent through FCM's send call. */
    public static HashMap<String, String> getRemoteMessageHeaders() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", "key=" + REMOTE_MSG_SERVER_KEY);
        headers.put("Content-Type", "application/json");
        return headers;
    }
}
