// Stand-in for AndroidX core's ViewCompat holder of a WeakHashMap.
package K;

import java.util.WeakHashMap;

public final class U_2 {
    private U_2() {}

    public static final WeakHashMap a = new WeakHashMap();
}
