/*
 * Loader that runs one of several account or location tasks, chosen by taskType. Codes 0 to 4
 * cover Strava sign-in, TrainingPeaks sign-in, a Twitter credential check and two location
 * lookups, and any other code shows a toast. loadData does the work and returns a type fixed by
 * taskType. onLoadFinished casts the result to that type, calls sendLoaderId and posts a
 * TaskRunner with the result to the main thread. Successful sign-ins write tokens into
 * AppPreferences.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.loader.content.Loader;

import app.broadcast.AndroidCompatHelper;
import app.compat.LoaderManagerDelegate;
import app.core2.HttpClient;
import app.core2.LoaderCallbacks;
import app.cycling.callback.TaskRunner;
import app.geo.RouteResult;
import org.scribe.builder.api.TwitterApi;
import app.oauth.builder.OAuthServiceBuilder;
import org.scribe.exceptions.OAuthException;
import org.scribe.model.Verb;
import org.scribe.model.Verifier;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Token;
import org.scribe.model.Response;
import app.oauth.OAuthService;
import app.trip2.AppPreferences;
import ble.protocol.ApiEndpoints;

import com.fenmeno.cycling.etc.XmlParser;
import com.fenmeno.cycling.social.TrainingPeaksApi;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SettingsLoader extends LoaderCallbacks {
    /**
     * Selects the branch in loadData and the matching cast and TaskRunner code in onLoadFinished.
     */
    public final int taskType;
    /**
     * Cast to StravaLoginView, TrainingPeaksLoginView, DestinationPlanView or ActivityController
     * depending on taskType. Cases 2 and 4 do not use it.
     */
    public final ViewGroup view;
    /**
     * Its type depends on taskType: an authorization code String for 0 and 1, a Token for 2, a
     * LatLng for 3 and 4, and the toast text for any other code.
     */
    public final Object input;
    public final LoaderManagerDelegate resultListener;

    public SettingsLoader(ViewGroup viewGroup, Context context, Object obj, LoaderManagerDelegate loaderManagerDelegate, int type) {
        super(context);
        this.taskType = type;
        this.view = viewGroup;
        this.input = obj;
        this.resultListener = loaderManagerDelegate;
    }

    @Override
    public final Object loadData(Bundle bundle) {
        AppPreferences store = AppPreferences.INSTANCE;
        ViewGroup viewGroup = this.view;
        Object input = this.input;
        String endpoint = null;
        String screenName = null;
        switch (this.taskType) {
            case 0: {
                // Strava: exchange the code for a token and store the account
                Token token = AndroidCompatHelper.fetchStravaAccessToken((String) input);
                // Success needs both a token and the user's full name. If either is null, the
                // branch returns FALSE and nothing is stored.
                if (token != null) {
                    StravaLoginView stravaLoginView = (StravaLoginView) viewGroup;
                    Context context = stravaLoginView.getContext();
                    String rawResponse = token.getRawResponse();
                    String userName = AndroidCompatHelper.fetchUserFullName(token.getToken());
                    if (userName != null) {
                        // Index 0 is stored as the access token and index 1 as the refresh token.
                        // Only the access token is encoded with convertToBin.
                        String[] extractRefreshToken = AndroidCompatHelper.extractRefreshToken(token);
                        String accessToken = extractRefreshToken[0];
                        stravaLoginView.settings.getClass();
                        SharedPreferences.Editor editor = store.prefs.edit();
                        editor.putString("strava_access_token", XmlParser.convertToBin(accessToken));
                        // commit() writes synchronously, so the access token is saved before the
                        // store setters for the refresh token and account run.
                        editor.commit();
                        store.setStravaRefreshToken(extractRefreshToken[1]);
                        store.setStravaAccount(userName);
                        return Boolean.TRUE;
                    }
                }
                return Boolean.FALSE;
            }
            case 1: {
                // TrainingPeaks: exchange the code for a refresh token and store it
                String code = (String) input;
                OAuthServiceBuilder builder = new OAuthServiceBuilder().provider(TrainingPeaksApi.class).apiKey(AndroidCompatHelper.eventKey).apiSecret(AndroidCompatHelper.fileKey);
                String apiEndpoint = ApiEndpoints.C;
                OAuthService service = builder.callback("https://www.vendor.example/oauth_redirect").build();
                Token accessToken;
                // An OAuthException during the exchange is logged and treated as no token, which
                // yields FALSE.
                try {
                    accessToken = service.getAccessToken(null, new Verifier(code));
                } catch (OAuthException e) {
                    e.printStackTrace();
                    accessToken = null;
                }
                if (accessToken != null) {
                    accessToken.getToken();
                    try {
                        // The refresh_token field of the raw JSON response is the value that gets
                        // stored. A missing field or bad JSON leaves it null, and the result is
                        // FALSE.
                        endpoint = new JSONObject(accessToken.getRawResponse()).getString("refresh_token");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    int mode = TrainingPeaksLoginView.MODE_NONE;
                    accessToken.getRawResponse();
                }
                Boolean result;
                if (endpoint != null) {
                    ((TrainingPeaksLoginView) viewGroup).settings.getClass();
                    SharedPreferences.Editor editor = store.prefs.edit();
                    // The refresh token is written under tp_access_token, encoded with
                    // convertToBin.
                    editor.putString("tp_access_token", XmlParser.convertToBin(endpoint));
                    editor.commit();
                    result = Boolean.TRUE;
                } else {
                    result = Boolean.FALSE;
                }
                return result;
            }
            case 2: {
                // Twitter: verify the credentials and read the screen name
                Token token = (Token) input;
                String[] keys = {AndroidCompatHelper.serverBaseUrl, AndroidCompatHelper.userIdKey};
                // Builds a service from the two AndroidCompatHelper keys. The request is then
                // signed with the Token passed in as input.
                OAuthService service = new OAuthServiceBuilder().provider(TwitterApi.class).apiKey(keys[0]).apiSecret(keys[1]).build();
                try {
                    Verb httpVerb = Verb.GET;
                    String apiEndpoint = ApiEndpoints.D;
                    OAuthRequest oAuthRequest = new OAuthRequest(httpVerb, "https://api.twitter.com/1.1/account/verify_credentials.json");
                    service.signRequest(token, oAuthRequest);
                    Response response = oAuthRequest.send();
                    response.isSuccessful();
                    response.getCode();
                    // Only a successful response is parsed. A failed response, a JSON error or an
                    // OAuthException returns null; other exceptions propagate out of loadData.
                    if (response.isSuccessful()) {
                        try {
                            screenName = new JSONObject(response.getBody()).getString("screen_name");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (OAuthException e) {
                }
                return screenName;
            }
            case 3: {
                // Request data for the given location
                Context context = ((DestinationPlanView) viewGroup).getContext();
                HttpClient httpClient = new HttpClient(0);
                String language = androidx.media.a_2.q(context);
                RouteResult routeResult = new RouteResult();
                // Query parts come from XmlParser tags and are joined with "&". The location is
                // the prefix plus latitude and longitude; for example, LatLng(35.0, 139.5) gives
                // prefix + "35.0,139.5".
                String locationPrefix = XmlParser.getTag2(5);
                LatLng latLng = (LatLng) input;
                String location = locationPrefix + latLng.latitude + "," + latLng.longitude;
                String param = XmlParser.getTag2(3);
                String languageParam = XmlParser.getTag2(7) + language;
                String keyParam = XmlParser.getTag2(8) + XmlParser.getTag(14);
                routeResult.responseCode = httpClient.sendGet(XmlParser.getTag2(0) + XmlParser.getTag2(1) + location + "&" + param + "&" + languageParam + "&" + keyParam);
                // Only HTTP 200 fills message and result. Any other code returns a RouteResult
                // with only responseCode set.
                if (routeResult.responseCode == 200) {
                    // message first holds the raw body and is then replaced by the JSON field. If
                    // parsing fails part-way, the values set so far remain.
                    routeResult.message = (String) httpClient.connection;
                    try {
                        JSONObject jsonObject = new JSONObject((String) httpClient.connection);
                        routeResult.message = jsonObject.getString(XmlParser.getTag2(9));
                        JSONArray jsonArray = jsonObject.getJSONArray(XmlParser.getTag2(10));
                        // Only the first array element is read; an empty array leaves result
                        // unset.
                        if (jsonArray.length() > 0) {
                            routeResult.result = jsonArray.getJSONObject(0).getString(XmlParser.getTag2(11));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return routeResult;
            }
            case 4: {
                // Request a numeric value for the given location
                HttpClient httpClient = new HttpClient(0);
                MeasuredValue measuredValue = new MeasuredValue();
                String locationPrefix = XmlParser.getTag2(6);
                LatLng latLng = (LatLng) input;
                String location = locationPrefix + latLng.latitude + "," + latLng.longitude;
                String param = XmlParser.getTag2(3);
                String keyParam = XmlParser.getTag2(8) + XmlParser.getTag(14);
                // Here index holds the HTTP status code, and only 200 leads to parsing.
                measuredValue.index = httpClient.sendGet(XmlParser.getTag2(0) + XmlParser.getTag2(2) + location + "&" + param + "&" + keyParam);
                if (measuredValue.index == 200) {
                    try {
                        JSONObject jsonObject = new JSONObject((String) httpClient.connection);
                        measuredValue.label = jsonObject.getString(XmlParser.getTag2(9));
                        JSONArray jsonArray = jsonObject.getJSONArray(XmlParser.getTag2(10));
                        if (jsonArray.length() > 0) {
                            // The double from the first element is narrowed to float for scale; an
                            // empty array leaves scale unset.
                            measuredValue.scale = (float) jsonArray.getJSONObject(0).getDouble(XmlParser.getTag2(17));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return measuredValue;
            }
            default:
                // Shows input as a toast on the ActivityController and returns an empty String as
                // the result.
                ActivityController.showToast((ActivityController) viewGroup, (String) input, 0);
                return "";
        }
    }

    @Override
    public final void onLoadFinished(Loader loader, Object obj) {
        switch (this.taskType) {
            case 0: {
                Boolean success = (Boolean) obj;
                // Each branch calls sendLoaderId with the listener and then posts through a
                // main-looper Handler, so the TaskRunner runs on the main thread.
                sendLoaderId(this.resultListener);
                // Each taskType has its own TaskRunner code: 0 uses 13, 1 uses 14, 2 uses 17, 3
                // uses 19 and 4 uses 21.
                new Handler(Looper.getMainLooper()).post(new TaskRunner(this, success, 13));
                return;
            }
            case 1: {
                Boolean success = (Boolean) obj;
                sendLoaderId(this.resultListener);
                new Handler(Looper.getMainLooper()).post(new TaskRunner(this, success, 14));
                return;
            }
            case 2: {
                String name = (String) obj;
                sendLoaderId(this.resultListener);
                new Handler(Looper.getMainLooper()).post(new TaskRunner(this, name, 17));
                return;
            }
            case 3: {
                RouteResult routeResult = (RouteResult) obj;
                sendLoaderId(this.resultListener);
                new Handler(Looper.getMainLooper()).post(new TaskRunner(this, routeResult, 19));
                return;
            }
            case 4: {
                MeasuredValue measuredValue = (MeasuredValue) obj;
                sendLoaderId(this.resultListener);
                new Handler(Looper.getMainLooper()).post(new TaskRunner(this, measuredValue, 21));
                return;
            }
            default: {
                String message = (String) obj;
                sendLoaderId(this.resultListener);
                // The default case posts a TaskRunnable with code 8 and no payload; the toast
                // message is not forwarded.
                new Handler(Looper.getMainLooper()).post(new TaskRunnable(this, 8));
                return;
            }
        }
    }
}
