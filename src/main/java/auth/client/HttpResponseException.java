/*
 * Holds either a wrapped GoogleAuthException, marked param 0, or a message, marked param 1. The
 * message is given directly or built by fullMessage from the response's status, request line and
 * body text. getCause switches on param, and subclasses narrow getAuthException to more specific
 * auth error types.
 */
package auth.client;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpMediaType;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.util.Charsets;
import com.google.api.client.util.IOUtils;
import com.google.api.client.util.Preconditions;
import com.google.api.client.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.Map;

/**
 * IOException that either wraps a Google auth failure or describes an unsuccessful HTTP response.
 */
public class HttpResponseException extends IOException {
  /**
   * 0 for the auth-exception form and 1 for the message and response forms; getCause reads it.
   */
  public final int param;

  public HttpResponseException(GoogleAuthException e) {
    super();
    this.param = 0;
    // initCause is needed because the no-argument IOException constructor leaves the cause unset,
    // and a cause can only be set once.
    initCause(e);
  }

  /**
   * Builds up to two lines: the status code and message joined by a space, then the request method
   * and URL. Example: 404, "Not Found" and a GET give "404 Not Found", a newline, then "GET" and
   * the URL. A zero code or null message is skipped, and the newline is added only when the first
   * line has text.
   */
  public static StringBuilder buildMessage(HttpResponse response) {
    StringBuilder builder = new StringBuilder();
    int statusCode = response.getStatusCode();
    if (statusCode != 0) {
      builder.append(statusCode);
    }
    String statusMessage = response.getStatusMessage();
    if (statusMessage != null) {
      if (statusCode != 0) {
        builder.append(' ');
      }
      builder.append(statusMessage);
    }
    HttpRequest error = response.getRequest();
    if (error != null) {
      if (builder.length() > 0) {
        builder.append('\n');
      }
      String reason = error.getRequestMethod();
      if (reason != null) {
        builder.append(reason);
        builder.append(' ');
      }
      builder.append(error.getUrl());
    }
    return builder;
  }

  /**
   * Reads the whole body into memory and decodes it with the media type's charset parameter, or
   * ISO-8859-1 when there is none. I/O and charset-name errors are printed rather than thrown; the
   * message then keeps only the status text.
   */
  private static String fullMessage(HttpResponse response) throws UnsupportedEncodingException {
    String details = null;
    HttpHeaders headers = response.getRequest().getHeaders();
    // A negative status code throws here, before the try block, so the exception escapes to the
    // caller.
    Preconditions.checkArgument(response.getStatusCode() >= 0);
    headers.getClass();
    try {
      InputStream stream = response.getContent();
      if (stream == null) {
        details = "";
      }
      else {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // The true argument closes the content stream after copying.
        IOUtils.copy(stream, buffer, true);
        HttpMediaType contentType = response.getMediaType();
        Charset charset;
        if (contentType != null) {
          // Use the charset parameter of the content type when it names a charset
          Map<String, String> parameters = contentType.getParameters();
          Locale locale = Locale.US;
          String charsetParameter = (String) parameters.get("charset".toLowerCase(locale));
          // Uses the content type's charset parameter when present, otherwise ISO-8859-1.
          if ((charsetParameter == null ? null : Charset.forName(charsetParameter)) != null) {
            String charsetName = (String) parameters.get("charset".toLowerCase(locale));
            charset = charsetName == null ? null : Charset.forName(charsetName);
          }
          else {
            charset = Charsets.ISO_8859_1;
          }
        }
        else {
          charset = Charsets.ISO_8859_1;
        }
        details = buffer.toString(charset.name());
      }
      // An empty body counts as absent, so no line separator is added.
      if (details.length() == 0) {
        details = null;
      }
    }
    catch (IOException e) {
      e.printStackTrace();
    }
    catch (IllegalArgumentException e) {
      e.printStackTrace();
    }
    StringBuilder sb = buildMessage(response);
    if (details != null) {
      // A line separator parts the status from the body text.
      sb.append(StringUtils.LINE_SEPARATOR);
      sb.append(details);
    }
    return sb.toString();
  }

  /**
   * Returns the cause cast to GoogleAuthException; for the message and response forms it is null
   * unless a cause was set later.
   */
  public GoogleAuthException getAuthException() {
    return (GoogleAuthException) super.getCause();
  }

  @Override
  public Throwable getCause() {
    switch (this.param) {
      case 0: return getAuthException();
      default: return super.getCause();
    }
  }

  public HttpResponseException(String message) {
    super(message);
    this.param = 1;
  }

  /**
   * The message combines the status line, the request line and the body text from fullMessage.
   */
  public HttpResponseException(HttpResponse response) throws UnsupportedEncodingException {
    super(fullMessage(response));
    this.param = 1;
  }
}
