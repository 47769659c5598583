/*
 * Walks a DOM document against a loaded schema. The root is matched to a global element
 * declaration, and each element is then checked either as simple content or as attributes plus
 * complex content, with children matched in order by a content-model automaton compiled once per
 * complex type and cached in models. Every problem goes to the listener as a rule name and the
 * node at fault, and the walk goes on after a report except where a method returns early.
 */
package org.apache.tsik.xml.schema.validator;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.tsik.xml.schema.AttributeDeclaration;
import org.apache.tsik.xml.schema.ComplexType;
import org.apache.tsik.xml.schema.ElementDeclaration;
import org.apache.tsik.xml.schema.Particle;
import org.apache.tsik.xml.schema.Schema;
import org.apache.tsik.xml.schema.SchemaConstants;
import org.apache.tsik.xml.schema.SchemaErrorListener;
import org.apache.tsik.xml.schema.SimpleType;
import org.apache.tsik.xml.schema.Term;
import org.apache.tsik.xml.schema.Type;
import org.apache.tsik.xml.schema.Wildcard;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Validates a document against a schema, from its root element down, and reports each violated
 * rule with the node where it happened.
 */
class ValidatorImpl implements Validator, SchemaConstants {
  static final String NS_XSI = "http://www.w3.org/2000/10/XMLSchema-instance";
  static final String NS_XMLNS = "http://www.w3.org/2000/xmlns/";

  Schema schema;
  ValidationListener vl;
  // compiled content models, by complex type
  HashMap models = new HashMap();

  ValidatorImpl(Schema schema, SchemaErrorListener sel) {
    this.schema = schema;
    vl = new SchemaErrorListenerAdapter(sel);
  }

  public void validateDocument(Document doc) {
    Element root = doc.getDocumentElement();
    ElementDeclaration decl =
      schema.getElementDeclaration(root.getNamespaceURI(), root.getLocalName());
    // A root with no matching global declaration is reported once, and nothing below it is
    // examined.
    if (decl == null) {
      vl.validityRuleViolated("cvc-elt", root);
    }
    else {
      validateElement(root, decl.getType());
    }
  }

  void validateElement(Element e, Type type) {
    if (type.isSimpleType()) {
      validateSimpleContent(e, (SimpleType) type);
    }
    else {
      validateAttributes(e, (ComplexType) type);
      validateComplexContent(e, (ComplexType) type);
    }
  }

  void validateSimpleContent(Element e, SimpleType type) {
    NamedNodeMap attrs = e.getAttributes();
    for (int i = 0; i < attrs.getLength(); i++) {
      // Only xsi and xmlns attributes are allowed; the first other one ends the check, so at most
      // one cvc-type is reported and the text is never parsed.
      if (!isInstanceAttribute(attrs.item(i))) {
	vl.validityRuleViolated("cvc-type", e);
	return;
      }
    }
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
      // A child element likewise ends the check, and the child itself is not validated.
      if (n.getNodeType() == Node.ELEMENT_NODE) {
	vl.validityRuleViolated("cvc-type", e);
	return;
      }
    }
    // getTextContent joins the text of all descendants, leaving out comments; whitespace is left
    // to valueOf, so " 5 " can pass for int.
    checkValue(type, e.getTextContent(), e);
  }

  void validateComplexContent(Element e, ComplexType type) {
    ContentModelNFA.Traverser traverser = null;
    Particle p = type.getParticle();
    if (p != null) {
      // The cache lives as long as this validator, so later documents reuse the compiled model.
      ContentModelNFA.Submachine sm = (ContentModelNFA.Submachine) models.get(type);
      if (sm == null) {
	sm = new ContentModelNFA().modelParticle(p);
	models.put(type, sm);
      }
      traverser = sm.createTraverser();
    }
    // once a child is not allowed, the traverser has no current vertex: later siblings are not
    // checked against the model
    boolean matched = true;
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
      switch (n.getNodeType()) {
      case Node.ELEMENT_NODE:
	if (matched) {
	  // With no particle there is no traverser, so every child element is reported.
	  Term term = traverser == null ? null :
	    traverser.followConsumingTransition(n.getNamespaceURI(), n.getLocalName());
	  if (term == null) {
	    vl.validityRuleViolated("cvc-complex-type", n);
	    matched = false;
	  }
	  else {
	    // Only a matched child is validated; an unmatched child and all its later siblings are
	    // left unvalidated.
	    validateChild((Element) n, term);
	  }
	}
	break;
      case Node.TEXT_NODE:
      case Node.CDATA_SECTION_NODE:
	// Whitespace-only text is allowed in element-only content, and comments and processing
	// instructions fall through this switch untouched.
	if (!type.isMixed() && n.getNodeValue().trim().length() > 0) {
	  vl.validityRuleViolated("cvc-complex-type", n);
	}
	break;
      }
    }
    // The end check runs only when every child matched, so one error is not reported twice.
    // Example: with maxOccurs 3, a fourth a gives one report on that a and none on the parent.
    if (matched && traverser != null && !traverser.isFinished()) {
      vl.validityRuleViolated("cvc-complex-type", e);
    }
  }

  /**
   * A wildcard's processContents decides: skip checks nothing, lax validates against a global
   * declaration if there is one, strict needs one.
   */
  void validateChild(Element child, Term term) {
    ElementDeclaration decl;
    if (term.getTermType() == TT_ELEMENT) {
      decl = (ElementDeclaration) term;
    }
    else {
      short mode = ((Wildcard) term).getProcessContentsMode();
      decl = mode == PROCESS_SKIP ? null :
	schema.getElementDeclaration(child.getNamespaceURI(), child.getLocalName());
      if (decl == null) {
	if (mode == PROCESS_STRICT) {
	  vl.validityRuleViolated("cvc-elt", child);
	}
	return;
      }
    }
    validateElement(child, decl.getType());
  }

  void validateAttributes(Element e, ComplexType type) {
    List decls = type.getAttributeDeclarations();
    Wildcard wc = type.getAttributeWildcard();
    NamedNodeMap attrs = e.getAttributes();
    for (int i = 0; i < attrs.getLength(); i++) {
      Attr a = (Attr) attrs.item(i);
      if (isInstanceAttribute(a)) {
	continue;
      }
      String ns = a.getNamespaceURI();
      // Declared attributes are tried first; the wildcard is consulted only for an attribute the
      // type does not declare.
      AttributeDeclaration decl = findAttribute(decls, ns, a.getLocalName());
      if (decl == null && wc != null &&
	  ContentModelNFA.termMatchesName(wc, ns, a.getLocalName()) != null) {
	// Skip, or lax without a global declaration, accepts the attribute silently; strict without
	// one falls through and is reported on the attribute itself.
	short mode = wc.getProcessContentsMode();
	decl = mode == PROCESS_SKIP ? null :
	  schema.getAttributeDeclaration(ns, a.getLocalName());
	if (decl == null && mode != PROCESS_STRICT) {
	  continue;
	}
      }
      if (decl == null) {
	vl.validityRuleViolated("cvc-complex-type", a);
      }
      else {
	// A wildcard-matched attribute with a global declaration is value-checked like a declared one,
	// and a declaration with a null type accepts any value.
	checkValue(decl.getType(), a.getValue(), a);
      }
    }
    Iterator it = decls.iterator();
    while (it.hasNext()) {
      AttributeDeclaration decl = (AttributeDeclaration) it.next();
      // Each missing required attribute gives its own report, made on the element.
      if (decl.isRequired() &&
	  e.getAttributeNodeNS(decl.getNamespaceURI(), decl.getLocalName()) == null) {
	vl.validityRuleViolated("cvc-complex-type", e);
      }
    }
  }

  static AttributeDeclaration findAttribute(List decls, String ns, String localName) {
    Iterator it = decls.iterator();
    // Linear search, and the first declaration with equal namespace and local name wins.
    while (it.hasNext()) {
      AttributeDeclaration decl = (AttributeDeclaration) it.next();
      if (ContentModelNFA.streq(ns, decl.getNamespaceURI()) &&
	  ContentModelNFA.streq(localName, decl.getLocalName())) {
	return decl;
      }
    }
    return null;
  }

  /**
   * Namespace declarations and instance attributes are never validated.
   */
  static boolean isInstanceAttribute(Node a) {
    return NS_XSI.equals(a.getNamespaceURI()) || NS_XMLNS.equals(a.getNamespaceURI());
  }

  /**
   * A type of null admits any value.
   */
  void checkValue(SimpleType type, String data, Node node) {
    if (type == null) {
      return;
    }
    try {
      // The parsed value is discarded; any exception from valueOf counts as one datatype violation
      // on the node.
      type.valueOf(data);
    }
    catch (Exception ex) {
      vl.validityRuleViolated("cvc-datatype-valid", node);
    }
  }
}
