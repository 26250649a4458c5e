package app.cycling.core;

import android.os.Build;
import android.telephony.SmsMessage;

import app.broadcast.AndroidCompatHelper;
import app.core2.ContactFilter;
import app.crash.FileBrowserDialog;
import com.fenmeno.cycling.service.LoggerService;

import java.util.regex.Pattern;

/**
 * Resolves the sender of each PDU to a contact name, or else the stripped number, or else "Other".
 * Each result is broadcast with type 5. logger, pdus and format must be set before next(), and
 * both logger and pdus are cleared afterwards.
 */
public final class SmsTask implements Step {
    public LoggerService logger;
    public Object[] pdus;
    public String format;

    @Override
    public final LoopAction next() {
        LoggerService ctx = this.logger;
        Object[] pdus = this.pdus;
        ResultHolder holder = new ResultHolder(1);
        for (Object pdu : pdus) {
            byte[] bytes = (byte[]) pdu;
            // From API 23 on, the PDU format string is passed along; older platforms parse without
            // it.
            SmsMessage msg = Build.VERSION.SDK_INT >= 23 ? SmsMessage.createFromPdu(bytes, this.format)
                    : SmsMessage.createFromPdu(bytes);
            String address = msg.getOriginatingAddress();
            // An empty sender address is treated as no number.
            String number = address.isEmpty() ? null : address;
            String normalized = number != null ? AndroidCompatHelper.stripDashesAndSpaces(number) : null;
            String res = null;
            if (normalized != null) {
                holder.message = AndroidCompatHelper.stripDashesAndSpaces(normalized);
                holder.payload = null;
                AndroidCompatHelper.searchContacts(ctx, ContactFilter.PhoneNumber, holder);
                FileBrowserDialog result = holder.payload;
                res = result != null ? ((String) result.listener) : null;
            }
            // Unlike the call path, the stripped number is used here without any numeric or zero
            // check.
            if (res == null || !Pattern.matches("[\\x20-\\x5f\\x61-\\x7e]+", res)) {
                res = normalized;
            }
            if (res == null) {
                res = "Other";
            }
            MessageQueue.broadcastMessage(ctx, 5, res);
        }
        this.logger = null;
        this.pdus = null;
        return LoopAction.Continue;
    }
}
