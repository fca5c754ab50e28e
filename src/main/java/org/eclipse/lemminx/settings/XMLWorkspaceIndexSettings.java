/*
 * Workspace index settings read from the client's JSON, plus a parser that turns the size texts of
 * headLimits into character counts. A size that cannot be read means no limit rather than an
 * error.
 */
package org.eclipse.lemminx.settings;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Workspace index settings ({@code xml.workspaceIndex.*}).
 */
public class XMLWorkspaceIndexSettings {

	/** Folder names that a scan skips when the settings name none. */
	public static final List<String> DEFAULT_EXCLUDE_DIRECTORIES = List.of(".git", ".svn", ".hg", "node_modules",
			"target");

	/**
	 * False unless the client turns indexing on.
	 */
	private boolean enabled;

	/**
	 * Null when the client sends no list.
	 */
	private List<String> excludeDirectories;

	/** Glob pattern to the size of a file's head that is read, e.g. {"*.xml": "64KB"}. */
	private Map<String, String> headLimits;

	public boolean isEnabled() {
		return enabled;
	}

	public List<String> getExcludeDirectories() {
		return excludeDirectories;
	}

	public Map<String, String> getHeadLimits() {
		return headLimits;
	}

	/**
	 * Parses a size such as {@code 4096}, {@code 64KB}, {@code 64k} or {@code 2MB} into a number of
	 * characters; a value that is not a size gives {@link Integer#MAX_VALUE} (no limit).
	 */
	public static int parseSizeLimit(String value) {
		if (value == null) {
			return Integer.MAX_VALUE;
		}
		// Trimmed and upper-cased, so 64kb, 64Kb and 64KB read alike.
		String text = value.trim().toUpperCase(Locale.ROOT);
		long factor = 1;
		// A trailing B is dropped first so that KB, MB and GB reach the unit checks below as K, M
		// or G; a bare 512B becomes 512.
		if (text.endsWith("B")) {
			text = text.substring(0, text.length() - 1);
		}
		if (text.endsWith("K")) {
			factor = 1024;
		} else if (text.endsWith("M")) {
			factor = 1024 * 1024;
		} else if (text.endsWith("G")) {
			factor = 1024 * 1024 * 1024;
		}
		// The unit letter is stripped only when one was found. For example, 64KB becomes 64K after
		// the B is dropped and 64 here, giving 64 × 1024 = 65536.
		if (factor != 1) {
			text = text.substring(0, text.length() - 1);
		}
		try {
			long size = Long.parseLong(text.trim()) * factor;
			// Negative sizes mean no limit, and sizes past the int range are clamped, so 3G (3 ×
			// 1073741824 = 3221225472) gives Integer.MAX_VALUE.
			return size < 0 ? Integer.MAX_VALUE : (int) Math.min(size, Integer.MAX_VALUE);
		} catch (NumberFormatException e) {
			// Empty text, a bare unit such as KB, and any text that is not digits all land here.
			return Integer.MAX_VALUE;
		}
	}
}
