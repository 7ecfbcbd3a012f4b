/*
 * Runs the compiler in single passes over the fixture base, plus copybooks and programs added
 * before each test. One nested copy resolves, one chain ends in a missing copybook and one copy
 * target does not exist. The tests cover the first full pass with its error records and info
 * commands, incremental reruns after a copybook change and a deletion, a `--nocompile` run, and
 * whether parallel compile and merge write the same files as a serial run.
 */
package de.renvofen.dms.compiler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StandalonePassTest {

  @TempDir
  Path dir;

  Fixture fixture;

  @BeforeEach
  void base() throws Exception {
    fixture = new Fixture(dir);
    // kopf.cbl kopiert datum.cbl; fehler.cbl kopiert eine fehlende Copystrecke
    fixture.write("copy/kopf.cbl", "01 KOPF.", "COPY DATUM.");
    fixture.write("copy/datum.cbl", "    05 KO-DATUM PIC 9(8).");
    fixture.write("copy/fehler.cbl", "COPY FEHLT.");
    fixture.write("src/prog3.000", "PROGRAM-ID. PROG3.", "COPY   KOPF.");
    fixture.write("src/prog4.000", "PROGRAM-ID. PROG4.", "COPY FEHLER.");
    fixture.write("src/prog5.000", "PROGRAM-ID. PROG5.", "COPY NIRGENDS.");
  }

  @Test
  void firstPassCompilesMergesAndRecordsErrors() throws Exception {
    // A second set of switches and a second output path: the loop below expects the same programs
    // in both folders.
    fixture.props.setProperty("compiler2.default.switches", "-Zi");
    fixture.props.setProperty("output2.path", "output2");
    // Ein Programm ist keine Copystrecke
    fixture.write("src/prog6.000", "PROGRAM-ID. PROG6.", "COPY \"prog2.000\".");

    Fixture.Result result = fixture.run();

    assertEquals(0, result.exitCode(), result.output());
    assertTrue(result.output().contains("Neue Dateien         : 15"), result.output());
    for (String output : new String[] {"output", "output2"}) {
      for (String program : new String[] {"prog1", "prog2", "prog3", "ServiceIO-kunde"}) {
        assertTrue(Files.isRegularFile(dir.resolve(output + "/" + program + ".cob")), output + "/" + program);
      }
      assertFalse(Files.exists(dir.resolve(output + "/prog4.cob")));
      assertFalse(Files.exists(dir.resolve(output + "/prog5.cob")));
      assertFalse(Files.exists(dir.resolve(output + "/prog6.cob")));
    }
    assertTrue(fixture.read("output/prog3.cob").contains("05 KO-DATUM PIC 9(8)."));
    // Only prog4 is written to the error list. The entry is its path relative to the base,
    // followed by a newline.
    assertEquals("src/prog4.000\n", fixture.read("work/errorfiles.log"));
    assertTrue(fixture.read("work/ccbl32.err.log").contains("[prog4.000] ccbl32: "), fixture.read("work/ccbl32.err.log"));
    assertEquals("### PANEL kunde.pan\nBildschirmmaske KUNDE\n", fixture.read("output/pan/r6.pan"));
    assertEquals("### PANEL kundedru.pan\nDruckmaske KUNDE\n", fixture.read("output/pan/r6dru.pan"));

    // Eine fehlende Copystrecke macht das Programm nicht kompilierbar, es wird übersprungen
    String info = fixture.run("--printinfo", "PROG5.000").output();
    assertTrue(info.contains("Path             : src"), info);
    assertTrue(info.contains("File             : prog5.000"), info);
    assertTrue(info.contains("Not Compileable  : true"), info);
    assertTrue(fixture.run("--printinfo", "nix.000").output().contains("Die angegebene Datei 'nix.000' ist unbekannt"));

    // Clears the invalid flag of both unbuildable programs. Afterwards prog5 shows false again.
    String readd = fixture.run("--readdinvalid").output();
    assertTrue(readd.contains("Lösche Invalid-Flag für Datei src/prog5.000"), readd);
    assertTrue(readd.contains("Lösche Invalid-Flag für Datei src/prog4.000"), readd);
    assertTrue(fixture.run("--printinfo", "prog5.000").output().contains("Not Compileable  : false"));
  }

  @Test
  void changedCopybookRecompilesExactlyTheProgramsThatCopyIt() throws Exception {
    assertEquals(0, fixture.run().exitCode());
    Path prog1 = dir.resolve("output/prog1.cob");
    // prog1's modification time is saved, to show later that the second run does not rewrite it.
    long prog1Compiled = Files.getLastModifiedTime(prog1).toMillis();
    Files.writeString(fixture.base.resolve("copy/datum.cbl"), "           05 KO-ZEIT PIC 9(6).\n",
        StandardOpenOption.APPEND);

    Fixture.Result second = fixture.run();

    assertEquals(0, second.exitCode(), second.output());
    // The appended copybook is the one changed file. Only prog3 reaches it, through KOPF, so
    // exactly one program is compiled.
    assertTrue(second.output().contains("Veränderte Dateien   : 1"), second.output());
    assertTrue(second.output().contains("Anzahl der zu kompilierenden Dateien: 1"), second.output());
    assertTrue(fixture.read("output/prog3.cob").contains("05 KO-ZEIT PIC 9(6)."));
    assertEquals(prog1Compiled, Files.getLastModifiedTime(prog1).toMillis());

    // After prog2 is deleted, the other files count as unchanged, and a deletion alone compiles
    // nothing.
    Files.delete(fixture.base.resolve("src/prog2.000"));
    Fixture.Result third = fixture.run();
    assertTrue(third.output().contains("Unveränderte Dateien : 13"), third.output());
    assertTrue(third.output().contains("Gelöschte Dateien    : 1"), third.output());
    assertTrue(third.output().contains("Anzahl der zu kompilierenden Dateien: 0"), third.output());
  }

  @Test
  void nocompileRecordsCompilesAndMergesWithoutRunningTheTools() throws Exception {
    Path service = fixture.base.resolve("services/ServiceIO-kunde.000");
    String source = Files.readString(service);

    // Five compiles are recorded, but the output holds only the empty pan folder, the service
    // source keeps its text, and the error list is empty. The normal run afterwards finds nothing
    // left to compile.
    Fixture.Result nocompile = fixture.run("--nocompile");

    assertEquals(0, nocompile.exitCode(), nocompile.output());
    assertTrue(nocompile.output().contains("Anzahl der zu kompilierenden Dateien: 5"), nocompile.output());
    try (Stream<Path> output = Files.list(dir.resolve("output"))) {
      assertEquals(List.of(dir.resolve("output/pan")), output.toList());
    }
    assertFalse(Files.exists(dir.resolve("output/pan/r6.pan")));
    assertEquals(source, Files.readString(service));
    assertEquals("", fixture.read("work/errorfiles.log"));
    assertTrue(fixture.run().output().contains("Anzahl der zu kompilierenden Dateien: 0"));
  }

  @Test
  void parallelCompileAndMergeGiveTheSameFilesAsSerial() throws Exception {
    // Two more panels in that folder, with the first panel, make the three panels counted at the
    // end.
    fixture.write("pan/kfz_sp2_panels/adresse.pan", "Maske ADRESSE");
    fixture.write("pan/kfz_sp2_panels/datum.pan", "Maske DATUM");
    assertEquals(0, fixture.run().exitCode());
    Map<String, String> serial = outputFiles();

    // Removes work and output, so the parallel run starts again from nothing. Thresholds of 0
    // force the parallel paths with two workers each.
    deleteTree(dir.resolve("work"));
    deleteTree(dir.resolve("output"));
    fixture.props.setProperty("compiler.parallel.threads", "2");
    fixture.props.setProperty("compiler.parallel.threshold", "0");
    fixture.props.setProperty("panel.merge.parallel.processes", "2");
    fixture.props.setProperty("panel.merge.parallel.threshold", "0");
    Fixture.Result parallel = fixture.run();

    assertEquals(0, parallel.exitCode(), parallel.output());
    assertTrue(parallel.output().contains("Die COBOL-Dateien werden parallel mit 2 Compilerprozessen kompiliert"));
    assertTrue(parallel.output().contains("3 Panels werden mit 2 Prozessen parallel in r6.pan zusammengeführt"));
    assertEquals(serial, outputFiles());
    // Splitting on the header gives an empty first piece, so the count of pieces minus one is the
    // count of headers: "### PANEL a…### PANEL b…### PANEL c…" splits into 4 pieces, which means 3
    // panels.
    assertEquals(3, serial.get("pan/r6.pan").split("### PANEL ").length - 1);
  }

  /**
   * A TreeMap keyed by relative path lets two runs be compared no matter in what order the walk
   * found the files.
   */
  private Map<String, String> outputFiles() throws Exception {
    Map<String, String> files = new TreeMap<>();
    Path output = dir.resolve("output");
    try (Stream<Path> paths = Files.walk(output)) {
      // Casting the iterator method reference to Iterable lets a for-each loop call
      // Files.readString, which throws the checked IOException.
      for (Path file : (Iterable<Path>) paths.filter(Files::isRegularFile)::iterator) {
        files.put(output.relativize(file).toString(), Files.readString(file));
      }
    }
    return files;
  }

  static void deleteTree(Path root) throws Exception {
    try (Stream<Path> paths = Files.walk(root)) {
      // Reverse order puts every path before its parent, so each folder is already empty when it
      // is deleted.
      for (Path path : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
        Files.delete(path);
      }
    }
  }
}
