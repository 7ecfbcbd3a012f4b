/*
 * Generates and reads COBOL comment lines that record the FD and SELECT source file names, the FD
 * name and an optional parent FD name. The create method emits one line per marker. The parse
 * method finds those lines anywhere in a source text and rebuilds them into a SourceHints value.
 */
package de.renvofen.cobol.tools.fd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ServiceIOSourceHints {

	/**
	 * Six spaces put the asterisk in column 7, the fixed-format indicator column, so each hint is
	 * a comment line that HINT_PATTERN also accepts.
	 */
	public static final String COBOL_COMMENT_PREFIX = "      * ";
	public static final String FD_FILE_MARKER = "@DMS-IO-FD=";
	public static final String SELECT_FILE_MARKER = "@DMS-IO-SELECT=";
	public static final String FD_NAME_MARKER = "@DMS-IO-NAME=";
	public static final String PARENT_FD_NAME_MARKER = "@DMS-IO-PARENT-NAME=";

	private static final int COBOL_FIXED_FORMAT_END_COLUMN = 72;
	/**
	 * The value runs to the end of the line, trailing blanks included, and parse removes those
	 * blanks with trim.
	 */
	private static final Pattern HINT_PATTERN = Pattern.compile(
			"(?m)^[ \\t]*\\*[ \\t]*@DMS-IO-(FD|SELECT|NAME|PARENT-NAME)=([^\\r\\n]+)[ \\t]*$");

	public static final class SourceHints {

		private final String fdFileName;
		private final String fdName;
		private final String parentFdName;
		private final String selectFileName;

		private SourceHints(String fdFileName, String selectFileName,
				String fdName, String parentFdName) {
			this.fdFileName = fdFileName;
			this.selectFileName = selectFileName;
			this.fdName = fdName;
			this.parentFdName = parentFdName;
		}

		public String getFdFileName() {
			return fdFileName;
		}

		public String getFdName() {
			return fdName;
		}

		public String getParentFdName() {
			return parentFdName;
		}

		public String getSelectFileName() {
			return selectFileName;
		}
	}

	private ServiceIOSourceHints() {
	}

	/**
	 * Both source files must be set, and the hints use only the file names. The lines come in the
	 * order FD, SELECT, NAME, then PARENT-NAME when a parent FD exists, and they are returned as
	 * an unmodifiable list.
	 */
	public static List<String> create(FD fd) {
		if (fd == null) {
			throw new NullPointerException("fd");
		}
		if (fd.getFdFile() == null || fd.getSelectFile() == null) {
			throw new IllegalArgumentException("SELECT- oder FD-Quelldatei fehlt für " + fd.getName());
		}

		List<String> hints = new ArrayList<>();
		hints.add(createHint(FD_FILE_MARKER, fd.getFdFile().getFile().getName()));
		hints.add(createHint(SELECT_FILE_MARKER, fd.getSelectFile().getFile().getName()));
		hints.add(createHint(FD_NAME_MARKER, fd.getFDName()));
		if (fd.getDefinedFromWithinThisFD() != null) {
			hints.add(createHint(PARENT_FD_NAME_MARKER,
					fd.getDefinedFromWithinThisFD().getFDName()));
		}
		return List.copyOf(hints);
	}

	public static Optional<SourceHints> parse(CharSequence source) {
		if (source == null) {
			throw new NullPointerException("source");
		}

		Map<String, String> values = new HashMap<>();
		Matcher matcher = HINT_PATTERN.matcher(source);
		while (matcher.find()) {
			String name = matcher.group(1);
			String value = matcher.group(2).trim();
			// A marker may repeat with the same value, such as two NAME=X lines, but NAME=X
			// followed by NAME=Y is rejected.
			String previous = values.putIfAbsent(name, value);
			if (previous != null && !previous.equals(value)) {
				throw new IllegalArgumentException("Widersprüchlicher ServiceIO-Quellhinweis " + name);
			}
		}

		// With no hints at all the result is an empty Optional. Once any hint exists, FD, SELECT
		// and NAME are required, while PARENT-NAME may be null.
		if (values.isEmpty()) {
			return Optional.empty();
		}
		if (!values.containsKey("FD") || !values.containsKey("SELECT") || !values.containsKey("NAME")) {
			throw new IllegalArgumentException("Unvollständige ServiceIO-Quellhinweise");
		}

		return Optional.of(new SourceHints(
				values.get("FD"),
				values.get("SELECT"),
				values.get("NAME"),
				values.get("PARENT-NAME")));
	}

	private static String createHint(String marker, String value) {
		String hint = COBOL_COMMENT_PREFIX + marker + value;
		// With the 8-character prefix, the 20-character parent marker leaves at most 44 characters
		// for the value, and the 11-character FD marker leaves 53.
		if (hint.length() > COBOL_FIXED_FORMAT_END_COLUMN) {
			throw new IllegalArgumentException(
					"ServiceIO-Quellhinweis ist länger als 72 Spalten: " + hint);
		}
		return hint;
	}
}
