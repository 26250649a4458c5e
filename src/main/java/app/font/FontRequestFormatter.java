package app.font;

/**
 * Text building for a font request's description.
 */
public final class FontRequestFormatter {
    /**
     * Appends query and then label to header, and the whole header to out.
     */
    public static void appendQueryAndCertificates(StringBuilder header, String query, String label, StringBuilder out) {
        header.append(query);
        header.append(label);
        out.append((CharSequence) header);
    }
}
