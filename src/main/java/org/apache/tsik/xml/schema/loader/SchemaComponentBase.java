/*
 * Gives loaded components their source element, their owning schema and error helpers; the shorter
 * error overloads fill the missing arguments with null.
 */
package org.apache.tsik.xml.schema.loader;

import org.apache.tsik.xml.schema.SchemaException;
import org.w3c.dom.Element;

/**
 * Base of every component read from a schema document: the element it was read from and the
 * schema it belongs to.
 */
abstract class SchemaComponentBase
{
  protected Element declaration;
  protected SchemaImpl schema;

  SchemaComponentBase(Element declaration, SchemaImpl schema)
  {
    this.declaration = declaration;
    this.schema = schema;
  }

  void error(String rule, String message)
  {
    error(rule, message, null, null);
  }

  void error(String rule, String message, Element element)
  {
    error(rule, message, element, null);
  }

  /**
   * Ends the load: the substitution arguments are the message, the element and the attribute.
   */
  void error(String rule, String message, Element element, String attribute)
  {
    // Never returns, so callers carry on as if the check had passed. With a null rule the message
    // starts 'null: ', followed by the list of message, element and attribute.
    throw new SchemaException(rule, new Object[] { message, element, attribute });
  }
}
