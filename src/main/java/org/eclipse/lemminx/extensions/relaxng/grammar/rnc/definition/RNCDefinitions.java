package org.eclipse.lemminx.extensions.relaxng.grammar.rnc.definition;

import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.lemminx.commons.BadLocationException;
import org.eclipse.lemminx.commons.TextDocument;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.IRNCDocumentProvider;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCDefine;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCDocument;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCInclude;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCNode;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.utils.RNCIncludeUtils;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.utils.RNCPositionUtils;
import org.eclipse.lsp4j.LocationLink;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;

/**
 * RNC document definition support. Navigates from a {@code RNCNamedPattern}
 * reference
 * to the corresponding {@code RNCDefine} declaration, including support for
 * definitions
 * located in {@code <include>}d files and can go to a definition from an
 * include override.
 */
public class RNCDefinitions {

	private static final Logger LOGGER = Logger.getLogger(RNCDefinitions.class.getName());

	private final IRNCDocumentProvider documentProvider;

	public RNCDefinitions(IRNCDocumentProvider documentProvider) {
		this.documentProvider = documentProvider;
	}

	/**
	 * Finds the definition location for the symbol at the given position.
	 * 
	 * Algorithm:
	 * <ol>
	 * <li>Computes offset from position and extracts the word at that
	 * offset.</li>
	 * <li>Finds the AST node at that offset. If it's an override inside an include,
	 * searches the included file for the definition of this name.</li>
	 * <li>Search current document defines for a matching name. If found, returns a
	 * location link pointing to the definite location.</li>
	 * <li>Otherwise, fallbacks to a search across includes.
	 * </ol>
	 * 
	 * 
	 * @param rncDocument   the RNC document
	 * @param position      the cursor position
	 * @param cancelChecker progress / cancellation checker
	 * @return list of LocationLinks pointing to definition(s)
	 */
	public List<? extends LocationLink> findDefinition(RNCDocument rncDocument, Position position,
			CancelChecker cancelChecker) {
		try {
			TextDocument textDocument = rncDocument.getTextDocument();
			int offset = textDocument.offsetAt(position);

			// Get the word at cursor position
			CharSequence text = textDocument.getTextSequence();
			String word = RNCPositionUtils.getWordAt(text, offset);

			// A cursor on whitespace or punctuation yields no word, so there is nothing to
			// navigate to.
			if (word == null || word.isEmpty()) {
				return Collections.emptyList();
			}

			// Check if cursor is on a definition within an include override
			RNCNode nodeAtOffset = rncDocument.findNodeAt(offset);
			// Only a define whose parent is an include is an override. For such a define,
			// navigation goes to the define it replaces in the included file.
			if (nodeAtOffset instanceof RNCDefine && nodeAtOffset.getParent() instanceof RNCInclude) {
				RNCDefine overrideDefine = (RNCDefine) nodeAtOffset;
				// The cursor can be anywhere inside the define. Only the define's own name
				// triggers the override lookup; any other word falls through to the normal search.
				if (word.equals(overrideDefine.getName())) {
					RNCInclude include = (RNCInclude) nodeAtOffset.getParent();
					List<? extends LocationLink> definitionLinks = findDefinitionInIncludedFile(textDocument, offset,
							word, include, rncDocument.getUri());
					// If the included file has no such define, the search continues in this
					// document and then across all includes.
					if (!definitionLinks.isEmpty()) {
						return definitionLinks;
					}
				}
			}
			// Look for a definition with this name in the current document
			RNCDefine define = rncDocument.findDefine(word);
			// A negative name start means the define has no located name, so no target range can
			// be built for it.
			if (define != null && define.getNameStart() >= 0) {
				// Create a location link from the current document to the definition in current
				// document
				Range originRange = RNCPositionUtils.getWordRange(textDocument, offset, word);
				Range targetRange = RNCPositionUtils.createRange(textDocument, define.getNameStart(),
						define.getNameEnd());

				// If either range cannot be computed, no partial link is returned; the include
				// search below still runs.
				if (originRange != null && targetRange != null) {
					LocationLink locationLink = new LocationLink();
					locationLink.setTargetUri(textDocument.getUri());
					locationLink.setTargetRange(targetRange);
					locationLink.setTargetSelectionRange(targetRange);
					locationLink.setOriginSelectionRange(originRange);
					return Collections.singletonList(locationLink);
				}
			}

			// Fallback: search in included files
			for (RNCInclude include : rncDocument.getIncludes()) {
				List<? extends LocationLink> definitionLinks = findDefinitionInIncludedFile(textDocument, offset, word,
						include, rncDocument.getUri());
				if (!definitionLinks.isEmpty()) {
					return definitionLinks;
				}
			}

		} catch (BadLocationException e) {
			// Offset errors are logged and end with an empty result rather than failing the
			// request.
			LOGGER.log(Level.SEVERE, "Error computing RNC definition", e);
		}

		return Collections.emptyList();
	}

	/**
	 * Searches for a definition with the given name in an included file.
	 *
	 * <p>
	 * This method:
	 * <ol>
	 * <li>Resolves the include's URI to an absolute URI</li>
	 * <li>Gets the document from the construtor {@code IRNCDocumentProvider}</li>
	 * <li>Searches for a definition with the matching name</li>
	 * <li>Creates a LocationLink pointing to the location of the definition</li>
	 * </ol>
	 * </p>
	 *
	 * @param textDocument the current text document
	 * @param offset       the offset of the symbol at the cursor
	 * @param word         the word at the cursor
	 * @param include      the include node to search in
	 * @param documentUri  the URI of the current document
	 * @return list of LocationLinks pointing to the definition in the included file
	 * @throws BadLocationException if the word range cannot be computed
	 */
	private List<? extends LocationLink> findDefinitionInIncludedFile(TextDocument textDocument, int offset, String word,
			RNCInclude include, String documentUri) throws BadLocationException {
		// Resolve the include URI
		String resolvedUri = RNCIncludeUtils.resolveUri(include, documentUri);

		// Get the included document using the provider
		RNCDocument includedDoc = documentProvider.getDocument(resolvedUri);
		// A null document from the provider yields no links rather than an error.
		if (includedDoc == null) {
			return Collections.emptyList();
		}

		// Look for the definition in the included document
		RNCDefine define = includedDoc.findDefine(word);
		if (define != null && define.getNameStart() >= 0) {
			// Create a location link with the original word range to the definition in the
			// included file
			Range originRange = RNCPositionUtils.getWordRange(textDocument, offset, word);

			// Create a temporary TextDocument for the included file to compute position
			// correctly
			String includedSource = includedDoc.getSource().toString();
			// The define's offsets are relative to the included source, so they must be converted
			// with a document built from that source, not the current one.
			TextDocument includedTextDocument = new TextDocument(includedSource, resolvedUri);
			Range targetRange = RNCPositionUtils.createRange(includedTextDocument, define.getNameStart(),
					define.getNameEnd());

			if (originRange != null && targetRange != null) {
				LocationLink locationLink = new LocationLink();
				// The link targets the resolved include URI, not the current document.
				locationLink.setTargetUri(resolvedUri);
				locationLink.setTargetRange(targetRange);
				locationLink.setTargetSelectionRange(targetRange);
				locationLink.setOriginSelectionRange(originRange);
				return Collections.singletonList(locationLink);
			}
		}

		return Collections.emptyList();
	}

}
