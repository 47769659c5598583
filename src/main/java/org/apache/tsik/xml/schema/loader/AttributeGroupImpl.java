/*
 * Collects attribute declarations and one combined attribute wildcard, both for named groups and
 * for complex types. Complex types call readAttributes on the children that follow their content
 * model. A referenced group contributes its lists as they stand, so nested groups flatten into one
 * list.
 */
package org.apache.tsik.xml.schema.loader;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * A named attribute group, or the attributes of a complex type: attribute declarations and an
 * attribute wildcard.
 */
class AttributeGroupImpl extends SchemaComponentImpl
{
  /**
   * Package-visible, so ComplexTypeImpl and other groups read these fields directly.
   */
  List attributeDeclarations = new ArrayList();
  WildcardImpl attributeWildcard;

  AttributeGroupImpl(Element declaration, String namespaceURI,
                     String localName, SchemaImpl schema)
  {
    super(declaration, namespaceURI, localName, (short) 4, schema);
  }

  void readDefinition()
  {
    Element e = ops.firstElementChild(declaration);
    if (ops.matchName(e, SchemaImpl.NS_XS, "annotation"))
      e = ops.nextElementSibling(e);
    readAttributes(e);
  }

  /**
   * Reads attribute, attributeGroup and anyAttribute elements from e on. The wildcard is the own
   * anyAttribute, narrowed by the wildcard of each group; when only groups bring wildcards, it
   * starts as one that admits any namespace.
   */
  void readAttributes(Element e)
  {
    // Group wildcards are combined only after the loop, so an anyAttribute that comes after the
    // groups still starts the intersection.
    List groupWildcards = new ArrayList();
    for (; e != null; e = ops.nextElementSibling(e))
    {
      if (ops.matchName(e, SchemaImpl.NS_XS, "attribute"))
      {
        AttributeDeclarationImpl decl = new AttributeDeclarationImpl(e,
          schema.getLocalNamespaceURI(e, "attributeFormDefault"), e.getAttribute("name"),
          (short) 0, schema);
        decl.readDefinition();
        attributeDeclarations.add(decl);
      }
      else if (ops.matchName(e, SchemaImpl.NS_XS, "attributeGroup"))
      {
        AttributeGroupImpl group = schema.getAttributeGroup(e, e.getAttribute("ref"));
        if (group == null)
          error(null, "attributeGroup not found", e, "ref");
        // The group's declaration objects are shared, not copied.
        attributeDeclarations.addAll(group.attributeDeclarations);
        if (group.attributeWildcard != null)
          groupWildcards.add(group.attributeWildcard);
      }
      else if (ops.matchName(e, SchemaImpl.NS_XS, "anyAttribute"))
      {
        attributeWildcard = new WildcardImpl(e, schema);
        attributeWildcard.readDefinition();
      }
    }
    // With no own anyAttribute, group wildcards A and B give any ∩ A ∩ B; with neither an
    // anyAttribute nor a group wildcard, attributeWildcard stays null.
    for (int i = 0; i < groupWildcards.size(); i++)
    {
      if (attributeWildcard == null)
        attributeWildcard = new WildcardImpl(schema);
      attributeWildcard.intersectNamespaceConstraint((WildcardImpl)groupWildcards.get(i));
    }
  }
}
