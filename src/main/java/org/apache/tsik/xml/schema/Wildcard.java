package org.apache.tsik.xml.schema;

import java.util.Set;

/**
 * An any or anyAttribute wildcard.
 */
public interface Wildcard extends Term {
  /**
   * @return PROCESS_SKIP, PROCESS_LAX or PROCESS_STRICT.
   */
  public short getProcessContentsMode();

  /**
   * @return NCM_ANY, NCM_NOT or NCM_SET.
   */
  public short getNamespaceConstraintMode();

  /**
   * @return The namespace excluded by NCM_NOT.
   */
  public String getNotNamespaceURI();

  /**
   * @return The namespaces admitted by NCM_SET; null stands for no namespace.
   */
  public Set getNamespaceSet();
}
