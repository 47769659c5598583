/*
 * Compiles a schema content model into a nondeterministic automaton of vertices joined by epsilon
 * and consuming transitions, then walks it to match child element names. modelParticle recurses
 * through particles and model groups, building Submachines with a start and a finish vertex.
 * Sequences, choices and repetition are wired with epsilon edges. An all group becomes a single
 * consuming edge whose members the Traverser tracks separately at match time. A Traverser holds
 * the epsilon-closed set of current vertices, advances it for each element name, and reports
 * completion once the finish vertex is in that set. Every vertex and consuming edge is also
 * recorded in the owning NFA's lists.
 */
package org.apache.tsik.xml.schema.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.tsik.xml.schema.ElementDeclaration;
import org.apache.tsik.xml.schema.ModelGroup;
import org.apache.tsik.xml.schema.Particle;
import org.apache.tsik.xml.schema.SchemaConstants;
import org.apache.tsik.xml.schema.Term;
import org.apache.tsik.xml.schema.Wildcard;

public class ContentModelNFA implements SchemaConstants {
  /* NFA vertex compilation of content model */

  public static class Transition {
    Term term;
    Vertex origin, dest;
    Transition(Term term, Vertex origin, Vertex dest) {
      this.term = term;
      this.origin = origin;
      this.dest = dest;
    }
    public int hashCode() {
      // Vertex does not override equals or hashCode, so origin and dest compare by identity.
      return term.hashCode() ^ origin.hashCode() ^ dest.hashCode();
    }
    public boolean equals(Object ob) {
      if (ob instanceof Transition) {
	Transition tx = (Transition) ob;
	return term.equals(tx.term) && 
	  origin.equals(tx.origin) && dest.equals(tx.dest);
      }
      else {
	return false;
      }
    }
  }

  /**
   * A state of the automaton; id is its index in the owning NFA's vertices list.
   */
  public static class Vertex {
    ContentModelNFA nfa;
    int id;
    ArrayList epsilonTransitions;
    ArrayList consumingTransitions;
    Vertex(ContentModelNFA nfa, int id) {
      this.nfa = nfa;
      this.id = id;
      epsilonTransitions = new ArrayList();
      consumingTransitions = new ArrayList();
    }
    void createEpsilonTransition(Vertex dest) {
      epsilonTransitions.add(dest);
    }
    void createConsumingTransition(Term term, Vertex dest) {
      Transition tx = new Transition(term, this, dest);
      consumingTransitions.add(tx);
      // Also registered in the NFA-wide list, so every consuming edge is collected in one place.
      nfa.consumingTransitions.add(tx);
    }
    public String toString() {
      StringBuffer sb = new StringBuffer();
      sb.append("vertex id ");
      sb.append(id);
      sb.append(":\n");
      Iterator it = epsilonTransitions.iterator();
      while (it.hasNext()) {
	Vertex v = (Vertex) it.next();
	sb.append("epsilon -> ");
	sb.append(v.id);
	sb.append("\n");
      }
      it = consumingTransitions.iterator();
      while (it.hasNext()) {
	Transition tx = (Transition) it.next();
	switch (tx.term.getTermType()) {
	case TT_ELEMENT: {
	  ElementDeclaration ed = (ElementDeclaration) tx.term;
	  sb.append(ed.getNamespaceURI());
	  sb.append(":");
	  sb.append(ed.getLocalName());
	  break;
	}
	case TT_WILDCARD: {
	  Wildcard wc = (Wildcard) tx.term;
	  switch (wc.getNamespaceConstraintMode()) {
	  case NCM_ANY:
	    sb.append("*");
	    break;
	  case NCM_NOT:
	    sb.append("[not ");
	    sb.append(wc.getNotNamespaceURI());
	    sb.append("]:*");
	    break;
	  case NCM_SET:
	    sb.append(wc.getNamespaceSet().toString());
	    sb.append(":*");
	    break;
	  }
	  break;
	}
	}
	sb.append(" -> ");
	sb.append(tx.dest.id);
	sb.append("\n");
      }
      return sb.toString();
    }
  }

  public static class Submachine {
    Vertex start, finish;
    Submachine() {
      start = finish = null;
    }
    Submachine(Vertex start, Vertex finish) {
      this.start = start;
      this.finish = finish;
    }
    /**
     * Breadth-first walk over both edge kinds from start. finish is put into the set up front, so
     * it is never enqueued and its outgoing edges, which lead out of this submachine, are not
     * followed.
     */
    Vertex[] getContents() {
      HashSet contents = new HashSet();
      LinkedList q = new LinkedList();
      q.add(start);
      contents.add(start);
      contents.add(finish);
      while (!q.isEmpty()) {
	Vertex v = (Vertex) q.remove(0);
	Iterator it = v.epsilonTransitions.iterator();
	while (it.hasNext()) {
	  Vertex vPrime = (Vertex) it.next();
	  if (contents.add(vPrime)) {
	    q.add(vPrime);
	  }
	}
	it = v.consumingTransitions.iterator();
	while (it.hasNext()) {
	  Transition tx = (Transition) it.next();
	  Vertex vPrime = tx.dest;
	  if (contents.add(vPrime)) {
	    q.add(vPrime);
	  }
	}
      }
      return (Vertex[]) contents.toArray(new Vertex[0]);
    }
    // duplicate this submachine, adjust and return an array of submachines
    Submachine[] duplicate(int count) {
      ContentModelNFA nfa = start.nfa;
      Vertex[] oldContents = getContents();
      int l = oldContents.length;
      // Reused on every pass; the copies stay reachable through the vertices they are wired into
      // and through each new Submachine.
      Vertex[] newContents = new Vertex[l];
      HashMap map = new HashMap();
      Submachine result[] = new Submachine[count];
      result[0] = this;
      for (int n = 1; n < count; n++) {
	map.clear();
	int i;
	for (i = 0; i < l; i++) {
	  newContents[i] = nfa.createVertex();
	  map.put(oldContents[i], newContents[i]);
	}
	for (i = 0; i < l; i++) {
	  Iterator it = oldContents[i].epsilonTransitions.iterator();
	  while (it.hasNext()) {
	    Vertex v = (Vertex) it.next();
	    newContents[i].createEpsilonTransition((Vertex) map.get(v));
	  }
	  it = oldContents[i].consumingTransitions.iterator();
	  while (it.hasNext()) {
	    Transition tx = (Transition) it.next();
	    newContents[i].createConsumingTransition(tx.term, 
						     (Vertex) map.get(tx.dest));
	  }
	}
	Submachine sm = new Submachine();
	sm.start = (Vertex) map.get(start);
	sm.finish = (Vertex) map.get(finish);
	result[n] = sm;
      }
      return result;
    }
    public String toString() {
      Vertex[] contents = getContents();
      StringBuffer sb = new StringBuffer();
      sb.append("-- begin submachine: start " + start.id + ", finish " + 
		finish.id + "\n");
      for (int i = 0; i < contents.length; i++) {
	sb.append(contents[i].toString());
	sb.append("\n  --------\n");
      }
      sb.append("-- end submachine\n");
      return sb.toString();
    }
    // create a traverser over this submachine
    public Traverser createTraverser() {
      return new Traverser(this);
    }
  }

  /**
   * currentVertices is always kept epsilon-closed. currentAll holds the not-yet-matched particles
   * of an all group while the traversal is inside one, and is null otherwise.
   */
  public static class Traverser {
    Submachine sm;
    Set currentVertices = new HashSet();
    Vertex goal;
    List currentAll = null;
    Traverser() {
    }
    Traverser(Submachine sm) {
      this();
      this.sm = sm;
      currentVertices.add(sm.start);
      goal = sm.finish;
      // The initial state is the closure of start, so an empty content model can already be
      // finished.
      followEpsilonTransitions();
    }
    void followEpsilonTransitions() {
      // Seeded with the whole current set, and the closure grows that set in place.
      LinkedList q = new LinkedList(currentVertices);
      while (!q.isEmpty()) {
	Vertex v = (Vertex) q.remove(0);
	Iterator it = v.epsilonTransitions.iterator();
	while (it.hasNext()) {
	  Vertex vPrime = (Vertex) it.next();
	  if (currentVertices.add(vPrime)) {
	    q.add(vPrime);
	  }
	}
      }
    }
    // transit along a consuming transition
    // returns the ElementDeclaration or Wildcard in the content model
    // that was matched, or null if match failed (validation error)
    Term followConsumingTransition(String namespaceURI, String localName) {
      Term term = null;
      if (currentAll != null) {
	// check if we match the constraint set by an <all> group
	term = matchAll(namespaceURI, localName);
	if (term != null) {
	  return term;
	}
	// try to exit the <all> context
	// if all particles in the current <all> context can be satisfied...
	if (!canFinishAll()) {
	  return null;
	}
	else {
	  // finished with this <all> context
	  currentAll = null;
	}
      }
      // get sets of new "current" vertices - follow all potential transitions
      List lastVertices = new ArrayList(currentVertices);
      Iterator itv = lastVertices.iterator();
      // The old set is copied before clearing, so the loop reads the previous state while the new
      // one is being built.
      currentVertices.clear();
      Transition rtx = null;
      while (itv.hasNext()) {
	Vertex v = (Vertex) itv.next();
	Iterator ittx = v.consumingTransitions.iterator();
	while (ittx.hasNext()) {
	  Transition tx = (Transition) ittx.next();
	  Term tt;
	  // Only the first matching edge found is taken. Later matches are skipped because each edge
	  // belongs to one vertex, so the new set is the closure of a single destination. Which match
	  // comes first depends on HashSet iteration order.
	  if ((tt = termMatchesName(tx.term, namespaceURI, localName)) != null && 
	      (rtx == null || rtx == tx)) {
	    // have we established the next vertex set yet?
	    if (rtx == null) {
	      rtx = tx;
	      term = tt;
	    }
	    currentVertices.add(tx.dest);
	  }
	}
      }
      followEpsilonTransitions();
      // if matched, and an <all> group, set up initial conditions 
      //   for tracking <all> group status
      if (rtx != null) {
	// For an all edge, the group itself is the term. matchAll starts tracking its members and
	// consumes the member that termMatchesName already found, so a null result here cannot come
	// from a matching name.
	if (rtx.term.getTermType() == TT_MODEL_GROUP) {
	  initializeAll((ModelGroup) rtx.term);
	  term = matchAll(namespaceURI, localName);
	  // term had better not be null after this
	  if (term == null) {
	    throw new RuntimeException();
	  }
	}
	return term;
      }
      else {
	return null;
      }
    }
    /**
     * Copies the group's particles into a fresh pending list; earlier tracking state is discarded.
     */
    void initializeAll(ModelGroup mg) {
      int l = mg.getLength();
      currentAll = new LinkedList();
      for (int i = 0; i < l; i++) {
	currentAll.add(mg.getItem(i));
      }
    }
    /**
     * The first pending particle that matches is removed, so each member matches at most once. A
     * repeated element then falls through to the exit check in followConsumingTransition.
     */
    Term matchAll(String namespaceURI, String localName) {
      if (currentAll == null) {
	return null;
      }
      Iterator it = currentAll.iterator();
      while (it.hasNext()) {
	Particle p = (Particle) it.next();
	Term t = p.getTerm();
	if ((t = termMatchesName(t, namespaceURI, localName)) != null) {
	  it.remove();
	  return t;
	}
      }
      return null;
    }
    /**
     * True when no all group is active or when every pending member has minOccurs 0.
     */
    boolean canFinishAll() {
      if (currentAll == null) {
	return true;
      }
      Iterator it = currentAll.iterator();
      while (it.hasNext()) {
	Particle p = (Particle) it.next();
	if (p.getMinOccurs() != 0) {
	  return false;
	}
      }
      return true;
    }
    public boolean isFinished() {
      // Requires both a completed all group and the finish vertex in the current closure.
      return canFinishAll() && currentVertices.contains(goal);
    }
  }

  ArrayList vertices = new ArrayList();
  ArrayList consumingTransitions = new ArrayList();

  static boolean streq(String s1, String s2) {
    return s1 == null ? s2 == null : s1.equals(s2);
  }

  /**
   * Returns the term that actually matched, which may be an all-group member, a substitution-group
   * member or the wildcard, or null. Model groups are accepted only with the all compositor.
   */
  static Term termMatchesName(Term term, String namespaceURI, String localName) {
    switch (term.getTermType()) {
    case TT_MODEL_GROUP: {
      Term st;
      ModelGroup mg = (ModelGroup) term;
      if (mg.getCompositor() != COMPOSITOR_ALL) {
	throw new RuntimeException();
      }
      for (int i = 0; i < mg.getLength(); i++) {
	if ((st = termMatchesName(mg.getItem(i).getTerm(), namespaceURI, localName)) != null) {
	  return st;
	}
      }
      return null;
    }
    case TT_WILDCARD: {
      Wildcard wc = (Wildcard) term;
      switch (wc.getNamespaceConstraintMode()) {
      case NCM_ANY:
	return wc;
      case NCM_NOT:
	// A null element namespace and a null excluded URI count as equal, so such a name is rejected.
	return streq(namespaceURI, wc.getNotNamespaceURI()) ? null : wc;
      case NCM_SET:
	// A null namespace matches only when the set holds null, which comes from ##local.
	return wc.getNamespaceSet().contains(namespaceURI) ? wc : null;
      default:
	throw new RuntimeException();
      }
    }
    case TT_ELEMENT: {
      ElementDeclaration decl = (ElementDeclaration) term;
      if (streq(namespaceURI, decl.getNamespaceURI()) && streq(localName, decl.getLocalName())) {
	return decl;
      }
      // The head declaration is tried first, then each substitution group member in order.
      Iterator it = decl.getSubstitutionGroupMembers().iterator();
      while (it.hasNext()) {
	decl = (ElementDeclaration) it.next();
	if (streq(namespaceURI, decl.getNamespaceURI()) && streq(localName, decl.getLocalName())) {
	  return decl;
	}
      }
      return null;
    }
    default:
      throw new RuntimeException();
    }
  }

  Vertex createVertex() {
    int id = vertices.size();
    Vertex v = new Vertex(this, id);
    vertices.add(v);
    return v;
  }

  /**
   * start and finish are the same vertex, so the submachine accepts the empty sequence.
   */
  Submachine createNullSubmachine() {
    Vertex v = createVertex();
    return new Submachine(v, v);
  }

  Submachine createSubmachine() {
    return new Submachine(createVertex(), createVertex());
  }

  Submachine modelAtomicTerm(Term t) {
    Submachine sm = createSubmachine();
    sm.start.createConsumingTransition(t, sm.finish);
    return sm;
  }

  Submachine modelSequence(ModelGroup mg) {
    if (mg.getLength() == 0) {
      return createNullSubmachine();
    }
    Submachine smSeq = modelParticle(mg.getItem(0));
    for (int i = 1; i < mg.getLength(); i++) {
      Submachine smPart = modelParticle(mg.getItem(i));
      // Joins each piece's finish to the next piece's start; smSeq.finish then moves to the last
      // piece.
      smSeq.finish.createEpsilonTransition(smPart.start);
      smSeq.finish = smPart.finish;
    }
    return smSeq;
  }

  Submachine modelChoice(ModelGroup mg) {
    if (mg.getLength() == 0) {
      return createNullSubmachine();
    }
    // Fresh start and finish vertices fan out by epsilon to each alternative and join back after
    // it.
    Submachine smChoice = createSubmachine();
    for (int i = 0; i < mg.getLength(); i++) {
      Submachine smPart = modelParticle(mg.getItem(i));
      smChoice.start.createEpsilonTransition(smPart.start);
      smPart.finish.createEpsilonTransition(smChoice.finish);
    }
    return smChoice;
  }

  Submachine modelAll(ModelGroup mg) {
    // A single consuming edge labelled with the group; member order and counts are left to the
    // Traverser.
    return modelAtomicTerm(mg);
  }

  Submachine modelTerm(Term t) {
    switch (t.getTermType()) {
    case TT_MODEL_GROUP: 
      ModelGroup mg = (ModelGroup) t;
      switch (mg.getCompositor()) {
      case COMPOSITOR_SEQUENCE:
	return modelSequence(mg);
      case COMPOSITOR_CHOICE:
	return modelChoice(mg);
      case COMPOSITOR_ALL:
	return modelAll(mg);
      default:
	throw new RuntimeException();
      }
    case TT_ELEMENT:
    case TT_WILDCARD:
      return modelAtomicTerm(t);
    default:
      throw new RuntimeException();
    }
  }

  /**
   * maxOccurs -1 means unbounded.
   */
  Submachine modelParticle(Particle p) {
    int minOccurs = p.getMinOccurs();
    int maxOccurs = p.getMaxOccurs();

    if (maxOccurs == 0) {
      // particle can occur zero times; return null machine
      return createNullSubmachine();
    }
    // particle occurs exactly once
    // create the base submachine and return it
    if (minOccurs == 1 && maxOccurs == 1) {
      return modelTerm(p.getTerm());
    }
    // create the base submachine
    // and the outer submachine, with start and finish vertices
    Submachine smTerm = modelTerm(p.getTerm());
    Submachine smOuter = createSubmachine();
    int count;
    // Examples: min 2 max 4 gives count 4; min 3 unbounded gives count 3; min 0 unbounded gives
    // count 1.
    if (maxOccurs == -1) {
      if (minOccurs == 0) {
	count = 1;
      }
      else {
	count = minOccurs;
      }
    }
    else {
      count = maxOccurs;
    }
    // Duplicated before any outer edges are added, so getContents stays inside the term's machine.
    Submachine[] smPieces = smTerm.duplicate(count);
    for (int i = 1; i < count; i++) {
      smPieces[i - 1].finish.createEpsilonTransition(smPieces[i].start);
    }
    if (minOccurs == 0) {
      // optional particle: allow skipping it entirely
      smOuter.start.createEpsilonTransition(smOuter.finish);
      // Skipping every piece is covered by the outer edge; setting the value to 1 lets the loop
      // below add skip edges from piece 1 onward.
      minOccurs = 1;
    }
    for (int i = minOccurs; i < count; i++) {
      // Lets any piece from index minOccurs on jump to the last finish. For min 2 max 4, pieces 2
      // and 3 skip to the end, so 2, 3 or 4 occurrences are accepted.
      smPieces[i].start.createEpsilonTransition(smPieces[count - 1].finish);
    }
    if (maxOccurs == -1) {
      // A back edge on the last piece allows unlimited repeats. For min 3 unbounded, this accepts
      // 3 or more occurrences.
      smPieces[count - 1].finish.createEpsilonTransition(smPieces[count - 1].start);
    }
    smOuter.start.createEpsilonTransition(smPieces[0].start);
    smPieces[count - 1].finish.createEpsilonTransition(smOuter.finish);
    return smOuter;
  }

}
