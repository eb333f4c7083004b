/*
 * Represents one calendar month pinned to its first day. The constructor computes the fields a
 * date picker reads: month index, year, week length, day count, formatted name and start time. The
 * static factories build a calendar from a year and month, from epoch millis or from today, and
 * all pass it through that one constructor, which moves the day to the 1st. Equality, hashing and
 * parceling use only year and month, while ordering and the stable id use the first day's time.
 */
package com.google.android.material.datepicker;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

/** A month of the calendar, identified by its year and month number. */
public final class Month implements Comparable, Parcelable {

  /**
   * The day is always the 1st; getDay and monthsLater pass it through UtcDates.getDayCopy and
   * change only the result.
   */
  public final Calendar firstOfMonth;

  /**
   * Zero-based, as Calendar.MONTH is: January is 0.
   */
  public final int month;

  public final int year;

  /**
   * The calendar's largest DAY_OF_WEEK value, 7 for a Gregorian calendar; it is used to wrap
   * negative week offsets.
   */
  public final int daysInWeek;

  /**
   * The actual length of this month, for example 29 for February 2024 and 28 for February 2023.
   */
  public final int daysInMonth;

  public final String longName;

  public final long timeInMillis;

  public Month(Calendar rawCalendar) {
    // This changes the caller's calendar too. The day is set before any field is read, so when the
    // factories have set only year and month, a current day such as the 31st cannot carry a short
    // month into the next one.
    rawCalendar.set(Calendar.DAY_OF_MONTH, 1);
    firstOfMonth = UtcDates.getDayCopy(rawCalendar);
    this.month = firstOfMonth.get(Calendar.MONTH);
    this.year = firstOfMonth.get(Calendar.YEAR);
    this.daysInWeek = firstOfMonth.getMaximum(Calendar.DAY_OF_WEEK);
    this.daysInMonth = firstOfMonth.getActualMaximum(Calendar.DAY_OF_MONTH);
    longName = UtcDates.getYearMonthFormat().format(firstOfMonth.getTime());
    timeInMillis = firstOfMonth.getTimeInMillis();
  }

  @NonNull
  public static Month current() {
    return new Month(UtcDates.getTodayCalendar());
  }

  /**
   * Creates a month for the given year (in absolute terms, e.g. 2017) and month number
   * where January is zero.
   *
   * @param year an absolute number representing a year, e.g. 2017
   * @param month an offset representing a month. January is 0, November is 10, etc.
   */
  @NonNull
  public static Month create(int year, int month) {
    Calendar monthCalendar = UtcDates.getUtcCalendar();
    monthCalendar.set(Calendar.YEAR, year);
    monthCalendar.set(Calendar.MONTH, month);
    return new Month(monthCalendar);
  }

  /** Creates a month from a time in milliseconds from the epoch. */
  @NonNull
  public static Month create(long timeInMillis) {
    Calendar monthCalendar = UtcDates.getUtcCalendar();
    monthCalendar.setTimeInMillis(timeInMillis);
    return new Month(monthCalendar);
  }

  /**
   * Finds and returns number of months between this and the given month.
   *
   * @param other the month to subtract from this month
   * @return the number of months between this and the other
   * @throws IllegalArgumentException if the calendar of this month is not a Gregorian calendar
   */
  @SuppressWarnings("JdkObsolete")
  public int monthsUntil(@NonNull Month other) {
    if (!(firstOfMonth instanceof GregorianCalendar)) {
      throw new IllegalArgumentException("Only Gregorian calendars are supported.");
    }
    // Example: from November 2023 (year 2023, month 10) to February 2024 (year 2024, month 1)
    // gives 12 + (1 - 10) = 3; an earlier other month gives a negative count.
    return ((other.year - this.year) * 12) + (other.month - this.month);
  }

  /**
   * Returns the time in milliseconds of the given day of this month.
   *
   * @param day the day of the month
   */
  @SuppressWarnings("JdkObsolete")
  public long getDay(int day) {
    Calendar day_calendar = UtcDates.getDayCopy(firstOfMonth);
    // Only the day changes; year and month come from firstOfMonth.
    day_calendar.set(Calendar.DAY_OF_MONTH, day);
    return day_calendar.getTimeInMillis();
  }

  /** Returns how many days the 1st day of the month lies after the first day of the week. */
  public int daysFromStartOfWeekToFirstOfMonth() {
    // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday). A month starting on a Sunday (1) in a week
    // that starts on Monday (2) gives -1, which wraps to 6, so the result always lies in 0 to
    // daysInWeek - 1.
    int firstDayOffset = firstOfMonth.get(Calendar.DAY_OF_WEEK) - firstOfMonth.getFirstDayOfWeek();
    if (firstDayOffset < 0) {
      firstDayOffset += daysInWeek;
    }
    return firstDayOffset;
  }

  /** The formatted name of this month. */
  public String getLongName() {
    return longName;
  }

  /** Returns a new month shifted by the given number of months. */
  @NonNull
  public Month monthsLater(int months) {
    Calendar newCalendar = UtcDates.getDayCopy(firstOfMonth);
    // Calendar.add carries into the year: November 2023 plus 3 gives February 2024, and a negative
    // count goes back.
    newCalendar.add(Calendar.MONTH, months);
    return new Month(newCalendar);
  }

  /** Used for Parcelable. */
  @Override
  public int describeContents() {
    return 0;
  }

  /** Used for Parcelable. */
  @Override
  public void writeToParcel(@NonNull Parcel dest, int flags) {
    // Only year and month are written, in this order; createFromParcel reads them back in the same
    // order and rebuilds everything else through create.
    dest.writeInt(year);
    dest.writeInt(month);
  }

  @Override
  public int compareTo(Object other) {
    // Casts, so comparing with anything other than a Month throws ClassCastException.
    return compareTo((Month) other);
  }

  public boolean equals(@Nullable Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof Month)) {
      return false;
    }
    Month other = (Month) obj;
    // Compares only month and year, which matches hashCode and what the parcel keeps.
    return this.month == other.month && this.year == other.year;
  }

  public int hashCode() {
    return Arrays.hashCode(new Object[] {month, year});
  }

  // Used by Parcelable
  public static final Creator<Month> CREATOR =
      new android.os.Parcelable.Creator<Month>() {
        @NonNull
        public Month createFromParcel(@NonNull Parcel source) {
          int year = source.readInt();
          int month = source.readInt();
          return create(year, month);
        }

        @NonNull
        public Month[] newArray(int size) {
          return new Month[size];
        }
      };

  public int compareTo(Month other) {
    // Orders by the instant of the first day, so earlier months sort first.
    return firstOfMonth.compareTo(other.firstOfMonth);
  }

  public long getStableId(){
    // The same value as timeInMillis.
    return firstOfMonth.getTimeInMillis();
  }
}
