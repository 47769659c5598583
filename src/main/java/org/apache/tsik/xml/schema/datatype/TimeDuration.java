/*
 * Parses a duration into a signed count of months and a signed BigDecimal count of seconds, and
 * keeps the original text for toString. Equality and hashing both follow compareTo, so 'P0Y'
 * equals 'PT0S'.
 */
package org.apache.tsik.xml.schema.datatype;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A timeDuration value, [-]PnYnMnDTnHnMnS. Years and months add up to a count of months, the rest
 * to seconds; values compare by months, then seconds.
 */
public class TimeDuration implements Comparable
{
  /**
   * Group 1 is the sign, groups 2 and 3 the years and months, groups 4 to 6 the days, hours and
   * minutes, and group 7 the seconds with an optional fraction.
   */
  private static final Pattern LEXICAL = Pattern.compile(
    "(-)?P(?:(\\d+)Y)?(?:(\\d+)M)?(?:(\\d+)D)?(?:T(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+(?:\\.\\d+)?)S)?)?");
  // seconds in a day, an hour and a minute, for groups 4 to 6
  private static final long[] SECONDS = { 86400, 3600, 60 };

  public static final TimeDuration ZERO = new TimeDuration("P0Y");
  public static final TimeDuration DAY = new TimeDuration("P1D");
  public static final TimeDuration MONTH = new TimeDuration("P1M");
  public static final TimeDuration YEAR = new TimeDuration("P1Y");
  public static final TimeDuration CENTURY = new TimeDuration("P100Y");

  private String lexical;
  private long months;
  private BigDecimal seconds;

  public TimeDuration(String lexical)
  {
    Matcher m = LEXICAL.matcher(lexical);
    // P and T must each be followed by at least one field
    if (!m.matches() || lexical.endsWith("P") || lexical.endsWith("T"))
      throw new IllegalArgumentException("invalid timeDuration: " + lexical);
    this.lexical = lexical;
    // For 'P1Y2M3DT4H5M6.5S', months is 14 and seconds is 6.5 + 259200 + 14400 + 300 = 273906.5.
    months = 12 * number(m.group(2)) + number(m.group(3));
    seconds = m.group(7) == null ? BigDecimal.ZERO : new BigDecimal(m.group(7));
    for (int i = 0; i < SECONDS.length; i++)
      seconds = seconds.add(BigDecimal.valueOf(SECONDS[i] * number(m.group(4 + i))));
    if (m.group(1) != null)
    {
      months = -months;
      seconds = seconds.negate();
    }
  }

  private static long number(String digits)
  {
    return digits == null ? 0 : Long.parseLong(digits);
  }

  public int compareTo(Object o)
  {
    TimeDuration other = (TimeDuration)o;
    // Months are compared first, so P40D is less than P1M even though it holds more days.
    if (months != other.months)
      return months < other.months ? -1 : 1;
    return seconds.compareTo(other.seconds);
  }

  public boolean equals(Object o)
  {
    return o instanceof TimeDuration && compareTo(o) == 0;
  }

  public int hashCode()
  {
    // Values that are equal match on both parts: months exactly, and seconds once trailing zeros
    // are stripped.
    return Long.hashCode(months) ^ seconds.stripTrailingZeros().hashCode();
  }

  public String toString()
  {
    return lexical;
  }
}
