// Stand-in for kotlin-stdlib's trimIndent; it hands on to the real one.
package W1;

import kotlin.text.StringsKt;

public final class c_2 {
    private c_2() {}

    /** Removes the common indent and the blank first and last lines. */
    public static String C(String text) {
        return StringsKt.trimIndent(text);
    }
}
