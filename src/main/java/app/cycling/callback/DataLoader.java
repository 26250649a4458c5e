/*
 * Runs one of four background jobs chosen by type and hands each result back through a task posted
 * to the main thread. Type 0 turns a code into uid, token and display name. Type 1 exchanges a
 * request token and verifier code for an OAuth access token. Type 2 runs a place search over HTTP
 * and parses the JSON reply into a PlaceResult. Any other type converts TripCC records to TripV3
 * summaries and saves them. onLoadFinished switches on the same type, calls sendLoaderId with the
 * stored loader manager, then posts a task.
 */
package app.cycling.callback;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.loader.content.Loader;

import app.broadcast.AndroidCompatHelper;
import app.cache.ChannelSeries;
import app.compat.LoaderManagerDelegate;
import app.core2.HttpClient;
import app.core2.LoaderCallbacks;
import app.oauth.OAuthService;
import app.oauth.builder.OAuthServiceBuilder;
import org.scribe.exceptions.OAuthException;
import org.scribe.model.Verifier;
import org.scribe.model.Token;
import org.scribe.builder.api.TwitterApi;
import app.places.PlaceResult;
import app.trip.TripUtil;
import app.trip2.TripFileStore;
import app.ui.DestinationPlanView;
import app.ui.TaskRunnable;
import app.ui.TwitterAccountView;

import com.fenmeno.cycling.MainActivity;
import com.fenmeno.cycling.etc.XmlParser;
import com.fenmeno.cycling.type.TripCC;
import com.fenmeno.cycling.type.TripV3;
import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DataLoader extends LoaderCallbacks {
    /**
     * Selects the branch in both loadData and onLoadFinished, so each finish branch casts the
     * result to what the loadData branch with the same number returned.
     */
    public final int type;
    /**
     * Only type 2 reads this directly, casting it to DestinationPlanView to get a Context.
     */
    public final Object owner;
    /**
     * Main input per type: the code string for 0 and 1, the search query (possibly null) for 2,
     * and an ArrayList of TripCC for any other type.
     */
    public final Serializable argument;
    public final LoaderManagerDelegate loaderCallback;
    /**
     * Second input: the request Token for type 1 and the fallback query for type 2; loadData does
     * not read it for the other types.
     */
    public final Object extra;
    /**
     * Place-search constructor: it fixes type 2, and placeType becomes extra, the fallback used
     * when query is null.
     */
    public DataLoader(DestinationPlanView destinationPlanView, Context context, String query, String placeType,
                      LoaderManagerDelegate loaderCallback) {
        super(context);
        this.type = 2;
        this.owner = destinationPlanView;
        this.argument = query;
        this.extra = placeType;
        this.loaderCallback = loaderCallback;

    }
    /**
     * General constructor: the caller picks type, so argument and extra must have the classes that
     * branch casts them to, or loadData throws ClassCastException.
     */
    public DataLoader(Object owner, Context context, Serializable argument,
                      LoaderManagerDelegate loaderCallback, Object extra, int type) {
        super(context);
        this.type = type;
        this.owner = owner;
        this.argument = argument;
        this.loaderCallback = loaderCallback;
        this.extra = extra;
    }

    @Override
    public final Object loadData(Bundle bundle) {
        switch (this.type) {
            case 0: {
                // The three-slot array is returned even on failure; every slot stays null unless
                // both the token fetch and the name lookup succeed, so callers test the entries,
                // not the array.
                String accessToken = (String) this.argument;
                String[] string = new String[3];
                Token oAuthResponse = AndroidCompatHelper.fetchStravaAccessToken(accessToken);
                if (oAuthResponse != null) {
                    String stravaName = AndroidCompatHelper.fetchUserFullName(oAuthResponse.getToken());
                    if (stravaName != null) {
                        // The first two entries from extractRefreshToken fill slots 0 and 1, and
                        // the name goes into slot 2.
                        String[] refreshToken = AndroidCompatHelper.extractRefreshToken(oAuthResponse);
                        String uid = refreshToken[0];
                        String token = refreshToken[1];
                        string[0] = uid;
                        string[1] = token;
                        string[2] = stravaName;
                    }
                }
                return string;
            }
            case 1: {
                Token request = (Token) this.extra;
                String code = (String) this.argument;
                String[] params = {AndroidCompatHelper.serverBaseUrl, AndroidCompatHelper.userIdKey};
                // The service gets its provider class, key and secret here; getAccessToken then
                // pairs the stored request token with the code wrapped as a Verifier.
                OAuthService service = new OAuthServiceBuilder().provider(TwitterApi.class).apiKey(params[0]).apiSecret(params[1]).build();
                Token token = null;

                try {
                    // An OAuthException is swallowed, so a failed exchange reaches onLoadFinished
                    // as a null Token.
                    token = service.getAccessToken(request, new Verifier(code));
                } catch (OAuthException ignored) {
                }
                return token;
            }
            case 2: {
                DestinationPlanView planView = (DestinationPlanView) this.owner;
                Context context = planView.getContext();
                String query = (String) this.argument;
                // A null query falls back to extra, the place type given to the type-2
                // constructor.
                if (query == null) {
                    query = (String) this.extra;
                }
                final HttpClient client = new HttpClient(0);
                String encodedQuery;
                try {
                    encodedQuery = URLEncoder.encode(query, "UTF-8");

                } catch (UnsupportedEncodingException e3) {
                    // If encoding fails, the query part of the URL is left empty and the request
                    // is still sent.
                    e3.printStackTrace();
                    encodedQuery = "";
                }
                String lang = androidx.media.a_2.q(context);

                PlaceResult result = new PlaceResult();

                String url = XmlParser.getTag2(4) + encodedQuery;

                StringBuilder sb = new StringBuilder(url);
                sb.append("&");
                sb.append(XmlParser.getTag2(3));
                sb.append("&");
                sb.append(XmlParser.getTag2(7));
                sb.append(lang);
                sb.append("&");
                sb.append(XmlParser.getTag2(8));
                sb.append(XmlParser.getTag(14));

                String urlStart = XmlParser.getTag2(0);
                String urlPath = XmlParser.getTag2(1);

                // The full URL is getTag2(0) + getTag2(1) + getTag2(4) + encoded query, then
                // getTag2(3), getTag2(7) + language and getTag2(8) + getTag(14), each joined by an
                // ampersand.
                url = urlStart + urlPath + sb.toString();

                int responseCode = client.sendGet(url);

                // These defaults mean a non-200 reply or a parse failure still yields a
                // PlaceResult holding the response code, an empty status and a zero-length places
                // array.
                result.responseCode = responseCode;
                result.status = "";
                result.places = new ChannelSeries[0];
                if (responseCode == 200) {
                    try {

                        // client.connection holds the response body after sendGet; it is parsed
                        // only for HTTP 200.
                        JSONObject response = new JSONObject((String) client.connection);

                        String status = XmlParser.getTag2(9);
                        status = response.getString(status);
                        result.status = status;
                        // Places are read only when the status value equals OK; any other status
                        // is kept in result.status with no places.
                        if ("OK".equals(status)) {
                            String listKey = XmlParser.getTag2(10);
                            JSONArray places = response.getJSONArray(listKey);
                            result.places = new ChannelSeries[places.length()];
                            int count = places.length();
                            int i = 0;
                            // Every slot gets a new ChannelSeries before parsing begins, so if a
                            // JSONException stops the loop below, the array has no null slots;
                            // later entries are simply left as constructed.
                            while (i < count) {
                                ChannelSeries place = new ChannelSeries(17);
                                result.places[i] = place;
                                i++;
                            }

                            String outerKey = XmlParser.getTag2(13);
                            String positionKey = XmlParser.getTag2(14);
                            String latitudeKey = XmlParser.getTag2(15);
                            String longitudeKey = XmlParser.getTag2(16);
                            String labelKey = XmlParser.getTag2(11);
                            String itemsKey = XmlParser.getTag2(12);
                            count = places.length();

                            for (i = 0; i < count; i++) {
                                JSONObject placeJson = places.getJSONObject(i);
                                // Each place's coordinates sit two objects deep, under outerKey
                                // and then positionKey; second gets the LatLng and first gets the
                                // label.
                                JSONObject positionJson = placeJson.getJSONObject(outerKey).getJSONObject(positionKey);
                                LatLng position = new LatLng(positionJson.getDouble(latitudeKey), positionJson.getDouble(longitudeKey));
                                result.places[i].second = position;
                                String label = placeJson.getString(labelKey);
                                result.places[i].first = label;
                                JSONArray items = placeJson.getJSONArray(itemsKey);
                                int itemCount = items.length();
                                int j = 0;
                                while (j < itemCount) {
                                    items.getJSONObject(j);
                                    j++;
                                }
                            }
                        }
                    } catch (JSONException e) {
                        // A malformed reply is logged and the partly filled result is still
                        // returned rather than an exception.
                        e.printStackTrace();
                    }
                }
                return result;
            }
            default: {
                // Any type other than 0, 1 or 2 lands here. Each TripCC becomes a summary-only
                // TripV3 that is saved to its own file through the activity held by the
                // TripFileStore singleton.
                ArrayList<TripCC> list = (ArrayList<TripCC>) this.argument;
                TripFileStore store = TripFileStore.INSTANCE;
                Calendar localOutCalendar = Calendar.getInstance();
                // localOutCalendar, in the device zone, rebuilds each start time; the UTC calendar
                // is used only to format file names. Both are reused for every record.
                Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

                Iterator iterator = list.iterator();
                while (iterator.hasNext()) {
                    TripCC tripCC = (TripCC) iterator.next();
                    MainActivity activity = store.activity;
                    TripV3 tripV3 = new TripV3();
                    tripV3.mFlags = 0;
                    int flags = tripCC.flags;
                    // Source bit 1 marks miles and bit 4 selects the date-field start; bits 8, 16
                    // and 32 mark cadence, heart-rate and power data.
                    boolean inMiles = (flags & 1) != 0;
                    boolean hasCadence = (flags & 8) != 0;
                    boolean hasHeartRate = (flags & 16) != 0;
                    boolean hasPower = (flags & 32) != 0;
                    // Bit 8 is set on every record, bits 9, 11 and 12 mirror the cadence,
                    // heart-rate and power bits, and extraFlags goes into bit 24 and up; e.g.
                    // flags 8|32 give 0x100|0x200|0x1000 = 0x1300 before extraFlags.
                    tripV3.mFlags |= 1 << 8;
                    tripV3.mFlags |= hasCadence ? 1 << 9 : 0;
                    tripV3.mFlags |= hasHeartRate ? 1 << 11 : 0;
                    tripV3.mFlags |= hasPower ? 1 << 12 : 0;
                    tripV3.mFlags |= tripCC.extraFlags << 24;
                    long tripDateTime;
                    if ((flags & 4) != 0) {
                        // Calendar fields 1, 2, 5, 11, 12 and 13 are YEAR, MONTH, DAY_OF_MONTH,
                        // HOUR_OF_DAY, MINUTE and SECOND; 2000 is added to the stored year, and a
                        // stored month of 6 becomes Calendar's zero-based 5.
                        localOutCalendar.set(1, tripCC.year + 2000);
                        localOutCalendar.set(2, tripCC.month - 1);
                        localOutCalendar.set(5, tripCC.day);
                        localOutCalendar.set(11, tripCC.hour);
                        localOutCalendar.set(12, tripCC.minute);
                        localOutCalendar.set(13, tripCC.second);
                        tripDateTime = localOutCalendar.getTimeInMillis();
                        // Milliseconds are never set and carry over from getInstance or from the
                        // previous record, so dividing and multiplying by 1000 drops them; e.g.
                        // 1234567 becomes 1234000.
                        tripDateTime = tripDateTime / 1000 * 1000;
                    } else {
                        long tripTimestamp = tripCC.timestamp;
                        // Otherwise the date comes from timestamp moved back dayOffset whole days
                        // of 86,400,000 ms, and only the time of day is overwritten; e.g.
                        // dayOffset 2 subtracts 172,800,000 ms.
                        long daysMs = tripCC.dayOffset * 86400000L;
                        localOutCalendar.setTimeInMillis(tripTimestamp - daysMs);
                        localOutCalendar.get(1);
                        localOutCalendar.set(11, tripCC.hour);
                        localOutCalendar.set(12, tripCC.minute);
                        localOutCalendar.set(13, tripCC.second);
                        tripDateTime = localOutCalendar.getTimeInMillis();
                        tripDateTime = tripDateTime / 1000 * 1000;
                    }
                    tripV3.mStartTime = tripDateTime;
                    // Start and end are the same instant, so the ride length is carried only by
                    // mElapsedTime, in milliseconds.
                    tripV3.mEndTime = tripDateTime;
                    long rideTimeMs = tripCC.elapsedSeconds * 1000L;
                    tripV3.mElapsedTime = rideTimeMs;
                    tripV3.mName = TripUtil.getRideTimeLabel(activity, tripCC.hour);
                    // distance is stored in hundredths and is scaled by the mile factor before the
                    // × 1000; e.g. 1234 in miles gives 12.34 × 1.609344 ≈ 19.86, stored as about
                    // 19859.
                    double distanceKm = tripCC.distance / 100.0;
                    if (inMiles) {
                        distanceKm *= (double) 1.609344f;
                    }
                    double distanceMultiplier = 1000.0f;
                    tripV3.mDistance = (float) (distanceKm * distanceMultiplier);
                    float avgSpeedRaw = tripCC.speedAvg / 10.0f;
                    float maxSpeedRaw = tripCC.speedMax / 10.0f;
                    double avgSpeed = avgSpeedRaw;
                    double maxSpeed = maxSpeedRaw;
                    if (inMiles) {
                        double mileFactor = 1.609344f;
                        avgSpeed *= mileFactor;
                        maxSpeed *= mileFactor;
                    }

                    double secondsPerHour = 3600.0f;
                    // Speeds are stored in tenths per hour, and × 1000 / 3600 gives per-second
                    // values on the same scale as the distance; e.g. speedAvg 360 becomes 36.0 and
                    // then 10.0.
                    double maxSpeedFinal = distanceMultiplier * maxSpeed / secondsPerHour;
                    tripV3.mSpeedAvr = (float) (avgSpeed * distanceMultiplier / secondsPerHour);
                    tripV3.mSpeedMax = (float) maxSpeedFinal;

                    // Each average and maximum is copied only when its flag bit is set and is zero
                    // otherwise; altitude and calorie are always zero.
                    tripV3.mCadenceAvr = hasCadence ? tripCC.cadenceAvg : 0;
                    tripV3.mCadenceMax = hasCadence ? tripCC.cadenceMax : 0;
                    tripV3.mHeartRateAvr = hasHeartRate ? tripCC.heartRateAvg : 0;
                    tripV3.mHeartRateMax = hasHeartRate ? tripCC.heartRateMax : 0;
                    tripV3.mPowerAvr = hasPower ? tripCC.powerAvg : 0;
                    tripV3.mPowerMax = hasPower ? tripCC.powerMax : 0;
                    tripV3.mAltitude = 0.0f;
                    tripV3.mCalorie = 0.0f;
                    tripV3.mSummary = true;
                    // The file name comes from the start time formatted in UTC with mLastChar; the
                    // save uses the same activity as the ride-name lookup.
                    String fileName = TripUtil.formatTimestampWithSuffix(calendar, tripV3.mStartTime, tripV3.mLastChar, true);
                    TripUtil.saveTrip(store.activity, tripV3, fileName);
                }

                // TRUE is returned whenever the loop finishes, so the caller gets no per-record
                // status.
                return Boolean.TRUE;
            }
        }
    }

    @Override
    public final void onLoadFinished(Loader loader, Object result) {
        // Each branch casts result as the matching loadData branch produced it and calls
        // sendLoaderId first. It then posts the follow-up to the main looper, so that work runs on
        // the UI thread.
        switch (this.type) {
            case 0: {
                String[] params = (String[]) result;
                sendLoaderId(this.loaderCallback);
                new Handler(Looper.getMainLooper()).post(new TaskRunner(this, params, 0));
                break;
            }
            case 1: {
                Token response = (Token) result;
                sendLoaderId(this.loaderCallback);
                new Handler(Looper.getMainLooper()).post(new TaskRunner(this, response, 16));
                break;
            }
            case 2: {
                PlaceResult place = (PlaceResult) result;
                sendLoaderId(this.loaderCallback);
                new Handler(Looper.getMainLooper()).post(new TaskRunner(this, place, 20));
                break;
            }
            default: {
                Boolean success = (Boolean) result;
                sendLoaderId(this.loaderCallback);
                // The Boolean result is not passed on; the posted TaskRunnable gets only this
                // loader.
                new Handler(Looper.getMainLooper()).post(new TaskRunnable(this, 2));
            }
        }
    }

    /**
     * Type 1. extra holds the Token passed as the request to getAccessToken, and argument
     * holds the code.
     */
    public DataLoader(TwitterAccountView owner, Context context, Token accessToken,
                      String code, LoaderManagerDelegate loaderCallback) {
        super(context);
        this.type = 1;
        this.owner = owner;
        this.extra = accessToken;
        this.argument = code;
        this.loaderCallback = loaderCallback;
    }

}
