/*
 * Models an XML Schema simple type in one of three varieties: atomic (2), union (3) or list (4). A
 * type is either built in, through the long constructor from a name, value type and facet array,
 * or read from a schema element by readDefinition. readDefinition dispatches to restriction, list
 * or union parsing, and each of those fills the same fields. Restrictions copy their base's
 * properties and add facets, lists keep an item type, and unions keep an ordered member array. At
 * run time valueOf turns text into a value by normalizing whitespace, parsing through the
 * ValueType or the item and member types, and then validating against facets up the base chain;
 * toString goes the other way.
 */
package org.apache.tsik.xml.schema.loader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.tsik.xml.schema.Facet;
import org.apache.tsik.xml.schema.SimpleType;
import org.apache.tsik.xml.schema.Type;
import org.w3c.dom.Element;

class SimpleTypeImpl extends TypeImpl implements SimpleType
{

  /**
   * Variety code: 2 atomic, 3 union, 4 list. The switches in valueOf and toString depend on it,
   * and any other value makes valueOf throw an Error.
   */
  private short variety;
  private boolean isOrdered;
  private boolean isBounded;
  private boolean isNumeric;
  /**
   * Set to 1 or 2 by the parsing methods below, or copied from the base in a restriction.
   */
  private short cardinality;

  /**
   * For atomic types, the built-in type at the root of the derivation; a primitive built-in points
   * to itself.
   */
  private SimpleTypeImpl primitiveType;
  private SimpleTypeImpl itemType;
  private SimpleTypeImpl[] memberTypes;
  private ValueType valueType;

  /**
   * Holds only facets declared directly on this type, or is null when there are none; base-type
   * facets are reached through getFacet and validate, not copied here.
   */
  private List facets;

  //
  // Created during schema load
  //

  SimpleTypeImpl(Element declaration, String namespaceURI,
                 String localName, SchemaImpl schema)
  {
    // All derived fields stay at their defaults until readDefinition parses the declaration.
    super(declaration, namespaceURI, localName, schema);
  }

  //
  // Create anyType instance
  //

  SimpleTypeImpl(SchemaImpl schema)
  {
    // Nothing but the schema is set, so variety is 0 and valueOf on this instance throws an Error.
    super(null, null, null, schema);
  }

  //
  // Create built-in type
  //

  SimpleTypeImpl(String namespaceURI, String localName,
                 SchemaImpl schema, short variety,
                 String baseOrItemTypeName, ValueType valueType,
                 Facet[] facets,
                 boolean isOrdered, boolean isBounded,
                 short cardinality, boolean isNumeric)
  {
    super(null, namespaceURI, localName, schema);
    this.variety = variety;
    this.valueType = valueType;
    this.isOrdered = isOrdered;
    this.isBounded = isBounded;
    this.cardinality = cardinality;
    this.isNumeric = isNumeric;
    // Copying into a list lets getFacet and validate read built-in and parsed facets the same way.
    if (facets != null)
    {
      this.facets = new ArrayList();
      for (int i = 0; i < facets.length; i++)
        this.facets.add(facets[i]);
    }

    // variety 4: list, variety 2: atomic
    if (variety == 4)
    {
      // The item type is looked up by name, so it must already be registered before this list type
      // is built; the valueType argument is then replaced by LIST.
      itemType = getBuiltinSimpleType(baseOrItemTypeName);
      baseType = schema.getAnySimpleType();
      this.valueType = ValueType.LIST;
    }
    else if (variety == 2)
    {
      // A null base name marks a primitive: its base is anySimpleType and it is its own primitive
      // type.
      if (baseOrItemTypeName == null)
      {
        baseType = schema.getAnySimpleType();
        primitiveType = this;
      }
      else
      {
        // The named base must already exist; the new type inherits its primitive type and, when
        // null was passed, its value type, e.g. a base holding INTEGER gives this type INTEGER.
        SimpleTypeImpl base = getBuiltinSimpleType(baseOrItemTypeName);
        baseType = base;
        primitiveType = base.primitiveType;
        if (this.valueType == null)
          this.valueType = base.valueType;
      }
    }
  }

  /**
   * Looks the name up in the NS_XS namespace and throws Error when it is absent, so built-ins must
   * be created after the types they name.
   */
  private SimpleTypeImpl getBuiltinSimpleType(String name)
  {
    Type type = schema.getType(schema.NS_XS, name);
    if (type == null)
      throw new Error(); // internal error
    return (SimpleTypeImpl)type;
  }

  //
  // SchemaComponent interface
  //

  public boolean isSimpleType()
  {
    return true;
  }

  //
  // SimpleType interface
  //

  public short getVariety()
  {
    return variety;
  }

  public SimpleType getPrimitiveTypeDefinition()
  {
    return primitiveType;
  }

  public SimpleType getItemTypeDefinition()
  {
    return itemType;
  }

  public SimpleType[] getMemberTypeDefinitions()
  {
    // Null unless this type is a union or a restriction that copied its members from one.
    return memberTypes;
  }

  public boolean isOrdered()
  {
    return isOrdered;
  }

  public boolean isBounded()
  {
    return isBounded;
  }

  public boolean isNumeric()
  {
    return isNumeric;
  }

  public short getCardinality()
  {
    return cardinality;
  }

  ValueType getValueType()
  {
    return valueType;
  }

  //
  // Facet management
  //

  public Iterator getFacets()
  {
    // Returns null rather than an empty iterator when no facets are declared here, and never
    // includes inherited facets.
    return facets != null ? facets.iterator() : null;
  }

  /**
   * Searches this type's own facets first, so a facet redeclared in a restriction hides the
   * base's; with recurse set, the search then moves to the base and stops at anySimpleType.
   * Example: if only the base declares facet type 6, getFacet(6, true) returns the base's facet
   * and getFacet(6, false) returns null.
   */
  public Facet getFacet(short facetType, boolean recurse)
  {
    if (facets != null)
    {
      int len = facets.size();
      for (int i = 0; i < len; i++)
      {
        FacetImpl facet = (FacetImpl)facets.get(i);
        if (facet != null && facet.getType() == facetType)
          return facet;
      }
    }

    if (recurse && baseType != schema.getAnySimpleType())
      return ((SimpleTypeImpl)baseType).getFacet(facetType, true);
    else
      return null;
  }

  //
  // Value management
  //
  public String toString(Object value)
  {
    // Lists and unions have no ValueType of their own to print with.
    if (variety == 4)
    {
      // Items are printed by the item type and joined by single spaces with none at the end, so a
      // list holding 1 and 2 prints as "1 2".
      StringBuffer sb = new StringBuffer();
      for (Iterator it = ((List)value).iterator(); it.hasNext(); )
        sb.append(itemType.toString(it.next())).append(it.hasNext() ? " " : "");
      return sb.toString();
    }
    if (variety == 3)
    {
      // The first member whose printed form parses back to the value prints it.
      for (int i = 0; i < memberTypes.length; i++)
      {
        // A member that throws while printing or re-parsing is skipped; when no member
        // round-trips, control falls through to the valueType line below.
        try {
          String data = memberTypes[i].toString(value);
          // The re-parse validates, so a member whose facets reject the printed text is not
          // chosen.
          if (memberTypes[i].valueOf(data, true).equals(value))
            return data;
        } catch (Exception e) {
        }
      }
    }
    return valueType.toString(value);
  }

  public Object uncheckedValueOf(String data)
    throws Exception
  {
    // Skips facet validation, but whitespace normalization and lexical parsing still apply.
    return valueOf(data, false);
  }

  public Object valueOf(String data)
    throws Exception
  {
    try
    {
      // Parses and checks facets; both parse and facet failures reach the caller as exceptions.
      return valueOf(data, true);
    }
    catch (Exception e)
    {
      throw e;
    }
  }

  /**
   * Shared parser behind both public methods; list and union types pass the validate flag on to
   * their item and member types.
   */
  private Object valueOf(String data, boolean validate)
    throws Exception
  {
    switch (variety)
    {
      case 2:
      {
        if (valueType == null)
          error(null, "abstract base type cannot be used directly");
        // whiteSpace facet: 2 replaces, 3 collapses
        Facet facet = getFacet((short) 6, true);
        if (facet != null)
        {
          switch (((Number)facet.getValue()).shortValue())
          {
            case 2:
              data = ops.replaceWhiteSpace(data);
              break;
            case 3:
              data = ops.collapseWhiteSpace(data);
              break;
            // Any other value leaves the text unchanged.
            default:
              break;
          }
        }
        // data now holds the normalized text, which is also what validate passes to lexical
        // facets.
        Object value = valueType.valueOf(data);
        if (validate)
          validate(data, value);
        return value;
      }

      case 3:
      {
        // Members are tried in declaration order, and the first one that parses (and, when
        // validating, also passes this union's own facets) wins. With a member holding INTEGER
        // listed before one holding STRING, "12" yields a BigInteger and "ab" a String.
        Exception lastException = null;
        for (int i = 0; i < memberTypes.length; i++)
        {
          try {
            Object value = memberTypes[i].valueOf(data, validate);
            if (validate)
              validate(data, value);
            return value;
          } catch (Exception e) {
            // A failing member only records its exception, so the one thrown at the end comes from
            // the last member tried.
            lastException = e;
          }
        }
        // If we get here, we encountered an exception
        throw lastException;
      }

      case 4:
      {
        // Splitting on space, tab, newline and carriage return means runs of whitespace produce no
        // empty items, and empty text gives an empty list.
        StringTokenizer tokens = new StringTokenizer(data, " \t\n\r");
        ArrayList list = new ArrayList();
        while (tokens.hasMoreTokens())
          list.add(itemType.valueOf(tokens.nextToken(), validate));
        // The whole list is checked against the list type's facets only after every item has
        // parsed.
        if (validate)
          validate(data, list);
        return list;
      }

      default:
        throw new Error(); // internal error
    }
  }

  /**
   * Checks ancestors first, recursing up to but not including anySimpleType, then this type's own
   * facets, so a value must satisfy every facet along the derivation; the first facet that throws
   * ends the check.
   */
  private void validate(String data, Object value)
    throws Exception
  {
    if (baseType != schema.getAnySimpleType())
      ((SimpleTypeImpl)baseType).validate(data, value);

    if (facets != null)
    {
      int len = facets.size();
      for (int i = 0; i < len; i++)
      {
        FacetImpl facet = (FacetImpl)facets.get(i);
        facet.validate(data, value);
      }
    }
  }

  //
  // TypeImpl extensions
  //

  void readDefinition()
  {
    // Check for embedded annotation
    Element e = ops.firstElementChild(declaration);
    if (ops.matchName(e, schema.NS_XS, "annotation"))
      e = ops.nextElementSibling(e);
    // Only the first element after an optional annotation decides the variety; if it is not
    // restriction, list or union, the fields keep their defaults.
    if (ops.matchName(e, schema.NS_XS, "restriction"))
      parseRestriction(e);
    else if (ops.matchName(e, schema.NS_XS, "list"))
      parseList(e);
    else if (ops.matchName(e, schema.NS_XS, "union"))
      parseUnion(e);
  }

  //
  // restriction parsing
  //

  private void parseRestriction(Element e)
  {
    SimpleTypeImpl sbase = null;
    // The base attribute and a nested simpleType exclude each other, and one of them is required.
    String typeRef = e.getAttribute("base");
    if (typeRef.length() > 0)
      sbase = getSimpleType(e, typeRef);

    e = ops.firstElementChild(e);
    if (e != null && ops.matchName(e, schema.NS_XS, "annotation"))
      e = ops.nextElementSibling(e);
    if (e != null && ops.matchName(e, schema.NS_XS, "simpleType"))
    {
      if (sbase != null)
        error(null, "simpleType cannot have base and nested simpleType", e);
      // The anonymous base is parsed at once because its properties are copied in the next step.
      sbase = new SimpleTypeImpl(e, null, null, schema);
      sbase.readDefinition();
      e = ops.nextElementSibling(e);
    }
    else if (sbase == null)
      error(null, "simpleType must have base or nested simpleType", e);
    // e now points at the first facet candidate after any annotation and nested type, or is null.
    parseRestriction(e, sbase);
  }

  /**
   * Copies every property from sbase first, so a restriction keeps its base's variety, item or
   * member types and value type, then adds facets and may raise boundedness. baseType must be
   * assigned before the facet loop, because parseFacet looks up facets on it.
   */
  void parseRestriction(Element e, SimpleTypeImpl sbase)
  {
    baseType = sbase;
    variety = sbase.variety;
    isOrdered = sbase.isOrdered;
    isBounded = sbase.isBounded;
    isNumeric = sbase.isNumeric;
    cardinality = sbase.cardinality;
    itemType = sbase.itemType;
    memberTypes = sbase.memberTypes;
    primitiveType = sbase.primitiveType;
    valueType = sbase.valueType;

    // A restriction of the XS "binary" type must pick an encoding. The first sibling named
    // encoding sets valueType to hex or base64 and ends the scan; any other value, or no encoding
    // element, is an error.
    boolean needEncoding =
      sbase.localName != null && sbase.localName.equals("binary") &&
      schema.NS_XS.equals(sbase.namespaceURI);
    if (needEncoding)
    {
      Element e2 = e;
      while (e2 != null)
      {
        if (!ops.matchName(e2, schema.NS_XS, "encoding"))
        {
          e2 = ops.nextElementSibling(e2);
          continue;
        }
        String encoding = e2.getAttribute("value");
        if (encoding.equals("hex"))
        valueType = ValueType.BINARY_HEX;
        else if (encoding.equals("base64"))
        valueType = ValueType.BINARY_BASE64;
        else
        error(null, "invalid encoding", e2, "value");
        needEncoding = false;
        break;
      }
      if (needEncoding)
        error(null, "binary restriction must have encoding facet", e);
    }

    // Every remaining XS-namespace sibling is offered to parseFacet; elements it returns null for
    // are not stored.
    while (e != null)
    {
      if (schema.NS_XS.equals(ops.getNamespaceURI(e)))
      {
        FacetImpl facet = parseFacet(e);
        if (facet != null)
        {
          if (facets == null)
            facets = new ArrayList();
          facets.add(facet);
        }
      }
      e = ops.nextElementSibling(e);
    }

    // bind is called only once all of this type's facets have been collected.
    if (facets != null)
    {
      int len = facets.size();
      for (int i = 0; i < len; i++)
      {
        FacetImpl facet = (FacetImpl)facets.get(i);
        facet.bind();
      }
    }

    // Boundedness uses facets found anywhere up the base chain. An atomic type needs one of facet
    // types 9 or 10 plus one of 7 or 8, and a list needs facet 1 or both 2 and 3; then isBounded
    // becomes true and cardinality 1. Otherwise the values copied from the base stay.
    switch (variety)
    {
      case 2:
      {
        if ((getFacet((short) 9, true) != null ||
             getFacet((short) 10, true) != null) &&
            (getFacet((short) 7, true) != null ||
             getFacet((short) 8, true) != null))
        {
          isBounded = true;
          cardinality = 1;
        }
        break;
      }

      case 4:
      {
        if (getFacet((short) 1, true) != null ||
            (getFacet((short) 2, true) != null &&
             getFacet((short) 3, true) != null))
        {
          isBounded = true;
          cardinality = 1;
        }
        break;
      }

      default:
        break;
    }
  }

  //
  // list parsing
  //

  private void parseList(Element e)
  {
    // The itemType attribute and a nested simpleType exclude each other, and one must be present.
    String typeRef = e.getAttribute("itemType");
    if (typeRef.length() > 0)
      itemType = getSimpleType(e, typeRef);

    e = ops.firstElementChild(e);
    if (e != null && ops.matchName(e, schema.NS_XS, "annotation"))
      e = ops.nextElementSibling(e);
    if (e != null && ops.matchName(e, schema.NS_XS, "simpleType"))
    {
      if (itemType != null)
        error(null, "list type cannot have itemType and nested simpleType", e);
      itemType = new SimpleTypeImpl(e, null, null, schema);
      itemType.readDefinition();
    }
    else if (itemType == null)
      error(null, "list type must have itemType or nested simpleType");

    // Only lists of lists are rejected; a union can be an item type.
    if (itemType.variety == 4)
      error(null, "item type of list cannot be list");

    // A list always derives directly from anySimpleType, with LIST values and cardinality 2, and
    // gets no facets here.
    baseType = schema.getAnySimpleType();
    valueType = ValueType.LIST;
    variety = 4;
    cardinality = 2;

    // Specify whiteSpace facet? No
  }

  //
  // union parsing
  //

  private void parseUnion(Element e)
  {
    // Member order is kept: types named in memberTypes come first, in attribute order, then nested
    // simpleTypes in document order; valueOf tries them in that order.
    ArrayList members = new ArrayList();

    String membersAttr = e.getAttribute("memberTypes");
    if (membersAttr.length() > 0)
    {
      StringTokenizer memberTokens =
        new StringTokenizer(membersAttr, " \t\n\r");
      while (memberTokens.hasMoreTokens())
      {
        String typeRef = memberTokens.nextToken();
        members.add(getSimpleType(e, typeRef));
      }
    }

    e = ops.firstElementChild(e);
    if (e != null && ops.matchName(e, schema.NS_XS, "annotation"))
      e = ops.nextElementSibling(e);
    while (e != null)
    {
      // Unlike restriction and list, every simpleType child is taken, not just the first.
      if (ops.matchName(e, schema.NS_XS, "simpleType"))
      {
        SimpleTypeImpl type = new SimpleTypeImpl(e, null, null, schema);
        type.readDefinition();
        members.add(type);
      }
      e = ops.nextElementSibling(e);
    }

    if (members.size() == 0)
      error(null, "union type must have memberTypes or nested simpleType");

    memberTypes = new SimpleTypeImpl[members.size()];
    members.toArray(memberTypes);

    baseType = schema.getAnySimpleType();
    variety = 3;
    cardinality = 2;

    // Cardinality 1 needs every member at 1 and numeric needs every member numeric, while bounded
    // and ordered also need a common ancestor below anySimpleType. Once no common ancestor is
    // found it stays null for the rest of the loop, and a single-member union has that member as
    // its ancestor.
    Type commonAncestor = memberTypes[0];
    boolean allFinite = true;
    boolean allBounded = true;
    boolean allOrdered = true;
    boolean allNumeric = true;
    for (int i = 0; i < memberTypes.length; i++)
    {
      SimpleType type = memberTypes[i];

      if (i > 0 && commonAncestor != null)
        commonAncestor = getCommonAncestor(commonAncestor, type);

      if (type.getCardinality() != 1)
        allFinite = false;
      if (!type.isBounded())
        allBounded = false;
      if (!type.isOrdered())
        allOrdered = false;
      if (!type.isNumeric())
        allNumeric = false;
    }

    if (allFinite)
      cardinality = 1;
    if (allBounded && commonAncestor != null)
      isBounded = true;
    if (allOrdered && commonAncestor != null)
      isOrdered = true;
    if (allNumeric)
      isNumeric = true;

    // Specify whiteSpace facet? No
  }

  //
  // Nearest type both arguments derive from, below anySimpleType
  //

  private Type getCommonAncestor(Type t1, Type t2)
  {
    Type any = schema.getAnySimpleType();
    Type t;

    // For each ancestor of t1, nearest first, t2's whole chain is scanned, so the result is the
    // ancestor closest to t1 that t2 also is or derives from. If both derive from B, B is
    // returned; if t2 is t1's base, t2 itself is returned; null means they share nothing below
    // anySimpleType.
    for (Type a = t1; a != any; a = a.getBaseType())
    {
      for (t = t2; t != any; t = t.getBaseType())
      {
        if (t == a)
          return t;
      }
    }
    return null;
  }

  //
  // Facet parsing helpers
  //

  private FacetImpl parseFacet(Element e)
  {
    // Returns null when newInstance does, or when the facet restates a fixed base facet with an
    // equal value, so the base facet keeps applying. A different value for a fixed facet is an
    // error, while non-fixed base facets can be overridden.
    FacetImpl facet = FacetImpl.newInstance(e, this);
    if (facet == null)
      return null;
    Facet otherFacet = ((SimpleTypeImpl)baseType).getFacet(facet.getType(), true);
    if (otherFacet != null)
    {
      if (otherFacet.isFixed())
      {
        if (facet.getValue().equals(otherFacet.getValue()))
          return null;
        else
          error(null, "cannot override fixed facet", e);
      }
    }
    return facet;
  }

  private SimpleTypeImpl getSimpleType(Element e, String typeRef)
  {
    // The reference is resolved relative to e; an unresolved name or a complex type is reported as
    // an error.
    TypeImpl type = schema.getType(e, typeRef);
    if (!(type instanceof SimpleTypeImpl))
      error(null, "must reference simpleType: " + typeRef, e);
    return (SimpleTypeImpl)type;
  }
}
