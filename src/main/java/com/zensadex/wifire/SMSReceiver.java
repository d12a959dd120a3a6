/*
 * Watches incoming SMS broadcasts, joins the bodies of every message part, and when the text holds
 * a 4 to 8 digit number sends it as the "otp" extra of a local "otpReceived" broadcast. Nothing is
 * sent when no such number is found.
 */
package com.zensadex.wifire;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import com.zensadex.wifire.core.WiFireLogger;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * WiFire SMS Receiver for auto login
 */
public class SMSReceiver extends BroadcastReceiver {

    final SmsManager smsManager = SmsManager.getDefault();

    /**
     * Returns the first run of 4 to 8 digits that stands alone between word boundaries, or null
     * when there is none. For example "Code 482913 expires" gives "482913", while "1234567890"
     * gives null because no 4 to 8 digit run inside it ends on a boundary.
     */
    public static String extractOtp(String sms) {
        String otpValue = null;
        String otpPattern = "\\b\\d{4,8}\\b";
        Pattern p = Pattern.compile(otpPattern);
        Matcher m = p.matcher(sms);
        if (m.find())
            try {
                otpValue = m.group();
            } catch (Exception e) {
                e.getMessage();
            }
        return otpValue;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED") || intent.getAction().equals("android.provider.Telephony.SMS_DELIVER")) {
            final Bundle bundle = intent.getExtras();
            if (bundle != null) {
                final Object[] pdusObj = (Object[]) bundle.get("pdus");
                if (pdusObj != null) {
                    int pdusLength = pdusObj.length;
                    SmsMessage[] msgs = new SmsMessage[pdusLength];
                    // From KitKat the platform parses the intent, and a failure stops handling;
                    // older builds convert each PDU themselves.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        try {
                            msgs = Telephony.Sms.Intents.getMessagesFromIntent(intent);
                        } catch (Exception e) {
                            WiFireLogger.error("Failed to read SMS using getMessagesFromIntent");
                            return;
                        }
                    } else {
                        for (int i = 0; i < pdusLength; i++) {
                            // Convert Object array
                            SmsMessage message = SmsMessage.createFromPdu((byte[]) pdusObj[i]);
                            msgs[i] = message;
                            message.getDisplayOriginatingAddress();
                        }
                    }

                    if (pdusLength > 0) {
                        StringBuilder smsBody = new StringBuilder();
                        // Parts are appended in order, so a code split across two parts is still
                        // found in the joined body.
                        for (int i = 0; i < pdusLength; i++) {
                            smsBody.append(msgs[i].getMessageBody());
                        }
                        String otp = extractOtp(smsBody.toString());
                        //inform the activity only if the sms contains an OTP
                        if (otp != null) {
                            // Sent through LocalBroadcastManager, so only receivers registered in
                            // this app's process get the code.
                            Intent otpIntent = new Intent("otpReceived");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(otpIntent.putExtra("otp", otp));
                        }
                    }
                }
            }
        }
    }
}
