package ir.bravalia.shafadoc.Utils;

import java.util.HashMap;

/** Shared constants and small conversions. */
public class Constants {
    public static String ToEnglishNumber(String number) {
        return Utils.convertNumberToEnglish(number);
    }

    /** Headers of a push message sent to the push service. */
    public static HashMap<String, String> getRemoteMessageHeaders() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", "key=");
        headers.put("Content-Type", "application/json");
        return headers;
    }
}
