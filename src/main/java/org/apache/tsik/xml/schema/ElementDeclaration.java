/*
 * Gives an element's type and the declarations that may stand in for it.
 */
package org.apache.tsik.xml.schema;

import java.util.Set;

/**
 * An element declaration.
 */
public interface ElementDeclaration extends SchemaComponent, Term {
  public Type getType();

  /**
   * @return The declarations that may stand for this one, at any depth.
   */
  public Set getSubstitutionGroupMembers();
}
