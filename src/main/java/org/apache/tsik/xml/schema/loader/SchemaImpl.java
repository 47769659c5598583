/*
 * Builds a schema model from a namespace-aware DOM. Built-in types are made first, then each
 * top-level simpleType, complexType, element, attribute and attributeGroup child of the root is
 * wrapped in a component that registers itself by namespace and name, and finally each one is
 * looked up so its definition gets read. Every lookup by name, from the public Schema methods or
 * from a QName reference inside a definition, goes through one table per symbol space and reads an
 * unread component on demand, so a definition may refer to a component declared further down.
 */
package org.apache.tsik.xml.schema.loader;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.apache.tsik.xml.schema.Facet;
import org.apache.tsik.xml.schema.Schema;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A schema read from one schema document, with the built-in types. Every top-level component is
 * created and registered first; each definition is then read once, on its first lookup or in the
 * final pass, so that a base type is complete before a restriction copies it.
 */
class SchemaImpl implements Schema
{
  public static final String NS_XS = "http://www.w3.org/2000/10/XMLSchema";

  /**
   * Pattern text reused inside the QName and NCName lexical facets; it has no colon, so a QName
   * allows at most one colon, between two such parts.
   */
  private static final String NCNAME = "[\\p{L}_][\\p{L}\\p{M}\\p{Nd}._\\-\\u00B7]*";

  // indexed by symbol space: 1 types, 2 elements, 3 attributes, 4 attribute groups
  private HashMap[] spaces = { null, new HashMap(), new HashMap(), new HashMap(), new HashMap() };
  /**
   * Top-level components whose definitions are not yet read; built-ins are never added, so looking
   * one up returns it without reading anything.
   */
  private HashSet unread = new HashSet();
  private SimpleTypeImpl anySimpleType;
  /**
   * One facet object shared by most built-ins; the ws array, lexical and integer all put this same
   * object first.
   */
  private FacetImpl collapse;

  SchemaImpl(Document doc)
  {
    // Built-ins must be registered before any document component is created or read, so references
    // such as base='int' resolve.
    createBuiltins();
    Element root = doc.getDocumentElement();
    // Null when the root has no targetNamespace attribute; registration keys then begin with the
    // text null.
    String targetNamespace = getSchemaAttribute(root, "targetNamespace");
    List components = new ArrayList();
    // Only element children of the root are visited, and a top-level element of any other kind
    // gets no component.
    for (Element e = ops.firstElementChild(root); e != null; e = ops.nextElementSibling(e))
    {
      String name = e.getAttribute("name");
      if (ops.matchName(e, NS_XS, "simpleType"))
        components.add(new SimpleTypeImpl(e, targetNamespace, name, this));
      else if (ops.matchName(e, NS_XS, "complexType"))
        components.add(new ComplexTypeImpl(e, targetNamespace, name, this));
      else if (ops.matchName(e, NS_XS, "element"))
        components.add(new ElementDeclarationImpl(e, targetNamespace, name, (short) 2, this));
      else if (ops.matchName(e, NS_XS, "attribute"))
        components.add(new AttributeDeclarationImpl(e, targetNamespace, name, (short) 3, this));
      else if (ops.matchName(e, NS_XS, "attributeGroup"))
        components.add(new AttributeGroupImpl(e, targetNamespace, name, this));
    }
    // Filled only after every top-level component has been constructed and registered, so no
    // readDefinition runs before all names are known.
    unread.addAll(components);
    // Reads in document order, and lookup skips a component already read through an earlier
    // reference. For example, when size restricts small, reading size looks up small and reads it
    // first, and small's own turn here then does nothing.
    for (int i = 0; i < components.size(); i++)
      lookup((SchemaComponentImpl)components.get(i));
  }

  private void createBuiltins()
  {
    anySimpleType = new SimpleTypeImpl(this);
    collapse = new FacetImpl((short) 6, Short.valueOf((short) 3), this);
    Facet[] ws = { collapse };
    // string is the only atomic built-in here given no facets at all.
    atomic("string", null, ValueType.STRING, null, false, false, 2, false);
    atomic("boolean", null, ValueType.BOOLEAN, ws, false, false, 1, false);
    atomic("float", null, ValueType.FLOAT, ws, true, true, 1, true);
    atomic("double", null, ValueType.DOUBLE, ws, true, true, 1, true);
    atomic("decimal", null, ValueType.DECIMAL, ws, true, false, 2, true);
    atomic("timeDuration", null, ValueType.TIME_DURATION, ws, true, false, 2, false);
    // binary and recurringDuration have no value type until a restriction picks one
    atomic("recurringDuration", null, null, ws, true, false, 2, false);
    atomic("binary", null, null, ws, false, false, 2, false);
    atomic("uriReference", null, ValueType.URI_REFERENCE, ws, false, false, 2, false);
    // A QName is an optional prefix and colon followed by a local part, so both a:b and b fit.
    atomic("QName", null, ValueType.QNAME, lexical("(" + NCNAME + ":)?" + NCNAME), false, false, 2, false);
    atomic("Name", "string", ValueType.NAME, lexical("[\\p{L}_:][\\p{L}\\p{M}\\p{Nd}._:\\-\\u00B7]*"),
           false, false, 2, false);
    atomic("NCName", "string", ValueType.NCNAME, lexical(NCNAME), false, false, 2, false);
    atomic("NMTOKEN", "string", ValueType.NMTOKEN, lexical("[\\p{L}\\p{M}\\p{Nd}._:\\-\\u00B7]+"),
           false, false, 2, false);
    // Built directly with kind 4 and NMTOKEN in the base position, where atomic always passes kind
    // 2.
    new SimpleTypeImpl(NS_XS, "NMTOKENS", this, (short) 4, "NMTOKEN", null, null,
                       false, false, (short) 2, false);

    // integer must be registered here, since integer() looks its base up with getType, and each
    // integer-derived type below names a type created above it.
    atomic("integer", "decimal", ValueType.INTEGER, ws, true, false, 2, true);
    integer("nonPositiveInteger", "integer", null, "0");
    integer("negativeInteger", "nonPositiveInteger", null, "-1");
    integer("long", "integer", "-9223372036854775808", "9223372036854775807");
    integer("int", "long", "-2147483648", "2147483647");
    integer("short", "int", "-32768", "32767");
    integer("byte", "short", "-128", "127");
    integer("nonNegativeInteger", "integer", "0", null);
    integer("unsignedLong", "nonNegativeInteger", null, "18446744073709551615");
    integer("unsignedInt", "unsignedLong", null, "4294967295");
    integer("unsignedShort", "unsignedInt", null, "65535");
    integer("unsignedByte", "unsignedShort", null, "255");
    integer("positiveInteger", "nonNegativeInteger", "1", null);

    String[] times = { "timeInstant", "time", "date", "month", "year", "century",
                       "recurringDate", "recurringDay", "recurringMonth" };
    ValueType[] timeTypes = { ValueType.TIME_INSTANT, ValueType.TIME, ValueType.DATE,
                              ValueType.MONTH, ValueType.YEAR, ValueType.CENTURY,
                              ValueType.RECURRING_DATE, ValueType.RECURRING_DAY,
                              ValueType.RECURRING_MONTH };
    // Each name pairs with the value type at the same index, and all derive from
    // recurringDuration.
    for (int i = 0; i < times.length; i++)
      atomic(times[i], "recurringDuration", timeTypes[i], ws, true, false, 2, false);

    // The ur-type: mixed content of any elements, and any attributes
    ComplexTypeImpl anyType = new ComplexTypeImpl(null, NS_XS, "anyType", this);
    anyType.mixed = true;
    anyType.particle = new ParticleImpl(0, -1, new WildcardImpl(this));
    anyType.attributes.attributeWildcard = new WildcardImpl(this);
  }

  private void atomic(String name, String base, ValueType valueType, Facet[] facets,
                      boolean isOrdered, boolean isBounded, int cardinality, boolean isNumeric)
  {
    // Registration happens inside the constructor, so the new object needs no reference here.
    new SimpleTypeImpl(NS_XS, name, this, (short) 2, base, valueType, facets,
                       isOrdered, isBounded, (short) cardinality, isNumeric);
  }

  private Facet[] lexical(String pattern)
  {
    // The shared collapse facet comes first, then a kind-4 facet holding the pattern string.
    return new Facet[] { collapse, new FacetImpl((short) 4, pattern, this) };
  }

  private void integer(String name, String base, String min, String max)
  {
    // Bounds are parsed as BigInteger, so a bound beyond long, such as unsignedLong's upper one,
    // still fits; the lower bound becomes a kind-10 facet and the upper a kind-7 facet.
    List facets = new ArrayList();
    facets.add(collapse);
    if (min != null)
      facets.add(new FacetImpl((short) 10, new BigInteger(min), this));
    if (max != null)
      facets.add(new FacetImpl((short) 7, new BigInteger(max), this));
    // bounded, and so finite, when it or a base has a bound on each side
    SimpleTypeImpl baseType = (SimpleTypeImpl)getType(NS_XS, base);
    // Example: int gives both bounds itself, so it is bounded with cardinality 1; positiveInteger
    // gives only a lower bound and its base nonNegativeInteger was built with no upper bound, so
    // it gets cardinality 2.
    boolean isBounded = (min != null || baseType.getFacet((short) 10, true) != null) &&
      (max != null || baseType.getFacet((short) 7, true) != null);
    atomic(name, base, null, (Facet[])facets.toArray(new Facet[0]),
           true, isBounded, isBounded ? 1 : 2, true);
  }

  void register(short symbolSpace, SchemaComponentImpl component)
  {
    // Key is namespace, a space and local name; a null namespace becomes the text null, which
    // still matches a lookup with a null namespace, as in null g. A second registration with the
    // same key replaces the first in the map.
    spaces[symbolSpace].put(component.namespaceURI + ' ' + component.localName, component);
  }

  private SchemaComponentImpl lookup(int symbolSpace, String namespaceURI, String localName)
  {
    // An unknown key yields null, which the other lookup hands back unread, so a missing name
    // gives null rather than an exception.
    return lookup((SchemaComponentImpl)spaces[symbolSpace].get(namespaceURI + ' ' + localName));
  }

  private SchemaComponentImpl lookup(SchemaComponentImpl component)
  {
    // Removed before it is read, so that a definition that refers to itself finds it
    if (unread.remove(component))
      component.readDefinition();
    return component;
  }

  /**
   * Resolves the prefix of a QName in the scope of the element that holds it; no prefix means
   * the default namespace.
   */
  private SchemaComponentImpl lookup(int symbolSpace, Element e, String qname)
  {
    // Example: t:size splits into prefix t and local name size; with no colon, indexOf gives -1,
    // so substring(0) keeps the whole name and the prefix is null.
    int colon = qname.indexOf(':');
    String prefix = colon < 0 ? null : qname.substring(0, colon);
    // The prefix is resolved from the declarations in scope at e, so one QName text can name
    // different namespaces in different elements.
    return lookup(symbolSpace, e.lookupNamespaceURI(prefix), qname.substring(colon + 1));
  }

  //
  // Schema interface
  //

  public TypeImpl getType(String namespaceURI, String localName)
  {
    return (TypeImpl)lookup(1, namespaceURI, localName);
  }

  public ElementDeclarationImpl getElementDeclaration(String namespaceURI, String localName)
  {
    return (ElementDeclarationImpl)lookup(2, namespaceURI, localName);
  }

  public AttributeDeclarationImpl getAttributeDeclaration(String namespaceURI, String localName)
  {
    return (AttributeDeclarationImpl)lookup(3, namespaceURI, localName);
  }

  //
  // References from schema documents
  //

  TypeImpl getType(Element e, String qname)
  {
    return (TypeImpl)lookup(1, e, qname);
  }

  ElementDeclarationImpl getElementDeclaration(Element e, String qname)
  {
    return (ElementDeclarationImpl)lookup(2, e, qname);
  }

  AttributeDeclarationImpl getAttributeDeclaration(Element e, String qname)
  {
    return (AttributeDeclarationImpl)lookup(3, e, qname);
  }

  AttributeGroupImpl getAttributeGroup(Element e, String qname)
  {
    return (AttributeGroupImpl)lookup(4, e, qname);
  }

  SimpleTypeImpl getAnySimpleType()
  {
    return anySimpleType;
  }

  /**
   * @return The attribute of the schema element, or null when it is absent.
   */
  String getSchemaAttribute(Element e, String name)
  {
    // Always reads the document's root element, whichever element e is; e only supplies the
    // document.
    Element root = e.getOwnerDocument().getDocumentElement();
    return root.hasAttribute(name) ? root.getAttribute(name) : null;
  }

  /**
   * @return The namespace of a local declaration: the target namespace when its form, or else
   * the schema's default for it, is qualified.
   */
  String getLocalNamespaceURI(Element e, String formDefault)
  {
    // An explicit form attribute wins over the schema-wide default named by formDefault. Example:
    // with elementFormDefault='qualified' on the root and no form, a local element gets the target
    // namespace; any other value, or none, gives null.
    String form = e.hasAttribute("form") ? e.getAttribute("form") : getSchemaAttribute(e, formDefault);
    return "qualified".equals(form) ? getSchemaAttribute(e, "targetNamespace") : null;
  }
}
