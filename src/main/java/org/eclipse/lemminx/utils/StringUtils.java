/*
 * Stateless string helpers: an emptiness check, slicing, finding word bounds around an offset with
 * a character test the caller supplies, and a typo check built on a restricted edit distance.
 */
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
		// Offsets follow subSequence: start is inclusive and end is exclusive, and out-of-range
		// values throw IndexOutOfBoundsException.
		return text.subSequence(start, end).toString();
	}

	/**
	 * Returns the start of the word that ends at the offset, or -1 when the character before the
	 * offset is not a word character.
	 */
	public static int findStartWord(CharSequence text, int offset, Predicate<Character> isWordChar) {
		// An offset past the text is clamped to its length. For example, in "<abc" with offset 4
		// and letters as word characters, the search walks back to 1.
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
		// For example, in "abc>" with offset 0 and letters as word characters, the search stops at
		// 3, the index of '>'.
		int end = Math.max(offset, 0);
		while (end < text.length() && isWordChar.test(text.charAt(end))) {
			end++;
		}
		return end == offset ? -1 : end;
	}

	/**
	 * Returns true when the two names are close enough to be a misspelling of each other: ignoring
	 * case, at most a third of the longer name's characters (and at least one) are inserted, deleted,
	 * replaced or swapped with their neighbour.
	 */
	public static boolean isSimilar(String reference, String current) {
		if (reference == null || current == null) {
			return false;
		}
		String a = reference.toLowerCase();
		String b = current.toLowerCase();
		// The allowed distance grows with length. For 7-letter names it is 7 / 3 = 2, so elemnet
		// matches element (one swap). For 2-letter names it is 1, so ab and cd (distance 2) do not
		// match.
		int limit = Math.max(1, Math.max(a.length(), b.length()) / 3);
		return editDistance(a, b) <= limit;
	}

	/**
	 * The number of single-character insertions, deletions, replacements and swaps of two
	 * neighbours that turn one text into the other.
	 */
	private static int editDistance(String a, String b) {
		// d[i][j] is the distance between the first i characters of a and the first j characters
		// of b.
		int[][] d = new int[a.length() + 1][b.length() + 1];
		// Turning a prefix into empty text takes as many deletions as its length, and the reverse
		// takes as many insertions.
		for (int i = 0; i <= a.length(); i++) {
			d[i][0] = i;
		}
		for (int j = 0; j <= b.length(); j++) {
			d[0][j] = j;
		}
		for (int i = 1; i <= a.length(); i++) {
			for (int j = 1; j <= b.length(); j++) {
				int cost = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
				// Takes the cheapest of deleting from a, inserting into a, or replacing, where a
				// replacement is free when the characters match.
				d[i][j] = Math.min(Math.min(d[i - 1][j] + 1, d[i][j - 1] + 1), d[i - 1][j - 1] + cost);
				// Two neighbours in swapped order cost one step, so ab to ba is 1 rather than 2.
				if (i > 1 && j > 1 && a.charAt(i - 1) == b.charAt(j - 2) && a.charAt(i - 2) == b.charAt(j - 1)) {
					d[i][j] = Math.min(d[i][j], d[i - 2][j - 2] + 1);
				}
			}
		}
		return d[a.length()][b.length()];
	}
}
