/*
 * Holds a term with fixed occurrence bounds, given directly or read from a schema element's
 * attributes.
 */
package org.apache.tsik.xml.schema.loader;

import org.apache.tsik.xml.schema.Particle;
import org.apache.tsik.xml.schema.Term;
import org.w3c.dom.Element;

/**
 * A term with the minOccurs and maxOccurs of the element it was read from.
 */
class ParticleImpl implements Particle
{
  private int minOccurs;
  private int maxOccurs;
  private Term term;

  ParticleImpl(int minOccurs, int maxOccurs, Term term)
  {
    this.minOccurs = minOccurs;
    this.maxOccurs = maxOccurs;
    this.term = term;
  }

  /**
   * Both bounds default to 1; maxOccurs="unbounded" is -1.
   */
  ParticleImpl(Element e, Term term)
  {
    // So a particle whose element has neither attribute occurs exactly once.
    this(occurs(e, "minOccurs"), occurs(e, "maxOccurs"), term);
  }

  private static int occurs(Element e, String name)
  {
    String value = e.getAttribute(name);
    if (value.length() == 0)
      return 1;
    // 'unbounded' becomes -1. Any other text goes to Integer.parseInt, whose NumberFormatException
    // for, say, 'two' is not turned into a SchemaException here.
    return value.equals("unbounded") ? -1 : Integer.parseInt(value);
  }

  public int getMinOccurs()
  {
    return minOccurs;
  }

  public int getMaxOccurs()
  {
    return maxOccurs;
  }

  public Term getTerm()
  {
    return term;
  }
}
