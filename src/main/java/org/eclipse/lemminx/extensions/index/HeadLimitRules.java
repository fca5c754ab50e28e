package org.eclipse.lemminx.extensions.index;

import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.eclipse.lemminx.settings.XMLWorkspaceIndexSettings;

/**
 * Compiled set of head limit rules, keyed by glob pattern.
 * <p>
 * Raw values are parsed with {@link XMLWorkspaceIndexSettings#parseSizeLimit}.
 * Rules are checked longest-pattern-first. The NONE singleton is used when
 * there are no settings, and {@code *} and {@code *.ext} patterns are matched
 * by string comparison instead of a {@link PathMatcher}, unless the extension
 * has wildcards, as in {@code *.{xml,xsd}}.
 */
public final class HeadLimitRules {

	public static final HeadLimitRules NONE = new HeadLimitRules(Collections.emptyList());

	private final List<Rule> rules;

	private HeadLimitRules(List<Rule> rules) {
		this.rules = rules;
	}

	public static HeadLimitRules compile(Map<String, String> raw) {
		if (raw == null || raw.isEmpty()) {
			return NONE;
		}
		List<Map.Entry<String, String>> entries = new ArrayList<>(raw.entrySet());
		entries.sort(Comparator.<Map.Entry<String, String>> comparingInt(e -> e.getKey().length()).reversed());
		List<Rule> rules = new ArrayList<>(entries.size());
		for (Map.Entry<String, String> entry : entries) {
			String pattern = entry.getKey();
			int limit = XMLWorkspaceIndexSettings.parseSizeLimit(entry.getValue());
			if (isMatchAll(pattern)) {
				rules.add(new MatchAllRule(limit));
			} else if (isExtensionOnly(pattern) && !hasWildcard(extractExtension(pattern))) {
				rules.add(new ExtensionRule(extractExtension(pattern), limit));
			} else {
				try {
					// An ending with wildcards, such as "*.{xml,xsd}", matches in any folder.
					String glob = isExtensionOnly(pattern) && !pattern.startsWith("**/") ? "**/" + pattern : pattern;
					PathMatcher matcher = FileSystems.getDefault().getPathMatcher("glob:" + glob);
					String extFilter = extractGlobExtFilter(pattern);
					rules.add(new GlobRule(matcher, extFilter, limit));
				} catch (Exception ex) {
					// Silently skip malformed glob patterns
				}
			}
		}
		return new HeadLimitRules(rules);
	}

	/**
	 * Returns the limit for the given file, or {@link Integer#MAX_VALUE}
	 * if no rule matches.
	 */
	public int getLimit(Path path) {
		if (rules.isEmpty()) {
			return Integer.MAX_VALUE;
		}
		String ext = getExtension(path);
		Path absolutePath = null; // lazily computed once, only if needed
		for (Rule rule : rules) {
			// Returns at once, so rules sorted after a match-all pattern are never consulted.
			if (rule instanceof MatchAllRule) {
				return rule.limit;
			}
			if (rule instanceof ExtensionRule) {
				if (((ExtensionRule) rule).ext.equals(ext)) {
					return rule.limit;
				}
				continue;
			}
			GlobRule glob = (GlobRule) rule;
			if (glob.extFilter != null && !glob.extFilter.equals(ext)) {
				continue;
			}
			// Globs are matched against the absolute path, which is resolved at most once per
			// call.
			if (absolutePath == null) {
				absolutePath = path.toAbsolutePath();
			}
			if (glob.matcher.matches(absolutePath)) {
				return rule.limit;
			}
		}
		return Integer.MAX_VALUE;
	}

	static boolean isMatchAll(String pattern) {
		return "*".equals(pattern) || "**".equals(pattern) || "**/*".equals(pattern);
	}

	static boolean isExtensionOnly(String pattern) {
		String p = pattern.startsWith("**/") ? pattern.substring(3) : pattern;
		return p.startsWith("*.") && p.indexOf('/') < 0 && p.indexOf('\\') < 0;
	}

	static String extractExtension(String pattern) {
		int dot = pattern.lastIndexOf('.');
		// Lowercased like getExtension, so extension matching ignores case. "*.tar.gz" yields
		// "gz".
		return dot >= 0 ? pattern.substring(dot + 1).toLowerCase() : "";
	}

	static String extractGlobExtFilter(String pattern) {
		int dot = pattern.lastIndexOf('.');
		// No dot at all, or a dot in first position with nothing before it.
		if (dot <= 0) {
			return null;
		}
		if (pattern.charAt(dot - 1) != '*') {
			return null;
		}
		String ext = pattern.substring(dot + 1);
		if (ext.indexOf('/') >= 0 || ext.indexOf('\\') >= 0 || hasWildcard(ext)) {
			return null;
		}
		return ext.isEmpty() ? null : ext.toLowerCase();
	}

	/** Whether an extension from a pattern has glob wildcards or groups, so no real one equals it. */
	static boolean hasWildcard(String ext) {
		return ext.chars().anyMatch(c -> "*?[{}".indexOf(c) >= 0);
	}

	private static String getExtension(Path path) {
		String name = path.getFileName().toString();
		int dot = name.lastIndexOf('.');
		return dot >= 0 ? name.substring(dot + 1).toLowerCase() : "";
	}

	// --- Rule types ---

	private static abstract class Rule {
		final int limit;

		Rule(int limit) {
			this.limit = limit;
		}
	}

	private static final class MatchAllRule extends Rule {
		MatchAllRule(int limit) {
			super(limit);
		}
	}

	private static final class ExtensionRule extends Rule {
		final String ext;

		ExtensionRule(String ext, int limit) {
			super(limit);
			this.ext = ext;
		}
	}

	private static final class GlobRule extends Rule {
		final PathMatcher matcher;
		final String extFilter;

		GlobRule(PathMatcher matcher, String extFilter, int limit) {
			super(limit);
			this.matcher = matcher;
			this.extFilter = extFilter;
		}
	}
}
