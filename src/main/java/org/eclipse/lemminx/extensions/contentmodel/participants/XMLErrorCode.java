/*
 * Maps Xerces message keys to rules that turn the offset and message arguments Xerces reports into
 * the span a diagnostic underlines. Each constant pairs a key (its own name, or the dotted key
 * passed in) with a RangeRule and the index of the argument that rule reads, and fromCode finds it
 * through the CODES map. toRange picks the rule, using TAG_OR_WORD for unknown keys, and clamps
 * the offset. toSpan then dispatches to helpers that walk the DOM (elements, attributes, DTD
 * declarations) or scan the raw text backwards from the offset. Any helper may return null, and
 * toRange then falls back to tagOrWord, which always gives a span.
 */
package org.eclipse.lemminx.extensions.contentmodel.participants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.eclipse.lemminx.dom.DOMAttr;
import org.eclipse.lemminx.dom.DOMDocument;
import org.eclipse.lemminx.dom.DOMDocumentType;
import org.eclipse.lemminx.dom.DOMElement;
import org.eclipse.lemminx.dom.DOMNode;
import org.eclipse.lemminx.dom.DTDAttlistDecl;
import org.eclipse.lemminx.dom.DTDDeclNode;
import org.eclipse.lemminx.dom.DTDDeclParameter;
import org.eclipse.lemminx.dom.DTDElementDecl;
import org.eclipse.lemminx.dom.DTDEntityDecl;
import org.eclipse.lemminx.services.extensions.diagnostics.IXMLErrorCode;
import org.eclipse.lemminx.utils.XMLPositionUtility;
import org.eclipse.lsp4j.Range;

/**
 * The Xerces message keys (well-formedness, DTD and XML Schema) whose diagnostic range follows a
 * rule of its own; the code of a diagnostic is its key. Xerces reports an error at an offset (most
 * often right after the markup it is about) with arguments (names and values), from which
 * {@link #toRange} computes the range. A key that is not listed here gets the range of
 * {@link RangeRule#TAG_OR_WORD}.
 */
public enum XMLErrorCode implements IXMLErrorCode {

	// ---------- the start tag name of the element named by the argument
	MSG_CONTENT_INVALID(RangeRule.START_TAG, 0),
	MSG_CONTENT_INCOMPLETE(RangeRule.START_TAG, 0),
	MSG_REQUIRED_ATTRIBUTE_NOT_SPECIFIED(RangeRule.START_TAG, 0),
	MSG_ELEMENT_NOT_DECLARED(RangeRule.START_TAG, 0),
	ETagRequired(RangeRule.START_TAG, 0),
	ElementUnterminated(RangeRule.START_TAG, 0),
	cvc_complex_type_2_4_a("cvc-complex-type.2.4.a", RangeRule.START_TAG, 0),
	cvc_complex_type_2_4_b("cvc-complex-type.2.4.b", RangeRule.START_TAG, 0),
	cvc_complex_type_2_4_c("cvc-complex-type.2.4.c", RangeRule.START_TAG, 0),
	cvc_complex_type_2_4_d("cvc-complex-type.2.4.d", RangeRule.START_TAG, 0),
	cvc_complex_type_4("cvc-complex-type.4", RangeRule.START_TAG, 0),
	cvc_elt_1_a("cvc-elt.1.a", RangeRule.START_TAG, 0),

	// ---------- the name of the attribute named by the argument (the repeated one, the last before the offset)
	AttributeNotUnique(RangeRule.ATTRIBUTE_NAME, 1),
	AttributePrefixUnbound(RangeRule.ATTRIBUTE_NAME, 1),
	MSG_ATTRIBUTE_NOT_DECLARED(RangeRule.ATTRIBUTE_NAME, 1),
	cvc_complex_type_3_2_2("cvc-complex-type.3.2.2", RangeRule.ATTRIBUTE_NAME, 1),

	// ---------- the quoted value of the attribute named by the argument
	LessthanInAttValue(RangeRule.ATTRIBUTE_VALUE, 1),
	/**
	 * Unlike the rest of its group, this key reads the attribute name from argument 0.
	 */
	MSG_ATTRIBUTE_VALUE_NOT_IN_LIST(RangeRule.ATTRIBUTE_VALUE, 0),
	MSG_FIXED_ATTVALUE_INVALID(RangeRule.ATTRIBUTE_VALUE, 1),
	cvc_attribute_3("cvc-attribute.3", RangeRule.ATTRIBUTE_VALUE, 1),

	// ---------- the attribute value equal to the argument, else the element's text
	cvc_datatype_valid_1_2_1("cvc-datatype-valid.1.2.1", RangeRule.VALUE, 0),
	cvc_datatype_valid_1_2_3("cvc-datatype-valid.1.2.3", RangeRule.VALUE, 0),
	cvc_enumeration_valid("cvc-enumeration-valid", RangeRule.VALUE, 0),
	cvc_pattern_valid("cvc-pattern-valid", RangeRule.VALUE, 0),
	cvc_minInclusive_valid("cvc-minInclusive-valid", RangeRule.VALUE, 0),
	cvc_maxInclusive_valid("cvc-maxInclusive-valid", RangeRule.VALUE, 0),
	cvc_minExclusive_valid("cvc-minExclusive-valid", RangeRule.VALUE, 0),
	cvc_maxExclusive_valid("cvc-maxExclusive-valid", RangeRule.VALUE, 0),
	cvc_minLength_valid("cvc-minLength-valid", RangeRule.VALUE, 0),
	cvc_maxLength_valid("cvc-maxLength-valid", RangeRule.VALUE, 0),
	cvc_length_valid("cvc-length-valid", RangeRule.VALUE, 0),
	/**
	 * The value is read from argument 1 here, but from argument 0 for the other value keys.
	 */
	cvc_type_3_1_3("cvc-type.3.1.3", RangeRule.VALUE, 1),

	// ---------- the name of the DTD declaration at the offset (else of the element declaration named by the argument)
	MSG_OPEN_PAREN_OR_ELEMENT_TYPE_REQUIRED_IN_CHILDREN(RangeRule.DECL_NAME, 0),
	MSG_CONTENTSPEC_REQUIRED_IN_ELEMENTDECL(RangeRule.DECL_NAME, 0),
	MSG_SPACE_REQUIRED_BEFORE_CONTENTSPEC_IN_ELEMENTDECL(RangeRule.DECL_NAME, 0),
	ElementDeclUnterminated(RangeRule.DECL_NAME, 0),
	MSG_ELEMENT_ALREADY_DECLARED(RangeRule.DECL_NAME, 0),
	ExternalIDorPublicIDRequired(RangeRule.DECL_NAME, 0),
	MSG_SPACE_REQUIRED_AFTER_NOTATION_NAME_IN_NOTATIONDECL(RangeRule.DECL_NAME, 0),
	NotationDeclUnterminated(RangeRule.DECL_NAME, 0),

	// ---------- the name of the entity declaration named by the argument
	MSG_NOTATION_NOT_DECLARED_FOR_UNPARSED_ENTITYDECL(RangeRule.ENTITY_DECL_NAME, 0),

	// ---------- the default value of the attribute definition named by the argument
	MSG_ATT_DEFAULT_INVALID(RangeRule.ATTRIBUTE_DEFAULT, 0),
	IDDefaultTypeInvalid(RangeRule.ATTRIBUTE_DEFAULT, 0),

	// ---------- other DTD syntax
	MSG_CLOSE_PAREN_REQUIRED_IN_CHILDREN(RangeRule.PREVIOUS_TOKEN, -1),
	MSG_CLOSE_PAREN_REQUIRED_IN_MIXED(RangeRule.PREVIOUS_TOKEN, -1),
	EnumerationUnterminated(RangeRule.ENUMERATION, -1),
	NotationTypeUnterminated(RangeRule.ENUMERATION, -1),
	MixedContentUnterminated(RangeRule.AFTER_GROUP, -1),
	SpaceRequiredAfterSYSTEM(RangeRule.EXTERNAL_ID_KEYWORD, -1),
	/**
	 * After PUBLIC the missing system literal belongs after the quoted public id, and that quoted
	 * id is what gets marked.
	 */
	QuoteRequiredInSystemID(RangeRule.BEFORE_SYSTEM_LITERAL, -1),
	SpaceRequiredAfterPUBLIC(RangeRule.EXTERNAL_ID_KEYWORD, -1),
	QuoteRequiredInPublicID(RangeRule.EXTERNAL_ID_KEYWORD, -1),
	/**
	 * Its rule is the one an unlisted key gets; ContentModelCodeActionParticipant registers an
	 * action under its code.
	 */
	MSG_MARKUP_NOT_RECOGNIZED_IN_DTD(RangeRule.TAG_OR_WORD, -1),
	/**
	 * Argument 0 is read as the name of the entity whose &name; or %name; reference is marked.
	 */
	EntityNotDeclared(RangeRule.ENTITY_REFERENCE, 0);

	/**
	 * How a range is computed from the offset Xerces reports and from the argument the constant
	 * names; every rule falls back to {@link #TAG_OR_WORD} when what it looks for is not there.
	 */
	public enum RangeRule {
		/** The start tag name of the nearest element named so around the offset, else the last one before it. */
		START_TAG,
		/** The name of the last attribute named so that starts before the offset, in the element there. */
		ATTRIBUTE_NAME,
		/** The quoted value of that attribute. */
		ATTRIBUTE_VALUE,
		/** The quoted value of an attribute of the element there whose value is the argument, else the element's text. */
		VALUE,
		/** The name of the DTD declaration at the offset, or of the element declaration named so. */
		DECL_NAME,
		/** The name of the entity declaration named so. */
		ENTITY_DECL_NAME,
		/** The default value of the attribute definition named so, in an {@code <!ATTLIST>}. */
		ATTRIBUTE_DEFAULT,
		/** The name (at least one character) that ends at the last non-whitespace before the offset. */
		PREVIOUS_TOKEN,
		/** From the {@code (} before the offset over the enumerated names, e.g. {@code (x|y}. */
		ENUMERATION,
		/** Starts right after the group before the offset ({@code )} or last name) and covers one character. */
		AFTER_GROUP,
		/** The SYSTEM or PUBLIC keyword before the offset, in the same markup. */
		EXTERNAL_ID_KEYWORD,
		/** Where a system literal goes: as {@link #EXTERNAL_ID_KEYWORD}, but after PUBLIC its quoted public id. */
		BEFORE_SYSTEM_LITERAL,
		/** The {@code &name;} or {@code %name;} reference before the offset. */
		ENTITY_REFERENCE,
		/** The start tag name of the element whose tag ends at the offset, else the name at the offset, else one character. */
		TAG_OR_WORD
	}

	/**
	 * Maps each code to its constant; filled in the static block, which runs after all constants
	 * exist.
	 */
	private static final Map<String, XMLErrorCode> CODES = new HashMap<>();

	static {
		for (XMLErrorCode errorCode : values()) {
			CODES.put(errorCode.code, errorCode);
		}
	}

	private final String code;

	private final RangeRule rule;

	/** Index of the argument the rule reads, or -1. */
	private final int argument;

	XMLErrorCode(RangeRule rule, int argument) {
		this(null, rule, argument);
	}

	XMLErrorCode(String code, RangeRule rule, int argument) {
		// A constant without an explicit code uses its own name, e.g. ETagRequired; keys with dots
		// and hyphens, such as cvc-complex-type.2.4.a, cannot be names, so they are passed in.
		this.code = code != null ? code : name();
		this.rule = rule;
		this.argument = argument;
	}

	@Override
	public String getCode() {
		return code;
	}

	/**
	 * Returns the error code of the Xerces key, or null.
	 */
	public static XMLErrorCode fromCode(String code) {
		// Unlisted keys, and null, give null.
		return CODES.get(code);
	}

	/**
	 * Returns the range of the diagnostic of the key, which Xerces reported at the offset with the
	 * arguments.
	 */
	public static Range toRange(String key, int offset, Object[] arguments, DOMDocument document) {
		XMLErrorCode errorCode = fromCode(key);
		RangeRule rule = errorCode != null ? errorCode.rule : RangeRule.TAG_OR_WORD;
		// The argument is used only when the index lies inside the array and the value is
		// non-null, e.g. AttributeNotUnique with arguments {e, a} reads a, while an index of -1
		// always gives null.
		String name = errorCode != null && arguments != null && errorCode.argument >= 0
				&& errorCode.argument < arguments.length && arguments[errorCode.argument] != null
						? arguments[errorCode.argument].toString()
						: null;
		// The offset is clamped to the range 0 to the text length, so the helpers never index past
		// the text.
		int[] span = toSpan(rule, Math.max(0, Math.min(offset, document.getText().length())), name, document);
		if (span == null) {
			// Every rule may find nothing; this fallback always gives a span, and it clamps the
			// offset itself.
			span = tagOrWord(offset, document);
		}
		return XMLPositionUtility.createRange(span[0], span[1], document);
	}

	private static int[] toSpan(RangeRule rule, int offset, String name, DOMDocument document) {
		CharSequence text = document.getTextSequence();
		switch (rule) {
		case START_TAG:
			// The start tag name of the element the argument names, with an enclosing element of
			// that name preferred.
			return startTagName(namedElement(offset, name, document));
		case ATTRIBUTE_NAME:
		case ATTRIBUTE_VALUE: {
			DOMAttr attr = attributeBefore(elementAt(offset, document), name, offset);
			DOMNode node = attr == null ? null
					: rule == RangeRule.ATTRIBUTE_NAME ? attr.getNodeAttrName() : attr.getNodeAttrValue();
			// When no such attribute, or no name or value node, is found, the start tag name of
			// the element at the offset is marked instead.
			return node != null ? span(node) : startTagName(elementAt(offset, document));
		}
		case VALUE:
			return value(elementAt(offset, document), name);
		case DECL_NAME:
			return declName(findDecl(offset, name, DTDElementDecl.class, document), text);
		case ENTITY_DECL_NAME:
			// An offset of -1 lies in no declaration, so only the name decides: the first entity
			// declaration with that name is used.
			return declName(findDecl(-1, name, DTDEntityDecl.class, document), text);
		case ATTRIBUTE_DEFAULT:
			return attributeDefault(offset, name, document, text);
		case PREVIOUS_TOKEN: {
			int[] previous = nameBefore(text, offset);
			// previous[1] == 0 means only whitespace precedes the offset. An empty name marks the
			// single character before it instead, e.g. with "(a," before the offset the ',' is
			// marked.
			return previous[1] == 0 ? null
					: new int[] { previous[0] < previous[1] ? previous[0] : previous[1] - 1, previous[1] };
		}
		case ENUMERATION: {
			// The '(' is searched for only back to the start of the markup. For example, in
			// <!ATTLIST e a (x|y > with the offset at '>', the span is (x|y, with trailing
			// whitespace trimmed.
			int open = lastIndexOf(text, '(', offset);
			if (open == -1) {
				return null;
			}
			int end = open + 1;
			while (end < text.length() && (isNameChar(text.charAt(end)) || text.charAt(end) == '|'
					|| Character.isWhitespace(text.charAt(end)))) {
				end++;
			}
			return new int[] { open, skipWhitespaceBackward(text, end) };
		}
		case AFTER_GROUP: {
			// The span starts right after a ')' at the offset, or else after the last
			// non-whitespace before the offset; it is one character wide, or empty at the end of
			// the text.
			int start = offset < text.length() && text.charAt(offset) == ')' ? offset + 1
					: skipWhitespaceBackward(text, offset);
			return new int[] { start, Math.min(start + 1, text.length()) };
		}
		case EXTERNAL_ID_KEYWORD:
		case BEFORE_SYSTEM_LITERAL: {
			// The markup starts at the last '<' before the offset, or at 0 when there is none;
			// whichever of SYSTEM and PUBLIC comes later wins, and 6 is the length of both
			// keywords.
			int markupStart = Math.max(lastIndexOf(text, '<', offset), 0);
			String before = text.subSequence(markupStart, offset).toString();
			int keyword = Math.max(before.lastIndexOf("SYSTEM"), before.lastIndexOf("PUBLIC"));
			if (keyword == -1) {
				return null;
			}
			String afterKeyword = before.substring(keyword + 6).stripLeading();
			int open = before.length() - afterKeyword.length();
			// This applies only to BEFORE_SYSTEM_LITERAL after PUBLIC followed by a quote: the
			// span runs from that quote to its closing match, possibly across lines, e.g. PUBLIC
			// "id" marks "id" with its quotes; an unclosed quote falls back to the keyword.
			int close = rule == RangeRule.BEFORE_SYSTEM_LITERAL && before.startsWith("PUBLIC", keyword)
					&& afterKeyword.matches("(?s)[\"'].*") ? before.indexOf(afterKeyword.charAt(0), open + 1) : -1;
			return close != -1 ? new int[] { markupStart + open, markupStart + close + 1 }
					: new int[] { markupStart + keyword, markupStart + keyword + 6 };
		}
		case ENTITY_REFERENCE: {
			if (name == null) {
				return null;
			}
			String before = text.subSequence(0, offset).toString();
			// The later of &name; and %name; before the offset is taken, and its length is the
			// name plus the two delimiters, e.g. &x; spans 3 characters.
			int reference = Math.max(before.lastIndexOf("&" + name + ";"), before.lastIndexOf("%" + name + ";"));
			return reference == -1 ? null : new int[] { reference, reference + name.length() + 2 };
		}
		default:
			return tagOrWord(offset, document);
		}
	}

	private static int[] tagOrWord(int offset, DOMDocument document) {
		CharSequence text = document.getTextSequence();
		offset = Math.max(0, Math.min(offset, text.length()));
		DOMElement element = elementAt(offset, document);
		// An offset just past a start tag's '>', or at an element's end, marks that element's
		// start tag name, e.g. an error reported right after <a> marks a.
		if (element != null && offset > 0
				&& (element.getStartTagCloseOffset() == offset - 1 || element.getEnd() == offset)) {
			int[] tagName = startTagName(element);
			if (tagName != null) {
				return tagName;
			}
		}
		// Otherwise the run of name characters around the offset is marked, else the single
		// character at the offset, else an empty span at the end of the text.
		int start = offset;
		int end = offset;
		while (start > 0 && isNameChar(text.charAt(start - 1))) {
			start--;
		}
		while (end < text.length() && isNameChar(text.charAt(end))) {
			end++;
		}
		if (start < end) {
			return new int[] { start, end };
		}
		return offset < text.length() ? new int[] { offset, offset + 1 } : new int[] { offset, offset };
	}

	// ---------- elements and attributes

	/**
	 * Returns the element that holds the character before the offset (where Xerces reports the
	 * errors of a tag: right after it), or null.
	 */
	private static DOMElement elementAt(int offset, DOMDocument document) {
		// At offset 0 the node at 0 is looked up; non-element nodes climb through their parents to
		// the nearest element.
		DOMNode node = document.findNodeAt(Math.max(0, offset - 1));
		while (node != null && !node.isElement()) {
			node = node.getParentNode();
		}
		return (DOMElement) node;
	}

	private static DOMElement namedElement(int offset, String name, DOMDocument document) {
		DOMElement element = elementAt(offset, document);
		if (name == null) {
			return element;
		}
		// An enclosing element with the name wins, innermost first; else the last element in
		// document order that starts before the offset; else the element at the offset.
		for (DOMElement ancestor = element; ancestor != null; ancestor = ancestor.getParentElement()) {
			if (hasName(ancestor, name)) {
				return ancestor;
			}
		}
		DOMElement[] last = new DOMElement[1];
		visitElements(document, e -> {
			if (e.getStart() < offset && hasName(e, name)) {
				last[0] = e;
			}
		});
		return last[0] != null ? last[0] : element;
	}

	private static boolean hasName(DOMElement element, String name) {
		// Matches either the qualified or the local name, e.g. xs:element or element.
		return name.equals(element.getTagName()) || name.equals(element.getLocalName());
	}

	/**
	 * Walks the tree pre-order and depth-first, entering only elements, so the last match in
	 * namedElement is the one that starts latest before the offset.
	 */
	private static void visitElements(DOMNode node, Consumer<DOMElement> visitor) {
		for (DOMNode child : node.getChildren()) {
			if (child.isElement()) {
				visitor.accept((DOMElement) child);
				visitElements(child, visitor);
			}
		}
	}

	private static int[] startTagName(DOMElement element) {
		if (element == null || !element.hasStartTag() || element.getTagName() == null) {
			return null;
		}
		// The name starts one character after '<' and is as long as the qualified tag name.
		int start = element.getStartTagOpenOffset() + 1;
		return new int[] { start, start + element.getTagName().length() };
	}

	private static DOMAttr attributeBefore(DOMElement element, String name, int offset) {
		DOMAttr found = null;
		if (element != null && name != null) {
			for (DOMAttr attr : element.getAttributeNodes()) {
				String attrName = attr.getName();
				// Later matches overwrite earlier ones, so the last attribute starting before the
				// offset wins; a prefixed name such as xsi:type matches type.
				if (attr.getStart() < offset
						&& (name.equals(attrName) || attrName.endsWith(":" + name))) {
					found = attr;
				}
			}
		}
		return found;
	}

	private static int[] value(DOMElement element, String value) {
		if (element == null) {
			return null;
		}
		if (value != null) {
			for (DOMAttr attr : element.getAttributeNodes()) {
				// An attribute whose value equals the reported value wins, and the span of its
				// value node is marked.
				if (value.equals(attr.getValue()) && attr.getNodeAttrValue() != null) {
					return span(attr.getNodeAttrValue());
				}
			}
		}
		// Else the text between the start tag's '>' and the end tag's '<' is marked, e.g. abc in
		// <n>abc</n>. A self-closed or empty element, or one whose start tag close offset is below
		// 0, gets its start tag name.
		int textStart = element.getStartTagCloseOffset() + 1;
		int textEnd = element.getEndTagOpenOffset();
		if (!element.isSelfClosed() && textStart > 0 && textEnd > textStart) {
			return new int[] { textStart, textEnd };
		}
		return startTagName(element);
	}

	// ---------- DTD declarations

	/**
	 * Returns the declaration that holds the offset, when it has the name (if any), else the first
	 * declaration of the type with the name.
	 */
	private static DTDDeclNode findDecl(int offset, String name, Class<? extends DTDDeclNode> type,
			DOMDocument document) {
		DOMDocumentType doctype = document.getDoctype();
		if (doctype == null) {
			return null;
		}
		CharSequence text = document.getTextSequence();
		DTDDeclNode named = null;
		for (DOMNode child : doctype.getChildren()) {
			if (!(child instanceof DTDDeclNode)) {
				continue;
			}
			// With no name every declaration matches; the name is read from the declaration's
			// text.
			boolean hasName = name == null || name.equals(getDeclName(text, child));
			// A declaration holding the offset is returned whatever its type; only the fallback
			// requires the type.
			if (child.getStart() <= offset && offset <= child.getEnd() && hasName) {
				return (DTDDeclNode) child;
			}
			if (named == null && name != null && type.isInstance(child) && hasName) {
				named = (DTDDeclNode) child;
			}
		}
		return named;
	}

	/**
	 * Returns the name after the keyword of the declaration ({@code <!ELEMENT name},
	 * {@code <!ENTITY % name}...), or null.
	 */
	private static String getDeclName(CharSequence text, DOMNode decl) {
		int[] span = declName(decl, text);
		return span != null ? getText(text, span) : null;
	}

	private static int[] declName(DOMNode decl, CharSequence text) {
		if (decl == null) {
			return null;
		}
		// Skips <!, the keyword letters, then whitespace and any %, e.g. <!ENTITY % p "x"> gives
		// p; null when no name follows.
		int i = decl.getStart() + 2;
		int end = Math.min(decl.getEnd(), text.length());
		while (i < end && Character.isLetter(text.charAt(i))) {
			i++;
		}
		while (i < end && (Character.isWhitespace(text.charAt(i)) || text.charAt(i) == '%')) {
			i++;
		}
		int start = i;
		while (i < end && isNameChar(text.charAt(i))) {
			i++;
		}
		return start < i ? new int[] { start, i } : null;
	}

	private static int[] attributeDefault(int offset, String name, DOMDocument document, CharSequence text) {
		DOMDocumentType doctype = document.getDoctype();
		if (doctype == null || name == null) {
			return null;
		}
		int[] found = null;
		for (DOMNode child : doctype.getChildren()) {
			if (child instanceof DTDAttlistDecl) {
				DTDAttlistDecl attlist = (DTDAttlistDecl) child;
				// The ATTLIST node stands for its own first definition and its internal children
				// for the rest, so all definitions are checked in order.
				List<DTDAttlistDecl> definitions = new ArrayList<>(attlist.getInternalChildren());
				definitions.add(0, attlist);
				for (DTDAttlistDecl definition : definitions) {
					DTDDeclParameter type = definition.attributeType;
					// The attribute name is the name just before the type. For example, in
					// <!ATTLIST e id ID "x"> the type ID is preceded by id, and the span is that
					// of the default "x".
					if (type != null && definition.attributeValue != null
							&& name.equals(getText(text, nameBefore(text, type.getStart())))) {
						found = span(definition.attributeValue);
						// the definition of the declaration at the offset wins
						if (attlist.getStart() <= offset && offset <= attlist.getEnd()) {
							return found;
						}
					}
				}
			}
		}
		// Without a match in the declaration at the offset, the last matching definition in the
		// document is returned.
		return found;
	}

	/**
	 * Returns the span of the name (maybe empty) that ends at the last non-whitespace before the
	 * offset.
	 */
	private static int[] nameBefore(CharSequence text, int offset) {
		// For example, "a  b  " with offset 6 gives {3, 4}, the b; a prefix of only whitespace
		// gives {0, 0}, and a non-name character just before gives an empty span.
		int end = skipWhitespaceBackward(text, offset);
		int start = end;
		while (start > 0 && isNameChar(text.charAt(start - 1))) {
			start--;
		}
		return new int[] { start, end };
	}

	private static String getText(CharSequence text, int[] span) {
		return text.subSequence(span[0], span[1]).toString();
	}

	// ---------- text

	private static int[] span(DOMNode node) {
		return new int[] { node.getStart(), node.getEnd() };
	}

	private static boolean isNameChar(char c) {
		// The colon counts as a name character, so a prefixed name is one token.
		return Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.' || c == ':';
	}

	private static int skipWhitespaceBackward(CharSequence text, int offset) {
		// Returns the index just after the last non-whitespace before the offset, or 0 if there is
		// none.
		while (offset > 0 && Character.isWhitespace(text.charAt(offset - 1))) {
			offset--;
		}
		return offset;
	}

	/**
	 * Returns the index of the last character c before the offset, not before the last '<' (or
	 * at it, for c '<'), or -1.
	 */
	private static int lastIndexOf(CharSequence text, char c, int offset) {
		// Checking c before '<' lets a search for '<' return the start of the markup itself.
		for (int i = Math.min(offset, text.length()) - 1; i >= 0; i--) {
			if (text.charAt(i) == c) {
				return i;
			}
			if (text.charAt(i) == '<') {
				return -1;
			}
		}
		return -1;
	}
}
