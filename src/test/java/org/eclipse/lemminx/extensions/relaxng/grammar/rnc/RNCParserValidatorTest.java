/*
 * Checks the parser and validator at two levels: parse errors are read straight off the parsed
 * document as a code and character offsets, while full validation returns LSP diagnostics shown as
 * a code and a line:column range. Both helpers render each entry as a short string so that every
 * case compares the whole ordered list, and an extra or missing entry fails just as a wrong range
 * does. The input text is the assertion message, so a failure names its case.
 */
package org.eclipse.lemminx.extensions.relaxng.grammar.rnc;

import static org.eclipse.lemminx.extensions.relaxng.grammar.rnc.RNCNavigationJobsTest.range;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.lemminx.commons.TextDocument;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.documentlink.RNCDocumentLinks;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.parser.RNCParser;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.utils.RNCPositionUtils;
import org.eclipse.lemminx.extensions.relaxng.grammar.rnc.validator.RNCValidator;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.DiagnosticSeverity;
import org.junit.jupiter.api.Test;

/**
 * The rules of the RNC parser and validator: error codes and ranges of broken input, the
 * semantic checks and which Jing errors survive parser errors.
 */
public class RNCParserValidatorTest {

	@Test
	public void parserErrorCodesAndRanges() {
		// "namespace x" is 11 characters long, so the range covers the whole declaration.
		assertErrors("namespace x", "missing-assign 0-11");
		// a missing prefix is a missing name, not a missing '='
		assertErrors("namespace \"u\"", "missing-name 0-9");
		// the missing URI ends at '=', where its quick fix inserts
		assertErrors("namespace x = \nstart = a", "missing-uri 0-13");
		// "datatypes d =" ends at offset 13, so a URI missing at the end of input still ends just
		// after the '='.
		assertErrors("datatypes d =\n", "missing-uri 0-13");
		assertErrors("datatypes d \"u\"", "missing-assign 0-11");
		assertErrors("start element a { empty }", "missing-assign 0-5");
		assertErrors("foo element a { empty }", "missing-assign 0-3");
		// Offsets 4-11 are the "element" keyword, since no name follows it.
		assertErrors("a = element { text }", "missing-name 4-11");
		// Offsets 14-15 are the attribute's name "b", after "a = attribute ".
		assertErrors("a = attribute b text", "missing-open-brace 14-15");
		assertErrors("div x", "missing-open-brace 0-3");
		// Each include line is reported on its own; the second starts after the newline at offset
		// 8.
		assertErrors("include\nexternal", "missing-uri 0-7", "missing-uri 8-16");
		// unclosed element: its name; unclosed div: to the end; anonymous block: its brace
		assertErrors("a = element b { (", "unclosed-block 12-13");
		assertErrors("div {\n a = text", "unclosed-block 0-15");
		assertErrors("grammar { start = a", "unclosed-block 8-9");
		// Valid input gives no arguments, so the expected list is empty.
		assertErrors("start = element a { b* }\nb = element b { text }");
	}

	@Test
	public void startTextInDivAndTripleQuotedUris() throws Exception {
		RNCDocument document = parse("div {\n  start = a\n}\na = empty");
		RNCStart start = (RNCStart) document.getChildren().get(0).getChildren().get(0);
		// The start's text comes back without the two spaces of indentation from inside the div.
		assertEquals("start = a", start.getText());

		String text = "namespace n = \"\"\"urn:n\"\"\"\ndatatypes d = '''urn:d'''\ninclude \"\"\"a.rnc\"\"\"";
		document = parse(text);
		assertEquals("urn:n", document.getNamespaceDecls().get(0).getUri());
		assertEquals("urn:d", document.getDatatypesDecls().get(0).getUri());
		RNCInclude include = document.getIncludes().get(0);
		assertEquals("a.rnc", include.getUri());
		assertEquals(range(2, 11, 2, 16), RNCPositionUtils.selectUri(new TextDocument(text, "a.rnc"), include));
		// The parsed document is given a text document with a file URI before its links are
		// computed.
		document.setTextDocument(new TextDocument(text, "file:///m.rnc"));
		assertEquals(range(2, 11, 2, 16), new RNCDocumentLinks().findDocumentLinks(document, () -> {
		}).get(0).getRange());
	}

	@Test
	public void missingStartUnusedDefinesAndJingErrors() {
		// missing start on the first define's name; not with an include or a top-level pattern
		assertDiagnostics("a = element a { b }\nb = empty", "missing-start-element 0:0-0:1");
		// A top-level pattern counts as the start, so nothing is reported.
		assertDiagnostics("element a { empty }");
		// unused defines are hints with the tag, warnings without it; skipped with includes
		assertDiagnostics("start = a\na = element a { empty }\nb = text", "unused-define 2:0-2:1 Hint");
		// With the extra false argument, the same unused define is a Warning rather than the Hint
		// of the two-argument call.
		assertEquals(DiagnosticSeverity.Warning,
				RNCValidator.validate(new TextDocument("start = a\na = element a { empty }\nb = text", "a.rnc"), false, () -> {
				}).get(0).getSeverity());
		// Jing's errors carry their code and name range
		assertDiagnostics("start = a\na = element a { c }\na = empty", "undefined-pattern 1:16-1:17",
				"duplicate-definition 2:0-2:1");
		// with parser errors, no semantic checks and no Jing syntax error
		assertDiagnostics("a = element a { c }\nfoo element b { empty }", "missing-assign 1:0-1:3");
		// An empty element body is reported on the element's name "a" (1:12-1:13), not on the
		// braces.
		assertDiagnostics("start = a\na = element a { }", "missing-pattern 1:12-1:13");
	}

	private static RNCDocument parse(String text) {
		return RNCParser.getInstance().parse(text, "a.rnc");
	}

	private static void assertErrors(String text, String... expected) {
		// Errors are rendered as "code start-end", in document offsets.
		assertEquals(List.of(expected), parse(text).getErrors().stream()
				.map(e -> e.getErrorCode().getCode() + " " + e.getStart() + "-" + e.getEnd()).toList(), text);
	}

	private static void assertDiagnostics(String text, String... expected) {
		List<Diagnostic> diagnostics = RNCValidator.validate(new TextDocument(text, "a.rnc"), () -> {
		});
		// A diagnostic without a code falls back to its message, and the severity is added only
		// when tags are set, so only tagged hints show "Hint".
		assertEquals(List.of(expected), diagnostics.stream().map(d -> (d.getCode() != null ? d.getCode().getLeft() : d.getMessage().getLeft()) + " "
				+ d.getRange().getStart().getLine() + ":" + d.getRange().getStart().getCharacter() + "-"
				+ d.getRange().getEnd().getLine() + ":" + d.getRange().getEnd().getCharacter()
				+ (d.getTags() != null ? " " + d.getSeverity() : "")).collect(Collectors.toList()), text);
	}
}
