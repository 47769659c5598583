/*
 * One constraint of a simple type: getType says which kind, getValue holds its parsed value, and
 * isFixed reports the fixed attribute.
 */
package org.apache.tsik.xml.schema;

/**
 * A constraining facet of a simple type.
 */
public interface Facet {
  /**
   * @return 1 length, 2 minLength, 3 maxLength, 4 pattern, 5 enumeration,
   * 6 whiteSpace, 7 maxInclusive, 8 maxExclusive, 9 minExclusive,
   * 10 minInclusive, 11 precision, 12 scale.
   */
  public short getType();

  /**
   * @return The parsed value; for whiteSpace a Number, 1 preserve,
   * 2 replace, 3 collapse.
   */
  public Object getValue();

  public boolean isFixed();
}
