/*
 * Parses one lexical form of a recurring duration into a BigDecimal count of seconds and compares
 * values by that count alone. The form is chosen by matching the duration and period against the
 * TimeDuration constants. The constructor fills a six-field date from the regex groups and
 * validates it through LocalDateTime. It then converts the date to epoch seconds in the given zone
 * and adds the exact seconds field back.
 */
package org.apache.tsik.xml.schema.datatype;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A value of a recurringDuration type. Its period and duration pick the lexical form; the value
 * stands for the instant, in seconds, at which it starts. Fields that the form lacks are taken
 * from 2000-01-01T00:00:00Z (a leap year, so that --02-29 is valid), and a time of day (period
 * DAY) stands for its offset within the day.
 */
public class RecurringDuration implements Comparable
{
  private static final String YEAR = "(-?\\d{4,})", TWO = "(\\d\\d)";
  private static final String TIME = TWO + ":" + TWO + ":(\\d\\d(?:\\.\\d+)?)";
  /**
   * The zone group is optional and always comes last, so it is read after the field groups; a
   * missing zone counts as UTC.
   */
  private static final String ZONE = "(Z|[+-]\\d\\d:\\d\\d)?";

  private String lexical;
  private BigDecimal instant;

  public RecurringDuration(String lexical, TimeDuration period, TimeDuration duration)
    throws Exception
  {
    // year, month, day, hour, minute, second; the form fills them from index first on
    String[] fields = { "2000", "01", "01", "00", "00", "00" };
    String form;
    int first = 0;
    if (duration.equals(TimeDuration.ZERO))
    {
      if (period.equals(TimeDuration.DAY))
      {
        form = TIME;
        first = 3;
      }
      else
        form = YEAR + "-" + TWO + "-" + TWO + "T" + TIME;
    }
    else if (duration.equals(TimeDuration.DAY))
    {
      if (period.equals(TimeDuration.YEAR))
      {
        form = "--" + TWO + "-" + TWO;
        first = 1;
      }
      else if (period.equals(TimeDuration.MONTH))
      {
        form = "---" + TWO;
        first = 2;
      }
      else
        form = YEAR + "-" + TWO + "-" + TWO;
    }
    else if (duration.equals(TimeDuration.MONTH))
    {
      if (period.equals(TimeDuration.YEAR))
      {
        form = "--" + TWO + "--";
        first = 1;
      }
      else
        form = YEAR + "-" + TWO;
    }
    else if (duration.equals(TimeDuration.YEAR))
      form = YEAR;
    else if (duration.equals(TimeDuration.CENTURY))
      form = "(-?\\d\\d)";
    else
      throw new Exception("unsupported recurringDuration");

    Matcher m = Pattern.compile(form + ZONE).matcher(lexical);
    if (!m.matches())
      throw new Exception("invalid lexical form: " + lexical);
    // groupCount includes the zone group, so subtracting one leaves the field groups; '--05-31'
    // has two of them, which fill fields 1 and 2.
    int groups = m.groupCount() - 1;
    for (int i = 0; i < groups; i++)
      fields[first + i] = m.group(i + 1);
    // A century carries only two digits, so '19' becomes the year 1900 and '-19' the year -1900.
    if (duration.equals(TimeDuration.CENTURY))
      fields[0] += "00";

    String zone = m.group(groups + 1);
    ZoneOffset offset = zone == null ? ZoneOffset.UTC : ZoneOffset.of(zone);
    BigDecimal second = new BigDecimal(fields[5]);
    // LocalDateTime rejects fields out of range, such as the 31st of April or second 60
    LocalDateTime start = LocalDateTime.of(Integer.parseInt(fields[0]), Integer.parseInt(fields[1]),
      Integer.parseInt(fields[2]), Integer.parseInt(fields[3]), Integer.parseInt(fields[4]),
      second.intValue());
    // Whole seconds are dropped here and the exact BigDecimal seconds are added at the end, which
    // keeps a fraction such as .5 that intValue cut off.
    long seconds = start.withSecond(0).toEpochSecond(offset);
    // A time of day keeps only its offset within the UTC day. floorMod keeps that offset
    // non-negative, so '00:30:00+01:00', which is 23:30 UTC on the day before, gives 84600.
    if (first == 3)
      seconds = Math.floorMod(seconds, 86400);
    this.lexical = lexical;
    instant = BigDecimal.valueOf(seconds).add(second);
  }

  public int compareTo(Object o)
  {
    return instant.compareTo(((RecurringDuration)o).instant);
  }

  public boolean equals(Object o)
  {
    return o instanceof RecurringDuration && compareTo(o) == 0;
  }

  public int hashCode()
  {
    // Stripping trailing zeros makes 30.5 and 30.50, which compare equal, hash the same.
    return instant.stripTrailingZeros().hashCode();
  }

  public String toString()
  {
    return lexical;
  }
}
