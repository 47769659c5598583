/*
 * Builds one facet for each facet element of a simple type and parses its value according to the
 * facet type. Length, precision and scale become integers, a pattern becomes a compiled regex, and
 * whiteSpace becomes a code. Every other facet takes the owner's unchecked parse. After bind,
 * validate checks one parsed value and its lexical text, and throws on failure.
 */
package org.apache.tsik.xml.schema.loader;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.tsik.xml.schema.Facet;
import org.w3c.dom.Element;

/**
 * A constraining facet, its value parsed when it is read.
 */
class FacetImpl extends SchemaComponentBase implements Facet
{
  // element names, indexed by facet type
  private static final List NAMES = Arrays.asList(new String[] {
    null, "length", "minLength", "maxLength", "pattern", "enumeration", "whiteSpace",
    "maxInclusive", "maxExclusive", "minExclusive", "minInclusive", "precision", "scale" });
  /**
   * The index plus one is the whiteSpace code, so 'collapse' is stored as 3.
   */
  private static final List WHITE_SPACE =
    Arrays.asList(new String[] { "preserve", "replace", "collapse" });

  private short type;
  private Object value;
  private boolean fixed;
  private SimpleTypeImpl owner;
  private Pattern pattern;

  /**
   * This facet and the owner's other facets of its type: a value meets a pattern or an
   * enumeration when it meets any one of them.
   */
  private List group = Collections.singletonList(this);

  //
  // Facet of a built-in type
  //

  FacetImpl(short type, Object value, SchemaImpl schema)
  {
    // A built-in facet has no element and no owner. For the length, precision and scale types its
    // value must be an Integer, or the cast in limit fails.
    super(null, schema);
    this.type = type;
    this.value = value;
    if (type == 4)
      pattern = Pattern.compile((String)value);
  }

  private FacetImpl(Element declaration, short type, SimpleTypeImpl owner)
  {
    super(declaration, owner.schema);
    this.type = type;
    this.owner = owner;
    fixed = "true".equals(declaration.getAttribute("fixed"));
    String data = declaration.getAttribute("value");
    try
    {
      switch (type)
      {
        case 1: case 2: case 3: case 11: case 12:
          value = Integer.valueOf(data);
          break;
        case 4:
          pattern = Pattern.compile(data);
          value = data;
          break;
        case 6:
          if (!WHITE_SPACE.contains(data))
            throw new Exception("whiteSpace must be preserve, replace or collapse");
          value = Short.valueOf((short)(WHITE_SPACE.indexOf(data) + 1));
          break;
        default:
          // Range and enumeration values are parsed by the owner without facet checks.
          value = owner.uncheckedValueOf(data);
          break;
      }
    }
    catch (Exception e)
    {
      // Failures from the integer parse, the pattern compile and the owner's parse all end the
      // load here, carrying the cause's message.
      error(null, "invalid facet value: " + e.getMessage(), declaration, "value");
    }
  }

  /**
   * @return The facet that the element declares, or null when it is no facet.
   */
  static FacetImpl newInstance(Element e, SimpleTypeImpl owner)
  {
    // An unknown name gives -1, and a null local name finds the null at index 0; the test type > 0
    // turns both away.
    int type = NAMES.indexOf(e.getLocalName());
    return type > 0 ? new FacetImpl(e, (short) type, owner) : null;
  }

  public short getType()
  {
    return type;
  }

  public Object getValue()
  {
    return value;
  }

  public boolean isFixed()
  {
    return fixed;
  }

  /**
   * Gathers the owner's other facets of this type, once the owner has all its facets.
   */
  void bind()
  {
    if (type != 4 && type != 5)
      return;
    // Each pattern or enumeration facet collects every owner facet of its own type, so bind must
    // run after the owner has read all its facets.
    group = new ArrayList();
    for (Iterator it = owner.getFacets(); it.hasNext(); )
    {
      Facet facet = (Facet)it.next();
      if (facet.getType() == type)
        group.add(facet);
    }
  }

  void validate(String data, Object value)
    throws Exception
  {
    boolean valid = true;
    switch (type)
    {
      case 1:
        valid = owner.getValueType().length(value) == limit();
        break;
      case 2:
        valid = owner.getValueType().length(value) >= limit();
        break;
      case 3:
        valid = owner.getValueType().length(value) <= limit();
        break;
      case 4:
      case 5:
        valid = false;
        // The loop stops at the first match; with patterns 'a+' and 'b+', 'bb' fails the first and
        // meets the second.
        for (int i = 0; i < group.size() && !valid; i++)
        {
          FacetImpl facet = (FacetImpl)group.get(i);
          // Patterns test the lexical text, while enumerations test the parsed value with equals.
          valid = type == 4 ? facet.pattern.matcher(data).matches() : facet.value.equals(value);
        }
        break;
      case 7:
        valid = compare(value) <= 0;
        break;
      case 8:
        valid = compare(value) < 0;
        break;
      case 9:
        valid = compare(value) > 0;
        break;
      case 10:
        valid = compare(value) >= 0;
        break;
      case 11:
        // For precision 5 the bound passed is 10^5, that is 100000.
        valid = !owner.getValueType().exceedsPrecision(value, BigInteger.TEN.pow(limit()));
        break;
      case 12:
        valid = owner.getValueType().getScale(value) <= limit();
        break;
      // whiteSpace falls through to here and never fails.
      default:
        break;
    }
    // A maxLength of 3 checked against 'abcd' reports: 'abcd' does not meet maxLength 3.
    if (!valid)
      throw new Exception("'" + data + "' does not meet " + NAMES.get(type) + " " + this.value);
  }

  private int limit()
  {
    return ((Integer)value).intValue();
  }

  private int compare(Object value)
  {
    return ((Comparable)value).compareTo(this.value);
  }
}
