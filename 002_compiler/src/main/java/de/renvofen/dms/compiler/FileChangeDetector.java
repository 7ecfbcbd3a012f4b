package de.renvofen.dms.compiler;

/**
 * Enthält Entscheidungen für den Dateiscan.
 */
final class FileChangeDetector {

  /**
   * Verhindert die Erzeugung einer Hilfsklasseninstanz.
   */
  private FileChangeDetector() {}

  /**
   * Prüft, ob gespeicherte Dateimetadaten weiterhin denselben Stand beschreiben.
   *
   * @param storedSize bei der letzten Datenbankaktualisierung gespeicherte Bytegröße
   * @param storedLastModified bei der letzten Datenbankaktualisierung gespeicherter Änderungszeitpunkt
   * @param currentSize aktuelle Bytegröße im Dateisystem
   * @param currentLastModified aktueller Änderungszeitpunkt im Dateisystem
   * @return {@code true}, wenn Größe und Änderungszeitpunkt mit einem bekannten Stand
   *     übereinstimmen
   */
  static boolean metadataMatches(
      final long storedSize,
      final long storedLastModified,
      final long currentSize,
      final long currentLastModified) {

    // A stored time of 0 or less never matches, so an entry without a recorded timestamp always
    // counts as changed.
    return storedLastModified > 0L
        && storedSize == currentSize
        && storedLastModified == currentLastModified;
  }
}
