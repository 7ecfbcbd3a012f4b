/*
 * Starts the compiler as a child process in `--jit` mode and copies its standard output into a
 * shared buffer on a reader thread. The test thread polls that buffer and the output folder while
 * it creates a program, changes one and deletes one. After the process is interrupted and has
 * ended, a separate `--printinfo` run shows that the deletion was saved.
 */
package de.renvofen.dms.compiler;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JitModeTest {

  @TempDir
  Path dir;

  /**
   * StringBuffer methods are synchronized, so the reader thread can append while the test thread
   * calls indexOf and lastIndexOf.
   */
  private final StringBuffer output = new StringBuffer();

  @Test
  void createdChangedAndDeletedFilesArePickedUp() throws Exception {
    Fixture fixture = new Fixture(dir);
    fixture.props.setProperty("compiler.jit.timeout", "200");
    Process jit = fixture.builder(Main.class.getName(), "--jit").start();
    // Reads the child's stdout until end of stream, so the log lines awaited below arrive in the
    // buffer. A read error is written into the buffer, where failure messages show it.
    Thread reader = new Thread(() -> {
      try (BufferedReader in = new BufferedReader(new InputStreamReader(jit.getInputStream(), StandardCharsets.UTF_8))) {
        for (String line = in.readLine(); line != null; line = in.readLine()) {
          output.append(line).append('\n');
        }
      } catch (IOException e) {
        output.append(e).append('\n');
      }
    });
    reader.start();
    try {
      // Waits for the start message, so that every file change below happens while the compiler is
      // running.
      await(() -> output.indexOf("JIT-Compiler gestartet") >= 0);

      // The new program copies ADRESSE, so AD-STRASSE in the result shows that the copybook text
      // was pulled in.
      fixture.write("src/prog9.000", "PROGRAM-ID. PROG9.", "COPY ADRESSE.");
      Path prog9 = dir.resolve("output/prog9.cob");
      await(() -> Files.isRegularFile(prog9));
      assertTrue(Files.readString(prog9).contains("AD-STRASSE"));

      fixture.write("src/prog2.000", "PROGRAM-ID. PROG2.", "DISPLAY \"GEAENDERT\".");
      // read gives an empty string while the file is missing or unreadable, so the condition stays
      // false instead of throwing.
      await(() -> read(dir.resolve("output/prog2.cob")).contains("GEAENDERT"));

      Files.delete(fixture.base.resolve("src/prog9.000"));
      // Aus der Datenbank entfernt ist die Datei erst, wenn der Durchgang nach der Meldung endet
      await(() -> {
        int deleted = output.indexOf("prog9.000' wurde gelöscht");
        return deleted >= 0 && output.lastIndexOf("Panel-Merge-Performance") > deleted;
      });
    } finally {
      // Strg-C: der ShutdownHook beendet den JIT-Compiler und schließt die Datenbank
      new ProcessBuilder("kill", "-INT", String.valueOf(jit.pid())).start().waitFor();
      // waitFor returns false if the process is still alive after 30 seconds, which fails the
      // test. join then waits for the reader thread to reach end of stream, so the checks below
      // see the whole output.
      assertTrue(jit.waitFor(30, TimeUnit.SECONDS));
      reader.join();
    }
    assertTrue(output.indexOf("Beenden des JIT-Compilers...") >= 0, output.toString());
    // A new run against the same base must no longer know prog9.000.
    String info = fixture.run("--printinfo", "prog9.000").output();
    assertTrue(info.contains("Die angegebene Datei 'prog9.000' ist unbekannt"), info);
  }

  /**
   * Polls up to 300 times, 100 ms apart, about 30 seconds in all. It then checks once more, so a
   * timeout fails with the child's full output.
   */
  private void await(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
      Thread.sleep(100);
    }
    assertTrue(condition.getAsBoolean(), output.toString());
  }

  private static String read(Path file) {
    try {
      return Files.readString(file);
    } catch (IOException e) {
      return "";
    }
  }
}
