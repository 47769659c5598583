package org.apache.tsik.xml.schema.validator;

import org.apache.tsik.xml.schema.SchemaErrorListener;
import org.apache.tsik.xml.schema.SchemaException;
import org.w3c.dom.Node;

/**
 * ValidationListener is an interface used
 * by the schema validator. This class acts as an
 * adapter to wrap a SchemaErrorListener and present
 * a ValidationListener interface.
 */
class SchemaErrorListenerAdapter implements ValidationListener {
  SchemaErrorListener sel;
  SchemaErrorListenerAdapter(SchemaErrorListener sel) {
    this.sel = sel;
  }
  public void validityRuleViolated(String rule, Node node) {
    // The node is the only substitution argument; ValidationListenerAdapter reads it back as
    // getSubst()[0].
    sel.schemaError(new SchemaException(rule, new Object[] { node }));
  }
}
