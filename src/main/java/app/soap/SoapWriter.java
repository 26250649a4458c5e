package app.soap;

import app.core2.ProtocolVersion;

/**
 * The text of a SOAP request as it is built (builder, with depth the number of open elements) and
 * the stream the request body is written to (CommandDispatcher kind 15 sends builder's text).
 */
public final class SoapWriter {
    public final Object builder = new StringBuilder();
    public final Object version;
    public int depth;
    public Object stream;

    public SoapWriter(ProtocolVersion version) {
        this.version = version;
    }
}
