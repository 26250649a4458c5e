/*
 * InputFilter that drops any insertion containing a code point listed in
 * ApiEndpoints.blockedCodePoints. Otherwise it trims the insertion so that the field holds at most
 * 40 units, counting a char as 1 when its default-charset encoding is one byte and as 2 otherwise.
 * truncateToBytes applies the same count to a whole string and keeps the prefix that fits.
 */
package app.trip;

import android.text.InputFilter;
import android.text.Spanned;

import ble.protocol.ApiEndpoints;

import java.util.Arrays;

public final class TextInputFilter implements InputFilter {
    // Single-byte characters count as 1, all others as 2; the limit is 40
    public final String truncateToBytes(String source) {
        StringBuilder result = new StringBuilder();
        int byteCount = 0;
        for (int i = 0; i < source.length(); i++) {
            char c = source.charAt(i);
            // getBytes uses the platform default charset, so under UTF-8 "é" counts 2, and a char
            // needing 3 bytes still counts only 2.
            int bytes = String.valueOf(c).getBytes().length == 1 ? 1 : 2;
            byteCount += bytes;
            if (byteCount > 40) {
                break;
            }
            result.append(c);
        }
        return result.toString();
    }

    @Override
    public final CharSequence filter(CharSequence pending, int start, int end, Spanned existing, int existStart, int existEnd) {
        int length = pending.length();
        String pendingStr = pending.toString();
        // Stepping by code point treats a surrogate pair as one value, so supplementary characters
        // are checked whole.
        for (int i = 0; i < length; i = pendingStr.offsetByCodePoints(i, 1)) {
            int codePoint = pendingStr.codePointAt(i);
            // Arrays.binarySearch needs the table sorted ascending; a single match rejects the
            // entire insertion by returning "".
            if (Arrays.binarySearch(ApiEndpoints.blockedCodePoints, codePoint) >= 0) {
                return "";
            }
        }
        int existingBytes = 0;
        int maxBytes = 40;
        int excessBytes = 0;
        // Counts the kept existing text plus the insert and cuts from the end of the insert every
        // character lying beyond 40 units. 38 one-byte characters plus "abc" keep "ab".
        for (int i = 0; i < existing.length(); i++) {
            // Characters in existStart..existEnd are being replaced by the insert, so they do not
            // count toward the limit.
            if (i >= existStart && i < existEnd) {
                continue;
            }
            char c = existing.charAt(i);
            int inc = String.valueOf(c).getBytes().length == 1 ? 1 : 2;
            existingBytes += inc;
        }
        for (int i = 0; i < pending.length(); i++) {
            char c = pending.charAt(i);
            int inc = String.valueOf(c).getBytes().length == 1 ? 1 : 2;
            existingBytes += inc;
            if (existingBytes > maxBytes) {
                // Once the total passes 40, every later char adds one whatever its width, so the
                // counter holds characters, not units.
                excessBytes++;
            }
        }
        if (excessBytes > 0) {
            if (excessBytes > pending.length()) {
                return "";
            }
            return pending.subSequence(0, pending.length() - excessBytes).toString();
        }
        return pending;
    }
}
