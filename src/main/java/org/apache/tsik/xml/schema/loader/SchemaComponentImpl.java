/*
 * Holds the namespace and local name shared by named schema components and puts each one into its
 * schema's symbol table from the constructor, leaving each subclass to fill in its definition
 * later through readDefinition.
 */
package org.apache.tsik.xml.schema.loader;

import org.apache.tsik.xml.schema.SchemaComponent;
import org.w3c.dom.Element;

/**
 * A component with a name. A named one is registered in its schema under symbolSpace (1 types,
 * 2 elements, 3 attributes, 4 attribute groups) as soon as it is created, so that references
 * find it before its definition is read; 0 registers nothing.
 */
abstract class SchemaComponentImpl extends SchemaComponentBase
  implements SchemaComponent
{
  protected String namespaceURI;
  protected String localName;

  SchemaComponentImpl(Element declaration, String namespaceURI, String localName,
                      short symbolSpace, SchemaImpl schema)
  {
    super(declaration, schema);
    this.namespaceURI = namespaceURI;
    this.localName = localName;
    if (localName != null && symbolSpace != 0)
      schema.register(symbolSpace, this);
  }

  public String getNamespaceURI()
  {
    return namespaceURI;
  }

  public String getLocalName()
  {
    return localName;
  }

  /**
   * Called at most once per top-level component, by SchemaImpl's lookup, and only after every
   * top-level component of the document exists.
   */
  abstract void readDefinition();
}
