package com.google.android.material.datepicker;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

/** A month of the calendar, identified by its year and month number. */
public final class Ooou30078_2 implements Comparable, Parcelable {

  public final Calendar 〇Ooo;

  public final int 〇0O〇O0o;

  public final int O〇0〇0;

  public final int o0O〇88;

  public final int l1L丨L1I;

  public final String gqwinl1ht3hoadat;

  public final long oO〇08O;

  public Ooou30078_2(Calendar rawCalendar) {
    rawCalendar.set(Calendar.DAY_OF_MONTH, 1);
    〇Ooo = u9748u5a07u82f6u770e_2.〇0O〇O0o(rawCalendar);
    this.〇0O〇O0o = 〇Ooo.get(Calendar.MONTH);
    this.O〇0〇0 = 〇Ooo.get(Calendar.YEAR);
    this.o0O〇88 = 〇Ooo.getMaximum(Calendar.DAY_OF_WEEK);
    this.l1L丨L1I = 〇Ooo.getActualMaximum(Calendar.DAY_OF_MONTH);
    gqwinl1ht3hoadat = u9748u5a07u82f6u770e_2.揿爷蛙曌().format(〇Ooo.getTime());
    oO〇08O = 〇Ooo.getTimeInMillis();
  }

  @NonNull
  public static Ooou30078_2 O〇0〇0() {
    return new Ooou30078_2(u9748u5a07u82f6u770e_2.vtwwe7wmrnz());
  }

  /**
   * Creates a month for the given year (in absolute terms, e.g. 2017) and month number
   * where January is zero.
   *
   * @param year an absolute number representing a year, e.g. 2017
   * @param month an offset representing a month. January is 0, November is 10, etc.
   */
  @NonNull
  public static Ooou30078_2 gqwinl1ht3hoadat(int year, int month) {
    Calendar monthCalendar = u9748u5a07u82f6u770e_2.Ooo〇8();
    monthCalendar.set(Calendar.YEAR, year);
    monthCalendar.set(Calendar.MONTH, month);
    return new Ooou30078_2(monthCalendar);
  }

  /** Creates a month from a time in milliseconds from the epoch. */
  @NonNull
  public static Ooou30078_2 〇0O〇O0o(long timeInMillis) {
    Calendar monthCalendar = u9748u5a07u82f6u770e_2.Ooo〇8();
    monthCalendar.setTimeInMillis(timeInMillis);
    return new Ooou30078_2(monthCalendar);
  }

  /**
   * Finds and returns number of months between this and the given month.
   *
   * @param other the month to subtract from this month
   * @return the number of months between this and the other
   * @throws IllegalArgumentException if the calendar of this month is not a Gregorian calendar
   */
  @SuppressWarnings("JdkObsolete")
  public int iLi1丨lL(@NonNull Ooou30078_2 other) {
    if (!(〇Ooo instanceof GregorianCalendar)) {
      throw new IllegalArgumentException("Only Gregorian calendars are supported.");
    }
    return ((other.O〇0〇0 - this.O〇0〇0) * 12) + (other.〇0O〇O0o - this.〇0O〇O0o);
  }

  /**
   * Returns the time in milliseconds of the given day of this month.
   *
   * @param day the day of the month
   */
  @SuppressWarnings("JdkObsolete")
  public long l1L丨L1I(int day) {
    Calendar day_calendar = u9748u5a07u82f6u770e_2.〇0O〇O0o(〇Ooo);
    day_calendar.set(Calendar.DAY_OF_MONTH, day);
    return day_calendar.getTimeInMillis();
  }

  /** Returns how many days the 1st day of the month lies after the first day of the week. */
  public int o0O〇88() {
    int firstDayOffset = 〇Ooo.get(Calendar.DAY_OF_WEEK) - 〇Ooo.getFirstDayOfWeek();
    if (firstDayOffset < 0) {
      firstDayOffset += o0O〇88;
    }
    return firstDayOffset;
  }

  /** The formatted name of this month. */
  public String oO〇08O() {
    return gqwinl1ht3hoadat;
  }

  /** Returns a new month shifted by the given number of months. */
  @NonNull
  public Ooou30078_2 vtwwe7wmrnz(int months) {
    Calendar newCalendar = u9748u5a07u82f6u770e_2.〇0O〇O0o(〇Ooo);
    newCalendar.add(Calendar.MONTH, months);
    return new Ooou30078_2(newCalendar);
  }

  /** Used for Parcelable. */
  @Override
  public int describeContents() {
    return 0;
  }

  /** Used for Parcelable. */
  @Override
  public void writeToParcel(@NonNull Parcel dest, int flags) {
    dest.writeInt(O〇0〇0);
    dest.writeInt(〇0O〇O0o);
  }

  @Override
  public int compareTo(Object other) {
    return 〇Ooo((Ooou30078_2) other);
  }

  public boolean equals(@Nullable Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof Ooou30078_2)) {
      return false;
    }
    Ooou30078_2 other = (Ooou30078_2) obj;
    return this.〇0O〇O0o == other.〇0O〇O0o && this.O〇0〇0 == other.O〇0〇0;
  }

  public int hashCode() {
    return Arrays.hashCode(new Object[] {〇0O〇O0o, O〇0〇0});
  }

  // Used by Parcelable
  public static final Creator<Ooou30078_2> CREATOR =
      new android.os.Parcelable.Creator<Ooou30078_2>() {
        @NonNull
        public Ooou30078_2 createFromParcel(@NonNull Parcel source) {
          int year = source.readInt();
          int month = source.readInt();
          return gqwinl1ht3hoadat(year, month);
        }

        @NonNull
        public Ooou30078_2[] newArray(int size) {
          return new Ooou30078_2[size];
        }
      };

  public int 〇Ooo(Ooou30078_2 other) {
    return 〇Ooo.compareTo(other.〇Ooo);
  }

  public long 郚勤諃鱍鲎(){
    return 〇Ooo.getTimeInMillis();
  }
}
