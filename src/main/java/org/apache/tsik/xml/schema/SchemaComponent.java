package org.apache.tsik.xml.schema;

/**
 * A named or anonymous component of a schema.
 */
public interface SchemaComponent {
  /**
   * @return The target namespace, or null for none.
   */
  public String getNamespaceURI();

  /**
   * @return The name, or null for an anonymous component.
   */
  public String getLocalName();
}
