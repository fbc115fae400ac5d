package com.example.myapplication;

/** Drawable resources under the names the code uses. */
public class DrawableRes {
    public static final int test = R.drawable.ic_notification;
    public static final int radioChecked = R.drawable.ic_radio_checked;
    public static final int radioUnchecked = R.drawable.ic_radio_unchecked;
    public static final int dailyInfoIcon = R.drawable.ic_daily_info;
    public static final int weeklyInfoIcon = R.drawable.ic_weekly_info;
    public static final int intervalInfoIcon = R.drawable.ic_interval_info;
    public static final int cycleInfoIcon = R.drawable.ic_cycle_info;
    public static final int infoIcon = R.drawable.ic_info;
    public static final int detailInfoIcon = R.drawable.ic_detail_info;
}
