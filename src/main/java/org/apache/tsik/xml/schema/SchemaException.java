/*
 * Carries the broken rule and its arguments as an unchecked exception, which SchemaErrorListener
 * receives and the loader's error helpers throw.
 */
package org.apache.tsik.xml.schema;

import java.util.Arrays;

/**
 * An error of the schema engine: the rule broken, and the objects it
 * concerns. Unchecked, since it is thrown while components are read.
 */
public class SchemaException extends RuntimeException {
  private String rule;
  private Object[] subst;

  /**
   * @param rule The rule's name, or null.
   * @param subst The substitution arguments.
   */
  public SchemaException(String rule, Object[] subst) {
    // A null rule shows as 'null' in the message, while getRule still returns null.
    super(rule + ": " + Arrays.asList(subst));
    this.rule = rule;
    this.subst = subst;
  }

  public String getRule() {
    return rule;
  }

  public Object[] getSubst() {
    return subst;
  }
}
