package app.trip2;

import android.content.SharedPreferences;

import com.fenmeno.cycling.etc.XmlParser;
import com.fenmeno.cycling.type.Accounts;

import app.broadcast.AndroidCompatHelper;

/**
 * Process-wide store of the external service accounts (Strava, TrainingPeaks, Twitter, FENMENO
 * Atlas). MainActivity sets prefs to the "account" preferences and the tags at start. Names,
 * tokens and passwords are stored encoded with XmlParser.convertToBin.
 */
public final class AppPreferences {
    public static final AppPreferences INSTANCE = new AppPreferences();

    public SharedPreferences prefs;
    public String tag0;
    public String tag1;
    public String tag2;
    public String tag3;
    public String tag4;
    public String tag5;
    public String tag6;

    // A stored value that does not decode is returned as stored.
    public final String getDecoded(String key) {
        String stored = prefs.getString(key, null);
        String text = XmlParser.convertToText(stored);
        return text != null ? text : stored;
    }

    public final void putEncoded(String key, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, XmlParser.convertToBin(value));
        editor.commit();
    }

    /** FENMENO Atlas account and password. */
    public final String[] getCredentials() {
        return new String[]{getDecoded("fenmeno_atlas_account"), getDecoded("fenmeno_atlas_password")};
    }

    /** FENMENO Atlas test account and password. */
    public final String[] getAtlasTestNames() {
        return new String[]{getDecoded("fenmeno_atlas_test_account"), getDecoded("fenmeno_atlas_test_password")};
    }

    public final boolean isAtlasAvailable() {
        return prefs.getBoolean("fenmeno_atlas_availability", false);
    }

    /** Twitter access token and secret. */
    public final String[] getTwitterTokens() {
        return new String[]{getDecoded("twitter_access_token"), getDecoded("twitter_access_secret")};
    }

    /**
     * The Strava login's token: the refresh token that a login stores. A stored access token is an
     * older login's, which the account page asks to renew.
     */
    public final String getAuthToken() {
        return getDecoded("strava_refresh_token");
    }

    /** The TrainingPeaks refresh token. */
    public final String getTpToken() {
        return getDecoded("tp_access_token");
    }

    public final String getStravaAccount() {
        return getDecoded("strava_account");
    }

    public final void setStravaAccount(String account) {
        putEncoded("strava_account", account);
    }

    public final void setStravaRefreshToken(String token) {
        putEncoded("strava_refresh_token", token);
    }

    /**
     * The accounts an upload uses: the service tokens, and the FENMENO Atlas login, or the Atlas
     * test login on the alternate server when only that one is switched on. The request field
     * names are the tags MainActivity set, in order.
     */
    public final Accounts getAccounts() {
        Accounts accounts = new Accounts();
        accounts.loginIdField = tag0;
        accounts.passwordField = tag1;
        accounts.sessionTag = tag2;
        accounts.sessionField = tag3;
        accounts.keyValueField = tag4;
        accounts.credentialName = tag5;
        accounts.accessTokenField = tag6;
        accounts.stravaApiKey = AndroidCompatHelper.apiKey;
        accounts.stravaApiSecret = AndroidCompatHelper.apiSecret;
        accounts.trainingPeaksApiKey = AndroidCompatHelper.eventKey;
        accounts.trainingPeaksApiSecret = AndroidCompatHelper.fileKey;
        accounts.stravaAccessToken = getDecoded("strava_access_token");
        accounts.stravaRefreshToken = getDecoded("strava_refresh_token");
        accounts.trainingPeaksRefreshToken = getTpToken();
        String[] twitter = getTwitterTokens();
        accounts.twitterToken = twitter[0];
        accounts.twitterTokenSecret = twitter[1];
        String[] login = getCredentials();
        if (!isAtlasAvailable() && prefs.getBoolean("fenmeno_atlas_test_availability", false)) {
            login = getAtlasTestNames();
            accounts.useAlternateServer = true;
        }
        accounts.loginId = login[0];
        accounts.password = login[1];
        accounts.mailAddress = login[0];
        accounts.credential = login[1];
        return accounts;
    }
}
