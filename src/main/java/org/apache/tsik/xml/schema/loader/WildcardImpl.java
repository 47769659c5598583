/*
 * Holds a wildcard's processing mode and namespace constraint, read from a declaration element's
 * processContents and namespace attributes by readDefinition. intersectNamespaceConstraint narrows
 * the constraint in place when this wildcard is combined with another one. The constructor taking
 * only a schema passes a null declaration and starts lax and NCM_ANY, so readDefinition is only
 * usable on instances built with a declaration. The getters expose whatever readDefinition or the
 * intersection last stored.
 */
package org.apache.tsik.xml.schema.loader;

import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.tsik.xml.schema.Term;
import org.apache.tsik.xml.schema.Wildcard;
import org.w3c.dom.Element;

class WildcardImpl extends SchemaComponentBase
  implements Wildcard, Term {

  private short processContentsMode;
  private short namespaceConstraintMode;
  /**
   * Meaningful in NCM_NOT mode; it stays null when no target namespace applies.
   */
  private String notNamespaceURI;
  /**
   * Allocated only when the constraint becomes NCM_SET; a null element in it stands for ##local,
   * meaning no namespace.
   */
  private HashSet namespaceSet;

  WildcardImpl(Element declaration,
	       SchemaImpl schema) {
    super(declaration, schema);
  }

  WildcardImpl(SchemaImpl schema) {
    super(null, schema);
    processContentsMode = PROCESS_LAX;
    namespaceConstraintMode = NCM_ANY;
  }

  public short getProcessContentsMode() {
    return processContentsMode;
  }
    
  public short getNamespaceConstraintMode() {
    return namespaceConstraintMode;
  }
    
  public String getNotNamespaceURI() {
    return notNamespaceURI;
  }
    
  public Set getNamespaceSet() {
    return namespaceSet;
  }

  public short getTermType() {
    return TT_WILDCARD;
  }
    
  void readDefinition() {
    String attr = declaration.getAttribute("processContents");
    // DOM getAttribute returns an empty string for a missing attribute, so an absent
    // processContents, like any value other than skip or lax, yields PROCESS_STRICT.
    if (attr.equals("skip")) {
      processContentsMode = PROCESS_SKIP;
    }
    else if (attr.equals("lax")) {
      processContentsMode = PROCESS_LAX;
    }
    else {
      processContentsMode = PROCESS_STRICT;
    }

    // Looked up once so that both ##other and ##targetNamespace below resolve to the same URI.
    String targetNamespace = schema.getSchemaAttribute(declaration, "targetNamespace");
    attr = declaration.getAttribute("namespace");
    // A missing namespace attribute reads as empty and is treated the same as ##any.
    if (attr.equals("##any") || attr.length() == 0) {
      namespaceConstraintMode = NCM_ANY;
    }
    else if (attr.equals("##other")) {
      namespaceConstraintMode = NCM_NOT;
      notNamespaceURI = targetNamespace;
    }
    else {
      namespaceConstraintMode = NCM_SET;
      namespaceSet = new HashSet();
      // Example: "##targetNamespace ##local urn:a" with target T gives the set {T, null, "urn:a"};
      // repeated tokens collapse in the HashSet.
      StringTokenizer tokens = new StringTokenizer(attr, " \t\n\r");
      while (tokens.hasMoreTokens()) {
	String uri = tokens.nextToken();
	if (uri.equals("##targetNamespace")) {
	  uri = targetNamespace;
	}
	else if (uri.equals("##local")) {
	  uri = null;
	}
	namespaceSet.add(uri);
      }
    }
  }

  /**
   * Narrows this wildcard's constraint to its intersection with another one; only this object
   * changes. The argument must be a WildcardImpl because of the cast.
   */
  void intersectNamespaceConstraint(Wildcard otherWildcard) {
    WildcardImpl other = (WildcardImpl) otherWildcard;
    if (namespaceConstraintMode == other.namespaceConstraintMode) {
      switch (namespaceConstraintMode) {
      case NCM_ANY:
	return;
      case NCM_NOT:
	// No target namespace leaves notNamespaceURI null.
	if (notNamespaceURI == null ? other.notNamespaceURI == null
	    : notNamespaceURI.equals(other.notNamespaceURI)) {
	  return;
	}
	else {
	  error(null, "cannot intersect two ##other namespaces: " +
		notNamespaceURI + ' ' + other.notNamespaceURI);
	}
	break;
      case NCM_SET:
	// Example: {a, b} intersected with {b, c} leaves {b}.
	namespaceSet.retainAll(other.namespaceSet);
	return;
      }
    }
    // Intersecting with ##any changes nothing.
    if (other.namespaceConstraintMode == NCM_ANY) {
      return;
    }
    else if (namespaceConstraintMode == NCM_ANY) {
      namespaceConstraintMode = other.namespaceConstraintMode;
      notNamespaceURI = other.notNamespaceURI;
      // The other set is copied, not shared, so a later retainAll or remove leaves it unchanged.
      if (other.namespaceSet != null)
	namespaceSet = new HashSet(other.namespaceSet);
    }
    else if (namespaceConstraintMode == NCM_SET && other.namespaceConstraintMode == NCM_NOT) {
      // Example: {a, T} intersected with ##other of T leaves {a}.
      namespaceSet.remove(other.notNamespaceURI);
    }
    else if (other.namespaceConstraintMode == NCM_SET && namespaceConstraintMode == NCM_NOT) {
      // Becomes a copy of the other set minus this wildcard's excluded URI, so the NCM_NOT URI is
      // no longer needed.
      namespaceConstraintMode = NCM_SET;
      namespaceSet = new HashSet();
      namespaceSet.addAll(other.namespaceSet);
      namespaceSet.remove(notNamespaceURI);
      notNamespaceURI = null;
    }
    else {
      error(null, "cannot intersect namespace constraints: " + namespaceConstraintMode +
	    ' ' + other.namespaceConstraintMode);
    }
  }
    
}
