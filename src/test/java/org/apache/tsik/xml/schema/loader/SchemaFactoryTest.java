/*
 * Exercises schema loading end to end. load wraps a body of top-level declarations in a schema
 * element with target namespace urn:t, parses it namespace-aware and builds the Schema; each test
 * then looks types up and parses, prints or rejects sample values. The type helper searches urn:t
 * before the built-in namespace, so a schema type with a built-in's name, such as short in
 * facetsRestrictValues, shadows that built-in.
 */
package org.apache.tsik.xml.schema.loader;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.tsik.xml.schema.ComplexType;
import org.apache.tsik.xml.schema.ElementDeclaration;
import org.apache.tsik.xml.schema.Schema;
import org.apache.tsik.xml.schema.SchemaException;
import org.apache.tsik.xml.schema.SimpleType;
import org.apache.tsik.xml.schema.datatype.BinaryValue;
import org.apache.tsik.xml.schema.datatype.RecurringDuration;
import org.apache.tsik.xml.schema.datatype.TimeDuration;
import org.junit.Test;
import org.w3c.dom.Document;

public class SchemaFactoryTest
{
  public static Document parse(String xml) throws Exception
  {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // Needed because the loader matches elements by namespace URI and local name, which a parser
    // that is not namespace-aware leaves null.
    factory.setNamespaceAware(true);
    return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
  }

  /** A schema of target namespace urn:t, prefix t, whose default namespace is the schema's. */
  public static Schema load(String body) throws Exception
  {
    // The default namespace is the schema namespace, so unprefixed names like base='int' resolve
    // to built-ins and t: names to urn:t.
    return SchemaFactory.getSchema(parse(
      "<schema xmlns='http://www.w3.org/2000/10/XMLSchema' xmlns:t='urn:t' targetNamespace='urn:t'"
      + " elementFormDefault='qualified'>" + body + "</schema>"));
  }

  private static SimpleType type(Schema schema, String name)
  {
    SimpleType type = (SimpleType)schema.getType("urn:t", name);
    return type != null ? type : (SimpleType)schema.getType(SchemaImpl.NS_XS, name);
  }

  private static void assertRejects(SimpleType type, String data)
  {
    try
    {
      // fail throws AssertionError, an Error rather than an Exception, so the catch below does not
      // swallow it and an accepted value still fails the test.
      type.valueOf(data);
      fail("accepted " + data);
    }
    catch (Exception expected)
    {
    }
  }

  @Test
  public void loadsComponentsByName() throws Exception
  {
    Schema schema = load(
      "<element name='doc' type='t:size'/>"
      + "<simpleType name='size'><restriction base='t:small'><maxInclusive value='5'/></restriction></simpleType>"
      + "<simpleType name='small'><restriction base='int'><minInclusive value='0'/></restriction></simpleType>");
    SimpleType size = type(schema, "size");
    ElementDeclaration doc = schema.getElementDeclaration("urn:t", "doc");
    // doc names size before size is declared, which works because every top-level component is
    // registered before any is read.
    assertSame(size, doc.getType());
    // the base declared after its restriction is read first
    assertSame(schema.getType("urn:t", "small"), size.getBaseType());
    // size restricts small, small restricts int, and int's chain runs through long and integer to
    // decimal.
    assertSame(schema.getType(SchemaImpl.NS_XS, "decimal"), size.getPrimitiveTypeDefinition());
    // Bounded by size's own upper bound 5 and small's lower bound 0, hence cardinality 1, as
    // integer() gives bounded built-ins.
    assertTrue(size.isBounded());
    assertEquals(1, size.getCardinality());
    assertNull(schema.getType("urn:t", "missing"));
    ComplexType anyType = (ComplexType)schema.getType(SchemaImpl.NS_XS, "anyType");
    assertTrue(anyType.isMixed());
    assertEquals(-1, anyType.getParticle().getMaxOccurs());
  }

  @Test
  public void parsesAndPrintsValues() throws Exception
  {
    Schema schema = load(
      "<simpleType name='hex'><restriction base='binary'><encoding value='hex'/></restriction></simpleType>"
      + "<simpleType name='b64'><restriction base='binary'><encoding value='base64'/></restriction></simpleType>"
      + "<simpleType name='ints'><list itemType='int'/></simpleType>");
    // Surrounding spaces are stripped, yet the trailing zero survives into toString.
    Object value = type(schema, "decimal").valueOf(" 1.50 ");
    assertTrue(value instanceof MyBigDecimal);
    assertEquals("1.50", type(schema, "decimal").toString(value));
    assertEquals(new BigInteger("-7"), type(schema, "integer").valueOf("-7"));
    // Two hex digits per byte, 0a and ff; printing uses upper-case digits.
    value = type(schema, "hex").valueOf("0aff");
    assertArrayEquals(new byte[] { 10, -1 }, ((BinaryValue)value).getValue());
    assertEquals("0AFF", type(schema, "hex").toString(value));
    // The line break inside the base64 text is accepted and is gone when printed.
    value = type(schema, "b64").valueOf("AQID\nBA==");
    assertArrayEquals(new byte[] { 1, 2, 3, 4 }, ((BinaryValue)value).getValue());
    assertEquals("AQIDBA==", type(schema, "b64").toString(value));
    // Fourteen months is one year and two months, so the two durations are equal.
    assertEquals(new TimeDuration("P1Y2MT3.5S"), type(schema, "timeDuration").valueOf("P14MT3.5S"));
    value = type(schema, "timeInstant").valueOf("1999-05-31T13:20:00-05:00");
    assertTrue(value instanceof RecurringDuration);
    assertEquals("1999-05-31T13:20:00-05:00", type(schema, "timeInstant").toString(value));
    // List items come back as BigInteger values, split on any run of whitespace including the line
    // break.
    assertEquals(Arrays.asList(new Object[] { new BigInteger("1"), new BigInteger("2") }),
                 type(schema, "ints").valueOf("1 \n 2"));
    assertRejects(type(schema, "hex"), "0af");
    assertRejects(type(schema, "ints"), "1 x");
  }

  @Test
  public void timeValuesCheckFieldsAndCompareInstants() throws Exception
  {
    Schema schema = load("");
    // One instant in two zones: 08:20 at -05:00 is 13:20 UTC, so the values are equal.
    assertEquals(type(schema, "timeInstant").valueOf("1999-05-31T13:20:00Z"),
                 type(schema, "timeInstant").valueOf("1999-05-31T08:20:00.0-05:00"));
    // 00:30 at +01:00 is 23:30 UTC of the day before, so the times are equal.
    assertEquals(type(schema, "time").valueOf("00:30:00+01:00"), type(schema, "time").valueOf("23:30:00Z"));
    assertTrue(((Comparable)type(schema, "date").valueOf("1999-05-31"))
               .compareTo(type(schema, "date").valueOf("1999-06-01")) < 0);
    assertTrue(new TimeDuration("P1M").compareTo(new TimeDuration("P40D")) > 0);
    assertTrue(new TimeDuration("-PT1S").compareTo(TimeDuration.ZERO) < 0);
    String[][] forms = { { "month", "1999-05" }, { "year", "1999" }, { "century", "19" },
                         { "recurringDate", "--02-29" }, { "recurringDay", "---31" },
                         { "recurringMonth", "--05--" } };
    for (int i = 0; i < forms.length; i++)
      assertEquals(forms[i][1], type(schema, forms[i][0]).toString(type(schema, forms[i][0]).valueOf(forms[i][1])));
    // Each breaks a field rule: April has 30 days, hour 24, a one-digit month, a date with no time
    // part, two dashes where recurringDay takes three, empty durations, and a year given to
    // recurringDuration, built with no value type.
    String[][] bad = { { "date", "1999-04-31" }, { "time", "24:00:00" }, { "month", "1999-5" },
                       { "timeInstant", "1999-05-31" }, { "recurringDay", "--31" },
                       { "timeDuration", "P" }, { "timeDuration", "P1DT" }, { "recurringDuration", "1999" } };
    for (int i = 0; i < bad.length; i++)
      assertRejects(type(schema, bad[i][0]), bad[i][1]);
  }

  @Test
  public void facetsRestrictValues() throws Exception
  {
    Schema schema = load(
      "<simpleType name='code'><restriction base='string'><length value='2'/>"
      + "<pattern value='[A-Z]+'/><pattern value='\\d+'/></restriction></simpleType>"
      + "<simpleType name='short'><restriction base='string'><minLength value='1'/><maxLength value='3'/>"
      + "<whiteSpace value='collapse'/></restriction></simpleType>"
      + "<simpleType name='price'><restriction base='decimal'><precision value='4'/><scale value='2'/>"
      + "<minExclusive value='0'/><maxExclusive value='100'/></restriction></simpleType>"
      + "<simpleType name='choice'><restriction base='decimal'><enumeration value='1.00'/>"
      + "<enumeration value='2'/></restriction></simpleType>"
      + "<simpleType name='pair'><restriction><simpleType><list itemType='int'/></simpleType>"
      + "<length value='2'/></restriction></simpleType>"
      + "<simpleType name='flag'><union memberTypes='int boolean'/></simpleType>");
    // Two patterns in one restriction act as alternatives: AB fits the first, 12 the second, A1
    // neither, and ABC breaks length 2.
    type(schema, "code").valueOf("AB");
    type(schema, "code").valueOf("12");
    assertRejects(type(schema, "code"), "A1");
    assertRejects(type(schema, "code"), "ABC");
    // Collapse runs before the length checks: " a<tab> b " becomes "a b", three characters; a lone
    // space collapses to nothing and fails minLength 1.
    assertEquals("a b", type(schema, "short").valueOf(" a\t b "));
    assertRejects(type(schema, "short"), "abcd");
    assertRejects(type(schema, "short"), " ");
    // price takes four digits, two after the point, strictly between 0 and 100: 100 and 0 hit the
    // exclusive bounds, 1.005 has three decimals and 99.999 five digits.
    type(schema, "price").valueOf("99.99");
    assertRejects(type(schema, "price"), "100");
    assertRejects(type(schema, "price"), "0");
    assertRejects(type(schema, "price"), "1.005");
    assertRejects(type(schema, "price"), "99.999");
    // Enumeration compares values, so 1 matches 1.00.
    type(schema, "choice").valueOf("1");
    assertRejects(type(schema, "choice"), "3");
    type(schema, "pair").valueOf("1 2");
    assertRejects(type(schema, "pair"), "1 2 3");
    // Printing joins the list items with single spaces however they were spaced.
    assertEquals("1 2", type(schema, "pair").toString(type(schema, "pair").valueOf(" 1  2")));
    // true parses only as boolean and 3 as int, while x fits neither member.
    assertEquals(Boolean.TRUE, type(schema, "flag").valueOf("true"));
    assertEquals(new BigInteger("3"), type(schema, "flag").valueOf("3"));
    assertRejects(type(schema, "flag"), "x");
    assertEquals("true", type(schema, "flag").toString(Boolean.TRUE));
    // the built-in bounds
    assertRejects(type(schema, "byte"), "128");
    assertRejects(type(schema, "unsignedByte"), "-1");
    assertRejects(type(schema, "positiveInteger"), "0");
    assertRejects(type(schema, "NCName"), "a:b");
    type(schema, "QName").valueOf("a:b");
  }

  @Test
  public void brokenSchemasThrow() throws Exception
  {
    // Each body must make loading throw SchemaException: a list of NMTOKENS, an empty union, a
    // binary restriction with no or an unknown encoding, a changed fixed facet, a restriction with
    // neither base nor inline type, a non-numeric bound, and references to a missing type, element
    // and attribute group.
    String[] bodies = {
      "<simpleType name='l'><list itemType='NMTOKENS'/></simpleType>",
      "<simpleType name='u'><union/></simpleType>",
      "<simpleType name='b'><restriction base='binary'/></simpleType>",
      "<simpleType name='b'><restriction base='binary'><encoding value='uu'/></restriction></simpleType>",
      "<simpleType name='f'><restriction base='int'><maxInclusive value='5' fixed='true'/></restriction></simpleType>"
      + "<simpleType name='g'><restriction base='t:f'><maxInclusive value='4'/></restriction></simpleType>",
      "<simpleType name='r'><restriction><length value='1'/></restriction></simpleType>",
      "<simpleType name='n'><restriction base='int'><minInclusive value='x'/></restriction></simpleType>",
      "<element name='e' type='t:none'/>",
      "<complexType name='c'><sequence><element ref='t:none'/></sequence></complexType>",
      "<complexType name='c'><attributeGroup ref='t:none'/></complexType>",
    };
    for (int i = 0; i < bodies.length; i++)
    {
      try
      {
        load(bodies[i]);
        fail("loaded " + bodies[i]);
      }
      catch (SchemaException expected)
      {
      }
    }
    // a fixed facet may be repeated with its value
    load("<simpleType name='f'><restriction base='int'><maxInclusive value='5' fixed='true'/></restriction></simpleType>"
         + "<simpleType name='g'><restriction base='t:f'><maxInclusive value='5'/></restriction></simpleType>");
    // a union may have one member
    load("<simpleType name='u'><union memberTypes='int'/></simpleType>");
    // two ##other wildcards agree in a schema with no target namespace
    SchemaFactory.getSchema(parse("<x:schema xmlns:x='http://www.w3.org/2000/10/XMLSchema'>"
      + "<x:attributeGroup name='g'><x:anyAttribute namespace='##other'/></x:attributeGroup>"
      + "<x:complexType name='c'><x:attributeGroup ref='g'/><x:anyAttribute namespace='##other'/>"
      + "</x:complexType></x:schema>"));
  }
}
