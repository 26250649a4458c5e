/*
 * HttpResponseException whose wrapped auth error is a UserRecoverableAuthException.
 * getAuthException and getCause both return it through getRecoverableException, which casts the
 * stored cause.
 */
package auth.client;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.UserRecoverableAuthException;

public class RecoverableAuthException extends HttpResponseException {
  public RecoverableAuthException(GoogleAuthException cause) {
    super(cause);
  }

  @Override
  public GoogleAuthException getAuthException() {
    return getRecoverableException();
  }

  public UserRecoverableAuthException getRecoverableException() {
    return (UserRecoverableAuthException) super.getAuthException();
  }

  @Override
  public Throwable getCause() {
    return getRecoverableException();
  }
}
