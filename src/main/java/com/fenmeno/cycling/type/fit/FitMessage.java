package com.fenmeno.cycling.type.fit;

/**
 * A FIT data message for a definition: one value per field, set by the field's position in the
 * definition, written little-endian in the field's size. Fields never set are written as 0.
 */
public class FitMessage {

    private final MessageDefinition definition;
    private final long[] values;

    public FitMessage(MessageDefinition definition) {
        this.definition = definition;
        this.values = new long[definition.fields.length];
    }

    public void set(int position, byte value) {
        values[position] = value;
    }

    public void set(int position, short value) {
        values[position] = value;
    }

    public void set(int position, int value) {
        values[position] = value;
    }

    public byte[] toBytes() {
        byte[] bytes = new byte[definition.getDataSize()];
        int i = 0;
        bytes[i++] = (byte) (definition.localNumber & 0x0F);
        for (int f = 0; f < values.length; f++) {
            long value = values[f];
            for (int b = 0; b < definition.fields[f].baseType.size; b++) {
                bytes[i++] = (byte) ((value >> (8 * b)) & 0xFF);
            }
        }
        return bytes;
    }
}
