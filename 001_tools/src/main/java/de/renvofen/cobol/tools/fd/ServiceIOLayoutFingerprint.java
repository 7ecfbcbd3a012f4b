/*
 * Writes a layout fingerprint into COBOL source by replacing the quoted values of three level-78
 * constants. IO-FP-VERSION gets the prefix up to and including the colon, and the two parts get
 * the 32-character halves of the hash. The fingerprint is validated before any replacement, and
 * each constant is then replaced on the result of the previous step.
 */
package de.renvofen.cobol.tools.fd;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ServiceIOLayoutFingerprint {

	private static final int HASH_PART_LENGTH = 32;
	private static final Pattern VERSION_PATTERN = Pattern.compile(
			"(?m)^([ \\t]*78[ \\t]+IO-FP-VERSION[ \\t]+VALUE[ \\t]+\")([^\"]*)(\"[ \\t]*\\.[ \\t]*)$");
	/**
	 * Unlike the version pattern, the constant name and its VALUE clause must sit on two
	 * consecutive lines.
	 */
	private static final Pattern PART_1_PATTERN = Pattern.compile(
			"(?m)^([ \\t]*78[ \\t]+IO-FP-PART-1[ \\t]*\\r?\\n[ \\t]*VALUE[ \\t]+\")([^\"]*)(\"[ \\t]*\\.[ \\t]*)$");
	private static final Pattern PART_2_PATTERN = Pattern.compile(
			"(?m)^([ \\t]*78[ \\t]+IO-FP-PART-2[ \\t]*\\r?\\n[ \\t]*VALUE[ \\t]+\")([^\"]*)(\"[ \\t]*\\.[ \\t]*)$");

	private ServiceIOLayoutFingerprint() {
	}

	public static String update(String source, String fingerprint) {
		if (source == null) {
			throw new NullPointerException("source");
		}

		FingerprintParts parts = split(fingerprint);
		String result = replaceSingleValue(source, VERSION_PATTERN, parts.version, "IO-FP-VERSION");
		result = replaceSingleValue(result, PART_1_PATTERN, parts.part1, "IO-FP-PART-1");
		return replaceSingleValue(result, PART_2_PATTERN, parts.part2, "IO-FP-PART-2");
	}

	private static FingerprintParts split(String fingerprint) {
		if (fingerprint == null) {
			throw new NullPointerException("fingerprint");
		}
		// For "v1:" followed by 64 hex digits, the colon is at index 2, so the length must be 2 +
		// 1 + 64 = 67. A prefix shorter than two characters is rejected, and so is any other total
		// length.
		int separator = fingerprint.indexOf(':');
		if (separator < 2
				|| fingerprint.length() != separator + 1 + 2 * HASH_PART_LENGTH) {
			throw new IllegalArgumentException("Ungültiger Layout-Fingerprint: " + fingerprint);
		}

		String hash = fingerprint.substring(separator + 1);
		// Only lowercase hex digits pass this check.
		if (!hash.matches("[0-9a-f]{64}")) {
			throw new IllegalArgumentException("Ungültiger Layout-Fingerprint: " + fingerprint);
		}

		return new FingerprintParts(
				fingerprint.substring(0, separator + 1),
				hash.substring(0, HASH_PART_LENGTH),
				hash.substring(HASH_PART_LENGTH));
	}

	private static String replaceSingleValue(String source, Pattern pattern, String value,
			String constantName) {
		Matcher matcher = pattern.matcher(source);
		if (!matcher.find()) {
			throw new IllegalArgumentException("ServiceIO-Konstante " + constantName + " fehlt");
		}

		int start = matcher.start();
		int end = matcher.end();
		// Groups 1 and 3 keep the text around the quotes. Plain concatenation means a $ or a
		// backslash in the value is copied as it stands.
		String replacement = matcher.group(1) + value + matcher.group(3);
		// A second match means the constant is defined twice, and this is rejected rather than
		// updating only the first occurrence.
		if (matcher.find()) {
			throw new IllegalArgumentException("ServiceIO-Konstante " + constantName + " ist mehrfach vorhanden");
		}

		return source.substring(0, start) + replacement + source.substring(end);
	}

	private static final class FingerprintParts {

		private final String part1;
		private final String part2;
		private final String version;

		private FingerprintParts(String version, String part1, String part2) {
			this.version = version;
			this.part1 = part1;
			this.part2 = part2;
		}
	}
}
