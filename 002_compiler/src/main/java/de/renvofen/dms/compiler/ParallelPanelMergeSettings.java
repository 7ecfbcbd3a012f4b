package de.renvofen.dms.compiler;

import java.util.Properties;

/**
 * Hält die aus {@code properties.prop} gelesene Parallelisierung der Panel-Zusammenführung.
 *
 * <p>Die Parallelisierung gilt für die Panelaufträge je Ziel-PAN.</p>
 */
final class ParallelPanelMergeSettings {

  /**
   * Default when panel.merge.parallel.threshold is missing or blank.
   */
  static final int DEFAULT_THRESHOLD = 10;

  private final int processes;
  private final int threshold;

  /**
   * Konstruiert validierte Zusammenführungseinstellungen.
   *
   * @param threshold Anzahl neuer Panels, oberhalb der parallele Verarbeitung je Ziel-PAN aktiv wird
   * @param processes Anzahl gleichzeitiger Merge-Prozesse je Ziel-PAN
   */
  private ParallelPanelMergeSettings(final int threshold, final int processes) {
    this.threshold = threshold;
    this.processes = processes;
  }

  /**
   * Liest die Einstellungen aus der Konfiguration.
   *
   * <p>Ohne explizite Anzahl verwendet der Merge-Prozess höchstens die Hälfte der logischen
   * Prozessoren, indem die Prozessorzahl ganzzahlig halbiert wird, mindestens jedoch einen Prozess.</p>
   *
   * @param properties aktuelle Konfiguration
   * @param availableProcessors von der Java-Laufzeit gemeldete Prozessorzahl
   * @return unveränderliche Laufzeiteinstellungen
   */
  static ParallelPanelMergeSettings from(
      final Properties properties,
      final int availableProcessors) {
    // Example: 12 processors give 6 processes per target PAN, and 1 processor still gives 1.
    final int defaultProcesses = Math.max(1, availableProcessors / 2);
    // The lower bound 0 allows parallel merging from the first panel.
    final int threshold = readInteger(
        properties,
        Environment.PANEL_MERGE_PARALLEL_THRESHOLD,
        DEFAULT_THRESHOLD,
        0);
    // The lower bound 1 rejects 0 processes with an IllegalArgumentException.
    final int processes = readInteger(
        properties,
        Environment.PANEL_MERGE_PARALLEL_PROCESSES,
        defaultProcesses,
        1);
    return new ParallelPanelMergeSettings(threshold, processes);
  }

  /**
   * @return maximale Anzahl gleichzeitiger Merge-Prozesse je Ziel-PAN
   */
  int getProcesses() {
    return processes;
  }

  /**
   * @return Anzahl der Panels, oberhalb der parallele Verarbeitung gilt
   */
  int getThreshold() {
    return threshold;
  }

  /**
   * Prüft den strikt größeren Schwellwert und verhindert bei einem Merge-Prozess eine künstliche
   * Parallelisierung.
   *
   * @param panelCount Anzahl neuer Panels für einen Ziel-PAN
   * @return {@code true}, wenn die Datenmenge mehr als einen Merge-Prozess rechtfertigt
   */
  boolean shouldParallelize(final int panelCount) {
    // Strictly greater: threshold 10 keeps 10 panels serial, 11 are merged in parallel. One
    // process never merges in parallel.
    return processes > 1 && panelCount > threshold;
  }

  /**
   * Liest optionale Ganzzahleinstellungen und weist ungültige Vorgaben mit klarer Meldung
   * zurück.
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
    // A missing or blank value returns the default.
    if (configuredValue == null || configuredValue.trim().isEmpty()) {
      return defaultValue;
    }

    try {
      // The value is trimmed before parsing, so " 4 " is accepted.
      final int value = Integer.parseInt(configuredValue.trim());
      if (value < minimum) {
        // A range error is not a NumberFormatException, so it passes the catch below unchanged.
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
