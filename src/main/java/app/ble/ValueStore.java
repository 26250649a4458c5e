/*
 * Holds keys whose values come from an XML string: put registers a key with a null value, parseXml
 * sets each registered key from the text of the element with the same name, and get returns that
 * value. isValid compares an entry's expiry with a caller-supplied time and drops the entry once
 * it has expired.
 */
package app.ble;

import android.util.Xml;

import app.trip.KeyValue;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class ValueStore {
	/**
	 * This list is null when the int constructor is used, and put, get and parseXml then throw
	 * NullPointerException.
	 */
	public ArrayList entries;

	public ValueStore() {
		entries = new ArrayList();
	}

	/** Leaves the entry list unset */
	public ValueStore(int unused) {
	}

	/**
	 * Duplicate keys are allowed, but get and parseXml only ever reach the first one.
	 */
	public void put(String key) {
		KeyValue e = new KeyValue();
		e.key = key;
		e.value = null;
		entries.add(e);
	}

	/** Check if validity for a given key & it's not expired */
	public boolean isValid(long currentTime, String key) {
		// Example: an expiry of 5000 with currentTime 5000 returns false and removes the entry;
		// with currentTime 4999 it returns true.
		synchronized (entries) {
			for (Iterator i = entries.iterator(); i.hasNext();) {
				ExpiringEntry entry = (ExpiringEntry) i.next();
				if (entry.key.equals(key))
					if (entry.expiry <= currentTime) {
						entries.remove(entry);
						return false;
					} else
						return true;
			}
			return false;
		}
	}

	/**
	 * Returns null both for an unknown key and for a registered key that no XML text has filled.
	 */
	public String get(String key) {
		ArrayList<KeyValue> entries = this.entries;
		int entryCount = entries.size();
		for (int i = 0; i < entryCount; i++)
			if (entries.get(i).key.equals(key))
				return entries.get(i).value;
		return null;
	}

	/** Fills the values of the registered keys from the matching XML elements */
	public void parseXml(String data) {
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(new StringReader(data));
		} catch (XmlPullParserException e1) {
			return;
		}

		// tag holds the innermost open element name and is cleared on any end tag, so text after a
		// nested close is not assigned to the parent.
		String tag = "";
		int eventType;
		try {
			eventType = parser.getEventType();
		} catch (Exception e1) {
			return;
		}

		// Start parsing elements
		while (eventType != XmlPullParser.END_DOCUMENT) {
			try {
				if (eventType == XmlPullParser.START_TAG)
					tag = parser.getName();
				else if (eventType == XmlPullParser.END_TAG)
					tag = "";
				else if (eventType == XmlPullParser.TEXT) {
					ArrayList<KeyValue> entries = this.entries;
					final int entryCount = entries.size();
					for (int i = 0; i < entryCount; i++)
						if (entries.get(i).key.equals(tag)) {
							entries.get(i).value = parser.getText();
							break;
						}
				}
			} catch (Exception e) {
				// Any parse error ends the loop, and values filled so far are kept.
				break;
			}

			try {
				eventType = parser.next();
			} catch (Exception e) {
				break;
			}
		}
	}
}
