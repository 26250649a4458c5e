package app.core2;

import java.io.DataOutputStream;
import java.io.IOException;

// Interface to fill http request/upload body.
public interface RequestBody {

	/**
	 * Must equal the exact byte count writeBody writes, because HttpClient uses fixed-length
	 * streaming.
	 */
	int getContentLength();

	void writeBody(DataOutputStream output) throws IOException;

}
