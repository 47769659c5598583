/*
 * Only equality and hashing differ from BigDecimal.
 */
package org.apache.tsik.xml.schema.loader;

import java.math.BigDecimal;

/**
 * A decimal value that is equal to another by value whatever the scale, so that 1.0 matches an
 * enumeration of 1.00.
 */
class MyBigDecimal extends BigDecimal
{
  MyBigDecimal(String s)
  {
    super(s);
  }

  public boolean equals(Object o)
  {
    return o instanceof BigDecimal && compareTo((BigDecimal)o) == 0;
  }

  public int hashCode()
  {
    // 1.0 and 1.00 both strip to 1, so values that are equal hash alike.
    return stripTrailingZeros().hashCode();
  }
}
