/*
 * Builds a model group and all its nested groups during construction. Each element, any or nested
 * compositor child becomes a particle whose bounds come from that child. Referenced elements
 * resolve to shared global declarations, while local ones are created and read in place.
 */
package org.apache.tsik.xml.schema.loader;

import java.util.ArrayList;
import java.util.List;

import org.apache.tsik.xml.schema.ModelGroup;
import org.apache.tsik.xml.schema.Particle;
import org.apache.tsik.xml.schema.Term;
import org.w3c.dom.Element;

/**
 * A sequence, choice or all group, read at once: its particles are elements, wildcards and
 * nested groups.
 */
class ModelGroupImpl extends SchemaComponentBase implements ModelGroup
{
  private static final String[] COMPOSITORS = { "sequence", "choice", "all" };

  private short compositor;
  private List items = new ArrayList();

  ModelGroupImpl(Element declaration, SchemaImpl schema)
  {
    super(declaration, schema);
    compositor = compositorOf(declaration);
    // Nested groups are built recursively right away, so the whole tree exists once the outer
    // constructor returns. Children that are none of these, such as an annotation, are skipped by
    // the continue.
    for (Element e = ops.firstElementChild(declaration); e != null; e = ops.nextElementSibling(e))
    {
      Term term;
      if (ops.matchName(e, SchemaImpl.NS_XS, "element"))
        term = readElement(e);
      else if (ops.matchName(e, SchemaImpl.NS_XS, "any"))
      {
        WildcardImpl wildcard = new WildcardImpl(e, schema);
        wildcard.readDefinition();
        term = wildcard;
      }
      else if (compositorOf(e) != 0)
        term = new ModelGroupImpl(e, schema);
      else
        continue;
      items.add(new ParticleImpl(e, term));
    }
  }

  /**
   * @return COMPOSITOR_SEQUENCE, COMPOSITOR_CHOICE or COMPOSITOR_ALL for a group element, else 0.
   */
  static short compositorOf(Element e)
  {
    // Returns the index plus one, so 'choice' gives 2, which matches COMPOSITOR_CHOICE.
    for (short i = 0; i < COMPOSITORS.length; i++)
      if (ops.matchName(e, SchemaImpl.NS_XS, COMPOSITORS[i]))
        return (short)(i + 1);
    return 0;
  }

  private Term readElement(Element e)
  {
    String ref = e.getAttribute("ref");
    if (ref.length() > 0)
    {
      // the global declaration itself, so that its substitution group members match too
      ElementDeclarationImpl decl = schema.getElementDeclaration(e, ref);
      if (decl == null)
        error(null, "element not found", e, "ref");
      return decl;
    }
    // A local declaration takes the namespace the schema resolves from elementFormDefault, and it
    // is read before the particle wraps it.
    ElementDeclarationImpl decl = new ElementDeclarationImpl(e,
      schema.getLocalNamespaceURI(e, "elementFormDefault"), e.getAttribute("name"),
      (short) 0, schema);
    decl.readDefinition();
    return decl;
  }

  public short getTermType()
  {
    return TT_MODEL_GROUP;
  }

  public short getCompositor()
  {
    return compositor;
  }

  public int getLength()
  {
    return items.size();
  }

  public Particle getItem(int index)
  {
    return (Particle)items.get(index);
  }
}
