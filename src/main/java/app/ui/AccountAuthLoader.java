/*
 * Checks a user name and password against the account service chosen by the owning view's provider
 * type, then reports the outcome on the main thread. loadData runs the check. Two provider types
 * go through AndroidCompatHelper.login with different endpoint URLs. A third builds and posts a
 * SOAP authentication request by hand, and any other type fails. onLoadFinished takes the Boolean
 * that loadData returned and posts it, with this loader, to a TaskRunner on the main looper.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.loader.content.Loader;

import java.net.HttpURLConnection;

import app.ble.ValueStore;
import app.broadcast.AndroidCompatHelper;
import app.cache.ActionDispatcher;
import app.compat.LoaderManagerDelegate;
import app.core2.HttpClient;
import app.core2.LoaderCallbacks;
import app.core2.ProtocolVersion;
import app.cycling.callback.TaskRunner;
import app.dialog.ProgressDialogFragment;
import app.intent.Utils;
import app.soap.SoapWriter;
import app.trip.CommandDispatcher;
import ble.protocol.ApiEndpoints;

public final class AccountAuthLoader extends LoaderCallbacks {
   public final ProgressDialogFragment progressDialog;
   public final LoaderManagerDelegate callback;
   public final String password;
   public final AccountActionListener owner;
   public final String userName;

   /**
    * Keeps the credentials and the loader-manager callback for the life of this loader; nothing
    * here changes them afterwards.
    */
   public AccountAuthLoader(AccountActionListener owner, Context context, String userName, String password, LoaderManagerDelegate callback, ProgressDialogFragment progressDialog) {
      super(context);
      this.owner = owner;
      this.userName = userName;
      this.password = password;
      this.callback = callback;
      this.progressDialog = progressDialog;
   }

   @Override
   public final Object loadData(Bundle args) {
      // The provider type is read from the owner's owner when loading starts, so the endpoint
      // follows the setting at that moment.
      MapProvider provider = this.owner.owner.type;
      String userName = this.userName;
      String password = this.password;
      boolean result;
      if(provider == MapProvider.FenmenoAtlas) {
         result = AndroidCompatHelper.login(ApiEndpoints.ATLAS_LOGIN_URL, userName, password);
      } else if(provider == MapProvider.FenmenoAtlasTest) {
         result = AndroidCompatHelper.login(ApiEndpoints.ATLAS_TEST_LOGIN_URL, userName, password);
      } else {
         // The labelled block gives a failed connection a way out: break skips the request and
         // lands on result = false below, which is also where a null response ends up.
         authenticate: {
            if(provider == MapProvider.TrainingPeaks) {
               HttpClient connector = new HttpClient();
               try {
                  connector.openConnection(ApiEndpoints.TRAINING_PEAKS_URL);
               } catch(Exception e) {
                  break authenticate;
               }

               SoapWriter writer = new SoapWriter(ProtocolVersion.v1_1);
               ActionDispatcher request = new ActionDispatcher(ApiEndpoints.TRAINING_PEAKS_AUTH_METHOD, userName, password, 28);
               // SOAP envelope: the opening tags always use the "soap:" prefix, the closing ones follow the writer's version
               StringBuilder builder = (StringBuilder)writer.builder;
               builder.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>").append("\n").append("<");
               String envelopeTag = "soap:Envelope";
               builder.append("soap:Envelope").append(" ").append("xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"").append(" ").append("xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"").append(" ").append("xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"").append(">\n");
               // depth goes up once per opened element and down once per closed one, so writeBody
               // runs with two levels open and the counter ends where it began.
               ++writer.depth;
               builder.append("  ").append("<");
               String bodyTag = "soap:Body";
               builder.append("soap:Body").append(">\n");
               ++writer.depth;

               try {
                  writer.writeBody(request);
               } catch(Exception e) {
               }

               --writer.depth;
               builder.append("  ").append("</");
               ProtocolVersion version = (ProtocolVersion)writer.version;
               builder.append(version != ProtocolVersion.v1_1 ? "soap12:Body" : bodyTag).append(">\n");
               --writer.depth;
               builder.append("</").append(version != ProtocolVersion.v1_1 ? "soap12:Envelope" : envelopeTag).append(">");
               ((HttpURLConnection)connector.connection).setRequestProperty("Accept-Encoding", "");
               // The action name is wrapped in double quotes, so an action X is sent as the header
               // value "X" with the quotes included.
               String soapAction = Utils.appendToBuilder(new StringBuilder("\""), ApiEndpoints.TRAINING_PEAKS_SOAP_ACTION, "\"");
               ((HttpURLConnection)connector.connection).setRequestProperty("SOAPAction", soapAction);
               CommandDispatcher body = new CommandDispatcher(writer, 15);
               String response = connector.postRequest("text/xml; charset=utf-8", HttpClient.successCodes, body);
               ((HttpURLConnection)connector.connection).disconnect();
               connector.connection = null;
               if(response != null) {
                  // Only the AuthenticateAccountResult key is registered before parsing. Success
                  // means parsing left a non-null value under that key, and this early return
                  // bypasses result.
                  ValueStore store = new ValueStore();
                  store.entries.clear();
                  store.put("AuthenticateAccountResult");
                  store.parseXml(response);
                  return store.get("AuthenticateAccountResult") != null;
               }
            }
         }

         // Reached for any other provider, a failed connection or a null response; each counts as
         // a failed login.
         result = false;
      }

      return result;
   }

   @Override
   public final void onLoadFinished(Loader loader, Object data) {
      // data is the Boolean that loadData produced.
      Boolean success = (Boolean)data;
      // The result is posted to the main looper so the TaskRunner runs on the UI thread, after
      // sendLoaderId has been given the callback.
      this.sendLoaderId(this.callback);
      (new Handler(Looper.getMainLooper())).post(new TaskRunner(this, success, 18));
   }
}
