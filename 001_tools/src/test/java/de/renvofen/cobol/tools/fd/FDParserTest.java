/*
 * Tests FDParser and SelectMachine on small COBOL sources written into temp folders. The helpers
 * write lines in fixed format, place a SELECT file under sel and an FD file under fd, parse only
 * kunde and return the single FD found. ServiceIOFingerprintTest reuses these helpers. The tests
 * cover record length, label, file status, the identification area, COMP-5 sizes, keys with field
 * lists, copybook expansion, a requested FD without a SELECT, and the clauses SelectMachine
 * accepts or rejects.
 */
package de.renvofen.cobol.tools.fd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.renvofen.cobol.tools.fd.select.SelectMachine;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FDParserTest {

	/**
	 * An indexed file with one record key and one alternate key, each naming a single field.
	 */
	static final String[] SELECT = {
			"SELECT KUNDE ASSIGN TO \"KUNDE-DAT\"",
			"       ORGANIZATION IS INDEXED",
			"       ACCESS MODE IS DYNAMIC",
			"       RECORD KEY IS KU-KEY",
			"       ALTERNATE RECORD KEY IS KU-NAME",
			"       FILE STATUS IS KUNDE-STATUS."};

	/**
	 * The record is 40 bytes: 6 digits of KU-NR, 30 of KU-NAME and 4 of KU-ORT. Index 6 is a
	 * comment between the group and its field, and the variants below replace lines by index.
	 */
	static final String[] FD_LINES = {
			"* Kundendatei",
			"FD  KUNDE",
			"    RECORD CONTAINS 40 CHARACTERS",
			"    LABEL RECORD IS STANDARD.",
			"01  KUNDE-SATZ.",
			"    05 KU-KEY.",
			"* Kundennummer",
			"       10 KU-NR          PIC 9(6).",
			"    05 KU-NAME           PIC X(30).",
			"    05 KU-ORT            PIC X(4)."};

	@TempDir
	Path dir;

	/** Schreibt Zeilen im festen Format: Text ab Spalte 8, Kommentare mit '*' in Spalte 7. */
	static void cobol(Path file, String... lines) throws IOException {
		Files.createDirectories(file.getParent());
		StringBuilder content = new StringBuilder();
		for (String line : lines) {
			content.append(line.startsWith("*") ? "      " : "       ").append(line).append('\n');
		}
		Files.writeString(file, content.toString());
	}

	/** Parst kundes7.cbl und kunder7.cbl, jede in einem eigenen Ordner unter dir, und liefert die FD KUNDE. */
	static FD parse(Path dir, String[] select, String... fd) throws IOException {
		cobol(dir.resolve("sel/kundes7.cbl"), select);
		cobol(dir.resolve("fd/kunder7.cbl"), fd);
		FDParser parser = new FDParser(dir.resolve("fd").toFile(), dir.resolve("sel").toFile(),
				new HashSet<>(Set.of("kunde")), FDParserIgnoredFiles.create());
		parser.start();
		// With one requested name and one matching SELECT, exactly one FD must come back, and the
		// iterator yields it.
		assertEquals(1, parser.getFds().size());
		return parser.getFds().iterator().next();
	}

	static List<String> names(List<FDColumn> columns) {
		return columns.stream().map(FDColumn::getName).collect(Collectors.toList());
	}

	@Test
	void alternateKeyWithoutFieldListAndIdentificationArea() throws IOException {
		String[] fd = FD_LINES.clone();
		// Spalten 73 bis 80 sind der Kennungsbereich und gehören nicht zum Programmtext
		fd[1] = String.format("%-65s%s", fd[1], "KUNDE001");
		fd[8] = String.format("%-65s%s", fd[8], "KUNDE002");

		FD kunde = parse(dir, SELECT, fd);

		// The tags did not reach the parsed clauses: the record length is still 40, and KU-NAME in
		// the alternate key is still a plain field.
		assertEquals(40, kunde.getRecordLength());
		assertEquals("STANDARD", kunde.getLabelRecord());
		assertEquals("KUNDE-DAT", kunde.getFileNameVariable());
		assertEquals("KUNDE-STATUS", kunde.getFileStatusName());
		assertEquals("kunder7.cbl", kunde.getFdFile().getFile().getName());
		assertFalse(kunde.getRecordKey().isAliasName());
		assertEquals(List.of("KU-NR"), names(kunde.getRecordKey().getKeyCols()));
		FDRecordKey alternate = kunde.getAlternateRecordKeys().get(0);
		assertEquals("KU-NAME", alternate.getKeyName());
		assertFalse(alternate.isAliasName());
		assertEquals(List.of("KU-NAME"), names(alternate.getKeyCols()));
		// A key built by hand must be found in a HashSet, so FDRecordKey's equals and hashCode
		// must agree for these values.
		assertTrue(new HashSet<>(List.of(alternate)).contains(new FDRecordKey("KU-NAME", new String[] {"KU-NAME"}, false)));
	}

	@Test
	void comp5FieldTakesTheBytesOfItsDigits() throws IOException {
		String[] fd = FD_LINES.clone();
		// KU-ORT, 4 bytes, becomes a COMP-5 field of 2 bytes, so the record shrinks from 40 to 38
		// bytes: 6 + 30 + 2.
		fd[2] = "    RECORD CONTAINS 38 CHARACTERS";
		fd[9] = "    05 KU-ANZAHL         PIC 9(4) COMP-5.";

		FD kunde = parse(dir, SELECT, fd);

		// The flat subtree lists only elementary fields, as the copybook test shows, so index 2 is
		// KU-ANZAHL.
		FDColumn anzahl = FDUtils.getFullFlatSubtreeForKeyCol(kunde.getDataStructureStartColumn()).get(2);
		// PIC 9(4) COMP-5 takes 2 bytes, both as its length in the tree and as its data type
		// length.
		assertEquals(2, anzahl.getTreeColumnRecordLength(false));
		assertEquals(2, anzahl.getDataTypeLength());
	}

	@Test
	void keysWithFieldListAreVirtual() throws IOException {
		String[] select = SELECT.clone();
		// A key name followed by = and fields separated by a comma or a space gives an alias key
		// whose columns are those fields in order.
		select[3] = "       RECORD KEY IS KU-SCHLUESSEL = KU-NR, KU-ORT";
		select[4] = "       ALTERNATE KEY IS KU-SUCHE = KU-NAME KU-ORT";

		FD kunde = parse(dir, select, FD_LINES);

		assertTrue(kunde.getRecordKey().isAliasName());
		assertEquals(List.of("KU-NR", "KU-ORT"), names(kunde.getRecordKey().getKeyCols()));
		FDRecordKey alternate = kunde.getAlternateRecordKeys().get(0);
		assertTrue(alternate.isAliasName());
		assertEquals(List.of("KU-NAME", "KU-ORT"), names(alternate.getKeyCols()));
	}

	@Test
	void copybookInFdFolderIsExpanded() throws IOException {
		// The copybook holds FD_LINES from index 5 on, the KU-KEY group and its fields. The FD
		// keeps indices 0 to 4 and puts COPY KUNDEF at index 5.
		cobol(dir.resolve("fd/kundef.cbl"), Arrays.copyOfRange(FD_LINES, 5, FD_LINES.length));
		String[] fd = Arrays.copyOf(FD_LINES, 6);
		fd[5] = "    COPY KUNDEF.";

		FD kunde = parse(dir, SELECT, fd);

		// The copy is found as kundef.cbl in the fd folder, and its fields come out as if they
		// were written inline.
		assertEquals(List.of("KU-NR", "KU-NAME", "KU-ORT"),
				names(FDUtils.getFullFlatSubtreeForKeyCol(kunde.getDataStructureStartColumn())));
	}

	@Test
	void requestedFdMissingFromSelectFails() throws IOException {
		cobol(dir.resolve("sel/kundes7.cbl"), SELECT);
		cobol(dir.resolve("fd/kunder7.cbl"), FD_LINES);
		// lieferant is requested but has no SELECT entry, so start must throw IOException.
		FDParser parser = new FDParser(dir.resolve("fd").toFile(), dir.resolve("sel").toFile(),
				new HashSet<>(Set.of("kunde", "lieferant")), null);

		assertThrows(IOException.class, parser::start);
	}

	@Test
	void selectMachineRules() {
		// With null as the name set, a SELECT is parsed whatever its name; LINE SEQUENTIAL gives a
		// non-indexed FD.
		FD sequential = new SelectMachine(null).parseSelect(
				"SELECT LISTE ASSIGN TO LISTE-DAT ORGANIZATION IS LINE SEQUENTIAL FILE STATUS IS L-ST.");
		assertFalse(sequential.isIndexed());

		// ACCESS without the word MODE is accepted.
		FD accessWithoutMode = new SelectMachine(null).parseSelect(
				"SELECT X ASSIGN TO X-DAT ORGANIZATION IS INDEXED ACCESS IS DYNAMIC RECORD KEY IS X-K FILE STATUS IS X-ST.");
		assertTrue(accessWithoutMode.isIndexed());
		assertEquals("X-K", accessWithoutMode.getRecordKey().getKeyName());

		// The name set lacks x, so parseSelect returns null instead of an FD.
		assertNull(new SelectMachine(Set.of("andere")).parseSelect(
				"SELECT X ASSIGN TO X-DAT ORGANIZATION IS INDEXED RECORD KEY IS X-K FILE STATUS IS X-ST."));
		// ORGANIZATION IS RELATIVE is rejected, and so is a clause after the closing period.
		assertThrows(RuntimeException.class, () -> new SelectMachine(null).parseSelect(
				"SELECT X ASSIGN TO X-DAT ORGANIZATION IS RELATIVE FILE STATUS IS X-ST."));
		assertThrows(RuntimeException.class, () -> new SelectMachine(null).parseSelect(
				"SELECT X ASSIGN TO X-DAT FILE STATUS IS X-ST. RECORD KEY IS X-K"));
	}
}
