/*
 * Runs the XML scanner from offset 0 over one text holding a processing instruction, a DOCTYPE
 * with public and system ids and an internal subset, and a prefixed element with an attribute, and
 * checks the exact token sequence with the text each token covers.
 */
package org.eclipse.lemminx.dom.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Tests the tokens that the reference scanners of the workspace index read.
 */
public class XMLScannerTest {

	@Test
	public void tokensOfReferences() {
		String xml = "<?xml-model href=\"a.rng\"?><!DOCTYPE a PUBLIC \"p\" 's.dtd' [<!ELEMENT a ANY>]><x:a b='c'>t</x:a>";
		Scanner scanner = XMLScanner.createScanner(xml, 0);
		List<String> tokens = new ArrayList<>();
		// Each scan() call moves the token offset and end, so both are read before the next call;
		// the loop stops at EOS.
		for (TokenType token = scanner.scan(); token != TokenType.EOS; token = scanner.scan()) {
			// Whitespace tokens are dropped so the expected list holds only meaningful ones.
			if (token != TokenType.Whitespace) {
				tokens.add(token + " " + xml.substring(scanner.getTokenOffset(), scanner.getTokenEnd()));
			}
		}
		assertEquals(List.of("StartPI <?", "PIName xml-model", "PIContent  href=\"a.rng\"", "PIEnd ?>",
				"DTDStartDoctypeTag <!DOCTYPE", "DTDDoctypeName a", "DTDDoctypeExternalId PUBLIC",
				"DTDDoctypePublicId \"p\"", "DTDDoctypeSystemId 's.dtd'", "DTDStartInternalSubset [",
				"DTDStartElement <!ELEMENT", "DTDDeclParameter a", "DTDDeclParameter ANY", "DTDEndTag >",
				"DTDEndInternalSubset ]", "DTDEndDoctypeTag >", "StartTagOpen <", "StartTag x:a", "AttributeName b",
				"DelimiterAssign =", "AttributeValue 'c'", "StartTagClose >", "Content t", "EndTagOpen </",
				"EndTag x:a", "EndTagClose >"), tokens);
	}
}
