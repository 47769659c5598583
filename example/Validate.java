/*
 * Loads the schema named by the first argument and validates each later argument against it. It
 * prints one line per violation the listener receives, or a single 'valid' line when a document
 * has none.
 */
import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.tsik.xml.schema.Schema;
import org.apache.tsik.xml.schema.loader.SchemaFactory;
import org.apache.tsik.xml.schema.validator.Validator;
import org.apache.tsik.xml.schema.validator.ValidatorFactory;

/**
 * Validates documents against a schema and prints each violation:
 * java -cp target/classes example/Validate.java SCHEMA DOCUMENT...
 */
public class Validate
{
  public static void main(String[] args) throws Exception
  {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // The schema and every document go through this one builder, so their elements keep their
    // namespace URIs.
    factory.setNamespaceAware(true);
    DocumentBuilder builder = factory.newDocumentBuilder();
    Schema schema = SchemaFactory.getSchema(builder.parse(new File(args[0])));
    for (int i = 1; i < args.length; i++)
    {
      String document = args[i];
      // A one-slot array, because the listener lambda cannot assign a captured local; a new array
      // per document restarts the count at 0.
      int[] violations = { 0 };
      Validator validator = ValidatorFactory.getValidator(schema, (rule, node) ->
      {
        System.out.println(document + ": " + rule + " at " + node.getNodeName());
        violations[0]++;
      });
      validator.validateDocument(builder.parse(new File(document)));
      if (violations[0] == 0)
        System.out.println(document + ": valid");
    }
  }
}
