/*
 * Builds an outline tree of a compact RELAX NG schema in one pass over the scanner's tokens, and
 * records syntax errors on the returned document. The tree holds namespace and datatypes
 * declarations, defines, start, element, attribute, include, external and div nodes, each with
 * source offsets. parse runs a loop in which the curr variable is the innermost open container.
 * The keyword helpers read only enough tokens to build their node, attach it to curr, and return
 * either curr or the new container once its '{' has been read. Braces that open no named container
 * go on a stack of anonymous blocks, so that each '}' closes the right thing. A one-token pushback
 * lets a helper hand the token that ended its construct back to the loop.
 */
package org.eclipse.lemminx.extensions.relaxng.grammar.rnc.parser;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCAssignType;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCAttribute;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCDatatypesDecl;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCDefine;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCDiv;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCDocument;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCElement;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCExternal;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCInclude;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCNamespaceDecl;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCNode;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCStart;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.validator.RNCErrorCode;

/**
 * A singleton with no instance fields; each parse call keeps its cursor, pending name and block
 * stack in local variables.
 */
public class RNCParser {

	private static final RNCParser INSTANCE = new RNCParser();

	public static RNCParser getInstance() {
		return INSTANCE;
	}

	private RNCParser() {
	}

	/**
	 * Always returns a document, even for broken text: containers still open at end of input are
	 * stretched to the text end and reported, not dropped. The uri argument is only passed on to
	 * the document.
	 */
	public RNCDocument parse(CharSequence text, String uri) {
		TokenReader scanner = new TokenReader(RNCScanner.createScanner(text));
		RNCDocument document = new RNCDocument(text, uri);
		RNCNode curr = document;

		// Span of the last identifier not yet used; a start of -1 means none. It becomes a
		// define's name when '=', '|=' or '&=' follows, with trivia allowed in between.
		RNCTokenType token = scanner.scan();
		int pendingIdentStart = -1;
		int pendingIdentEnd = -1;

		// Braces that opened no named container, innermost first. Each one records the container
		// that was current, so a later '}' can tell whether it closes this block or curr.
		Deque<AnonymousBlock> openBlocks = new ArrayDeque<>();
		// True from a 'grammar' keyword until the next significant token, so that only a '{' after
		// 'grammar' marks its block as a grammar.
		boolean grammarKeywordSeen = false;

		while (token != RNCTokenType.EOS) {
			// Track grammar keyword for anonymous block classification
			if (token != RNCTokenType.Whitespace && token != RNCTokenType.Comment && token != RNCTokenType.DocumentationComment
					&& token != RNCTokenType.KeywordGrammar && token != RNCTokenType.BraceOpen) {
				// Any other token closes the window: 'grammar # note' followed by '{' still marks
				// the block, but 'grammar x {' does not.
				grammarKeywordSeen = false;
			}

			// Check for identifier followed by pattern keyword (missing =)
			// This must be checked before the pendingIdent is overwritten
			if (token != RNCTokenType.Whitespace && token != RNCTokenType.Comment
					&& token != RNCTokenType.DocumentationComment && token != RNCTokenType.Identifier
					&& token != RNCTokenType.Assign && token != RNCTokenType.AssignChoice
					&& token != RNCTokenType.AssignInterleave) {
				// A name followed by a pattern keyword counts as a define missing its '=' only at
				// top level or directly in a div, and outside a non-grammar block. For 'foo
				// element bar { text }', MissingAssign is reported over 'foo' and a closed define
				// named foo, ending there, is added. The element is then still parsed by the
				// switch below, because this token is not consumed here.
				if (pendingIdentStart >= 0 && (curr == document || curr instanceof RNCDiv)
						&& !isInNonGrammarBlock(openBlocks, curr)) {
					if (isPatternKeyword(token)) {
						document.addError(RNCErrorCode.MissingAssign, "Expected '=' after define name", pendingIdentStart,
								pendingIdentEnd);
						RNCDefine define = new RNCDefine(pendingIdentStart, document.getSource().length());
						define.setName(pendingIdentStart, pendingIdentEnd);
						define.setEnd(pendingIdentEnd);
						define.setClosed(true);
						addToParent(curr, document, define);
					}
				}
				// The pending name is dropped on any significant token that cannot continue a
				// definition, so a name inside a pattern such as 'x | y' never reaches a later
				// '='.
				pendingIdentStart = -1;
			}

			switch (token) {
			case KeywordDefault:
				// 'default' only matters before 'namespace'; the declaration then starts at
				// 'default', not at 'namespace'.
				int defaultStart = scanner.getTokenOffset();
				RNCTokenType nextAfterDefault = skipWhitespace(scanner);
				if (nextAfterDefault == RNCTokenType.KeywordNamespace) {
					curr = parseNamespaceDecl(scanner, document, curr, defaultStart, true);
					// If parseNamespaceDecl pushed a token back, this scan returns that token
					// before reading further.
					token = scanner.scan();
					continue;
				}
				// The token already read is re-dispatched at the top of the loop without a new
				// scan, so it is not lost.
				token = nextAfterDefault;
				continue;
			case KeywordNamespace:
				// Declarations never open a container, so curr comes back unchanged.
				curr = parseNamespaceDecl(scanner, document, curr, scanner.getTokenOffset(), false);
				break;
			case KeywordDatatypes:
				curr = parseDatatypesDecl(scanner, document, curr);
				break;
			case KeywordStart:
				curr = parseStart(scanner, document, curr);
				break;
			case KeywordInclude:
				curr = parseInclude(scanner, document, curr);
				break;
			case KeywordExternal:
				// An external reference is always a leaf, so curr is not replaced.
				parseExternal(scanner, document, curr);
				break;
			case KeywordDiv:
				curr = parseDiv(scanner, document, curr);
				break;
			case Identifier:
				// Only the most recent identifier is kept: 'a b = x' yields a define named b.
				pendingIdentStart = scanner.getTokenOffset();
				pendingIdentEnd = scanner.getTokenEnd();
				break;
			case Assign:
			case AssignChoice:
			case AssignInterleave:
				// The define node spans from its name to the end of the operator; its body is left
				// to the loop. Inside a brace block not opened after 'grammar' no define is
				// created. In either case the pending name is consumed.
				if (pendingIdentStart >= 0) {
					if (!isInNonGrammarBlock(openBlocks, curr)) {
						RNCDefine define = new RNCDefine(pendingIdentStart, document.getSource().length());
						define.setName(pendingIdentStart, pendingIdentEnd);
						if (token == RNCTokenType.AssignChoice) {
							define.setAssignType(RNCAssignType.CHOICE);
						} else if (token == RNCTokenType.AssignInterleave) {
							define.setAssignType(RNCAssignType.INTERLEAVE);
						}
						define.setEnd(scanner.getTokenEnd());
						define.setClosed(true);
						addToParent(curr, document, define);
					}
					pendingIdentStart = -1;
				}
				break;
			case KeywordElement:
				curr = parseElement(scanner, document, curr);
				break;
			case KeywordAttribute:
				curr = parseAttribute(scanner, document, curr);
				break;
			case KeywordGrammar:
				grammarKeywordSeen = true;
				break;
			case BraceOpen:
				// Element, attribute, include and div never reach this case for their own '{',
				// because their parsers consume it. Every other '{' records the current container
				// as its owner.
				openBlocks.push(new AnonymousBlock(scanner.getTokenOffset(), grammarKeywordSeen, curr));
				grammarKeywordSeen = false;
				break;
			case BraceClose:
				// A '}' first closes an anonymous block opened while the same container was
				// current; otherwise it closes curr. In 'grammar { start = element a { empty } }'
				// the grammar brace belongs to the document. The first '}' sees owner document,
				// not element a, and closes the element; the second pops the grammar block. A
				// stray '}' at top level with no block is ignored.
				AnonymousBlock top = openBlocks.peek();
				if (top != null && top.owner == curr) {
					openBlocks.pop();
				} else if (curr != document) {
					// The node end includes the '}', while the body close offset points at the
					// brace itself.
					curr.setEnd(scanner.getTokenEnd());
					curr.setClosed(true);
					if (curr instanceof RNCElement) {
						((RNCElement) curr).setBodyCloseOffset(scanner.getTokenOffset());
					} else if (curr instanceof RNCAttribute) {
						((RNCAttribute) curr).setBodyCloseOffset(scanner.getTokenOffset());
					} else if (curr instanceof RNCInclude) {
						((RNCInclude) curr).setBodyCloseOffset(scanner.getTokenOffset());
					} else if (curr instanceof RNCDiv) {
						((RNCDiv) curr).setBodyCloseOffset(scanner.getTokenOffset());
					}
					// Falls back to the document when a node has no parent, so curr is never null.
					curr = curr.getParent() != null ? curr.getParent() : document;
				}
				break;
			case BracketOpen:
				// Skips a square-bracket annotation, counting nested brackets, so that names and
				// keywords inside it create no nodes. The inner loop stops at end of input.
				int depth = 1;
				while (depth > 0) {
					token = scanner.scan();
					if (token == RNCTokenType.EOS) {
						break;
					}
					if (token == RNCTokenType.BracketOpen) {
						depth++;
					} else if (token == RNCTokenType.BracketClose) {
						depth--;
					}
				}
				break;
			default:
				break;
			}

			token = scanner.scan();
		}

		// Containers still open at end of input are stretched to the text length, and each gets an
		// UnclosedBlock error, innermost first.
		while (curr != document && curr.getParent() != null) {
			curr.setEnd(text.length());
			// The end was just set to the text length, so an unclosed div or include is reported
			// from its keyword to the text end. An element or attribute is reported on its name.
			int errorStart = getUnclosedBlockErrorStart(curr);
			int errorEnd = getUnclosedBlockErrorEnd(curr);
			document.addError(RNCErrorCode.UnclosedBlock, "Missing closing '}'", errorStart, errorEnd);
			curr = curr.getParent();
		}

		// ArrayDeque.push adds at the head, so iterating in descending order reports the outermost
		// unmatched '{' first. Each error covers only the one brace character.
		Iterator<AnonymousBlock> unclosed = openBlocks.descendingIterator();
		while (unclosed.hasNext()) {
			AnonymousBlock block = unclosed.next();
			document.addError(RNCErrorCode.UnclosedBlock, "Missing closing '}'", block.offset, block.offset + 1);
		}

		return document;
	}

	/**
	 * Uses the element or attribute name span when a name was set (-1 means none); otherwise uses
	 * the node's own start.
	 */
	private static int getUnclosedBlockErrorStart(RNCNode node) {
		if (node instanceof RNCElement) {
			RNCElement el = (RNCElement) node;
			if (el.getNameStart() != -1) {
				return el.getNameStart();
			}
		} else if (node instanceof RNCAttribute) {
			RNCAttribute attr = (RNCAttribute) node;
			if (attr.getNameStart() != -1) {
				return attr.getNameStart();
			}
		}
		return node.getStart();
	}

	/**
	 * Paired with the start above. For a node without a name, the end is the node end, which for
	 * unclosed nodes is already the text length when this runs.
	 */
	private static int getUnclosedBlockErrorEnd(RNCNode node) {
		if (node instanceof RNCElement) {
			RNCElement el = (RNCElement) node;
			if (el.getNameEnd() != -1) {
				return el.getNameEnd();
			}
		} else if (node instanceof RNCAttribute) {
			RNCAttribute attr = (RNCAttribute) node;
			if (attr.getNameEnd() != -1) {
				return attr.getNameEnd();
			}
		}
		return node.getEnd();
	}

	/**
	 * Entered with the scanner on 'namespace'. declStart is that keyword's offset or, for 'default
	 * namespace', the offset of 'default'. Keywords are accepted as prefixes. Always returns curr,
	 * and on each error path the unexpected token is pushed back for the main loop.
	 */
	private RNCNode parseNamespaceDecl(TokenReader scanner, RNCDocument document, RNCNode curr, int declStart,
			boolean isDefault) {
		int keywordEnd = scanner.getTokenEnd();
		// The node end starts as the source length and is replaced by whichever branch below
		// completes or fails; the other declaration parsers follow the same pattern.
		RNCNamespaceDecl nsDecl = new RNCNamespaceDecl(declStart, document.getSource().length());
		nsDecl.setDefault(isDefault);
		RNCTokenType token = skipWhitespace(scanner);

		if (isNameToken(token)) {
			nsDecl.setPrefix(scanner.getTokenOffset(), scanner.getTokenEnd());
			token = skipWhitespace(scanner);
		} else if (!isDefault && token != RNCTokenType.Assign) {
			document.addError(RNCErrorCode.MissingName, "Expected prefix identifier after 'namespace'", declStart,
					keywordEnd);
			nsDecl.setEnd(keywordEnd);
			nsDecl.setClosed(true);
			addToParent(curr, document, nsDecl);
			scanner.pushBack(token);
			return curr;
		}

		if (token == RNCTokenType.Assign) {
			// The error ends at '=', where its quick fix inserts the URI.
			int assignEnd = scanner.getTokenEnd();
			token = skipWhitespace(scanner);
			if (token == RNCTokenType.Literal) {
				nsDecl.setUri(scanner.getTokenOffset(), scanner.getTokenEnd());
				nsDecl.setEnd(scanner.getTokenEnd());
			} else if (token == RNCTokenType.KeywordInherit) {
				nsDecl.setEnd(scanner.getTokenEnd());
			} else {
				document.addError(RNCErrorCode.MissingUri, "Expected URI string in namespace declaration", declStart,
						assignEnd);
				// For 'namespace x = foo', the error spans 'namespace x =' and the node ends where
				// 'foo' starts.
				nsDecl.setEnd(scanner.getTokenOffset());
				scanner.pushBack(token);
			}
			nsDecl.setClosed(true);
			addToParent(curr, document, nsDecl);
		} else {
			// Without '=', the error and the node end at the prefix if one was read, else at the
			// keyword: 'namespace x y' marks 'namespace x'.
			int errorEnd = nsDecl.getPrefixEnd() != -1 ? nsDecl.getPrefixEnd() : keywordEnd;
			document.addError(RNCErrorCode.MissingAssign, "Expected '=' in namespace declaration", declStart, errorEnd);
			nsDecl.setEnd(errorEnd);
			nsDecl.setClosed(true);
			addToParent(curr, document, nsDecl);
			scanner.pushBack(token);
		}
		return curr;
	}

	/**
	 * Same shape as the namespace parser, with three differences: only a plain identifier is taken
	 * as prefix, there is no 'inherit', and a missing prefix is no error, so 'datatypes = ...'
	 * proceeds to the URI.
	 */
	private RNCNode parseDatatypesDecl(TokenReader scanner, RNCDocument document, RNCNode curr) {
		int declStart = scanner.getTokenOffset();
		int keywordEnd = scanner.getTokenEnd();
		RNCDatatypesDecl dtDecl = new RNCDatatypesDecl(declStart, document.getSource().length());
		RNCTokenType token = skipWhitespace(scanner);

		if (token == RNCTokenType.Identifier) {
			dtDecl.setPrefix(scanner.getTokenOffset(), scanner.getTokenEnd());
			token = skipWhitespace(scanner);
		}

		if (token == RNCTokenType.Assign) {
			// The error ends at '=', where its quick fix inserts the URI.
			int assignEnd = scanner.getTokenEnd();
			token = skipWhitespace(scanner);
			if (token == RNCTokenType.Literal) {
				dtDecl.setUri(scanner.getTokenOffset(), scanner.getTokenEnd());
				dtDecl.setEnd(scanner.getTokenEnd());
			} else {
				document.addError(RNCErrorCode.MissingUri, "Expected URI string in datatypes declaration", declStart,
						assignEnd);
				dtDecl.setEnd(scanner.getTokenOffset());
				scanner.pushBack(token);
			}
			dtDecl.setClosed(true);
			addToParent(curr, document, dtDecl);
		} else {
			int errorEnd = dtDecl.getPrefixEnd() != -1 ? dtDecl.getPrefixEnd() : keywordEnd;
			document.addError(RNCErrorCode.MissingAssign, "Expected '=' in datatypes declaration", declStart, errorEnd);
			dtDecl.setEnd(errorEnd);
			dtDecl.setClosed(true);
			addToParent(curr, document, dtDecl);
			scanner.pushBack(token);
		}
		return curr;
	}

	/**
	 * Consumes only 'start' and its operator. The node ends at the operator, and the pattern after
	 * it is left to the main loop. Without an operator the node ends at the keyword.
	 */
	private RNCNode parseStart(TokenReader scanner, RNCDocument document, RNCNode curr) {
		int declStart = scanner.getTokenOffset();
		int keywordEnd = scanner.getTokenEnd();
		RNCStart startNode = new RNCStart(declStart, document.getSource().length());
		RNCTokenType token = skipWhitespace(scanner);

		if (token == RNCTokenType.Assign) {
			startNode.setAssignType(RNCAssignType.ASSIGN);
		} else if (token == RNCTokenType.AssignChoice) {
			startNode.setAssignType(RNCAssignType.CHOICE);
		} else if (token == RNCTokenType.AssignInterleave) {
			startNode.setAssignType(RNCAssignType.INTERLEAVE);
		} else {
			document.addError(RNCErrorCode.MissingAssign, "Expected '=' after 'start'", declStart, keywordEnd);
			startNode.setEnd(keywordEnd);
			startNode.setClosed(true);
			addToParent(curr, document, startNode);
			scanner.pushBack(token);
			return curr;
		}

		startNode.setEnd(scanner.getTokenEnd());
		startNode.setClosed(true);
		addToParent(curr, document, startNode);
		return curr;
	}

	/**
	 * Needs a name or '*' after the keyword; a keyword also counts, so 'element text {' names the
	 * element text. Only when '{' follows does the element become the new curr, left open until
	 * its '}'. Otherwise it is added closed at the name end and the token found is pushed back.
	 */
	private RNCNode parseElement(TokenReader scanner, RNCDocument document, RNCNode curr) {
		int declStart = scanner.getTokenOffset();
		int keywordEnd = scanner.getTokenEnd();
		RNCElement element = new RNCElement(declStart, document.getSource().length());
		RNCTokenType token = skipWhitespace(scanner);

		if (!isNameToken(token) && token != RNCTokenType.Star) {
			document.addError(RNCErrorCode.MissingName, "Expected name after 'element'", declStart, keywordEnd);
			element.setEnd(keywordEnd);
			element.setClosed(true);
			addToParent(curr, document, element);
			scanner.pushBack(token);
			return curr;
		}

		NameScan name = scanName(scanner);
		element.setName(name.start, name.end);

		if (name.next == RNCTokenType.BraceOpen) {
			element.setBodyOpenOffset(scanner.getTokenOffset());
			addToParent(curr, document, element);
			curr = element;
		} else {
			document.addError(RNCErrorCode.MissingOpenBrace, "Expected '{' after element name", name.start, name.end);
			element.setEnd(name.end);
			element.setClosed(true);
			addToParent(curr, document, element);
			scanner.pushBack(name.next);
		}
		return curr;
	}

	/**
	 * Mirrors parseElement for attributes, with the same name and brace rules and the same error
	 * spans.
	 */
	private RNCNode parseAttribute(TokenReader scanner, RNCDocument document, RNCNode curr) {
		int declStart = scanner.getTokenOffset();
		int keywordEnd = scanner.getTokenEnd();
		RNCAttribute attribute = new RNCAttribute(declStart, document.getSource().length());
		RNCTokenType token = skipWhitespace(scanner);

		if (!isNameToken(token) && token != RNCTokenType.Star) {
			document.addError(RNCErrorCode.MissingName, "Expected name after 'attribute'", declStart, keywordEnd);
			attribute.setEnd(keywordEnd);
			attribute.setClosed(true);
			addToParent(curr, document, attribute);
			scanner.pushBack(token);
			return curr;
		}

		NameScan name = scanName(scanner);
		attribute.setName(name.start, name.end);

		if (name.next == RNCTokenType.BraceOpen) {
			attribute.setBodyOpenOffset(scanner.getTokenOffset());
			addToParent(curr, document, attribute);
			curr = attribute;
		} else {
			document.addError(RNCErrorCode.MissingOpenBrace, "Expected '{' after attribute name", name.start, name.end);
			attribute.setEnd(name.end);
			attribute.setClosed(true);
			addToParent(curr, document, attribute);
			scanner.pushBack(name.next);
		}
		return curr;
	}

	/**
	 * URI followed by '{' opens the include as a container, and a URI alone gives a closed node
	 * ending at the URI. With no URI, MissingUri is reported on the keyword, yet a '{' right after
	 * still opens the body so that its '}' is matched.
	 */
	private RNCNode parseInclude(TokenReader scanner, RNCDocument document, RNCNode curr) {
		int declStart = scanner.getTokenOffset();
		int keywordEnd = scanner.getTokenEnd();
		RNCInclude include = new RNCInclude(declStart, document.getSource().length());
		RNCTokenType token = skipWhitespace(scanner);

		if (token == RNCTokenType.Literal) {
			include.setUri(scanner.getTokenOffset(), scanner.getTokenEnd());
			int uriEnd = scanner.getTokenEnd();
			token = skipWhitespace(scanner);
			if (token == RNCTokenType.BraceOpen) {
				include.setBodyOpenOffset(scanner.getTokenOffset());
				addToParent(curr, document, include);
				curr = include;
			} else {
				include.setEnd(uriEnd);
				include.setClosed(true);
				addToParent(curr, document, include);
				scanner.pushBack(token);
			}
		} else if (token == RNCTokenType.BraceOpen) {
			document.addError(RNCErrorCode.MissingUri, "Expected URI string after 'include'", declStart, keywordEnd);
			include.setBodyOpenOffset(scanner.getTokenOffset());
			addToParent(curr, document, include);
			curr = include;
		} else {
			document.addError(RNCErrorCode.MissingUri, "Expected URI string after 'include'", declStart, keywordEnd);
			include.setEnd(keywordEnd);
			include.setClosed(true);
			addToParent(curr, document, include);
			scanner.pushBack(token);
		}
		return curr;
	}

	/**
	 * Reads one literal URI. The node is always closed and added, ending at the URI or, if there
	 * is none, at the keyword.
	 */
	private void parseExternal(TokenReader scanner, RNCDocument document, RNCNode curr) {
		int declStart = scanner.getTokenOffset();
		int keywordEnd = scanner.getTokenEnd();
		RNCExternal external = new RNCExternal(declStart, document.getSource().length());
		RNCTokenType token = skipWhitespace(scanner);

		if (token == RNCTokenType.Literal) {
			external.setUri(scanner.getTokenOffset(), scanner.getTokenEnd());
			external.setEnd(scanner.getTokenEnd());
		} else {
			document.addError(RNCErrorCode.MissingUri, "Expected URI string after 'external'", declStart, keywordEnd);
			external.setEnd(keywordEnd);
			scanner.pushBack(token);
		}
		external.setClosed(true);
		addToParent(curr, document, external);
	}

	/**
	 * Opens a div container only when '{' follows the keyword; otherwise adds a closed node ending
	 * at the keyword.
	 */
	private RNCNode parseDiv(TokenReader scanner, RNCDocument document, RNCNode curr) {
		int declStart = scanner.getTokenOffset();
		int keywordEnd = scanner.getTokenEnd();
		RNCDiv div = new RNCDiv(declStart, document.getSource().length());
		RNCTokenType token = skipWhitespace(scanner);

		if (token == RNCTokenType.BraceOpen) {
			div.setBodyOpenOffset(scanner.getTokenOffset());
			addToParent(curr, document, div);
			curr = div;
		} else {
			document.addError(RNCErrorCode.MissingOpenBrace, "Expected '{' after 'div'", declStart, keywordEnd);
			div.setEnd(keywordEnd);
			div.setClosed(true);
			addToParent(curr, document, div);
			scanner.pushBack(token);
		}
		return curr;
	}

	/**
	 * Entered on the first name token. A colon directly after it, with nothing in between, extends
	 * the name over the local part or '*', so 'x:p' spans from x to p. A colon followed by
	 * anything else leaves the name at the prefix.
	 */
	private static NameScan scanName(TokenReader scanner) {
		int nameStart = scanner.getTokenOffset();
		int nameEnd = scanner.getTokenEnd();
		RNCTokenType next = scanner.scan();
		if (next == RNCTokenType.Colon) {
			next = scanner.scan();
			if (isNameToken(next) || next == RNCTokenType.Star) {
				nameEnd = scanner.getTokenEnd();
				next = scanner.scan();
			}
		}
		// Returns the first token after any name-class tail; the caller checks that token for '{'.
		next = skipNameClassUntilBrace(scanner, next);
		return new NameScan(nameStart, nameEnd, next);
	}

	/**
	 * Skips trivia, then consumes the rest of the name class up to '{' or end of input, but only
	 * if it continues with '|', '-' or '('. Inside parentheses any token is skipped. At depth
	 * zero, a token that cannot belong to a name class, or an unmatched ')', ends the scan and is
	 * returned. For 'element a | b:c {', it steps over '|', 'b', ':' and 'c' and returns the '{'.
	 */
	private static RNCTokenType skipNameClassUntilBrace(TokenReader scanner, RNCTokenType next) {
		while (isTrivia(next)) {
			next = scanner.scan();
		}

		if (next != RNCTokenType.Pipe && next != RNCTokenType.Minus && next != RNCTokenType.ParenOpen) {
			return next;
		}

		int parenDepth = 0;
		while (next != RNCTokenType.BraceOpen && next != RNCTokenType.EOS) {
			if (next == RNCTokenType.ParenOpen) {
				parenDepth++;
			} else if (next == RNCTokenType.ParenClose) {
				if (parenDepth <= 0) {
					return next;
				}
				parenDepth--;
			} else if (parenDepth == 0 && !isTrivia(next) && next != RNCTokenType.Pipe && next != RNCTokenType.Minus
					&& next != RNCTokenType.Colon && next != RNCTokenType.Star && !isNameToken(next)) {
				return next;
			}
			next = scanner.scan();
		}
		return next;
	}

	/**
	 * Reads the next token and skips trivia, comments included. The scanner's offsets then
	 * describe the significant token returned.
	 */
	private static RNCTokenType skipWhitespace(TokenReader scanner) {
		RNCTokenType token = scanner.scan();
		while (isTrivia(token)) {
			token = scanner.scan();
		}
		return token;
	}

	private static boolean isTrivia(RNCTokenType token) {
		return token == RNCTokenType.Whitespace || token == RNCTokenType.Comment
				|| token == RNCTokenType.DocumentationComment;
	}

	/**
	 * Tokens that can begin a pattern; used only to spot a define name that is missing its '='.
	 */
	private static boolean isPatternKeyword(RNCTokenType token) {
		return token == RNCTokenType.KeywordElement || token == RNCTokenType.KeywordAttribute
				|| token == RNCTokenType.KeywordText || token == RNCTokenType.KeywordEmpty
				|| token == RNCTokenType.KeywordNotAllowed || token == RNCTokenType.KeywordList
				|| token == RNCTokenType.KeywordMixed || token == RNCTokenType.KeywordExternal
				|| token == RNCTokenType.KeywordGrammar || token == RNCTokenType.KeywordParent
				|| token == RNCTokenType.KeywordString || token == RNCTokenType.KeywordToken;
	}

	/**
	 * An identifier or any of the keywords listed, since a keyword can serve as a name.
	 */
	private static boolean isNameToken(RNCTokenType token) {
		return token == RNCTokenType.Identifier || token == RNCTokenType.KeywordElement
				|| token == RNCTokenType.KeywordAttribute || token == RNCTokenType.KeywordText
				|| token == RNCTokenType.KeywordEmpty || token == RNCTokenType.KeywordNotAllowed
				|| token == RNCTokenType.KeywordStart || token == RNCTokenType.KeywordInclude
				|| token == RNCTokenType.KeywordDiv || token == RNCTokenType.KeywordNamespace
				|| token == RNCTokenType.KeywordDefault || token == RNCTokenType.KeywordDatatypes
				|| token == RNCTokenType.KeywordExternal || token == RNCTokenType.KeywordGrammar
				|| token == RNCTokenType.KeywordList || token == RNCTokenType.KeywordMixed
				|| token == RNCTokenType.KeywordParent || token == RNCTokenType.KeywordInherit
				|| token == RNCTokenType.KeywordString || token == RNCTokenType.KeywordToken;
	}

	/**
	 * True when the innermost anonymous block belongs to curr and was not opened after 'grammar'.
	 * A block owned by an outer container does not count, so a div or element opened inside it is
	 * judged on its own.
	 */
	private static boolean isInNonGrammarBlock(Deque<AnonymousBlock> openBlocks, RNCNode curr) {
		AnonymousBlock top = openBlocks.peek();
		return top != null && top.owner == curr && !top.grammar;
	}

	/**
	 * Top-level nodes go through the document's own addChild.
	 */
	private static void addToParent(RNCNode curr, RNCDocument document, RNCNode child) {
		if (curr == document) {
			document.addChild(child);
		} else {
			curr.addChild(child);
		}
	}

	/**
	 * Result of scanName: the span from the first name token to the end of its local part, and the
	 * first token after the name class.
	 */
	private static final class NameScan {
		private final int start;
		private final int end;
		private final RNCTokenType next;

		NameScan(int start, int end, RNCTokenType next) {
			this.start = start;
			this.end = end;
			this.next = next;
		}
	}

	/**
	 * An open '{' tied to no named node. It keeps its offset for the unclosed error, whether
	 * 'grammar' preceded it, and the container that was current when it opened.
	 */
	private static final class AnonymousBlock {
		private final int offset;
		private final boolean grammar;
		private final RNCNode owner;

		AnonymousBlock(int offset, boolean grammar, RNCNode owner) {
			this.offset = offset;
			this.grammar = grammar;
			this.owner = owner;
		}
	}

	/**
	 * Adds a single-slot pushback to the scanner. Offsets always come from the underlying scanner,
	 * so a pushed-back token must be the one just scanned for its offsets to stay right when it is
	 * read again. A second pushBack before a scan replaces the first.
	 */
	private static final class TokenReader {
		private final RNCScanner scanner;
		private RNCTokenType pushedBack;

		TokenReader(RNCScanner scanner) {
			this.scanner = scanner;
		}

		RNCTokenType scan() {
			if (pushedBack != null) {
				RNCTokenType token = pushedBack;
				pushedBack = null;
				return token;
			}
			return scanner.scan();
		}

		void pushBack(RNCTokenType token) {
			pushedBack = token;
		}

		int getTokenOffset() {
			return scanner.getTokenOffset();
		}

		int getTokenEnd() {
			return scanner.getTokenEnd();
		}
	}

}
