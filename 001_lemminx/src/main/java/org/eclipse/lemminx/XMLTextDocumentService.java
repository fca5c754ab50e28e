package org.eclipse.lemminx;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.eclipse.lemminx.dom.DOMDocument;
import org.eclipse.lemminx.dom.DOMParser;
import org.eclipse.lemminx.services.XMLLanguageService;
import org.eclipse.lemminx.services.extensions.inlayhint.IInlayHintParticipant;
import org.eclipse.lemminx.services.extensions.inlayhint.IInlayHintRequest;
import org.eclipse.lemminx.settings.XMLInlayHintSettings;
import org.eclipse.lsp4j.InlayHint;
import org.eclipse.lsp4j.InlayHintParams;
import org.eclipse.lsp4j.Range;

/**
 * The document service of every XML-syntax document ({@code .xml}, {@code .xsd}, {@code .dtd},
 * {@code .rng}, catalogs...): documents that no contributed service takes.
 */
public class XMLTextDocumentService extends AbstractTextDocumentService<DOMDocument> {

	public XMLTextDocumentService(XMLLanguageServer xmlLanguageServer) {
		super(xmlLanguageServer, (document, cancelChecker) -> DOMParser.getInstance().parse(document));
	}

	@Override
	public boolean canHandle(String uri) {
		return true;
	}

	@Override
	public CompletableFuture<List<InlayHint>> inlayHint(InlayHintParams params) {
		XMLInlayHintSettings settings = getSharedSettings().getInlayHintSettings();
		return computeModelAsync(params.getTextDocument(), (document, cancelChecker) -> {
			IInlayHintRequest request = new IInlayHintRequest() {
				public DOMDocument getDocument() {
					return document;
				}

				public Range getRange() {
					return params.getRange();
				}

				public XMLInlayHintSettings getInlayHintSettings() {
					return settings;
				}
			};
			List<InlayHint> hints = new ArrayList<>();
			for (IInlayHintParticipant participant : getXMLLanguageService().getInlayHintParticipants()) {
				participant.doInlayHint(request, hints, cancelChecker);
			}
			return hints;
		});
	}

	private XMLLanguageService getXMLLanguageService() {
		return xmlLanguageServer.getXMLLanguageService();
	}
}
