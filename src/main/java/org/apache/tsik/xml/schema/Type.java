/*
 * Common supertype of simple and complex types; ComplexTypeImpl always gives anyType as its base.
 */
package org.apache.tsik.xml.schema;

/**
 * A simple or complex type definition.
 */
public interface Type extends SchemaComponent {
  public boolean isSimpleType();

  public boolean isComplexType();

  /**
   * @return The type this one is derived from.
   */
  public Type getBaseType();
}
