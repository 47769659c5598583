package org.apache.tsik.xml.schema;

/**
 * The term of a particle: an element declaration, a wildcard or a model group.
 */
public interface Term extends SchemaConstants {
  /**
   * @return TT_ELEMENT, TT_WILDCARD or TT_MODEL_GROUP.
   */
  public short getTermType();
}
