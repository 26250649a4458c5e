/*
 * Describes fourteen value types by byte width, type code and invalid value, copied from parallel
 * static tables at the type's ordinal. `values` holds one shared instance per ordinal 0 to 13, so
 * values[i].ordinal equals i, and any other ordinal throws ArrayIndexOutOfBoundsException.
 */
package app.calendar;

public final class CodeType {
   public final int    ordinal;
   public final int    typeCode;
   public final long   invalidValue;
   public final int    size;
   // per-type tables, indexed by ordinal
   public static final int[]  endianFlags={0, 0, 0, 1, 1, 1, 1, 0, 1, 1, 0, 1, 1, 0};
   public static final int[]  typeCodes={0, 1, 2, 131, 132, 133, 134, 7, 136, 137, 10, 139, 140, 13};
   public static final int[]  sizes={1, 1, 1, 2, 2, 4, 4, 1, 4, 8, 1, 2, 4, 1};
   /**
    * Every table must keep fourteen entries in the same order, since the constructor reads one
    * index from each.
    */
   public static final long[] invalidValues={255L, 127L, 255L, 32767L, 65535L, 2147483647L, -1L, 0L, -1L, 0L, 0L, 0L, 0L, 255L};

   public CodeType(int ordinal) {
      this.ordinal = ordinal;
      int endianFlag = endianFlags[ordinal];
      this.typeCode = typeCodes[ordinal];
      this.invalidValue = invalidValues[ordinal];
      this.size = sizes[ordinal];
   }

   /**
    * This array must stay after the tables: static fields initialize top to bottom, so placed
    * above them the constructor would read null tables and class initialization would fail.
    */
   public static final CodeType[] values = new CodeType[]{new CodeType(0),
                                                          new CodeType(1),
                                                          new CodeType(2),
                                                          new CodeType(3),
                                                          new CodeType(4),
                                                          new CodeType(5),
                                                          new CodeType(6),
                                                          new CodeType(7),
                                                          new CodeType(8),
                                                          new CodeType(9),
                                                          new CodeType(10),
                                                          new CodeType(11),
                                                          new CodeType(12),
                                                          new CodeType(13)};
}
