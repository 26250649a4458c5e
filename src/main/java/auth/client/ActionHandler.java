/*
 * One class that plays several callback roles, chosen by the constructor that built it and the
 * host it holds: a bearer-token HTTP interceptor with a single 401 retry, a loader observer, a
 * view factory for a MailServiceSelectorView, a feature setter for a bound CyclingService, and a
 * cycling computer device state that handles buttons and cycles screens. Each method casts host
 * and slot to the types its own role expects, so calling a method outside that role fails with
 * ClassCastException. The mutable slot and dirty fields hold per-role state. In the HTTP role,
 * intercept must run before handleResponse so that slot already holds the token to clear.
 */
package auth.client;

import app.cache.ActionDispatcher;
import app.ble.SensorStore;
import app.broadcast.CyclingService;
import app.broadcast.ServiceCallback;
import app.core.MultiRoleHelper;
import app.cycling.core.ButtonAction2;
import app.cycling.core.CyclingComputer2;
import app.cycling.core.DeviceState;
import app.cycling.core.ScreenController;
import app.sensor.MilestoneState;
import app.ui.DestinationView;
import app.ui.MailServiceSelectorView;
import app.ui.SlideTarget;

import app.core2.LoaderCallbacks;

import android.content.Context;
import android.os.RemoteException;
import android.view.View;

import androidx.lifecycle.Observer;
import androidx.loader.content.Loader;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.api.client.http.HttpExecuteInterceptor;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpUnsuccessfulResponseHandler;

import java.io.IOException;

public final class ActionHandler implements HttpExecuteInterceptor, HttpUnsuccessfulResponseHandler, Observer, ServiceCallback, DeviceState, SlideTarget {
  /**
   * Role tag set by each constructor; only toString reads it, and 1 makes it return the host's own
   * description.
   */
  public final int mode;
  public final Object host;
  /**
   * Per-role payload: the Loader, a service name, the current ScreenController, or the last token
   * fetched by intercept.
   */
  public Object slot;
  /**
   * Per-role flag: the 401 retry has been used, the loader has delivered data, the old-view or
   * active setting, or the state was entered from the paused state.
   */
  public boolean dirty;

  public ActionHandler(Loader loader, LoaderCallbacks callbacks) {
    this.mode = 1;
    this.dirty = false;
    this.slot = loader;
    this.host = callbacks;
  }

  public ActionHandler(MailServiceSelectorView serviceSelector, boolean oldView, String serviceName) {
    super();
    this.mode = 4;
    this.host = serviceSelector;
    this.dirty = oldView;
    this.slot = serviceName;
  }

  /**
   * General form: slot starts null and dirty false, so handleResponse allows one token refresh before
   * the first 401.
   */
  public ActionHandler(Object host, int mode) {
    super();
    this.mode = mode;
    this.host = host;
  }

  public ActionHandler(SensorStore sensorStore, String serviceName, boolean isActive) {
    super();
    this.mode = 2;
    this.host = sensorStore;
    this.slot = serviceName;
    this.dirty = isActive;
  }

  /**
   * Resets the encoder, using mode bits 2 when flagT is set and 1 otherwise, and clears every
   * region. It then reapplies indicators and flags, and calls refreshState(false) so that slot
   * names a usable screen before that screen redraws.
   */
  @Override
  public void refresh() {
    CyclingComputer2 computer = (CyclingComputer2) this.host;
    computer.encoder.setDefaultMode();
    computer.encoder.setModeBits(computer.flagT ? 2 : 1);
    computer.encoder.clearAllSegments();
    computer.encoder.clearHeader();
    computer.encoder.clearLowerRegion();
    computer.encoder.clearSecondaryIcons();
    computer.updateIndicators();
    CyclingComputer2.applyFlags(computer);
    refreshState(false);
    ((ScreenController) slot).refresh();
  }

  @Override
  public void onStop() {
  }

  /**
   * Allows one retry per handler. The first 401 sets dirty, drops the cached token so that the
   * next intercept fetches a new one, and returns true so the request is retried. Any later 401 or
   * any other status returns false. A failure while clearing the token surfaces as
   * HttpResponseException.
   */
  @Override
  public boolean handleResponse(HttpRequest request, HttpResponse response, boolean drop) throws IOException {
    try {
      if (response.getStatusCode() == 401 && !this.dirty) {
        this.dirty = true;
        GoogleAuthUtil.clearToken((Context) ((ActionDispatcher) this.host).first, (String) this.slot);
        return true;
      }
      else {
        return false;
      }
    }
    catch (GoogleAuthException e) {
      throw new HttpResponseException(e);
    }
  }

  /**
   * Passes each loaded value to the callbacks together with the loader, then records that data has
   * arrived.
   */
  @Override
  public void onChanged(Object data) {
    ((LoaderCallbacks) this.host).onLoadFinished((Loader) this.slot, data);
    this.dirty = true;
  }

  @Override
  public boolean accepts(View view) {
    return view instanceof DestinationView;
  }

  /**
   * A 1-second press pauses. A 3-second press resets only while dirty is false, that is, when the
   * state was not entered from pause or a click or release has happened since. A click moves to
   * the next usable screen and sends a frame.
   */
  @Override
  public void onButton(ButtonAction2 button) {
    CyclingComputer2 computer = (CyclingComputer2) this.host;
    if (button == ButtonAction2.Pressed1Sec) {
      computer.packetSender.onPause();
    }
    else if (button == ButtonAction2.Pressed3Sec) {
      if (!this.dirty) {
        computer.packetSender.onReset();
      }
    }
    else if (button == ButtonAction2.Click) {
      this.refreshState(true);
      computer.sendFrame(true);
      this.dirty = false;
    }
    else if (button == ButtonAction2.Release) {
      this.dirty = false;
    }
  }

  /**
   * Walks controllers through selectModule until the current controller's mode has its feature
   * available, then stores that controller in slot. The walk starts at slot, or at the controller
   * after it when advance is true. Example: advancing to a mode-5 screen while flagQ is false
   * moves on again; if the next one is mode 8 it stops there, because mode 8 always passes.
   */
  public void refreshState(boolean advance) {
    ScreenController current = advance ? ((ScreenController) this.slot).selectModule() : (ScreenController) this.slot;
    while (true) {
      boolean hasModule;
      switch (current.mode) {
        case 3: hasModule = current.owner.flagL; break;
        case 4: hasModule = current.owner.flagN; break;
        case 5: hasModule = current.owner.flagQ; break;
        case 6:
          MultiRoleHelper sensors = current.owner.channels;
          // A milestone screen counts as present if either of these two channels is enabled.
          hasModule = ((MilestoneState) sensors.tertiary).enabled || ((MilestoneState) sensors.secondary).enabled;
          break;
        case 7:
          MilestoneState weight = (MilestoneState) current.owner.channels.quaternary;
          // This channel must be both enabled and supported.
          hasModule = weight.enabled && weight.supported;
          break;
        case 8: hasModule = true; break;
        case 9: hasModule = current.owner.flagO; break;
        case 10: hasModule = current.owner.flagP; break;
        // Any mode value not listed above falls back to flagM.
        default: hasModule = current.owner.flagM; break;
      }
      if (hasModule) {
        break;
      }
      current = current.selectModule();
    }
    ScreenController controller = (ScreenController) this.slot;
    if (controller != current) {
      controller.getClass();
      this.slot = current;
    }
  }

  @Override
  public void onStart(DeviceState other) {
    CyclingComputer2 computer = (CyclingComputer2) this.host;
    // The previous state decides dirty; while it is true, onButton ignores a 3-second reset until
    // a click or release clears it.
    this.dirty = other == computer.pausedState;
    computer.getClass();
  }

  /**
   * Builds a new DestinationView on each call, passing dirty as its old-view flag and slot as the
   * service name.
   */
  @Override
  public View getContentView() {
    MailServiceSelectorView selector = (MailServiceSelectorView) this.host;
    DestinationView view = new DestinationView(selector.getContext(), selector.host, selector.settingsHost, this.dirty);
    view.setFunctionView(selector.functionView);
    view.setService((String) this.slot);
    return view;
  }

  /**
   * Applies the stored feature name and its on/off flag to the bound service.
   */
  @Override
  public void onServiceReady(CyclingService service) throws RemoteException {
    service.setFeature((String) this.slot, this.dirty);
  }

  /**
   * Fetches a token from the dispatcher for every request and maps auth failures to the matching
   * exception classes. The catch order is needed because the first two caught types are subclasses
   * of GoogleAuthException.
   */
  @Override
  public void intercept(HttpRequest request) throws IOException {
    try {
      // The token is kept in slot so that handleResponse clears this same token after a 401.
      this.slot = ((ActionDispatcher) this.host).getToken();
      request.getHeaders().setAuthorization("Bearer " + (String) this.slot);
    }
    catch (GooglePlayServicesAvailabilityException e) {
      throw new PlayServicesAuthException(e);
    }
    catch (UserRecoverableAuthException e) {
      throw new RecoverableAuthException(e);
    }
    catch (GoogleAuthException e) {
      throw new HttpResponseException(e);
    }
  }

  @Override
  public String toString() {
    // Mode 1 reports the loader callbacks' description; every other role uses Object's default.
    if (this.mode == 1) {
      return this.host.toString();
    }
    return super.toString();
  }
}
