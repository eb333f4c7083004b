/*
 * Holds four public, mutable static int fields, each preset to a fixed integer; there is no other
 * code.
 */
package androidx.transition;

@SuppressWarnings({"ConstantConditions", "unused"})
public abstract class Ooou30078_2 {
    public static int gqwinl1ht3hoadat = 2131231129;
    public static int w3513vq56 = 2131230940;
    public static int 〇0O〇O0o = 2131231225;
    public static int 〇Ooo = 2131230941;
}
