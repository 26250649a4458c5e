/*
 * Writes one binary field to a shared text builder as its name from the FitDefinition followed by
 * its value, and stores nothing else. The kind chosen at construction fixes the format: decimal
 * for kinds 0 and 3, a single hex byte for kind 1, and 0x-prefixed hex for kind 2 and any other
 * kind.
 */
package app.trip;

import app.broadcast.AndroidCompatHelper;

import java.util.Locale;

public final class ValueFieldDecoder implements FieldDecoder {
    public final int kind;
    public final StringBuilder output;

    public ValueFieldDecoder(StringBuilder stringBuilder, int type) {
        this.kind = type;
        this.output = stringBuilder;
    }

    @Override // app.trip.FieldDecoder
    public final void decode(FitDefinition message, byte field, byte[] state, int offset, int length) {
        StringBuilder stringBuilder = this.output;
        switch (this.kind) {
            // Kinds 0 and 3 differ only in the last flag passed to the reader: true here, false
            // for kind 3.
            case 0: {
                int value = (int) AndroidCompatHelper.readLittleEndianLong(state, offset, length, true);
                stringBuilder.append(message.getFieldName(field));
                StringBuilder valueText = new StringBuilder();
                Locale locale = Locale.US;
                valueText.append(" " + value + " ");
                stringBuilder.append(valueText.toString());
                return;
            }
            case 1:
                // Ignores length and prints only the byte at offset as two hex digits; a byte of
                // -1 prints as ff.
                stringBuilder.append(message.getFieldName(field)).append(String.format(Locale.US, " %02x ", Byte.valueOf(state[offset])));
                return;
            case 2:
                // Prints at least eight hex digits after 0x, so 255 appears as " 0x000000ff "; the
                // default branch is identical.
                stringBuilder.append(message.getFieldName(field)).append(String.format(Locale.US, " 0x%08x ", Long.valueOf(AndroidCompatHelper.readLittleEndianLong(state, offset, length, false))));
                return;
            case 3: {
                int value = (int) AndroidCompatHelper.readLittleEndianLong(state, offset, length, false);
                stringBuilder.append(message.getFieldName(field));
                StringBuilder valueText = new StringBuilder();
                Locale locale = Locale.US;
                valueText.append(" " + value + " ");
                stringBuilder.append(valueText.toString());
                return;
            }
            default:
                stringBuilder.append(message.getFieldName(field)).append(String.format(Locale.US, " 0x%08x ", Long.valueOf(AndroidCompatHelper.readLittleEndianLong(state, offset, length, false))));
                return;
        }
    }
}
