package app.core2;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Arrays;

/**
 * Simple HTTP client.
 */
public final class HttpClient {

	// Holds the opened connection, or the response text after sendGet()
	public Object connection = null;

	public HttpClient() {
	}

	// The argument is ignored
	public HttpClient(int unused) {
	}

	//=============================== PUBLIC INTERFACE ====================================

	/**
	 * @throws MalformedURLException When [address] is not a valid URL.
	 */
	public void openConnection(String address) throws MalformedURLException {
		// A malformed address throws here, before connection is touched; an IOException after it
		// leaves connection unchanged.
		URL url = new URL(address);
		try {
			HttpURLConnection https = (HttpURLConnection) url.openConnection();
			connection = https;
			https.setReadTimeout(30000);
		} catch (IOException e) { /* Skip error */ }
	}

	/**
	 * Send GET request.
	 * @param address Url.
	 * @return HTTP response code.
	 */
	public int sendGet(String address) {
		// Create a URL for the desired page
		URL url;
		try {
			url = new URL(address);
		} catch (MalformedURLException e) {
			// Error codes: -1 bad URL, -2 open failed, -3 connect or response failed.
			return -1;
		}

		HttpURLConnection connection;
		try {
			connection = (HttpURLConnection)url.openConnection();
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
		} catch (IOException e) {
			return -2;
		}

		int responseCode;
		try {
			connection.setRequestMethod("GET");
			// Redirects are returned as their 3xx code, not followed, so no body is read.
			connection.setInstanceFollowRedirects(false);
			connection.connect();
			responseCode = connection.getResponseCode();
		} catch (IOException e) {
			return -3;
		}
		// binarySearch needs successCodes sorted; 200 then 201 keeps it valid.
		if (Arrays.binarySearch(successCodes, responseCode) >= 0) {
			// Read all the text returned by the server; stays empty if reading fails
			String response = "";
			InputStream stream = null;
			try {
				stream = connection.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
				String text = "";
				String line;
				while ((line = reader.readLine()) != null) {
					text += line + "\n";
				}
				response = text;
			} catch (UnsupportedEncodingException e) {
				// Keep empty response
			} catch (IOException e) {
				// Keep empty response
			} finally {
				if (stream != null) {
					try {
						stream.close();
					} catch (IOException e) { /* Skip error */ }
				}
				connection.disconnect();
			}
			// connection now holds a String, so openConnection must run again before postRequest.
			this.connection = response;
		}
		return responseCode;
	}

	/**
	 * Send POST request with content.
	 * @param contentType Http Content-Type header value.
	 * @param allowedCodes List of response codes to treat as success.
	 * @param requestBody Request content.
	 * @return Response or null on error.
	 */
	public String postRequest(String contentType, int[] allowedCodes, RequestBody requestBody) {
		// Requires openConnection first.
		HttpURLConnection connection = (HttpURLConnection) this.connection;
		connection.setDoInput(true);
		connection.setDoOutput(true);
		connection.setUseCaches(false);
		try {
			connection.setRequestMethod("POST");
		} catch (ProtocolException e) {
			return null;
		}
		connection.setRequestProperty("Connection", "keep-alive");
		connection.setRequestProperty("Content-Type", contentType);
		connection.setInstanceFollowRedirects(false);

		DataOutputStream dos = null;
		// Must come before getOutputStream; writing more or fewer bytes than this length raises an
		// IOException.
		connection.setFixedLengthStreamingMode(requestBody.getContentLength());
		try {
			dos = new DataOutputStream(connection.getOutputStream());
			requestBody.writeBody(dos);
			dos.flush();

			// Blocks until the server answers; the body is fully sent by now.
			int responseCode = connection.getResponseCode();

			boolean codeValid = false;
			// Linear scan, so allowedCodes need not be sorted; an empty array rejects every code.
			for(int code : allowedCodes) {
				if(code == responseCode) {
					codeValid = true;
					break;
				}
			}
			if(codeValid) {
			    // retrieve the response from server
			    InputStream is = connection.getInputStream();
			    String result = "";
			    try {
			        BufferedReader reader = new BufferedReader(new InputStreamReader(is,"UTF-8"));
			        String line;
			        while ((line = reader.readLine()) != null) {
			            // Every line, including the last, ends with "\n".
			            result = result + line + "\n";
			        }
			    } catch (UnsupportedEncodingException e) {
			        dos.close();
                    return null;
			    } finally {
			        try {
			            is.close();
			        } catch (IOException e) { /*Skip*/ }
			    }
			    dos.close();
                return result;
			}
			dos.close();
			return null;

		} catch (IOException ioex) {
            ioex.printStackTrace();
        }
		// Reached only after an IOException; the success and rejected-code paths closed dos
		// themselves.
		if (dos != null) {
			try {
				dos.close();
			} catch (IOException e) { /*Skip*/ }
		}
		return null;
	}

	//============================== INTERNAL IMPLEMENTATION ==============================

	// Response codes to treat as success
	public static final int[] successCodes = { HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_CREATED };

}
