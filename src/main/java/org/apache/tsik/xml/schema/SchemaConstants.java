/*
 * Short codes returned by getTermType, getCompositor and the two wildcard mode getters; Term
 * extends this interface, so its implementations use the names unqualified.
 */
package org.apache.tsik.xml.schema;

/**
 * Constants shared by the schema components; short, so that they serve
 * as case labels.
 */
public interface SchemaConstants {
  short TT_ELEMENT = 1;
  short TT_WILDCARD = 2;
  short TT_MODEL_GROUP = 3;

  short COMPOSITOR_SEQUENCE = 1;
  short COMPOSITOR_CHOICE = 2;
  short COMPOSITOR_ALL = 3;

  short NCM_ANY = 1;
  short NCM_NOT = 2;
  short NCM_SET = 3;

  short PROCESS_SKIP = 1;
  short PROCESS_LAX = 2;
  short PROCESS_STRICT = 3;
}
