/*
 * Declares an empty abstract class with no members or behavior.
 */
package androidx.transition;

public abstract class Lllll_2 {
}
