package app.ble.protocol;

/**
 * Tire sizes offered by the tire circumference picker. The last word of each entry is the
 * circumference as "<n>mm"; entry 0 is the default size.
 */
public final class TireSizeTable {
    public static final String[] sizes = {
            "700x23C 2096mm",
            "12x1.75 935mm",
            "14x1.5 1020mm",
            "16x1.5 1185mm",
            "18x1.5 1340mm",
            "20x1.75 1515mm",
            "24x1 1753mm",
            "24x1.75 1890mm",
            "26x1 1913mm",
            "26x1.5 2010mm",
            "26x1.75 2023mm",
            "26x1.95 2050mm",
            "26x2.1 2068mm",
            "27x1-1/4 2161mm",
            "650x23C 1944mm",
            "650x25C 1952mm",
            "700x20C 2086mm",
            "700x25C 2105mm",
            "700x28C 2136mm",
            "700x32C 2155mm",
            "700x35C 2168mm",
            "700x38C 2180mm",
            "29x2.1 2288mm"
    };
}
