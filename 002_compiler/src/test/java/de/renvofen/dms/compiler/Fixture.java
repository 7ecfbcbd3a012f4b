package de.renvofen.dms.compiler;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * Testhelfer: ein Basisordner als Kopie von {@code stubs/base}, seine properties.prop mit den
 * Stand-ins aus {@code stubs/}, und Läufe des Programms in einer eigenen JVM (es endet mit
 * System.exit).
 */
final class Fixture {

  static final Path STUBS = Path.of("..", "stubs").toAbsolutePath().normalize();

  /** Ordner der properties.prop. */
  final Path dir;
  final Path base;
  final Properties props = new Properties();
  final Map<String, String> env = new HashMap<>();

  Fixture(Path dir) throws IOException {
    this.dir = dir;
    this.base = dir.resolve("base");
    try (Stream<Path> files = Files.walk(STUBS.resolve("base"))) {
      for (Path source : (Iterable<Path>) files::iterator) {
        Path target = base.resolve(STUBS.resolve("base").relativize(source).toString());
        if (Files.isDirectory(source)) {
          Files.createDirectories(target);
        } else {
          Files.copy(source, target);
        }
      }
    }
    props.setProperty("basepath", "base");
    props.setProperty("output.path", "output");
    props.setProperty("compiler.copyfiles.paths", "copy,fd,sel");
    props.setProperty("compiler.sources.paths", "src");
    props.setProperty("compiler.default.switches", "-Zd");
    props.setProperty("compiler.path", STUBS.resolve("ccbl32").toString());
    props.setProperty("sp2.path", STUBS.resolve("sp2").toString());
  }

  /** Schreibt eine Datei unter base; Zeilen im festen Format ab Spalte 8. */
  Path write(String file, String... lines) throws IOException {
    StringBuilder content = new StringBuilder();
    for (String line : lines) {
      content.append("       ").append(line).append('\n');
    }
    Path path = base.resolve(file);
    Files.createDirectories(path.getParent());
    return Files.writeString(path, content.toString());
  }

  String read(String fileBelowDir) throws IOException {
    return Files.readString(dir.resolve(fileBelowDir), StandardCharsets.ISO_8859_1);
  }

  /**
   * Schreibt properties.prop und bereitet den Start von mainClass mit dem Testklassenpfad im Ordner
   * der properties.prop vor, die Stand-ins auf dem PATH.
   */
  ProcessBuilder builder(String mainClass, String... args) throws IOException {
    try (FileOutputStream out = new FileOutputStream(dir.resolve("properties.prop").toFile())) {
      props.store(out, null);
    }
    List<String> command = new ArrayList<>(List.of(
        Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        "-Djdk.net.hosts.file=" + Path.of("src/test/resources/hosts").toAbsolutePath(),
        "-Dsun.stdout.encoding=UTF-8",
        "-cp", System.getProperty("java.class.path"), mainClass));
    command.addAll(Arrays.asList(args));
    ProcessBuilder builder = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true);
    builder.environment().put("PATH", STUBS + ":" + System.getenv("PATH"));
    builder.environment().putAll(env);
    return builder;
  }

  /** Führt Main bis zum Ende aus. */
  Result run(String... args) throws Exception {
    return finish(builder(Main.class.getName(), args).start());
  }

  static Result finish(Process process) throws Exception {
    // Ein hängender Lauf wird nach 60 s beendet, damit der Test scheitert statt zu hängen
    process.onExit().orTimeout(60, TimeUnit.SECONDS).exceptionally(e -> process.destroyForcibly());
    byte[] output;
    try (InputStream in = process.getInputStream()) {
      output = in.readAllBytes();
    }
    assertTrue(process.waitFor(60, TimeUnit.SECONDS));
    return new Result(process.exitValue(), new String(output, StandardCharsets.UTF_8));
  }

  record Result(int exitCode, String output) {}
}
