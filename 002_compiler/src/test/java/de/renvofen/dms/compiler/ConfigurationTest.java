/*
 * Tests how the compiler finds and checks its configuration. Two tests run Main in a child JVM
 * through Fixture: one from a JAR in bin started in an unrelated working directory, the other with
 * broken settings that must end with exit code 1 and a message. The third calls
 * CompilerConfiguration directly. It checks how the work folder and configured paths resolve
 * against the folder of properties.prop, and where a distribution's properties.prop is looked for,
 * relative to the JAR's folder.
 */
package de.renvofen.dms.compiler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigurationTest {

  @TempDir
  Path dir;

  @Test
  void distributionLayoutFromAnotherFolderWithRelativeBasepath() throws Exception {
    Fixture fixture = new Fixture(dir);
    // Die Programmklassen als JAR in <Basis>/bin, properties.prop in <Basis>
    Path jar = Files.createDirectories(dir.resolve("bin")).resolve("cobol-compiler.jar");
    // The JAR is built from target/classes, so the main classes must be compiled before this test
    // runs.
    Path classes = Path.of("target/classes");
    try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar));
        Stream<Path> files = Files.walk(classes)) {
      // The cast lets the stream's iterator drive a for loop; only regular files become entries,
      // each named by its path below target/classes.
      for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
        out.putNextEntry(new JarEntry(classes.relativize(file).toString()));
        Files.copy(file, out);
      }
    }
    ProcessBuilder builder = fixture.builder(Main.class.getName());
    List<String> command = builder.command();
    // Putting the JAR first on the class path makes Main load from the JAR rather than from
    // target/classes.
    command.set(command.indexOf("-cp") + 1, jar + File.pathSeparator + command.get(command.indexOf("-cp") + 1));
    // The working directory anderswo has no properties.prop, so the run succeeds only if the
    // configuration is found through the JAR's location.
    builder.directory(Files.createDirectories(dir.resolve("anderswo")).toFile());

    Fixture.Result result = Fixture.finish(builder.start());

    assertEquals(0, result.exitCode(), result.output());
    // Output and the work database land under dir, the folder of properties.prop, so the relative
    // basepath resolved there and not against the working directory.
    assertTrue(Files.isRegularFile(dir.resolve("output/prog1.cob")));
    assertTrue(Files.isRegularFile(dir.resolve("work/database.script")));
  }

  @Test
  void configurationErrorsEndWithExitCode1() throws Exception {
    Fixture fixture = new Fixture(dir);
    ProcessBuilder withoutConfiguration = fixture.builder(Main.class.getName());
    // The working directory leer has no properties.prop, so loading fails with the message below.
    withoutConfiguration.directory(Files.createDirectories(dir.resolve("leer")).toFile());
    Fixture.Result missing = Fixture.finish(withoutConfiguration.start());
    assertEquals(1, missing.exitCode());
    assertTrue(missing.output().contains("Die Konfigurationsdatei properties.prop wurde im Basisverzeichnis nicht gefunden"));

    // Each row holds a setting, a broken value and a fragment of the expected message; the timeout
    // row expects the raw number parse error text.
    String[][] cases = {
        {"compiler.parallel.threads", "zwei", "Die Einstellung compiler.parallel.threads muss eine Ganzzahl sein"},
        {"panel.merge.parallel.threshold", "-1", "Die Einstellung panel.merge.parallel.threshold muss mindestens 0 betragen"},
        {"compiler.jit.timeout", "1s", "For input string: \"1s\""},
        {"basepath", "fehlt", "Der Basispfad"},
        {"compiler.sources.paths", "src,fehlt", "Fehlendes Quelltextverzeichnis: fehlt"}};
    for (String[] setting : cases) {
      // Each row gets a fresh folder named after its setting, so one broken value never affects
      // another row.
      Fixture broken = new Fixture(Files.createDirectories(dir.resolve(setting[0])));
      broken.props.setProperty(setting[0], setting[1]);
      Fixture.Result result = broken.run();
      assertEquals(1, result.exitCode(), setting[0]);
      assertTrue(result.output().contains(setting[2]), result.output());
    }
  }

  @Test
  void workFolderAndPathsResolveAgainstTheConfigurationFolder() throws Exception {
    // A blank work path falls back to a work folder next to properties.prop, which load also
    // creates.
    Path file = Files.writeString(dir.resolve("properties.prop"), "compiler.work.path= \n");
    CompilerConfiguration configuration = CompilerConfiguration.load(file.toFile());
    assertEquals(dir.resolve("work").toFile(), configuration.getWorkingDirectory());
    assertTrue(Files.isDirectory(dir.resolve("work")));
    assertEquals(dir.resolve("base").toFile(), configuration.resolveConfiguredPath("base"));
    // Relative paths resolve against the configuration folder, and absolute ones stay as given.
    assertEquals(new File("/opt/base"), configuration.resolveConfiguredPath("/opt/base"));

    Files.writeString(file, "compiler.work.path=daten/arbeit\n");
    assertEquals(dir.resolve("daten/arbeit").toFile(), CompilerConfiguration.load(file.toFile()).getWorkingDirectory());

    Files.writeString(dir.resolve("datei"), "");
    Files.writeString(file, "compiler.work.path=" + dir.resolve("datei") + "\n");
    // A work path that names an existing file makes load throw IOException.
    assertThrows(IOException.class, () -> CompilerConfiguration.load(file.toFile()));

    // For a JAR in a folder named BIN, here in upper case, the configuration is expected in that
    // folder's parent.
    Path jar = Files.createDirectories(dir.resolve("dist/BIN")).resolve("app.jar");
    Files.writeString(jar, "");
    assertEquals(dir.resolve("dist/properties.prop").toFile(),
        CompilerConfiguration.locateDistributionConfigurationFile(jar.toFile()));
    // A file that is not in a bin folder, or a folder given instead of a JAR, gives null.
    assertNull(CompilerConfiguration.locateDistributionConfigurationFile(file.toFile()));
    assertNull(CompilerConfiguration.locateDistributionConfigurationFile(dir.resolve("dist/BIN").toFile()));
  }
}
