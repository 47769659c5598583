/*
 * Pairs a term with minimum and maximum counts that bound how often it occurs.
 */
package org.apache.tsik.xml.schema;

/**
 * A term with its occurrence bounds.
 */
public interface Particle {
  public int getMinOccurs();

  /**
   * @return The upper bound, or -1 for unbounded.
   */
  public int getMaxOccurs();

  public Term getTerm();
}
