/*
 * Fills an attribute declaration from its schema element in readDefinition. It either copies name
 * and type from the referenced global declaration, or resolves a named simple type, or reads an
 * inline one.
 */
package org.apache.tsik.xml.schema.loader;

import org.apache.tsik.xml.schema.AttributeDeclaration;
import org.apache.tsik.xml.schema.SimpleType;
import org.w3c.dom.Element;

/**
 * Attribute declaration: a name and a simple type, or a reference to a global declaration.
 */
class AttributeDeclarationImpl extends SchemaComponentImpl
  implements AttributeDeclaration
{
  /**
   * Stays null when the declaration has neither a type attribute nor a simpleType child.
   */
  private SimpleTypeImpl type;
  private boolean required;

  AttributeDeclarationImpl(Element declaration, String namespaceURI, String localName,
                           short symbolSpace, SchemaImpl schema)
  {
    super(declaration, namespaceURI, localName, symbolSpace, schema);
  }

  public SimpleType getType()
  {
    return type;
  }

  public boolean isRequired()
  {
    return required;
  }

  void readDefinition()
  {
    required = "required".equals(declaration.getAttribute("use"));
    String ref = declaration.getAttribute("ref");
    if (ref.length() > 0)
    {
      // A reference takes the global declaration's name and type, and keeps its own use
      AttributeDeclarationImpl global = schema.getAttributeDeclaration(declaration, ref);
      // error always throws, so global is not null past this check.
      if (global == null)
        error(null, "attribute not found", declaration, "ref");
      namespaceURI = global.namespaceURI;
      localName = global.localName;
      type = global.type;
      return;
    }
    Element e = ops.firstElementChild(declaration);
    if (ops.matchName(e, SchemaImpl.NS_XS, "annotation"))
      e = ops.nextElementSibling(e);
    String typeRef = declaration.getAttribute("type");
    if (typeRef.length() > 0)
    {
      TypeImpl simpleType = schema.getType(declaration, typeRef);
      // A type that is missing fails this test just as a complex one does, so the cast below only
      // ever meets a SimpleTypeImpl.
      if (!(simpleType instanceof SimpleTypeImpl))
        error(null, "must reference simpleType", declaration, "type");
      type = (SimpleTypeImpl)simpleType;
    }
    else if (ops.matchName(e, SchemaImpl.NS_XS, "simpleType"))
    {
      // An inline type is anonymous, with null namespace and name, and is read at once.
      type = new SimpleTypeImpl(e, null, null, schema);
      type.readDefinition();
    }
  }
}
