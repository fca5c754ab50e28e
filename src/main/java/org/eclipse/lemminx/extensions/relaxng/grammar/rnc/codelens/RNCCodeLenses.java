package org.eclipse.lemminx.extensions.relaxng.grammar.rnc.codelens;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.lemminx.commons.TextDocument;
import org.eclipse.lemminx.extensions.index.WorkspaceIndex;
import org.eclipse.lemminx.extensions.index.WorkspaceIndexCodeLensSupport;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCDefine;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCDocument;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.utils.RNCPositionUtils;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.utils.RNCSearchUtils;
import org.eclipse.lemminx.services.extensions.codelens.ReferenceCommand;
import org.eclipse.lsp4j.CodeLens;
import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;

/**
 * Computes CodeLenses for RNC documents showing reference counts above define
 * declarations.
 *
 */
public class RNCCodeLenses {

	private static final Logger LOGGER = Logger.getLogger(RNCCodeLenses.class.getName());

	/**
	 * Compute code lens for the given RNC document.
	 *
	 * @param rncDocument           the RNC document
	 * @param supportedByClient     whether the client supports the
	 *                              editor.action.showReferences command
	 * @param workspaceIndex        optional workspace index for cross-file
	 *                              references (may be null)
	 * @param cancelChecker         cancellation checker
	 * @return list of code lens (may be empty, never null)
	 */
	public List<CodeLens> getCodeLens(RNCDocument rncDocument, boolean supportedByClient, WorkspaceIndex workspaceIndex,
			CancelChecker cancelChecker) {
		List<CodeLens> lenses = new ArrayList<>();
		try {
			// Workspace-level reference count on the document (top of file)
			if (workspaceIndex != null) {
				String uri = rncDocument.getTextDocument().getUri();
				// Zero-width range at the very start of the file, so the workspace lens shows
				// above the first line.
				Range topRange = new Range(new Position(0, 0), new Position(0, 0));
				CodeLens workspaceLens = WorkspaceIndexCodeLensSupport.buildWorkspaceReferenceLens(workspaceIndex, uri,
						topRange, supportedByClient, cancelChecker);
				if (workspaceLens != null) {
					lenses.add(workspaceLens);
				}
			}

			// Per-define reference counts
			TextDocument textDocument = rncDocument.getTextDocument();
			List<RNCDefine> defines = rncDocument.getDefines();

			for (RNCDefine define : defines) {
				// Checked once per define, so a document with many defines can stop early.
				cancelChecker.checkCanceled();

				String name = define.getName();
				if (name == null) {
					continue;
				}

				// Count references: same-document findReferences + other defines with the same
				// name
				List<Location> refs = RNCSearchUtils.findReferences(textDocument, define, false);
				int refCount = refs.size();
				// Count other :=/&=/|= definitions with the same name
				for (RNCDefine other : defines) {
					// Identity comparison keeps the define from counting itself. Each other define
					// with the same name adds one, so two |= parts of one name give each other a
					// count of 1.
					if (other != define && name.equals(other.getName())) {
						refCount++;
					}
				}
				// Defines with no references get no lens at all.
				if (refCount > 0) {
					Range range = RNCPositionUtils.createRange(textDocument, define.getNameStart(),
							define.getNameEnd());
					// A define whose name offsets give no range is skipped.
					if (range != null) {
						CodeLens codeLens = new CodeLens(range);
						ReferenceCommand command = new ReferenceCommand(textDocument.getUri(), range.getStart(),
								supportedByClient);
						// Increment for each additional reference
						for (int i = 1; i < refCount; i++) {
							command.increment();
						}
						codeLens.setCommand(command);
						lenses.add(codeLens);
					}
				}
			}
		} catch (CancellationException e) {
			throw e;
		} catch (Exception e) {
			// Any other failure is logged and the lenses built so far are returned, so the result is
			// never null.
			LOGGER.log(Level.SEVERE, "Error computing RNC code lens", e);
		}
		return lenses;
	}
}
