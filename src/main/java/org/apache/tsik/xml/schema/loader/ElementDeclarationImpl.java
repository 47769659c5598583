/*
 * Reads an element declaration. It first joins the substitution group named by substitutionGroup.
 * It then takes its type from the type attribute, an inline complex or simple type, or anyType.
 * Each head's members set grows as later declarations name it.
 */
package org.apache.tsik.xml.schema.loader;

import java.util.HashSet;
import java.util.Set;

import org.apache.tsik.xml.schema.ElementDeclaration;
import org.apache.tsik.xml.schema.Type;
import org.w3c.dom.Element;

/**
 * Element declaration: a name, its type, and the members of its substitution group.
 */
class ElementDeclarationImpl extends SchemaComponentImpl
  implements ElementDeclaration
{
  private TypeImpl type;
  private ElementDeclarationImpl head;
  /**
   * Every declaration that names this one as its head, either directly or through a chain of
   * heads.
   */
  private Set members = new HashSet();

  ElementDeclarationImpl(Element declaration, String namespaceURI, String localName,
                         short symbolSpace, SchemaImpl schema)
  {
    super(declaration, namespaceURI, localName, symbolSpace, schema);
  }

  public short getTermType()
  {
    return TT_ELEMENT;
  }

  public Type getType()
  {
    return type;
  }

  public Set getSubstitutionGroupMembers()
  {
    return members;
  }

  void readDefinition()
  {
    // The head is known before the type is read, since the type may lead to this group's members
    String ref = declaration.getAttribute("substitutionGroup");
    if (ref.length() > 0)
    {
      head = schema.getElementDeclaration(declaration, ref);
      if (head == null)
        error(null, "element not found", declaration, "substitutionGroup");
      // The walk follows h.head, which is set only once h has been read. So if C is in B's group
      // and B is in A's, C reaches A.members only when B was read first.
      for (ElementDeclarationImpl h = head; h != null; h = h.head)
        h.members.add(this);
    }

    ref = declaration.getAttribute("type");
    Element e = ops.firstElementChild(declaration);
    if (ops.matchName(e, SchemaImpl.NS_XS, "annotation"))
      e = ops.nextElementSibling(e);
    // A type attribute takes precedence over an inline type child.
    if (ref.length() > 0)
    {
      type = schema.getType(declaration, ref);
      if (type == null)
        error(null, "type not found", declaration, "type");
    }
    else if (ops.matchName(e, SchemaImpl.NS_XS, "complexType"))
    {
      type = new ComplexTypeImpl(e, null, null, schema);
      type.readDefinition();
    }
    else if (ops.matchName(e, SchemaImpl.NS_XS, "simpleType"))
    {
      type = new SimpleTypeImpl(e, null, null, schema);
      type.readDefinition();
    }
    else
      type = schema.getType(SchemaImpl.NS_XS, "anyType");
  }
}
