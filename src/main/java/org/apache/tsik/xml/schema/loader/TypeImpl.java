/*
 * Abstract base for schema types: passes the declaration, names and schema to SchemaComponentImpl
 * with kind code 1, holds the base type that subclasses set, and answers false to both simple and
 * complex checks unless overridden.
 */
package org.apache.tsik.xml.schema.loader;

import org.apache.tsik.xml.schema.Type;
import org.w3c.dom.Element;

abstract class TypeImpl extends SchemaComponentImpl implements Type
{
  protected Type baseType;

  TypeImpl(Element declaration, String namespaceURI, String localName,
           SchemaImpl schema)
  {
    super(declaration, namespaceURI, localName, (short) 1, schema);
  }

  //
  // Type interface
  //

  public boolean isSimpleType()
  {
    return false;
  }

  public boolean isComplexType()
  {
    return false;
  }

  public Type getBaseType()
  {
    return baseType;
  }
}
