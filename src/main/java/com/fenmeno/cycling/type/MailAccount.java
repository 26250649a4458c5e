package com.fenmeno.cycling.type;

import app.parcel.ParcelCreator;

import android.os.Parcelable;

/**
 * A mail account whose new mail the computer is told about.
 */
public class MailAccount implements Cloneable, java.io.Serializable, android.os.Parcelable {

	public int type;
	public String user;
	public String password;
	public String address;
	public boolean enabled;
	public String description;
	public String hostname;
	public String service;
	public int port;
	public String protocol;

	/** The mail address, which also identifies the account. */
	public String getAddress() {
		return address;
	}

	public String getEmailAddress() {
		return address;
	}

	public String getId() {
		return address;
	}

	/** The description the user gave the account, or its address when there is none. */
	public String getDisplayName() {
		return description != null && description.length() > 0 ? description : address;
	}

	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
	}

	// Parcelable //

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(android.os.Parcel out, int flags) {
		out.writeSerializable(address);
		out.writeSerializable(user);
		out.writeSerializable(password);
		out.writeSerializable(hostname);
		out.writeSerializable(service);
		out.writeSerializable(description);
		out.writeSerializable(port);
		out.writeSerializable(enabled);
	}

	public static final Parcelable.Creator<MailAccount> CREATOR = new ParcelCreator(27);

}
