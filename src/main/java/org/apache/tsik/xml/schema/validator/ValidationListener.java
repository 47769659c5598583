package org.apache.tsik.xml.schema.validator;

import org.w3c.dom.Node;

/**
 * Receives validity rule violations found while validating a document tree.
 */
public interface ValidationListener {
  /**
   * Called when a validity rule has been violated in a document tree.
   *
   * @param rule The name of the rule as found in the XML Schema
   * specification.
   * @param node The node where the validity rule is violated.
   */ 
  public void validityRuleViolated(String rule, Node node);
}
