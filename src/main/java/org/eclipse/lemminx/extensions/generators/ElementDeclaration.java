/*
 * Collects, for each element name, what its instances hold. addInstance runs once per instance
 * during the walk: it counts attributes and child runs and records which child name directly
 * follows which. complete then runs once after the walk to turn the counts into required flags and
 * to try to order the children. Generators read the result only after complete; before it runs,
 * isOrdered is false and no particle is required.
 */
package org.eclipse.lemminx.extensions.generators;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.lemminx.dom.DOMAttr;
import org.eclipse.lemminx.dom.DOMCDATASection;
import org.eclipse.lemminx.dom.DOMElement;
import org.eclipse.lemminx.dom.DOMNode;
import org.eclipse.lemminx.dom.DOMText;

/**
 * What the instances of an element name hold: attributes (required when on every instance),
 * text, and child elements, each one or many, required when in every instance. The children are
 * ordered when one order of the child names fits every instance, each name in one run; else they
 * are unordered (any of them, any number of times).
 */
public class ElementDeclaration {

	private final String name;

	private final String localName;

	/**
	 * Number of instances added so far; a particle is required when its own count equals this
	 * total.
	 */
	private int instances;

	private boolean text;

	private final Map<String, Particle> attributes = new LinkedHashMap<>();

	private final Map<String, Particle> children = new LinkedHashMap<>();

	/** Child name to the names that follow it directly in some instance. */
	private final Map<String, Set<String>> followers = new LinkedHashMap<>();

	/**
	 * Null until complete finds an order, and it stays null when the followers form a cycle.
	 */
	private List<Particle> orderedChildren;

	ElementDeclaration(DOMElement element) {
		this.name = element.getTagName();
		this.localName = element.getLocalName();
	}

	void addInstance(DOMElement element, Grammar grammar) {
		instances++;
		for (DOMAttr attr : element.getAttributeNodes()) {
			Particle attribute = attributes.computeIfAbsent(attr.getName(), Particle::new);
			attribute.instances++;
			int colon = attr.getName().indexOf(':');
			if (colon != -1 && !isNamespaceDeclaration(attribute)) {
				attribute.namespaceURI = grammar.addPrefix(attr.getName().substring(0, colon), element);
			}
		}
		CharSequence content = element.getOwnerDocument().getTextSequence();
		boolean hasText = false;
		boolean hasBlank = false;
		boolean hasElements = false;
		Particle previous = null;
		for (DOMNode node : element.getChildren()) {
			if (node instanceof DOMText) {
				// Text is read from the document's own text by the node's offsets; text that is
				// only whitespace sets hasBlank but not hasText.
				String value = content.subSequence(node.getStart(), node.getEnd()).toString();
				hasText |= !value.isBlank();
				hasBlank |= !value.isEmpty();
			} else if (node instanceof DOMCDATASection) {
				hasText = true;
			} else if (node.isElement()) {
				hasElements = true;
				String childName = ((DOMElement) node).getTagName();
				// A name that repeats its predecessor extends the current run: the particle
				// becomes many, and neither its count nor the followers change, so <a/><a/> counts
				// once.
				if (previous != null && previous.name.equals(childName)) {
					previous.many = true;
					continue;
				}
				Particle child = children.computeIfAbsent(childName, Particle::new);
				child.instances++;
				if (previous != null) {
					followers.computeIfAbsent(previous.name, n -> new HashSet<>()).add(childName);
				}
				previous = child;
			}
		}
		// blank text is text only where there is no child element
		text |= hasText || (hasBlank && !hasElements);
	}

	/**
	 * Sets the occurrences, once every instance is added, and orders the children.
	 */
	void complete() {
		attributes.values().forEach(attribute -> attribute.required = attribute.instances == instances);
		children.values().forEach(child -> child.required = child.instances == instances);
		// the names in turn that no other remaining name precedes, first seen first
		List<Particle> ordered = new ArrayList<>();
		Set<String> remaining = new LinkedHashSet<>(children.keySet());
		// Example: instances <a/><b/> and <b/><c/> give followers a to {b} and b to {c}, so a,
		// then b, then c is picked; with two instances the order is (a?, b, c?). With <a/><b/> and
		// <b/><a/> every name is preceded, nothing is picked and the children stay unordered.
		while (!remaining.isEmpty()) {
			String next = remaining.stream().filter(n -> remaining.stream()
					.noneMatch(m -> followers.getOrDefault(m, Set.of()).contains(n))).findFirst().orElse(null);
			if (next == null) {
				// Returning here leaves orderedChildren null, which marks the children as
				// unordered.
				return;
			}
			ordered.add(children.get(next));
			remaining.remove(next);
		}
		// An element without children gets an empty list here, so it counts as ordered.
		orderedChildren = ordered;
	}

	public String getName() {
		return name;
	}

	public String getLocalName() {
		return localName;
	}

	/**
	 * Returns true when some instance holds text (or, without child elements, any character).
	 */
	public boolean hasText() {
		return text;
	}

	public List<Particle> getAttributes() {
		// A new list on each call, in first-seen order.
		return new ArrayList<>(attributes.values());
	}

	/**
	 * Returns the child elements, in their order when they are ordered.
	 */
	public List<Particle> getChildren() {
		// The ordered list is returned as held; in the unordered case a new list is built in
		// first-seen order.
		return orderedChildren != null ? orderedChildren : new ArrayList<>(children.values());
	}

	public boolean isOrdered() {
		return orderedChildren != null;
	}

	public static boolean isNamespaceDeclaration(Particle attribute) {
		return attribute.name.equals("xmlns") || attribute.name.startsWith("xmlns:");
	}

	/**
	 * An attribute or a child element of the declaration.
	 */
	public static class Particle {

		private final String name;

		/**
		 * For a child, the number of runs of it across all instances; for an attribute, the number
		 * of instances that carry it.
		 */
		private int instances;

		private boolean required;

		private boolean many;

		private String namespaceURI;

		Particle(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public boolean isRequired() {
			return required;
		}

		/**
		 * Returns the namespace of a prefixed attribute, else null.
		 */
		public String getNamespaceURI() {
			return namespaceURI;
		}

		/**
		 * Returns the occurrence of a child: "" once, "?" at most once, "+" once or more, "*" any
		 * number of times.
		 */
		public String getOccurrence() {
			return required ? (many ? "+" : "") : (many ? "*" : "?");
		}
	}
}
