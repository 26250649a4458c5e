package com.fenmeno.cycling.debug;

/** Hex text of values, for the transfer logs. */
public final class HexDump {

	private HexDump() {
	}

	public static String toHex(byte[] bytes) {
		if (bytes == null) {
			return "null";
		}
		StringBuilder builder = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			builder.append(String.format("%02x", b & 0xff));
		}
		return builder.toString();
	}

	public static String toHex(int value) {
		return String.format("%08x", value);
	}

	public static String toHex(long value) {
		return String.format("%016x", value);
	}
}
