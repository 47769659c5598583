package org.apache.tsik.xml.schema.validator;

import org.apache.tsik.xml.schema.Schema;
import org.apache.tsik.xml.schema.SchemaErrorListener;

/**
 * Creates {@link Validator} objects.
 */ 
public class ValidatorFactory {
  /**
   * Get a {@link Validator} object from a document schema.
   *
   * @param schema The {@link org.apache.tsik.xml.schema.Schema}
   * from which the Validator object is obtained.
   * @param vl Validator interface callback.
   * @return A new Validator object.
   */ 
  public static Validator getValidator(Schema schema,
				ValidationListener vl) {
    // Errors are routed through ValidationListenerAdapter, so this listener receives only "cvc-"
    // rule violations.
    return new ValidatorImpl(schema, new ValidationListenerAdapter(vl));
  }

  /**
   * Get a {@link Validator} object from a document schema.
   *
   * @param schema The {@link org.apache.tsik.xml.schema.Schema}
   * from which the Validator object is obtained.
   * @param sel Schema error interface callback.
   * @return A new Validator object.
   */ 
  public static Validator getValidator(Schema schema,
				SchemaErrorListener sel) {
    // The listener receives every schema error directly, not only the "cvc-" rules.
    return new ValidatorImpl(schema, sel);
  }

}
