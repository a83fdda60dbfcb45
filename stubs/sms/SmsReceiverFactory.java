// Stand-in: the carrier-billing SDK's SMS receiver (sms.SmsReceiverFactory), missing from the sources; written from PaymentPanelActivity's calls.
package sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.provider.Telephony;

import java.util.Set;

import response.SmsMessage;

/** Builds the receiver that hands the panel (message 107) each received SMS holding one of the awaited keys. */
public class SmsReceiverFactory {
    private final Handler handler;
    private final Set<String> keys;

    public SmsReceiverFactory(int sdkVersion, Handler handler, Set<String> keys) {
        this.handler = handler;
        this.keys = keys;
    }

    public BroadcastReceiver createReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                for (android.telephony.SmsMessage sms : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
                    String body = sms.getMessageBody();
                    for (String key : keys) {
                        if (body != null && body.contains(key)) {
                            handler.obtainMessage(107, new SmsMessage(sms.getOriginatingAddress(), body)).sendToTarget();
                            break;
                        }
                    }
                }
            }
        };
    }
}
