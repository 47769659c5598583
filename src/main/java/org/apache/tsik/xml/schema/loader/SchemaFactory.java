/*
 * Entry point that turns a parsed schema document into a Schema; all reading and error checking
 * happens in the SchemaImpl constructor.
 */
package org.apache.tsik.xml.schema.loader;

import org.apache.tsik.xml.schema.Schema;
import org.w3c.dom.Document;

/**
 * Loads schema documents.
 */
public class SchemaFactory
{
  /**
   * Load a schema.
   *
   * @param doc A namespace-aware document whose root is a schema element.
   * @return The schema.
   * @throws org.apache.tsik.xml.schema.SchemaException The schema is in error.
   */
  public static Schema getSchema(Document doc)
  {
    return new SchemaImpl(doc);
  }
}
