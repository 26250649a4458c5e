package app.util2;

import kotlin.jvm.internal.Intrinsics;

/**
 * Returns the part of the string after its last '.', or the whole string if it has none.
 */

public abstract class SimpleNameKt extends BaseUtils
{
    public static String simpleName(String s) {
        Intrinsics.checkNotNullParameter(s, "<this>");
        String missingDelimiterValue = s;
        Intrinsics.checkNotNullParameter(missingDelimiterValue, "missingDelimiterValue");
        // 46 is the code of '.', and searching from the last index covers the whole string. A
        // trailing dot gives an empty result.
        int lastIndexOf = s.lastIndexOf(46, s.length() - 1);
        if (lastIndexOf == -1) {
            return missingDelimiterValue;
        }
        String substring = s.substring(lastIndexOf + 1, s.length());
        Intrinsics.checkNotNullExpressionValue(substring, "this as java.lang.String\u2026ing(startIndex, endIndex)");
        return substring;
    }
}
