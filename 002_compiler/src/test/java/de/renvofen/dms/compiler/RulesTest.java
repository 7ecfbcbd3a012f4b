/*
 * Checks small helper rules directly, without starting a compiler run: parallel settings with
 * their defaults and validation, contiguous partitioning of panels, file metadata comparison, the
 * choice of console charset, and the text of the fingerprint mail.
 */
package de.renvofen.dms.compiler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Regeln, auf denen die Läufe aufbauen. */
class RulesTest {

  @Test
  void parallelSettingsDefaultsThresholdAndInvalidValues() {
    Properties properties = new Properties();
    // With no properties set, the thread and process counts expected here are half the count that
    // is passed in, but never below 1 (8 gives 4, 12 gives 6, 1 gives 1). Parallel work starts
    // only above 10 files: 10 stays serial and 11 goes parallel.
    ParallelCompilationSettings compile = ParallelCompilationSettings.from(properties, 8);
    assertEquals(4, compile.getThreads());
    assertFalse(compile.shouldParallelize(10));
    assertTrue(compile.shouldParallelize(11));
    assertEquals(1, ParallelCompilationSettings.from(properties, 1).getThreads());
    ParallelPanelMergeSettings merge = ParallelPanelMergeSettings.from(properties, 12);
    assertEquals(6, merge.getProcesses());
    assertFalse(merge.shouldParallelize(10));
    assertTrue(merge.shouldParallelize(11));

    properties.setProperty(Environment.COMPILER_PARALLEL_THREADS, "1");
    // The threshold " 0 " is accepted with its spaces. Even so, a single thread keeps 100 files
    // serial.
    properties.setProperty(Environment.COMPILER_PARALLEL_THRESHOLD, " 0 ");
    assertFalse(ParallelCompilationSettings.from(properties, 8).shouldParallelize(100));

    // Zero threads is rejected with a message that names the key. The merge check still has
    // threads at "0", but it reads its own keys, so only the non-integer "4.0" fails there.
    properties.setProperty(Environment.COMPILER_PARALLEL_THREADS, "0");
    assertTrue(assertThrows(IllegalArgumentException.class, () -> ParallelCompilationSettings.from(properties, 8))
        .getMessage().contains("compiler.parallel.threads muss mindestens 1"));
    properties.setProperty(Environment.PANEL_MERGE_PARALLEL_PROCESSES, "4.0");
    assertTrue(assertThrows(IllegalArgumentException.class, () -> ParallelPanelMergeSettings.from(properties, 8))
        .getMessage().contains("panel.merge.parallel.processes muss eine Ganzzahl"));
  }

  @Test
  void panelPartitionsAreContiguousAndBalanced() {
    // Ten items in 3 parts split 4, 3, 3: the first parts take the remainder and the order is
    // kept. Two items asked for 5 parts give 2 one-item parts and no empty ones. An empty list
    // gives no parts, and 0 parts throws.
    assertEquals(List.of(List.of(1, 2, 3, 4), List.of(5, 6, 7), List.of(8, 9, 10)),
        PanelMergePlanner.partitionContiguous(List.of(1, 2, 3, 4, 5, 6, 7, 8, 9, 10), 3));
    assertEquals(List.of(List.of(1), List.of(2)), PanelMergePlanner.partitionContiguous(List.of(1, 2), 5));
    assertEquals(List.of(), PanelMergePlanner.partitionContiguous(List.of(), 2));
    assertThrows(IllegalArgumentException.class, () -> PanelMergePlanner.partitionContiguous(List.of(1), 0));
  }

  @Test
  void fileMetadataMatchesOnlyWithRecordedTime() {
    // A match needs both compared pairs to be equal. A change in either value breaks it, and
    // all-zero values do not match, even though they are equal.
    assertTrue(FileChangeDetector.metadataMatches(10, 1000, 10, 1000));
    assertFalse(FileChangeDetector.metadataMatches(10, 1000, 11, 1000));
    assertFalse(FileChangeDetector.metadataMatches(10, 1000, 10, 1001));
    assertFalse(FileChangeDetector.metadataMatches(0, 0, 0, 0));
  }

  @Test
  void consoleEncodingOrder() {
    Charset fallback = StandardCharsets.US_ASCII;
    // A given charset wins over the name. Otherwise the trimmed name is looked up, and a blank or
    // unknown name gives the fallback.
    assertEquals(StandardCharsets.UTF_16, ConsoleEncoding.select(StandardCharsets.UTF_16, "UTF-8", fallback));
    assertEquals(StandardCharsets.UTF_8, ConsoleEncoding.select(null, " UTF-8 ", fallback));
    assertEquals(fallback, ConsoleEncoding.select(null, " ", fallback));
    assertEquals(fallback, ConsoleEncoding.select(null, "kein-zeichensatz", fallback));
  }

  @Test
  void mailContextAndText(@TempDir Path dir) {
    // The user name is the trimmed USERNAME, prefixed by USERDOMAIN and a backslash. Without
    // USERNAME it is the JVM value passed in. A blank COMPUTERNAME also falls back. A plain temp
    // folder gives NOT_AVAILABLE as its SVN URL.
    assertEquals("FIRMA\\meier", CompilerExecutionContext.determineUserName(
        Map.of("USERNAME", " meier ", "USERDOMAIN", "FIRMA"), "jvm"));
    assertEquals("jvm", CompilerExecutionContext.determineUserName(Map.of("USERDOMAIN", "FIRMA"), "jvm"));
    assertEquals("host", CompilerExecutionContext.determineComputerName(Map.of("COMPUTERNAME", " "), "host"));
    assertEquals(CompilerExecutionContext.NOT_AVAILABLE, CompilerExecutionContext.determineSvnUrl(dir.toFile()));

    // The changes are given in the order b, A but are expected as A, b, so the list is sorted
    // without regard to case. Lines end with the platform separator.
    String text = ServiceIOFingerprintNotification.createMessage(
        List.of(new ServiceIOFingerprintChange("ServiceIO-b.000", "B"), new ServiceIOFingerprintChange("serviceio-A.000", "A")),
        new CompilerExecutionContext("PC", "meier", new File("/basis"), "svn://x"));
    String n = System.lineSeparator();
    assertTrue(text.contains("- serviceio-A.000 (FD: A)" + n + "- ServiceIO-b.000 (FD: B)" + n), text);
    assertTrue(text.contains("Rechner: PC" + n + "Benutzer: meier" + n + "Basispfad: /basis" + n + "SVN-URL: svn://x"), text);
  }
}
