/*
 * Reads a complex type from its schema element. It first reads the mixed flag. It then builds a
 * model group when the first non-annotation child is a sequence, choice or all. The remaining
 * children are read as attributes, and the attribute accessors delegate to an internal
 * AttributeGroupImpl.
 */
package org.apache.tsik.xml.schema.loader;

import java.util.List;

import org.apache.tsik.xml.schema.ComplexType;
import org.apache.tsik.xml.schema.Particle;
import org.apache.tsik.xml.schema.Wildcard;
import org.w3c.dom.Element;

/**
 * Complex type: an optional sequence, choice or all group, then its attributes. Its base type is
 * the ur-type anyType.
 */
class ComplexTypeImpl extends TypeImpl implements ComplexType
{
  ParticleImpl particle;
  boolean mixed;
  // the attribute children, read by the routine that attribute groups use
  AttributeGroupImpl attributes;

  ComplexTypeImpl(Element declaration, String namespaceURI,
                  String localName, SchemaImpl schema)
  {
    super(declaration, namespaceURI, localName, schema);
    // anyType is registered by now, so it becomes its own base
    baseType = schema.getType(SchemaImpl.NS_XS, "anyType");
    // A nameless group on the same element, used only as the holder that readAttributes fills.
    attributes = new AttributeGroupImpl(declaration, null, null, schema);
  }

  public boolean isComplexType()
  {
    return true;
  }

  public Particle getParticle()
  {
    return particle;
  }

  public boolean isMixed()
  {
    return mixed;
  }

  public List getAttributeDeclarations()
  {
    return attributes.attributeDeclarations;
  }

  public Wildcard getAttributeWildcard()
  {
    return attributes.attributeWildcard;
  }

  void readDefinition()
  {
    // Only the exact text 'true' sets mixed.
    mixed = "true".equals(declaration.getAttribute("mixed"));
    Element e = ops.firstElementChild(declaration);
    if (ops.matchName(e, SchemaImpl.NS_XS, "annotation"))
      e = ops.nextElementSibling(e);
    if (e != null && ModelGroupImpl.compositorOf(e) != 0)
    {
      // The particle takes its minOccurs and maxOccurs from the group element itself.
      particle = new ParticleImpl(e, new ModelGroupImpl(e, schema));
      e = ops.nextElementSibling(e);
    }
    attributes.readAttributes(e);
  }
}
