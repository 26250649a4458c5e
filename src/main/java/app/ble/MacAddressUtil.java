/*
 * Parses a colon-separated MAC address into a long, with the first group in the highest byte and
 * the last group in byte 0.
 */
package app.ble;

import java.text.MessageFormat;
import java.text.ParseException;

public abstract class MacAddressUtil {
	public static final MessageFormat macFormat;

	static {
		// The reversed indices put the last group in items[0], which is shifted by 0.
		macFormat = new MessageFormat("{5}:{4}:{3}:{2}:{1}:{0}");
	}

	public static long parseMacAddress(String value) {
		long result = 0;
		try {
			Object[] items = macFormat.parse(value);
			// i = byte index
			for (int i = 0; i < 6; i++) {
				String sub = (String) items[i];
				// hi/lo = first/second digit
				byte nibb[] = new byte[2];
				for (int j = 0; j < 2; j++) {
					int c = (int) sub.charAt(j);
					// Only digits and uppercase A-F are decoded; any other character leaves that
					// nibble at 0.
					if ((c >= '0') && (c <= '9'))
						nibb[j] = (byte) (c - '0');
					else if ((c >= 'A') && (c <= 'F'))
						nibb[j] = (byte) (c - 'A' + 10);
				}
				// Example: "1A" gives nibbles 1 and 10, so x is 0x1A.
				long x = ((nibb[0] << 4) | (nibb[1] << 0)) & 0xFF;
				result |= x << i * 8;
			}
		} catch (ParseException e) {
		}
		return result;
	}
}
