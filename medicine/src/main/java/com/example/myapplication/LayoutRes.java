package com.example.myapplication;

/** Layout resources under the names the code uses. */
public class LayoutRes {
    public static final int activityAddMedicin = R.layout.activity_add_medicin;
    public static final int infoDialog = R.layout.dialog_info;
    public static final int spinnerItem = R.layout.spinner_item;
    public static final int typeSpinnerItem = R.layout.spinner_item;
    public static final int diver_accept_action_heads_up_notification = R.layout.diver_accept_action_heads_up_notification;
    public static final int diver_accept_action_heads_up_expanded_notification = R.layout.diver_accept_action_heads_up_expanded_notification;
}
