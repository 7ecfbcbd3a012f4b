package de.renvofen.dms.compiler;

import java.util.Locale;

/**
 * Berechnet und formatiert Messwerte für einen vollständigen Panel-Merge-Lauf.
 */
final class PanelMergePerformance {

  private static final double NANOS_PER_MILLISECOND = 1_000_000D;
  private static final double NANOS_PER_SECOND = 1_000_000_000D;

  /**
   * Verhindert Instanzen dieser rein statischen Berechnungsklasse.
   */
  private PanelMergePerformance() {}

  /**
   * Erzeugt eine einzeilige Zusammenfassung des gesamten Panel-Merge-Laufs.
   *
   * @param processedPanels Anzahl der verarbeiteten Panelaufträge
   * @param elapsedNanos gemessene Laufzeit in Nanosekunden
   * @param parallelMode {@code true}, wenn Ziel-PANs parallel verarbeitet wurden
   * @param mergeProcessCount Anzahl der Merge-Prozesse je Ziel-PAN; wird nur im parallelen
   *     Modus ausgegeben
   * @return formatierte Performance-Zeile
   */
  static String format(
      final int processedPanels,
      final long elapsedNanos,
      final boolean parallelMode,
      final int mergeProcessCount) {

    // Worked example: 3_000_000_000 ns for 12 panels gives 3.000 s, 250.0 ms per panel and 4.00
    // panels/s.
    final double elapsedSeconds = elapsedNanos / NANOS_PER_SECOND;
    // Zero panels gives 0 instead of Infinity or NaN from the double division.
    final double averageMilliseconds =
        processedPanels == 0 ? 0D : (elapsedNanos / NANOS_PER_MILLISECOND) / processedPanels;
    // Zero elapsed time is guarded too, otherwise the rate would be Infinity.
    final double panelsPerSecond =
        processedPanels == 0 || elapsedNanos == 0L ? 0D : processedPanels / elapsedSeconds;
    final String mode =
        parallelMode ? "parallel (" + mergeProcessCount + " Prozesse pro Ziel-PAN)" : "seriell";

    // Locale.ROOT keeps a dot as the decimal separator regardless of the default locale.
    return String.format(
        Locale.ROOT,
        "Panel-Merge-Performance: Benötigte Zeit: %.3f s für %d Panels; durchschnittlich %.1f ms/Panel; Durchsatz: %.2f Panels/s; Modus: %s",
        elapsedSeconds,
        processedPanels,
        averageMilliseconds,
        panelsPerSecond,
        mode);
  }
}
