package app.soap;

import android.text.TextUtils;

import app.cache.ActionDispatcher;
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

    /**
     * Writes the call of the request (ActionDispatcher kind 28: first the method name, second the
     * user name, third the password) as elements indented by depth, values XML-escaped.
     */
    public final void writeBody(ActionDispatcher request) {
        StringBuilder text = (StringBuilder) this.builder;
        String indent = "  ".repeat(this.depth);
        String method = (String) request.first;
        text.append(indent).append("<").append(method).append(">\n");
        text.append(indent).append("  <username>").append(TextUtils.htmlEncode((String) request.second)).append("</username>\n");
        text.append(indent).append("  <password>").append(TextUtils.htmlEncode((String) request.third)).append("</password>\n");
        text.append(indent).append("</").append(method).append(">\n");
    }
}
