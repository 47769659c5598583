package org.apache.tsik.xml.schema;

/**
 * A loaded schema: its global components by name.
 */
public interface Schema {
  /**
   * @return The type, or null when there is none.
   */
  public Type getType(String namespaceURI, String localName);

  /**
   * @return The global element declaration, or null when there is none.
   */
  public ElementDeclaration getElementDeclaration(String namespaceURI,
						  String localName);

  /**
   * @return The global attribute declaration, or null when there is none.
   */
  public AttributeDeclaration getAttributeDeclaration(String namespaceURI,
						      String localName);
}
