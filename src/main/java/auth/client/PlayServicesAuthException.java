/*
 * Recoverable auth exception for Google Play Services availability failures. Its three accessors
 * all cast the wrapped cause to GooglePlayServicesAvailabilityException, so the constructor
 * argument must be of that type.
 */
package auth.client;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;

/** Google Play Services availability exception. */
public final class PlayServicesAuthException
    extends RecoverableAuthException {


  public PlayServicesAuthException(GoogleAuthException authException) {
    super(authException);
  }

  @Override
  public GoogleAuthException getAuthException() {
    return (GooglePlayServicesAvailabilityException) super.getRecoverableException();
  }

  @Override
  public UserRecoverableAuthException getRecoverableException() {
    return (GooglePlayServicesAvailabilityException) super.getRecoverableException();
  }

  @Override
  public Throwable getCause() {
    return (GooglePlayServicesAvailabilityException) super.getRecoverableException();
  }
}
