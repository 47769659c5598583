/*
 * Converts between text and Java values for schema simple types. Each shared static instance pairs
 * a valueOf parser with a toString printer and, where relevant, the length, scale and precision
 * measures that facets use. The base class supplies defaults (null parse, Object.toString, zero
 * length and scale, never exceeding precision), and nested subclasses override them per kind.
 * SimpleTypeImpl keeps one instance per type and calls it after whitespace handling; instances
 * hold only fixed configuration, so many types share each one.
 */
package org.apache.tsik.xml.schema.loader;

import java.io.ByteArrayOutputStream;
import java.io.StringBufferInputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Base64;
import java.util.List;

import org.apache.tsik.xml.schema.datatype.BinaryValue;
import org.apache.tsik.xml.schema.datatype.RecurringDuration;
import org.apache.tsik.xml.schema.datatype.TimeDuration;

class ValueType
{
  static final ValueType STRING = new t_string();
  static final ValueType BOOLEAN = new t_boolean();
  static final ValueType FLOAT = new t_float();
  static final ValueType DOUBLE = new t_double();
  static final ValueType DECIMAL = new t_decimal();
  static final ValueType INTEGER = new t_integer();
  static final ValueType BINARY_HEX = new t_binary_hex();
  static final ValueType BINARY_BASE64 = new t_binary_base64();
  static final ValueType LIST = new t_list();

  /**
   * These five parse like STRING but are separate objects, so reference comparison tells them
   * apart.
   */
  static final ValueType URI_REFERENCE = new t_string();
  static final ValueType NCNAME = new t_string();
  static final ValueType QNAME = new t_string();
  static final ValueType NMTOKEN = new t_string();
  static final ValueType NAME = new t_string();

  static final ValueType TIME_DURATION = new t_time_duration();
  /**
   * Each recurring kind is the same parser with a fixed period and duration that it passes to
   * every RecurringDuration it creates.
   */
  static final ValueType TIME_INSTANT = new t_recurring_duration(
    TimeDuration.ZERO, TimeDuration.ZERO);
  static final ValueType TIME = new t_recurring_duration(
    TimeDuration.DAY, TimeDuration.ZERO);
  static final ValueType DATE = new t_recurring_duration(
    TimeDuration.ZERO, TimeDuration.DAY);
  static final ValueType MONTH = new t_recurring_duration(
    TimeDuration.ZERO, TimeDuration.MONTH);
  static final ValueType YEAR = new t_recurring_duration(
    TimeDuration.ZERO, TimeDuration.YEAR);
  static final ValueType CENTURY = new t_recurring_duration(
    TimeDuration.ZERO, TimeDuration.CENTURY);
  static final ValueType RECURRING_DATE = new t_recurring_duration(
    TimeDuration.YEAR, TimeDuration.DAY);
  static final ValueType RECURRING_DAY = new t_recurring_duration(
    TimeDuration.MONTH, TimeDuration.DAY);
  static final ValueType RECURRING_MONTH = new t_recurring_duration(
    TimeDuration.YEAR, TimeDuration.MONTH);

  /**
   * Returns null; t_list keeps this default because SimpleTypeImpl splits and parses list text
   * itself.
   */
  Object valueOf(String s)
    throws Exception
  {
    return null;
  }

  String toString(Object o)
    throws ClassCastException
  {
    return o.toString();
  }

  /**
   * Zero unless overridden: strings count chars, binary kinds count bytes and lists count items.
   */
  long length(Object o)
    throws ClassCastException
  {
    return 0;
  }

  int getScale(Object o)
    throws ClassCastException
  {
    return 0;
  }

  /**
   * Only decimal and integer override this to compare a magnitude against maxExclusive; every
   * other kind reports false.
   */
  boolean exceedsPrecision(Object o, BigInteger maxExclusive)
    throws ClassCastException
  {
    return false;
  }

  private static class t_string extends ValueType
  {
    Object valueOf(String s)
      throws Exception
    {
      return s;
    }

    long length(Object o)
    {
      return ((String)o).length();
    }
  }

  private static class t_boolean extends ValueType
  {
    private static final String TRUE_STRING = "true";
    private static final String FALSE_STRING = "false";

    Object valueOf(String s)
      throws Exception
    {
      // Only the exact lowercase words match, so "1", "0" or "TRUE" throw.
      if (TRUE_STRING.equals(s))
        return Boolean.TRUE;
      else if (FALSE_STRING.equals(s))
        return Boolean.FALSE;
      else
        throw new Exception("boolean must be true or false");
    }

    String toString(Object o)
    {
      return ((Boolean)o).booleanValue() ? TRUE_STRING : FALSE_STRING;
    }
  }

  private static class t_float extends ValueType
  {
    Object valueOf(String s)
      throws Exception
    {
      // Follows Float.valueOf, so Java forms such as "NaN", "Infinity" or a trailing f are
      // accepted, and bad text throws NumberFormatException.
      return Float.valueOf(s);
    }
  }

  private static class t_double extends ValueType
  {
    Object valueOf(String s)
      throws Exception
    {
      return Double.valueOf(s);
    }
  }

  private static class t_decimal extends ValueType
  {
    Object valueOf(String s)
      throws Exception
    {
      return new MyBigDecimal(s);
    }

    int getScale(Object o)
    {
      return ((BigDecimal)o).scale();
    }

    boolean exceedsPrecision(Object o, BigInteger maxExclusive)
    {
      // Uses the unscaled digits, ignoring sign and decimal point: -123.45 has magnitude 12345,
      // which exceeds a maxExclusive of 10000 but not one of 100000.
      BigInteger absValue = ((BigDecimal)o).unscaledValue().abs();
      return (maxExclusive.compareTo(absValue) <= 0);
    }
  }

  private static class t_integer extends ValueType
  {
    Object valueOf(String s)
      throws Exception
    {
      // BigInteger takes an optional sign and decimal digits only, so "1.0" throws
      // NumberFormatException.
      return new BigInteger(s);
    }

    boolean exceedsPrecision(Object o, BigInteger maxExclusive)
    {
      BigInteger absValue = ((BigInteger)o).abs();
      return (maxExclusive.compareTo(absValue) <= 0);
    }
  }

  private static class t_binary_base extends ValueType
  {
    long length(Object o)
    {
      // Counts decoded bytes, not characters of the text.
      return ((BinaryValue)o).getValue().length;
    }
  }

  private static class t_binary_hex extends t_binary_base
  {
    private t_binary_hex()
    {
      super();
    }

    Object valueOf(String s)
      throws Exception
    {
      // Each character pair becomes one byte, high nibble first, in either letter case. For
      // example, "0aFF" gives 0x0A and 0xFF (stored as -1). Odd length or any other character
      // throws, and empty text gives an empty value.
      int c1, c2;
      int len = s.length();
      if (len % 2 != 0)
        throw new Exception("hex length must be even");
      byte[] val = new byte[len / 2];
      for (int i = 0; i < len; i += 2)
      {
        c1 = s.charAt(i);
        if (c1 >= '0' && c1 <= '9')
          c1 -= '0';
        else if (c1 >= 'a' && c1 <= 'f')
          c1 = c1 - 'a' + 10;
        else if (c1 >= 'A' && c1 <= 'F')
          c1 = c1 - 'A' + 10;
        else
          throw new Exception("invalid hex digit: " + c1);

        c2 = s.charAt(i + 1);
        if (c2 >= '0' && c2 <= '9')
          c2 -= '0';
        else if (c2 >= 'a' && c2 <= 'f')
          c2 = c2 - 'a' + 10;
        else if (c2 >= 'A' && c2 <= 'F')
          c2 = c2 - 'A' + 10;
        else
          throw new Exception("invalid hex digit: " + c2);

        val[i/2] = (byte)((c1 << 4) | c2);
      }
      return new BinaryValue(val);
    }

    String toString(Object o)
    {
      // Always prints uppercase, two characters per byte, so "0aff" prints back as "0AFF"; the
      // masks strip the sign extension of negative bytes.
      byte[] val = ((BinaryValue)o).getValue();
      char[] chars = new char[val.length * 2];
      int c1, c2;
      for (int i = 0; i < chars.length; i += 2)
      {
        c2 = val[i / 2];
        c1 = (c2 >> 4) & 0x0F;
        c2 = c2 & 0x0F;

        if (c1 < 10)
          c1 = '0' + c1;
        else
          c1 = 'A' + (c1 - 10);
        if (c2 < 10)
          c2 = '0' + c2;
        else
          c2 = 'A' + (c2 - 10);

        chars[i] = (char)c1;
        chars[i+1] = (char)c2;
      }
      return new String(chars);
    }
  }

  private static class t_binary_base64 extends t_binary_base
  {
    private t_binary_base64()
    {
      super();
    }

    /**
     * Created lazily on first use and then shared by all callers through these static fields.
     */
    public static Base64.Encoder encoder64 = null;
    public static Base64.Decoder decoder64 = null;

    Object valueOf(String s)
      throws Exception
    {
      if (decoder64 == null)
        decoder64 = Base64.getMimeDecoder();
      // The MIME decoder skips characters outside the base64 alphabet, such as line breaks;
      // StringBufferInputStream passes on the low eight bits of each char.
      StringBufferInputStream is = new StringBufferInputStream(s);
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      decoder64.wrap(is).transferTo(baos);
      return new BinaryValue(baos.toByteArray());
    }

    String toString(Object o)
    {
      if (encoder64 == null)
        encoder64 = Base64.getMimeEncoder();
      // The MIME encoder splits output into lines of at most 76 characters separated by CRLF, so
      // long values print on several lines.
      return encoder64.encodeToString(((BinaryValue)o).getValue());
    }
  }

  private static class t_list extends ValueType
  {
    long length(Object o)
    {
      // A list's length is its item count; parsing is left to SimpleTypeImpl.
      return ((List)o).size();
    }
  }

  private static class t_time_duration extends ValueType
  {
    Object valueOf(String s)
      throws Exception
    {
      return new TimeDuration(s);
    }
  }

  private static class t_recurring_duration extends ValueType
  {
    private TimeDuration period;
    private TimeDuration duration;

    t_recurring_duration(TimeDuration period, TimeDuration duration)
    {
      this.period = period;
      this.duration = duration;
    }

    Object valueOf(String s)
      throws Exception
    {
      return new RecurringDuration(s, period, duration);
    }
  }

}
