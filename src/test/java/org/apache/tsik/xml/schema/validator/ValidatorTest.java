/*
 * Validates small documents against schemas built with SchemaFactoryTest.load, so every schema
 * lives in urn:t and each instance declares urn:t as its default namespace. validate records each
 * report as rule@nodeName in the order the validator makes them, and assertViolations compares the
 * whole list, so both which reports appear and their order are tested. One test listens through
 * SchemaErrorListener instead, to see the rule and node carried by each exception.
 */
package org.apache.tsik.xml.schema.validator;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.tsik.xml.schema.Schema;
import org.apache.tsik.xml.schema.SchemaErrorListener;
import org.apache.tsik.xml.schema.SchemaException;
import org.apache.tsik.xml.schema.loader.SchemaFactoryTest;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class ValidatorTest
{
  /**
   * An order holds one or more items, and each item needs one positiveInteger qty and a required
   * NCName sku.
   */
  private static final String ORDER =
    "<element name='order'><complexType><sequence>"
    + "<element name='item' maxOccurs='unbounded'><complexType>"
    + "<sequence><element name='qty' type='positiveInteger'/></sequence>"
    + "<attribute name='sku' type='NCName' use='required'/></complexType></element>"
    + "</sequence></complexType></element>";

  /** Each violation as rule@nodeName, heard through a ValidationListener. */
  private static List validate(String schemaBody, String document) throws Exception
  {
    Schema schema = SchemaFactoryTest.load(schemaBody);
    final List violations = new ArrayList();
    ValidatorFactory.getValidator(schema, new ValidationListener()
    {
      public void validityRuleViolated(String rule, Node node)
      {
        // getNodeName includes any prefix, hence names like s:x and t:g.
        violations.add(rule + "@" + node.getNodeName());
      }
    }).validateDocument(SchemaFactoryTest.parse(document));
    return violations;
  }

  private static void assertViolations(String schemaBody, String document, String[] expected)
    throws Exception
  {
    assertEquals(document, Arrays.asList(expected), validate(schemaBody, document));
  }

  @Test
  public void validationListenerHearsEachViolation() throws Exception
  {
    assertViolations(ORDER, "<order xmlns='urn:t'><item sku='a'><qty>2</qty></item></order>",
                     new String[0]);
    // Reports follow the walk, with item's attributes before its content: 1a starts with a digit,
    // x is undeclared, qty 0 is not positive, the second item lacks sku, and its second qty
    // overruns the sequence.
    assertViolations(ORDER,
      "<order xmlns='urn:t'><item sku='1a' x='y'><qty>0</qty></item><item><qty>1</qty><qty>2</qty></item></order>",
      new String[] { "cvc-datatype-valid@sku", "cvc-complex-type@x", "cvc-datatype-valid@qty",
                     "cvc-complex-type@item", "cvc-complex-type@qty" });
    // item is declared only inside order, so as a root it has no global declaration.
    assertViolations(ORDER, "<item xmlns='urn:t'/>", new String[] { "cvc-elt@item" });
  }

  @Test
  public void schemaErrorListenerGetsExceptions() throws Exception
  {
    Schema schema = SchemaFactoryTest.load(ORDER);
    Document doc = SchemaFactoryTest.parse("<order xmlns='urn:t'>text</order>");
    final List errors = new ArrayList();
    ValidatorFactory.getValidator(schema, new SchemaErrorListener()
    {
      public void schemaError(SchemaException ex)
      {
        errors.add(ex);
      }
    }).validateDocument(doc);
    // One report for the text in element-only content and one for the sequence that never got an
    // item.
    assertEquals(2, errors.size());
    SchemaException text = (SchemaException)errors.get(0);
    assertEquals("cvc-complex-type", text.getRule());
    assertSame(doc.getDocumentElement().getFirstChild(), text.getSubst()[0]);
    // the sequence needs an item: the content ends too soon
    assertSame(doc.getDocumentElement(), ((SchemaException)errors.get(1)).getSubst()[0]);
  }

  @Test
  public void occurrenceBoundsAndChoice() throws Exception
  {
    String schema = "<element name='r'><complexType><sequence>"
      + "<element name='a' minOccurs='2' maxOccurs='3'/>"
      + "<choice minOccurs='0'><element name='b'/><element name='c' maxOccurs='unbounded'/></choice>"
      + "</sequence></complexType></element>";
    String[] valid = { "<a/><a/>", "<a/><a/><a/><b/>", "<a/><a/><c/><c/><c/>" };
    for (int i = 0; i < valid.length; i++)
      assertViolations(schema, "<r xmlns='urn:t'>" + valid[i] + "</r>", new String[0]);
    // A single a ends the content too early, reported on r.
    assertViolations(schema, "<r xmlns='urn:t'><a/></r>", new String[] { "cvc-complex-type@r" });
    // A fourth a has no place, and the end check is skipped after that miss.
    assertViolations(schema, "<r xmlns='urn:t'><a/><a/><a/><a/></r>", new String[] { "cvc-complex-type@a" });
    // The choice occurs at most once, so no c can follow b.
    assertViolations(schema, "<r xmlns='urn:t'><a/><a/><b/><c/></r>", new String[] { "cvc-complex-type@c" });
  }

  @Test
  public void allGroupTakesEachOnceInAnyOrder() throws Exception
  {
    String schema = "<element name='r'><complexType><all>"
      + "<element name='a'/><element name='b' minOccurs='0'/><element name='c' type='int'/>"
      + "</all></complexType></element>";
    assertViolations(schema, "<r xmlns='urn:t'><c>1</c><a/></r>", new String[0]);
    assertViolations(schema, "<r xmlns='urn:t'><b/><c>x</c><a/></r>", new String[] { "cvc-datatype-valid@c" });
    // c is required, so its absence is reported on r when the content ends.
    assertViolations(schema, "<r xmlns='urn:t'><a/><b/></r>", new String[] { "cvc-complex-type@r" });
    assertViolations(schema, "<r xmlns='urn:t'><a/><a/></r>", new String[] { "cvc-complex-type@a" });
  }

  @Test
  public void substitutionGroupMembersStandForTheirHead() throws Exception
  {
    String schema = "<element name='r'><complexType><sequence>"
      + "<element ref='t:head' maxOccurs='unbounded'/></sequence></complexType></element>"
      + "<element name='head' type='string'/>"
      + "<element name='sub' type='int' substitutionGroup='t:head'/>"
      + "<element name='subsub' type='boolean' substitutionGroup='t:sub'/>"
      + "<element name='other' type='string'/>";
    // sub stands for head and subsub for sub, so both are accepted where head is expected.
    assertViolations(schema, "<r xmlns='urn:t'><head>x</head><sub>1</sub><subsub>true</subsub></r>",
                     new String[0]);
    // each member is validated against its own type
    assertViolations(schema, "<r xmlns='urn:t'><subsub>1</subsub></r>",
                     new String[] { "cvc-datatype-valid@subsub" });
    // other is in no group with head, so the sequence refuses it.
    assertViolations(schema, "<r xmlns='urn:t'><other/></r>", new String[] { "cvc-complex-type@other" });
  }

  @Test
  public void wildcardsFollowProcessContents() throws Exception
  {
    String schema = "<element name='r'><complexType><sequence>"
      + "<any namespace='##other' processContents='skip' minOccurs='0'/>"
      + "<any namespace='##targetNamespace' processContents='lax' minOccurs='0'/>"
      + "</sequence></complexType></element>"
      + "<element name='q'><complexType><sequence>"
      + "<any namespace='urn:s' processContents='strict'/></sequence></complexType></element>"
      + "<element name='n' type='int'/>";
    String ns = "<r xmlns='urn:t' xmlns:o='urn:o' xmlns:s='urn:s'>";
    // o:x fits the skip wildcard, so neither its attribute nor its invalid child n is checked; the
    // second n falls to the lax wildcard, whose global int declaration accepts 1.
    assertViolations(schema, ns + "<o:x a='1'><n>x</n></o:x><n>1</n></r>", new String[0]);
    // n is in the target namespace, which ##other excludes, so the lax wildcard takes it and the
    // global int type rejects x.
    assertViolations(schema, ns + "<n>x</n></r>", new String[] { "cvc-datatype-valid@n" });
    assertViolations(schema, ns + "<unknown/></r>", new String[0]);
    // Strict needs a global declaration in urn:s, and there is none.
    assertViolations(schema, "<q xmlns='urn:t' xmlns:s='urn:s'><s:x/></q>", new String[] { "cvc-elt@s:x" });
    // The ##other wildcard comes first in the sequence, so o:x after n has nowhere to go.
    assertViolations(schema, ns + "<n>1</n><o:x/></r>", new String[] { "cvc-complex-type@o:x" });
  }

  @Test
  public void attributesAndAttributeWildcards() throws Exception
  {
    // r combines ag's lax wildcard on urn:t and urn:o with its own strict one on urn:t and urn:s;
    // w combines ag's with tg's, and v keeps ag's alone.
    String schema = "<attribute name='g' type='int'/>"
      + "<attributeGroup name='ag'><attribute name='b' type='boolean'/>"
      + "<anyAttribute namespace='urn:t urn:o' processContents='lax'/></attributeGroup>"
      + "<element name='r'><complexType mixed='true'>"
      + "<attribute name='a' use='required'/><attributeGroup ref='t:ag'/>"
      + "<anyAttribute namespace='urn:t urn:s' processContents='strict'/></complexType></element>"
      + "<attributeGroup name='tg'><anyAttribute namespace='urn:t' processContents='lax'/></attributeGroup>"
      + "<element name='w'><complexType><attributeGroup ref='t:ag'/><attributeGroup ref='t:tg'/></complexType></element>"
      + "<element name='v'><complexType><attributeGroup ref='t:ag'/></complexType></element>";
    String ns = "<r xmlns='urn:t' xmlns:t='urn:t' xmlns:o='urn:o' xmlns:s='urn:s' "
      + "xmlns:xsi='http://www.w3.org/2000/10/XMLSchema-instance' xsi:type='x' ";
    // xsi and xmlns attributes are passed over, t:g is matched by the wildcard and checked against
    // the global int declaration, and text is allowed because r is mixed.
    assertViolations(schema, ns + "a='any' b='true' t:g='1'>text</r>", new String[0]);
    // b and t:g fail their types, and the missing required a is reported last, on r; in the next
    // case a has no type, so an empty value passes.
    assertViolations(schema, ns + "b='1' t:g='x'/>",
                     new String[] { "cvc-datatype-valid@b", "cvc-datatype-valid@t:g", "cvc-complex-type@r" });
    // urn:o is left out by the intersection; strict needs a global declaration
    assertViolations(schema, ns + "a='' o:x='1' t:y='1' c='1'/>",
                     new String[] { "cvc-complex-type@c", "cvc-complex-type@o:x", "cvc-complex-type@t:y" });
    // narrowing w's wildcard leaves the group's own unchanged
    assertViolations(schema, "<w xmlns='urn:t' xmlns:o='urn:o' o:x='1'/>", new String[] { "cvc-complex-type@o:x" });
    // Through ag alone, o:x meets the lax wildcard and, with no global declaration, is passed
    // over.
    assertViolations(schema, "<v xmlns='urn:t' xmlns:o='urn:o' o:x='1'/>", new String[0]);
  }

  @Test
  public void simpleTypedElementsHaveTextOnly() throws Exception
  {
    String schema = "<element name='r' type='int'/>";
    // Surrounding spaces do not stop 5 from parsing as int.
    assertViolations(schema, "<r xmlns='urn:t'> 5 </r>", new String[0]);
    // Any attribute other than xsi or xmlns breaks simple content.
    assertViolations(schema, "<r xmlns='urn:t' a='1'>5</r>", new String[] { "cvc-type@r" });
    // A child element breaks it too, reported once on the outer r, and the inner r is not
    // validated.
    assertViolations(schema, "<r xmlns='urn:t'><r>5</r></r>", new String[] { "cvc-type@r" });
  }
}
