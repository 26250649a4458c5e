package com.fenmeno.cycling.type.fit;

/**
 * One field of a FIT message definition: its field number, base type and scale.
 */
public class FieldDefinition {

    /** The FIT base types, by their index in the profile's list. */
    public enum BaseType {
        ENUM(0x00, 1, 0xFFL),
        SINT8(0x01, 1, 0x7FL),
        UINT8(0x02, 1, 0xFFL),
        SINT16(0x83, 2, 0x7FFFL),
        UINT16(0x84, 2, 0xFFFFL),
        SINT32(0x85, 4, 0x7FFFFFFFL),
        UINT32(0x86, 4, 0xFFFFFFFFL),
        STRING(0x07, 1, 0x00L),
        FLOAT32(0x88, 4, 0xFFFFFFFFL),
        FLOAT64(0x89, 8, 0xFFFFFFFFFFFFFFFFL),
        UINT8Z(0x0A, 1, 0x00L),
        UINT16Z(0x8B, 2, 0x00L),
        UINT32Z(0x8C, 4, 0x00L),
        BYTE(0x0D, 1, 0xFFL);

        /** The base type byte written in a definition. */
        public final int id;
        public final int size;
        /** The value that marks the field as absent. */
        public final long invalidValue;

        BaseType(int id, int size, long invalidValue) {
            this.id = id;
            this.size = size;
            this.invalidValue = invalidValue;
        }
    }

    public final int number;
    public final BaseType baseType;
    /** The scale a reader divides the stored value by; the writer stores values already scaled. */
    public final int scale;

    /**
     * @param baseType index into BaseType, e.g. 4 for uint16 or 6 for uint32
     */
    public FieldDefinition(int number, int baseType, int scale) {
        this.number = number;
        this.baseType = BaseType.values()[baseType];
        this.scale = scale;
    }
}
