package org.eclipse.lemminx.utils;

import java.util.function.Predicate;

/**
 * String helpers.
 */
public class StringUtils {

	private StringUtils() {
	}

	public static boolean isEmpty(String value) {
		return value == null || value.isEmpty();
	}

	/**
	 * Returns the text between start and end of the given sequence.
	 */
	public static String getString(CharSequence text, int start, int end) {
		return text.subSequence(start, end).toString();
	}

	/**
	 * Returns the start of the word that ends at the offset, or -1 when the character before the
	 * offset is not a word character.
	 */
	public static int findStartWord(CharSequence text, int offset, Predicate<Character> isWordChar) {
		int start = Math.min(offset, text.length());
		while (start > 0 && isWordChar.test(text.charAt(start - 1))) {
			start--;
		}
		return start == offset ? -1 : start;
	}

	/**
	 * Returns the end of the word that starts at the offset, or -1 when the character at the offset
	 * is not a word character.
	 */
	public static int findEndWord(CharSequence text, int offset, Predicate<Character> isWordChar) {
		int end = Math.max(offset, 0);
		while (end < text.length() && isWordChar.test(text.charAt(end))) {
			end++;
		}
		return end == offset ? -1 : end;
	}

	/**
	 * Returns true when the two names are close enough to be a misspelling of each other: ignoring
	 * case, an edit distance of at most a third of the longer name (and at least one).
	 */
	public static boolean isSimilar(String reference, String current) {
		if (reference == null || current == null) {
			return false;
		}
		String a = reference.toLowerCase();
		String b = current.toLowerCase();
		int limit = Math.max(1, Math.max(a.length(), b.length()) / 3);
		return levenshtein(a, b) <= limit;
	}

	private static int levenshtein(String a, String b) {
		int[] previous = new int[b.length() + 1];
		int[] current = new int[b.length() + 1];
		for (int j = 0; j <= b.length(); j++) {
			previous[j] = j;
		}
		for (int i = 1; i <= a.length(); i++) {
			current[0] = i;
			for (int j = 1; j <= b.length(); j++) {
				int cost = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
				current[j] = Math.min(Math.min(current[j - 1] + 1, previous[j] + 1), previous[j - 1] + cost);
			}
			int[] swap = previous;
			previous = current;
			current = swap;
		}
		return previous[b.length()];
	}
}
