/*
 * Describes a complex type's content: an optional particle, a mixed flag, attribute declarations
 * and an optional attribute wildcard.
 */
package org.apache.tsik.xml.schema;

import java.util.List;

/**
 * A complex type definition.
 */
public interface ComplexType extends Type {
  /**
   * @return The content model, or null for empty content.
   */
  public Particle getParticle();

  public boolean isMixed();

  /**
   * @return The {@link AttributeDeclaration}s of this type.
   */
  public List getAttributeDeclarations();

  /**
   * @return The attribute wildcard, or null.
   */
  public Wildcard getAttributeWildcard();
}
