package com.fenmeno.cycling.util;

/**
 * Helpers for writing XML text.
 */
public final class XmlUtil {

	private XmlUtil() {
	}

	/**
	 * Replaces the five characters that XML reserves with their entities; null gives "".
	 */
	public static String escape(String text) {
		if (text == null) {
			return "";
		}
		StringBuilder builder = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&': builder.append("&amp;"); break;
				case '<': builder.append("&lt;"); break;
				case '>': builder.append("&gt;"); break;
				case '"': builder.append("&quot;"); break;
				case '\'': builder.append("&apos;"); break;
				default: builder.append(c);
			}
		}
		return builder.toString();
	}
}
