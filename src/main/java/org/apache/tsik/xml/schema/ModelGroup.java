/*
 * Exposes a group's compositor and its particles by index, from 0 to getLength() minus one.
 */
package org.apache.tsik.xml.schema;

/**
 * A sequence, choice or all group of particles.
 */
public interface ModelGroup extends Term {
  /**
   * @return COMPOSITOR_SEQUENCE, COMPOSITOR_CHOICE or COMPOSITOR_ALL.
   */
  public short getCompositor();

  public int getLength();

  public Particle getItem(int index);
}
