package de.renvofen.dms.compiler;

import java.io.Console;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;

/**
 * Bestimmt das Ausgabeencoding für Logdatei und Konsole einmal beim Programmstart.
 */
final class ConsoleEncoding {

  /**
   * Systemeigenschaft, über die das ermittelte Encoding an die Log4j-Konfiguration übergeben wird.
   */
  static final String LOG4J_CHARSET_PROPERTY = "cobol.compiler.console.charset";

  /** Verhindert die Erzeugung von Hilfsklasseninstanzen. */
  private ConsoleEncoding() {}

  /**
   * Ermittelt das benutzte Standardausgabeencoding.
   *
   * <p>Mit angehängter Java-Konsole wird deren eigenes Encoding verwendet, sonst das von Java
   * gemeldete stdout-Encoding und zuletzt das Standard-Charset.</p>
   *
   * @return Encoding für Logdatei und Konsole
   */
  static Charset detect() {
    // System.console() may be null, for example with redirected output. The other sources are then
    // used.
    final Console console = System.console();

    return select(
        console == null ? null : console.charset(),
        System.getProperty("sun.stdout.encoding"),
        Charset.defaultCharset());
  }

  /**
   * Entscheidet reihenfolgegetreu zwischen echter Konsole, stdout-Encoding und Standard-Charset.
   *
   * @param consoleCharset verfügbares Konsolencharset
   * @param stdoutEncoding von Java gemeldetes stdout-Encoding
   * @param defaultCharset aktuelles JVM-Standard-Charset
   * @return tatsächlich zu verwendendes Ausgabecharset
   */
  static Charset select(
      final Charset consoleCharset,
      final String stdoutEncoding,
      final Charset defaultCharset) {

    // An attached console always wins, even over an explicit stdout encoding.
    if (consoleCharset != null) {
      return consoleCharset;
    }

    // A blank name counts as unset.
    if (stdoutEncoding == null || stdoutEncoding.trim().isEmpty()) {
      return defaultCharset;
    }

    try {
      return Charset.forName(stdoutEncoding.trim());
    } catch (final IllegalCharsetNameException | UnsupportedCharsetException exception) {
      return defaultCharset;
    }
  }
}
