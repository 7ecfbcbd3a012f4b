/*
 * Tests the layout fingerprint of a parsed FD and the source hint lines that name its FD file,
 * SELECT file and FD. It also tests how update rewrites the 78-level constants that hold the
 * fingerprint in COBOL source. Parsing reuses the helpers of FDParserTest, and each variant gets
 * its own subfolder of the temp dir.
 */
package de.renvofen.cobol.tools.fd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServiceIOFingerprintTest {

	/**
	 * Three empty 78-level constants, two of them with VALUE on a continuation line, in the form
	 * that update rewrites.
	 */
	static final String CONSTANTS = String.join("\n",
			"       78 IO-FP-VERSION VALUE \"\".",
			"       78 IO-FP-PART-1",
			"          VALUE \"\".",
			"       78 IO-FP-PART-2",
			"          VALUE \"\".",
			"");

	@TempDir
	Path dir;

	String fingerprint(String name, String[] fd) throws IOException {
		// Separate folders keep the variants' source files from overwriting each other.
		return FDLayoutFingerprint.calculate(FDParserTest.parse(dir.resolve(name), FDParserTest.SELECT, fd));
	}

	@Test
	void fingerprintFollowsLayoutNotComments() throws IOException {
		String original = fingerprint("original", FDParserTest.FD_LINES);
		// The fingerprint is the prefix v1: followed by 64 lower-case hex characters.
		assertTrue(original.matches("v1:[0-9a-f]{64}"), original);

		String[] comment = FDParserTest.FD_LINES.clone();
		comment[6] = "* Nummer des Kunden";
		assertEquals(original, fingerprint("comment", comment));

		// Changing KU-ORT from PIC X(4) to PIC 9(4) keeps the length at 4 but still changes the
		// fingerprint, while the changed comment above does not.
		String[] pic = FDParserTest.FD_LINES.clone();
		pic[9] = "    05 KU-ORT            PIC 9(4).";
		assertNotEquals(original, fingerprint("pic", pic));
	}

	@Test
	void sourceHintsRoundTrip() throws IOException {
		FD kunde = FDParserTest.parse(dir, FDParserTest.SELECT, FDParserTest.FD_LINES);

		List<String> hints = ServiceIOSourceHints.create(kunde);
		assertEquals(List.of("      * @DMS-IO-FD=kunder7.cbl", "      * @DMS-IO-SELECT=kundes7.cbl",
				"      * @DMS-IO-NAME=KUNDE"), hints);

		ServiceIOSourceHints.SourceHints parsed =
				ServiceIOSourceHints.parse(String.join("\n", hints) + "\n" + CONSTANTS).orElseThrow();
		assertEquals("kunder7.cbl", parsed.getFdFileName());
		assertEquals("kundes7.cbl", parsed.getSelectFileName());
		assertEquals("KUNDE", parsed.getFdName());
		assertNull(parsed.getParentFdName());

		// Source without hints gives an empty Optional; a lone hint, or a second FD hint with a
		// different file, throws IllegalArgumentException.
		assertTrue(ServiceIOSourceHints.parse(CONSTANTS).isEmpty());
		assertThrows(IllegalArgumentException.class, () -> ServiceIOSourceHints.parse(hints.get(0)));
		assertThrows(IllegalArgumentException.class, () -> ServiceIOSourceHints.parse(
				String.join("\n", hints) + "\n      * @DMS-IO-FD=anderer7.cbl"));
	}

	@Test
	void constantsAreRewrittenOnce() {
		// 64 hex characters, made of one 16-character block repeated four times.
		String fingerprint = "v1:" + "0123456789abcdef".repeat(4);

		// The prefix v1: goes into IO-FP-VERSION, and the 64 hex characters are split into two
		// halves of 32 for PART-1 and PART-2.
		String updated = ServiceIOLayoutFingerprint.update(CONSTANTS, fingerprint);

		assertEquals(String.join("\n",
				"       78 IO-FP-VERSION VALUE \"v1:\".",
				"       78 IO-FP-PART-1",
				"          VALUE \"0123456789abcdef0123456789abcdef\".",
				"       78 IO-FP-PART-2",
				"          VALUE \"0123456789abcdef0123456789abcdef\".",
				""), updated);
		// A second update with the same fingerprint leaves the text unchanged.
		assertEquals(updated, ServiceIOLayoutFingerprint.update(updated, fingerprint));
		// A missing PART-2, a duplicated VERSION constant or upper-case hex each throw
		// IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> ServiceIOLayoutFingerprint.update(
				CONSTANTS.substring(0, CONSTANTS.indexOf("       78 IO-FP-PART-2")), fingerprint));
		assertThrows(IllegalArgumentException.class, () -> ServiceIOLayoutFingerprint.update(
				"       78 IO-FP-VERSION VALUE \"\".\n" + CONSTANTS, fingerprint));
		assertThrows(IllegalArgumentException.class,
				() -> ServiceIOLayoutFingerprint.update(CONSTANTS, fingerprint.toUpperCase()));
	}
}
