package org.apache.tsik.xml.schema;

/**
 * Receives the errors of the schema engine.
 */
public interface SchemaErrorListener {
  /**
   * Called for each error.
   *
   * @param ex The error, with its rule and substitution arguments.
   */
  public void schemaError(SchemaException ex);
}
