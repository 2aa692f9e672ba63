// Stand-in for AndroidX core's window-insets controller.
package v0;

public abstract class V_2 {
    /** Shows the bars in types: 1 status, 2 navigation, 4 caption. */
    public abstract void L(int types);

    /** Hides the system bars. */
    public abstract void I();

    /** Lets hidden system bars come back for a while on a swipe. */
    public abstract void z();
}
