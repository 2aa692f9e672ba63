// Stand-in for kotlin-stdlib's null-check intrinsics; it hands on to the real ones.
package P1;

import kotlin.jvm.internal.Intrinsics;

public final class g_2 {
    private g_2() {}

    /** Checks a parameter: throws NullPointerException naming it when value is null. */
    public static void e(String name, Object value) {
        Intrinsics.checkNotNullParameter(value, name);
    }

    /** Checks the value of an expression: throws NullPointerException naming it when null. */
    public static void d(String expression, Object value) {
        Intrinsics.checkNotNullExpressionValue(value, expression);
    }
}
