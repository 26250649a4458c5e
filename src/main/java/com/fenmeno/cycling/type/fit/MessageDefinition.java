package com.fenmeno.cycling.type.fit;

/**
 * A FIT definition message: which global message a local message number stands for, and the
 * fields its data messages carry, in order. Written little-endian.
 */
public class MessageDefinition {

    public final int globalNumber;
    public final int localNumber;
    public final FieldDefinition[] fields;

    public MessageDefinition(int globalNumber, int localNumber, FieldDefinition[] fields) {
        this.globalNumber = globalNumber;
        this.localNumber = localNumber;
        this.fields = fields;
    }

    /** Header, reserved, architecture, global number (2), field count, then 3 bytes a field. */
    public int getDefinitionSize() {
        return 6 + 3 * fields.length;
    }

    /** Header plus the sizes of the fields. */
    public int getDataSize() {
        int size = 1;
        for (FieldDefinition field : fields) {
            size += field.baseType.size;
        }
        return size;
    }

    public byte[] toBytes() {
        byte[] bytes = new byte[getDefinitionSize()];
        int i = 0;
        bytes[i++] = (byte) (0x40 | (localNumber & 0x0F));
        bytes[i++] = 0;
        bytes[i++] = 0; // little-endian
        bytes[i++] = (byte) (globalNumber & 0xFF);
        bytes[i++] = (byte) ((globalNumber >> 8) & 0xFF);
        bytes[i++] = (byte) fields.length;
        for (FieldDefinition field : fields) {
            bytes[i++] = (byte) field.number;
            bytes[i++] = (byte) field.baseType.size;
            bytes[i++] = (byte) field.baseType.id;
        }
        return bytes;
    }
}
