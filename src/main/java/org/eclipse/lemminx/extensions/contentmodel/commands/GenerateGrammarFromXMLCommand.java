package org.eclipse.lemminx.extensions.contentmodel.commands;

import org.eclipse.lemminx.commons.BadLocationException;
import org.eclipse.lemminx.dom.DOMDocument;
import org.eclipse.lemminx.dom.DOMElement;
import org.eclipse.lemminx.extensions.contentmodel.participants.codeactions.nogrammarconstraints.NoGrammarConstraintsCodeAction;
import org.eclipse.lemminx.extensions.generators.FileContentGeneratorManager;
import org.eclipse.lemminx.extensions.generators.FileContentGeneratorSettings;
import org.eclipse.lemminx.extensions.generators.xml2dtd.DTDGeneratorSettings;
import org.eclipse.lemminx.extensions.generators.xml2relaxng.RelaxNGGeneratorSettings;
import org.eclipse.lemminx.extensions.generators.xml2rnc.RelaxNGCompactGeneratorSettings;
import org.eclipse.lemminx.extensions.generators.xml2xsd.XMLSchemaGeneratorSettings;
import org.eclipse.lemminx.services.IXMLDocumentProvider;
import org.eclipse.lemminx.services.extensions.IComponentProvider;
import org.eclipse.lemminx.services.extensions.commands.AbstractDOMDocumentCommandHandler;
import org.eclipse.lemminx.services.extensions.commands.ArgumentsUtils;
import org.eclipse.lemminx.settings.CompositeSettings;
import org.eclipse.lemminx.settings.SharedSettings;
import org.eclipse.lemminx.utils.FilesUtils;
import org.eclipse.lemminx.utils.JSONUtility;
import org.eclipse.lemminx.utils.StringUtils;
import org.eclipse.lsp4j.ExecuteCommandParams;
import org.eclipse.lsp4j.FormattingOptions;
import org.eclipse.lsp4j.TextDocumentEdit;
import org.eclipse.lsp4j.jsonrpc.CancelChecker;

/**
 * XML command to generate XML grammar (XML Schema, DTD, Relax NG, Relax NG
 * Compact) from the given XML file.
 *
 */
public class GenerateGrammarFromXMLCommand extends AbstractDOMDocumentCommandHandler {

	/**
	 * Arguments are read from index 1 onward: grammar type, grammar URI, then an optional binding
	 * type and optional formatting options.
	 */
	public static final String COMMAND_ID = "xml.grammar.generateFromXml";

	private final IComponentProvider componentProvider;

	public GenerateGrammarFromXMLCommand(IXMLDocumentProvider documentProvider,
			IComponentProvider componentProvider) {
		super(documentProvider);
		this.componentProvider = componentProvider;
	}

	@Override
	protected Object executeCommand(DOMDocument document, ExecuteCommandParams params,
			SharedSettings sharedSettings, CancelChecker cancelChecker) throws Exception {
		// 1 - Grammar ID
		String grammarType = ArgumentsUtils.getArgAt(params, 1, String.class);

		// 2 - Grammar URI to create
		String grammarFileURI = ArgumentsUtils.getArgAt(params, 2, String.class);

		// 3 - Optional binding type (optional)
		String bindingType = null;

		// A null at this index means no binding edit is produced.
		Object bindingTypeObj = ArgumentsUtils.getArgAt(params.getArguments(), 3);
		if (bindingTypeObj != null) {
			bindingType = JSONUtility.toModel(bindingTypeObj, String.class);
		}

		// 4 - Optional formatting options
		Object formattingOptionsObj = ArgumentsUtils.getArgAt(params.getArguments(), 4);
		if (formattingOptionsObj != null) {
			FormattingOptions formattingOptions = JSONUtility.toModel(formattingOptionsObj,
					FormattingOptions.class);
			if (formattingOptions != null) {
				// sharedSettings is reassigned so both grammar generation and the binding edit
				// below use the request's formatting options.
				sharedSettings = new CompositeSettings(sharedSettings, formattingOptions);
			}
		}

		// Generate grammar content
		FileContentGeneratorManager generator = componentProvider.getComponent(FileContentGeneratorManager.class);
		// An unknown grammar type throws in createGeneratorSettings before any content is
		// generated.
		String grammarContent = generator.generate(document, sharedSettings,
				createGeneratorSettings(grammarType), cancelChecker);

		// Generate optional binding edit
		TextDocumentEdit bindingEdit = null;
		// Validation runs after generation, so an incompatible binding still throws and no result
		// is returned.
		if (bindingType != null) {
			// Validate binding type for grammar type
			validateBindingType(grammarType, bindingType);

			// Get relative URI of the generated grammar file
			String grammarRelativeURI = FilesUtils.getRelativeURI(grammarFileURI,
					document.getDocumentURI());

			// Generate binding edit
			bindingEdit = createBindingEdit(bindingType, grammarRelativeURI, document,
					sharedSettings);
		}

		// Only content and an optional edit are returned; no grammar file is created here.
		// bindingEdit is null when no binding type was given.
		return new GenerateGrammarResult(grammarContent, bindingEdit);
	}

	/**
	 * Creates settings for the corresponding grammar type.
	 *
	 * @param grammarType
	 *
	 * @return the generator settings for the grammar type
	 */
	private static FileContentGeneratorSettings createGeneratorSettings(String grammarType) {
		// A null grammarType makes this string switch throw NullPointerException.
		switch (grammarType) {
			case "xsd":
				return new XMLSchemaGeneratorSettings();
			case "dtd":
				return new DTDGeneratorSettings();
			case "rng":
				return new RelaxNGGeneratorSettings();
			case "rnc":
				return new RelaxNGCompactGeneratorSettings();
			default:
				throw new UnsupportedOperationException("Unknown grammar type: " + grammarType);
		}
	}

	/**
	 * Validates that the binding type is compatible with the grammar type.
	 *
	 * @param grammarType the type of grammar being generated (xsd, dtd, rnc, rng)
	 * @param bindingType the type of binding to generate
	 * @throws UnsupportedOperationException if the binding type is not compatible with the grammar type
	 */
	private static void validateBindingType(String grammarType, String bindingType) {
		// Types not listed here, including unknown ones, pass validation; createBindingEdit
		// rejects unknown types in its default branch.
		switch (bindingType) {
			case "xsi:schemaLocation":
			case "xsi:noNamespaceSchemaLocation":
				if (!"xsd".equals(grammarType)) {
					throw new UnsupportedOperationException(
							"Binding type '" + bindingType + "' is only compatible with XSD grammar type");
				}
				break;
			case "DOCTYPE":
				if (!"dtd".equals(grammarType)) {
					throw new UnsupportedOperationException(
							"Binding type 'DOCTYPE' is only compatible with DTD grammar type");
				}
				break;
			// xml-model can be used with any grammar type
		}
	}

	/**
	 * Creates a TextDocumentEdit for the binding based on the binding type.
	 *
	 * @param bindingType the type of binding to create (xml-model, xsi:schemaLocation,
	 *                    xsi:noNamespaceSchemaLocation, DOCTYPE)
	 * @param grammarRelativeURI the relative URI to the generated grammar file
	 * @param document the XML document
	 * @param sharedSettings the shared settings
	 * @return the TextDocumentEdit for the binding
	 * @throws BadLocationException if location calculation fails
	 */
	private static TextDocumentEdit createBindingEdit(String bindingType, String grammarRelativeURI,
			DOMDocument document, SharedSettings sharedSettings) throws BadLocationException {
		switch (bindingType) {
			case "xsi:noNamespaceSchemaLocation":
				return NoGrammarConstraintsCodeAction.createXSINoNamespaceSchemaLocationEdit(
						grammarRelativeURI, document, sharedSettings);
			case "xsi:schemaLocation":
				// Use the namespace of the document root element
				// If no namespace, fall back to noNamespaceSchemaLocation
				String targetNamespace = getTargetNamespaceFromDocument(document);
				// A root without a namespace, such as a bare "<root/>", gets a
				// noNamespaceSchemaLocation binding instead.
				if (StringUtils.isEmpty(targetNamespace)) {
					return NoGrammarConstraintsCodeAction.createXSINoNamespaceSchemaLocationEdit(
							grammarRelativeURI, document, sharedSettings);
				}
				return NoGrammarConstraintsCodeAction.createXSISchemaLocationEdit(
						grammarRelativeURI, targetNamespace, document, sharedSettings);
			case "DOCTYPE":
				return NoGrammarConstraintsCodeAction.createDocTypeEdit(grammarRelativeURI,
						document, sharedSettings);
			case "xml-model":
				// May be null or empty; xml-model receives it unchanged, unlike the schemaLocation
				// branch.
				targetNamespace = getTargetNamespaceFromDocument(document);
				return NoGrammarConstraintsCodeAction.createXmlModelEdit(grammarRelativeURI,
						targetNamespace, document, sharedSettings);
			default:
				throw new UnsupportedOperationException("Unknown binding type: " + bindingType);
		}
	}

	/**
	 * Gets the namespace URI of the root element of the document.
	 *
	 * @param document the XML document
	 * @return the namespace URI or null if there is no root element
	 */
	private static String getTargetNamespaceFromDocument(DOMDocument document) {
		DOMElement documentElement = document.getDocumentElement();
		// An empty document has no root element, so no namespace can be taken from it.
		if (documentElement == null) {
			return null;
		}
		return documentElement.getNamespaceURI();
	}

	/**
	 * Result object containing both the generated grammar content and the optional binding edit.
	 */
	public static class GenerateGrammarResult {
		private final String grammarContent;
		private final TextDocumentEdit bindingEdit;

		public GenerateGrammarResult(String grammarContent, TextDocumentEdit bindingEdit) {
			this.grammarContent = grammarContent;
			this.bindingEdit = bindingEdit;
		}

		public String getGrammarContent() {
			return grammarContent;
		}

		public TextDocumentEdit getBindingEdit() {
			return bindingEdit;
		}
	}

}
