/*
 * Turns lexical strings into value objects and back for one simple type. valueOf parses and then
 * checks the facets, while uncheckedValueOf only parses. FacetImpl reads its own range and
 * enumeration values through uncheckedValueOf, so a facet's value is never checked against the
 * facets. getFacets lists only the type's own facets, while getFacet with recurse set also
 * searches the base types.
 */
package org.apache.tsik.xml.schema;

import java.util.Iterator;

/**
 * A simple type definition, which parses, checks and prints values.
 */
public interface SimpleType extends Type {
  /**
   * @return 2 for atomic, 3 for union, 4 for list.
   */
  public short getVariety();

  public SimpleType getPrimitiveTypeDefinition();

  public SimpleType getItemTypeDefinition();

  public SimpleType[] getMemberTypeDefinitions();

  public boolean isOrdered();

  public boolean isBounded();

  public boolean isNumeric();

  /**
   * @return 1 for finite, 2 for countably infinite.
   */
  public short getCardinality();

  /**
   * @return The facets declared on this type itself, or null for none.
   */
  public Iterator getFacets();

  /**
   * @param facetType The facet type, as in {@link Facet#getType}.
   * @param recurse Whether to look up the base types too.
   * @return The facet, or null.
   */
  public Facet getFacet(short facetType, boolean recurse);

  /**
   * @param value A value of this type.
   * @return Its lexical form.
   */
  public String toString(Object value);

  /**
   * Parse a lexical form without checking the facets.
   */
  public Object uncheckedValueOf(String data) throws Exception;

  /**
   * Parse a lexical form and check it against every facet.
   *
   * @throws Exception The data is no valid value of this type.
   */
  public Object valueOf(String data) throws Exception;
}
