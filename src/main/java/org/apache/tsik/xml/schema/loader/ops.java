/*
 * Small static helpers that step over DOM children while skipping non-element nodes, match
 * elements by namespace and local name, and normalise whitespace.
 */
package org.apache.tsik.xml.schema.loader;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * DOM and whitespace helpers for reading schema documents.
 */
class ops
{
  static Element firstElementChild(Node n)
  {
    return nextElement(n.getFirstChild());
  }

  static Element nextElementSibling(Node n)
  {
    return nextElement(n.getNextSibling());
  }

  private static Element nextElement(Node n)
  {
    // Skips text, comments and any other non-element node, and returns null after the last
    // sibling.
    while (n != null && n.getNodeType() != Node.ELEMENT_NODE)
      n = n.getNextSibling();
    return (Element)n;
  }

  static boolean matchName(Element e, String namespaceURI, String localName)
  {
    // Null-safe on the element, but namespaceURI must be non-null since equals is called on it.
    return e != null && namespaceURI.equals(e.getNamespaceURI()) &&
      localName.equals(e.getLocalName());
  }

  static String getNamespaceURI(Element e)
  {
    return e.getNamespaceURI();
  }

  static String replaceWhiteSpace(String s)
  {
    return s.replace('\t', ' ').replace('\r', ' ').replace('\n', ' ');
  }

  static String collapseWhiteSpace(String s)
  {
    // Example: " a<tab> b " becomes " a  b ", trims to "a  b", then squeezes to "a b".
    return replaceWhiteSpace(s).trim().replaceAll(" +", " ");
  }
}
