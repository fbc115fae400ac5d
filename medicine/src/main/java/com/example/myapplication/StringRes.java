package com.example.myapplication;

/** String resources under the names the code uses. */
public class StringRes {
    public static final int modeInfoText = R.string.mode_info_text;
    public static final int infoText = R.string.info_text;
    public static final int infoLine2 = R.string.info_line2;
    public static final int infoLine3 = R.string.info_line3;
    public static final int infoLine4 = R.string.info_line4;
    public static final int infoLine5 = R.string.info_line5;
}
