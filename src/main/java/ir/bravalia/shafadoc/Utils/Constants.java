package ir.bravalia.shafadoc.Utils;

/** App-wide helpers the screens share. */
public class Constants {

    /** Turns Persian digits into English ones, e.g. before a pattern with \d is applied. */
    public static String ToEnglishNumber(String source) {
        return Utils.convertNumberToEnglish(source);
    }
}
