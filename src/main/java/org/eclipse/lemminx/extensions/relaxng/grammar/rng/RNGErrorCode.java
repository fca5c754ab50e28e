/*
 * Names the Jing messages that have quick fixes and recognizes them in the text Jing reports. Each
 * constant reads its message from Jing's resource bundle when the enum is loaded and turns it into
 * a regular expression. fromMessage tries these expressions in declaration order. The constant
 * names are the bundle keys and also the diagnostic codes the participants share.
 */
package org.eclipse.lemminx.extensions.relaxng.grammar.rng;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.ResourceBundle;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.eclipse.lemminx.services.extensions.diagnostics.IXMLErrorCode;

/**
 * Diagnostic error codes of RELAX NG grammars in XML syntax (.rng): the keys of the Jing messages
 * that have quick fixes.
 * <p>
 * Jing reports a message without its key, so {@link #fromMessage(String)} matches the message
 * against the text Jing formats it from, read from Jing's message bundle for the current locale
 * as Jing reads it.
 * </p>
 */
public enum RNGErrorCode implements IXMLErrorCode {

	/**
	 * These four keys live in Jing's parse.sax bundle; the datatype key lives in its pattern
	 * bundle.
	 */
	expected_define("parse.sax"),

	expected_pattern("parse.sax"),

	any_name_except_contains_any_name("parse.sax"),

	ns_name_except_contains_any_name("parse.sax"),

	/**
	 * Of a datatype that its library does not have, the built-in one included.
	 */
	unrecognized_datatype("pattern");

	/**
	 * Must match the whole formatted message, with each argument standing for any text.
	 */
	private final Pattern message;

	/**
	 * @param jingPackage the package of Jing's message bundle under com.thaiopensource.relaxng
	 */
	RNGErrorCode(String jingPackage) {
		// The constant's name is the key, so renaming a constant makes getString throw while the
		// enum loads.
		String text = ResourceBundle.getBundle("com.thaiopensource.relaxng." + jingPackage + ".resources.Messages")
				.getString(name());
		// Example: found "{0}" element but expected a pattern gives the parts before and after
		// {0}; an argument matches any text.
		String[] parts = MessageFormat.format(text, "\0", "\0").split("\0", -1);
		// Quoting makes any regex characters in the message text literal, so only the joining .*
		// acts as a wildcard.
		message = Pattern.compile(Arrays.stream(parts).map(Pattern::quote).collect(Collectors.joining(".*")));
	}

	@Override
	public String getCode() {
		return name();
	}

	/**
	 * Maps a Jing error message to its {@link RNGErrorCode}. Returns {@code null} if it is none of
	 * them.
	 */
	public static RNGErrorCode fromMessage(String message) {
		if (message == null) {
			return null;
		}
		for (RNGErrorCode code : values()) {
			// matches() requires the whole message to fit, so a message with extra text before or
			// after is not recognized; the first constant that fits wins.
			if (code.message.matcher(message).matches()) {
				return code;
			}
		}
		return null;
	}
}
