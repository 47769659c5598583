package org.apache.tsik.xml.schema.validator;

import org.apache.tsik.xml.schema.SchemaErrorListener;
import org.apache.tsik.xml.schema.SchemaException;
import org.w3c.dom.Node;

/**
 * SchemaErrorListener is the more general interface
 * used in the error reporting for the XML Schema engine;
 * ValidationListener is an API specific to the validator.
 * This class adapts from the general to the specific.
 */
class ValidationListenerAdapter implements SchemaErrorListener {
  ValidationListener vl;
  ValidationListenerAdapter(ValidationListener vl) {
    this.vl = vl;
  }
  public void schemaError(SchemaException ex) {
    String rule = ex.getRule();
    // Only rules whose names start with "cvc-" are passed on; other schema errors are dropped. The
    // first substitution argument must be a Node.
    if (rule.startsWith("cvc-")) {
      vl.validityRuleViolated(rule, (Node) ex.getSubst()[0]);
    }
  }
}
