/*
 * Gives an attribute's simple type and whether a use of it is required.
 */
package org.apache.tsik.xml.schema;

/**
 * An attribute declaration.
 */
public interface AttributeDeclaration extends SchemaComponent {
  /**
   * @return The type, or null when any value is valid.
   */
  public SimpleType getType();

  public boolean isRequired();
}
