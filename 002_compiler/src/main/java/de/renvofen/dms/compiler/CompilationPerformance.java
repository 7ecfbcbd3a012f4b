package de.renvofen.dms.compiler;

import java.util.Locale;

/**
 * Berechnet und formatiert Messwerte für einen vollständigen Kompilierlauf.
 */
final class CompilationPerformance {

  private static final double NANOS_PER_MILLISECOND = 1_000_000D;
  private static final double NANOS_PER_SECOND = 1_000_000_000D;

  private CompilationPerformance() {}

  /**
   * Erzeugt eine einzeilige Zusammenfassung des ganzen Kompilierlaufs.
   *
   * <p>Die mittlere Dauer je Datei ergibt sich aus der Laufzeit geteilt durch die Anzahl der
   * Quelldateien.
   *
   * @param processedFiles Anzahl der vollständig aufgearbeiteten Quelldateien
   * @param elapsedNanos gemessene Laufzeit in Nanosekunden
   * @param parallelMode {@code true}, wenn mehrere Kompilierprozesse verwendet wurden
   * @param compileProcessCount Anzahl der verwendeten Kompilierprozesse; wird nur im parallelen
   *     Modus ausgegeben
   * @return formatierte Performance-Zeile
   */
  static String format(
      final int processedFiles,
      final long elapsedNanos,
      final boolean parallelMode,
      final int compileProcessCount) {

    // Worked example: 2_500_000_000 ns for 5 files gives 2.500 s, 500.0 ms per file and 2.00
    // files/s.
    final double elapsedSeconds = elapsedNanos / NANOS_PER_SECOND;
    // Zero files yields 0 because the double division would otherwise give Infinity or NaN.
    final double averageMilliseconds =
        processedFiles == 0 ? 0D : elapsedNanos / NANOS_PER_MILLISECOND / processedFiles;
    // Zero elapsed time is guarded as well, since files divided by 0.0 seconds would be Infinity.
    final double filesPerSecond =
        processedFiles == 0 || elapsedNanos == 0L ? 0D : processedFiles / elapsedSeconds;
    final String mode =
        parallelMode ? "parallel (" + compileProcessCount + " Prozesse)" : "seriell";

    // Locale.ROOT keeps a dot as the decimal separator whatever the JVM default locale is.
    return String.format(
        Locale.ROOT,
        "Kompilierungsperformance: Benötigte Zeit: %.3f s für %d Dateien; durchschnittlich %.1f ms/Datei; Durchsatz: %.2f Dateien/s; Modus: %s",
        elapsedSeconds,
        processedFiles,
        averageMilliseconds,
        filesPerSecond,
        mode);
  }
}
