package org.apache.tsik.xml.schema.validator;

import org.w3c.dom.Document;

/**
 * Interface to access validation functionality from
 * any {@link org.apache.tsik.xml.schema.Schema} component.
 */
public interface Validator {
  /**
   * Validate a whole document tree.
   *
   * @param doc The root of the document tree to be validated.
   */ 
  public void validateDocument(Document doc);
}
