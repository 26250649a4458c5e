package com.fenmeno.cycling.type;

import app.parcel.ParcelCreator;

import android.os.Parcelable;

/**
 * Account and token settings of the upload services and the app's own server.
 */
public class Accounts implements Cloneable, java.io.Serializable, android.os.Parcelable {

	public String accessTokenField;
	public String stravaAccessToken;
	public String twitterApiSecret;
	public String twitterApiKey;
	public String twitterToken;
	public String twitterTokenSecret;
	public String facebookToken;
	public String stravaApiSecret;
	public String stravaApiKey;
	public String stravaRefreshToken;
	public String trainingPeaksApiSecret;
	public String trainingPeaksApiKey;
	public String trainingPeaksRefreshToken;
	public boolean useAlternateServer;
	public String loginIdField;
	public String loginId;
	public String passwordField;
	public String password;
	public String sessionTag;
	public String sessionField;
	public String keyValueField;
	public boolean isSandbox;
	public String mailAddress;
	public String credentialName;
	public String credential;
	public String tokenKey;
	public String token;
	public boolean flag;
	public String text1;
	public String text2;
	public String text3;
	public String text4;
	public String text5;
	public String text6;
	public String text7;
	public String text8;
	public String text9;
	public String text10;
	public String text11;
	public String text12;
	public String text13;
	public String text14;
	public String text15;
	public String text16;
	public String text17;
	public String text18;
	public String text19;
	public String text20;
	public String text21;
	public String text22;
	public String text23;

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
		out.writeSerializable(flag);
		out.writeSerializable(text1);
		out.writeSerializable(text2);
		out.writeSerializable(text3);
		out.writeSerializable(text4);
		out.writeSerializable(text5);
		out.writeSerializable(text6);
		out.writeSerializable(text7);
		out.writeSerializable(text8);
		out.writeSerializable(text9);
		out.writeSerializable(text10);
		out.writeSerializable(text11);
		out.writeSerializable(text12);
		out.writeSerializable(text13);
		out.writeSerializable(text14);
		out.writeSerializable(text15);
		out.writeSerializable(text16);
		out.writeSerializable(text17);
		out.writeSerializable(text18);
		out.writeSerializable(text19);
		out.writeSerializable(text20);
		out.writeSerializable(text21);
		out.writeSerializable(text22);
		out.writeSerializable(text23);
	}

	public static final Parcelable.Creator<Accounts> CREATOR = new ParcelCreator(6);

}
