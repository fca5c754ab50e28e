package org.eclipse.lemminx.extensions.relaxng.grammar.rnc.validator;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.lemminx.services.extensions.diagnostics.IXMLErrorCode;
import org.eclipse.lsp4j.Diagnostic;

/**
 * Diagnostic error codes for RELAX NG Compact syntax validation.
 *
 * <p>
 * Codes are mapped from trang's English error messages in
 * {@link #fromMessage(String)}.
 * </p>
 *
 */
public enum RNCErrorCode implements IXMLErrorCode {

	MissingName("missing-name"),

	MissingOpenBrace("missing-open-brace"),

	MissingAssign("missing-assign"),

	MissingUri("missing-uri"),

	UnclosedBlock("unclosed-block"),

	FileNotFound("file-not-found"),

	UndefinedPattern("undefined-pattern"),

	DuplicateDefinition("duplicate-definition"),

	/**
	 * Empty pattern block.
	 * Note: trang may report empty {@code {}} as a generic syntax error; this
	 * enum value is used when the content is identified as empty via
	 * position context analysis in
	 * {@link org.eclipse.lemminx.extensions.relaxng.grammar.rnc.validator.LSPErrorReporterForRNC}.
	 */
	MissingPattern("missing-pattern"),

	MissingStartElement("missing-start-element"),

	SyntaxError("syntax-error"),

	ExpectedToken("expected-token"),

	InterleaveContainsText("interleave-contains-text"),

	IncludeNotOverriding("include-not-overriding"),

	/**
	 * Unused definition - A pattern is defined but never referenced.
	 */
	UnusedDefine("unused-define");

	// ============================================================================
	// Texts of trang error messages used for mapping and name extraction
	// ============================================================================

	private static final String UNDEFINED_PATTERN_PREFIX = "reference to undefined pattern \"";

	private static final String DUPLICATE_DEFINITION_PREFIX = "duplicate definition of \"";

	/**
	 * The "multiple definitions" wording is treated as the same error, and extractName handles
	 * both prefixes.
	 */
	private static final String MULTIPLE_DEFINITIONS_PREFIX = "multiple definitions of \"";

	private static final String INCLUDE_NOT_OVERRIDING_PREFIX = "definition of \"";

	private static final String INCLUDE_NOT_OVERRIDING_SUFFIX = "does not override anything";

	private static final String MISSING_START_MESSAGE = "missing \"start\" element";

	private static final String INTERLEAVE_TEXT_MESSAGE = "both operands of \"interleave\" contain \"text\"";

	private final String code;

	private static final Map<String, RNCErrorCode> codes = new HashMap<>();
	static {
		// Runs after all constants exist, so values() is complete. Codes must be unique, or a
		// later constant replaces an earlier one in the map.
		for (RNCErrorCode errorCode : values()) {
			codes.put(errorCode.code, errorCode);
		}
	}

	RNCErrorCode(String code) {
		this.code = code;
	}

	@Override
	public String getCode() {
		return code;
	}

	/**
	 * Returns the {@link RNCErrorCode} for the given code string, or {@code null}
	 * if not found.
	 */
	public static RNCErrorCode fromCode(String code) {
		return codes.get(code);
	}

	/**
	 * Maps a trang error message to a {@link RNCErrorCode}. Returns {@code null}
	 * if the message does not match any known error pattern.
	 */
	public static RNCErrorCode fromMessage(String message) {
		if (message == null) {
			return null;
		}
		if (message.startsWith(UNDEFINED_PATTERN_PREFIX)) {
			return UndefinedPattern;
		}
		if (message.startsWith(DUPLICATE_DEFINITION_PREFIX) || message.startsWith(MULTIPLE_DEFINITIONS_PREFIX)) {
			return DuplicateDefinition;
		}
		// These trang messages are matched by whole text, so any added wording leaves the code
		// null.
		if (MISSING_START_MESSAGE.equals(message)) {
			return MissingStartElement;
		}
		if ("syntax error".equals(message)) {
			return SyntaxError;
		}
		if (message.startsWith("expected ")) {
			return ExpectedToken;
		}
		if (INTERLEAVE_TEXT_MESSAGE.equals(message)) {
			return InterleaveContainsText;
		}
		// The suffix is also required here, so only the override message maps. Messages starting
		// "duplicate definition of" do not start with this prefix and cannot reach this check.
		if (message.startsWith(INCLUDE_NOT_OVERRIDING_PREFIX) && message.endsWith(INCLUDE_NOT_OVERRIDING_SUFFIX)) {
			return IncludeNotOverriding;
		}
		return null;
	}

	/**
	 * Extracts a name from the message of a {@link Diagnostic}. Returns
	 * {@code null} if the message has no associated name.
	 *
	 * @param diagnostic the diagnostic to extract the name from
	 * @return the extracted name, or {@code null}
	 */
	public static String extractName(Diagnostic diagnostic) {
		// A message that is not a plain string is treated as empty, which yields null.
		String message = diagnostic.getMessage() != null && diagnostic.getMessage().isLeft()
				? diagnostic.getMessage().getLeft()
				: "";
		return extractName(message);
	}

	/**
	 * Extracts a name from the given trang error message.
	 * Returns the substring between the first pair of double quotes.
	 *
	 * <p>
	 * Handles the following message formats:
	 * <ul>
	 * <li>{@code reference to undefined pattern "name"}</li>
	 * <li>{@code duplicate definition of "name"}</li>
	 * <li>{@code multiple definitions of "name"}</li>
	 * <li>{@code definition of "name" does not override anything}</li>
	 * </ul>
	 * </p>
	 *
	 * @param message the error message returned by trang
	 * @return the extracted name, or {@code null} if no name can be extracted
	 */
	public static String extractName(String message) {
		String prefix = null;
		if (message.startsWith(UNDEFINED_PATTERN_PREFIX)) {
			prefix = UNDEFINED_PATTERN_PREFIX;
		} else if (message.startsWith(DUPLICATE_DEFINITION_PREFIX)) {
			prefix = DUPLICATE_DEFINITION_PREFIX;
		} else if (message.startsWith(MULTIPLE_DEFINITIONS_PREFIX)) {
			prefix = MULTIPLE_DEFINITIONS_PREFIX;
		} else if (message.startsWith(INCLUDE_NOT_OVERRIDING_PREFIX)) {
			prefix = INCLUDE_NOT_OVERRIDING_PREFIX;
		}
		if (prefix == null) {
			return null;
		}
		int start = prefix.length();
		int end = message.indexOf('"', start);
		if (end < 0) {
			return null;
		}
		// Example: reference to undefined pattern "foo" gives foo. The name ends at the next
		// quote, so a quote inside a name would shorten it. For the include prefix the suffix is
		// not checked here.
		return message.substring(start, end);
	}

}
