/*
 * The waiting screen sets a listener. onReceive ignores other actions and intents without extras,
 * and forwards the consent intent only when the retriever's status is SUCCESS. With no listener
 * set, or no consent intent, the broadcast is dropped.
 */
package ir.bravalia.shafadoc.broadcastReceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

/**
 * Receives the SMS Retriever's broadcast and hands the user-consent intent of a received message
 * on to the screen that waits for the code.
 */
public class SMSBroadcastReceiver extends BroadcastReceiver {

    public interface OnSmsReceivedListener {
        void onSmsReceived(Intent consentIntent);
    }

    private OnSmsReceivedListener onSmsReceivedListener;

    public void setOnSmsReceivedListener(OnSmsReceivedListener onSmsReceivedListener) {
        this.onSmsReceivedListener = onSmsReceivedListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction()))
            return;
        Bundle extras = intent.getExtras();
        if (extras == null)
            return;
        // Any status other than SUCCESS, or a missing status, ends the call without notifying
        // anyone.
        Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);
        if (status != null && status.getStatusCode() == CommonStatusCodes.SUCCESS) {
            Intent consentIntent = extras.getParcelable(SmsRetriever.EXTRA_CONSENT_INTENT);
            // The listener gets the consent intent itself; the message text comes only after the
            // screen launches it and the user agrees.
            if (consentIntent != null && onSmsReceivedListener != null)
                onSmsReceivedListener.onSmsReceived(consentIntent);
        }
    }
}
