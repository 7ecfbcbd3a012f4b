package de.renvofen.dms.compiler;

import java.util.Properties;

/**
 * Hält die aus {@code properties.prop} gelesene Laufparallelisierung.
 *
 * <p>Parallele Compilerprozesse werden erst gestartet, wenn die Anzahl der Quelldateien den
 * Schwellwert (Standard 10) übersteigt. Ein Schwellwert von 0 erlaubt bereits ab einer
 * Quelldatei parallele Läufe.</p>
 */
final class ParallelCompilationSettings {

  /**
   * Also used when compiler.parallel.threshold is missing or blank.
   */
  static final int DEFAULT_THRESHOLD = 10;

  private final int threshold;
  private final int threads;

  /**
   * Konstruiert validierte Einstellungen.
   *
   * @param threshold Anzahl neuer Quelldateien, oberhalb der parallele Kompilierung aktiv wird
   * @param threads Anzahl gleichzeitig laufender Compilerprozesse
   */
  private ParallelCompilationSettings(final int threshold, final int threads) {
    this.threshold = threshold;
    this.threads = threads;
  }

  /**
   * Liest die Einstellungen aus der Konfiguration.
   *
   * <p>Ohne explizite Thread-Vorgabe verwendet der Compiler höchstens die Hälfte der logischen
   * Prozessoren, indem die Prozessorzahl ganzzahlig halbiert wird, mindestens jedoch einen Thread.</p>
   *
   * @param properties Konfiguration für Schwellwert und Threads
   * @param availableProcessors von der Java-Laufzeit gemeldete Prozessorzahl
   * @return unveränderliche Laufzeiteinstellungen
   */
  static ParallelCompilationSettings from(
      final Properties properties,
      final int availableProcessors) {
    // Example: 8 processors give 4 threads, and 1 processor gives max(1, 0) = 1.
    final int defaultThreads = Math.max(1, availableProcessors / 2);
    // The lower bound 0 lets compilation run in parallel from a single file upward.
    final int threshold = readInteger(properties, Environment.COMPILER_PARALLEL_THRESHOLD, DEFAULT_THRESHOLD, 0);
    // The lower bound 1 rejects zero threads with an IllegalArgumentException.
    final int threads = readInteger(properties, Environment.COMPILER_PARALLEL_THREADS, defaultThreads, 1);
    return new ParallelCompilationSettings(threshold, threads);
  }

  /**
   * @return Anzahl der Quelldateien, oberhalb der parallele Kompilierung gilt
   */
  int getThreshold() {
    return threshold;
  }

  /**
   * @return maximale Anzahl gleichzeitig laufender Compilerprozesse
   */
  int getThreads() {
    return threads;
  }

  /**
   * Prüft den strikt größeren Schwellwert und verhindert bei einem Thread einen parallelen Lauf.
   *
   * @param sourcefileCount Anzahl neuer Quelldateien
   * @return {@code true}, wenn die Datei- und Threadanzahl echte Parallelisierung erlaubt
   */
  boolean shouldParallelize(final int sourcefileCount) {
    // Strictly greater: with threshold 10, 10 files stay serial and 11 run in parallel. A single
    // thread never runs in parallel, whatever the count.
    return threads > 1 && sourcefileCount > threshold;
  }

  /**
   * Liest optionale Ganzzahleinstellungen und lehnt ungültige Werte mit klarer Meldung ab.
   *
   * @param properties Konfiguration
   * @param key gesuchte Eigenschaft
   * @param defaultValue Wert bei fehlender Vorgabe
   * @param minimum erlaubte Untergrenze
   * @return gelesener oder Standardwert
   */
  private static int readInteger(
      final Properties properties,
      final String key,
      final int defaultValue,
      final int minimum) {
    final String configuredValue = properties.getProperty(key);
    // A missing or blank value uses the default. Non-integers and values below the minimum throw
    // an exception naming the key.
    if (configuredValue == null || configuredValue.trim().isEmpty()) {
      return defaultValue;
    }

    try {
      // Surrounding spaces are allowed, but "4.0" is not an integer and is rejected.
      final int value = Integer.parseInt(configuredValue.trim());
      if (value < minimum) {
        // This is not a NumberFormatException, so the catch below lets it through without
        // rewrapping it.
        throw new IllegalArgumentException(
            "Die Einstellung " + key + " muss mindestens " + minimum + " betragen: " + configuredValue);
      }
      return value;
    } catch (final NumberFormatException exception) {
      throw new IllegalArgumentException(
          "Die Einstellung " + key + " muss eine Ganzzahl sein: " + configuredValue, exception);
    }
  }
}
