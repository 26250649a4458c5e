package app.cycling.core;

import android.content.Intent;

import app.broadcast.AndroidCompatHelper;
import app.core2.ContactFilter;
import app.crash.FileBrowserDialog;
import com.fenmeno.cycling.mail.Mail;
import com.fenmeno.cycling.service.LoggerService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Pattern;

/**
 * Step that looks up a display name in the contacts and broadcasts it. Kind 0 handles a list of
 * Mail.Summary and any other kind a caller number string. logger and payload must be set before
 * next(), and both are cleared afterwards.
 */
public final class NotificationTask implements Step {
    public final int kind;
    public LoggerService logger;
    public Serializable payload;

    public NotificationTask(int kind) {
        this.kind = kind;
    }

    @Override
    public final LoopAction next() {
        switch (this.kind) {
            case 0:
                LoggerService ctx = this.logger;
                // For kind 0, payload must be an ArrayList whose items are all Mail.Summary.
                Iterator iterator = ((ArrayList) this.payload).iterator();
                ResultHolder holder = new ResultHolder(0);
                while (iterator.hasNext()) {
                    Mail.Summary item = (Mail.Summary) iterator.next();
                    String resolved = item.address;
                    holder.message = resolved;
                    // One holder serves every item, so its payload is reset to keep an earlier
                    // match from carrying over.
                    holder.payload = null;
                    AndroidCompatHelper.searchContacts(ctx, ContactFilter.EmailAddress, holder);
                    FileBrowserDialog res = holder.payload;
                    String display = res != null ? ((String) res.listener) : null;
                    // A contact name is used only if it is non-empty printable ASCII without the
                    // backtick (0x60). Otherwise the mail name, or failing that the address, is
                    // used.
                    if (display == null || !Pattern.matches("[\\x20-\\x5f\\x61-\\x7e]+", display)) {
                        // MIME-encoded names are not shown as they are
                        String s2 = item.name;
                        String display2 = (s2.startsWith("=?") && s2.endsWith("?=")) ? null : s2;
                        if (display2 != null && Pattern.matches("[\\x20-\\x5f\\x61-\\x7e]+", display2)) {
                            resolved = display2;
                        }
                        display = resolved;
                    }
                    MessageQueue.broadcastMessage(ctx, 4, display);
                }
                this.logger = null;
                this.payload = null;
                return LoopAction.Continue;
            default:
                // In this branch payload is the caller number as a String, and an empty string
                // means no number.
                Intent intent = new Intent("ACTION_PACKET_CALLER");
                LoggerService ctx2 = this.logger;
                String displayName = (String) this.payload;
                String number = displayName.isEmpty() ? null : displayName;
                String normalized = number != null ? AndroidCompatHelper.stripDashesAndSpaces(number) : null;
                String res2 = null;
                if (normalized != null) {
                    ResultHolder holder2 = new ResultHolder(1);
                    holder2.message = AndroidCompatHelper.stripDashesAndSpaces(normalized);
                    holder2.payload = null;
                    AndroidCompatHelper.searchContacts(ctx2, ContactFilter.PhoneNumber, holder2);
                    FileBrowserDialog result = holder2.payload;
                    res2 = result != null ? ((String) result.listener) : null;
                }
                if (res2 == null || !Pattern.matches("[\\x20-\\x5f\\x61-\\x7e]+", res2)) {
                    // fall back to the number itself unless it is zero or not numeric
                    if (normalized != null) {
                        try {
                            long value = Long.parseLong(normalized);
                            // A number that parses to zero, such as "000", counts as unknown. So
                            // do text like "abc" and values too long for a long.
                            res2 = value != 0L ? normalized : null;
                        } catch (NumberFormatException unused) {
                            res2 = null;
                        }
                    } else {
                        res2 = null;
                    }
                }
                if (res2 == null) {
                    // "Other" is sent when neither a usable contact name nor a usable number
                    // exists.
                    res2 = "Other";
                }
                intent.putExtra("name", res2);
                AndroidCompatHelper.getLocalBroadcaster(this.logger).sendBroadcast(intent);
                this.logger = null;
                this.payload = null;
                return LoopAction.Continue;
        }
    }
}
