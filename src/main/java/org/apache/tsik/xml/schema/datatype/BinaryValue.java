/*
 * Gives byte data value equality, which enumeration facets need, since they compare values with
 * equals.
 */
package org.apache.tsik.xml.schema.datatype;

import java.util.Arrays;

/**
 * The value of a binary type: its bytes, equal by content.
 */
public class BinaryValue
{
  private byte[] value;

  public BinaryValue(byte[] value)
  {
    this.value = value;
  }

  public byte[] getValue()
  {
    return value;
  }

  public boolean equals(Object o)
  {
    // An object of any other class, including a plain byte[], is never equal.
    return o instanceof BinaryValue && Arrays.equals(value, ((BinaryValue)o).value);
  }

  public int hashCode()
  {
    return Arrays.hashCode(value);
  }
}
