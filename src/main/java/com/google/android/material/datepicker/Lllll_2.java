/*
 * Declares an empty abstract class with no members or behavior.
 */
package com.google.android.material.datepicker;

public abstract class Lllll_2 {
}
