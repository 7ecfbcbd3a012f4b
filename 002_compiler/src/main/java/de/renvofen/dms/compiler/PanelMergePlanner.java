package de.renvofen.dms.compiler;

import java.util.ArrayList;
import java.util.List;

/**
 * Verteilt Panelaufträge zusammenhängend auf eine bestimmte Anzahl von Teilmengen.
 *
 * <p>Jede Teilmenge erhält entweder genau {@code floor(n / x)} Einträge oder genau einen mehr.
 * Die ersten Teilmengen erhalten die zusätzlichen Einträge, wenn die Gesamtzahl nicht ganzzahlig
 * teilbar ist. Ist die Ausgangsmenge leer, wird eine leere Liste ohne Teilmengen geliefert.</p>
 */
final class PanelMergePlanner {

  /**
   * Verhindert Instanzen dieser rein statischen Planungsklasse.
   */
  private PanelMergePlanner() {}

  /**
   * Zerlegt eine Liste zusammenhängend in höchstens die gewünschte Anzahl von Teilmengen.
   *
   * @param values zu verteilende Ausgangsmenge
   * @param partitionCount gewünschte Anzahl von Teilmengen
   * @param <T> Typ der verteilten Werte
   * @return neue Liste von Teilmengen in derselben Reihenfolge
   * @throws IllegalArgumentException wenn {@code partitionCount} kleiner als 1 ist
   */
  static <T> List<List<T>> partitionContiguous(
      final List<T> values,
      final int partitionCount) {

    // Checked before the empty test, so 0 is rejected even for an empty list.
    if (partitionCount < 1) {
      throw new IllegalArgumentException("Die Anzahl der Teilmengen muss mindestens 1 betragen");
    }
    if (values.isEmpty()) {
      return new ArrayList<>();
    }

    // Capped at the list size so that no partition is empty; 3 values with 5 requested give 3
    // partitions.
    final int actualPartitionCount = Math.min(partitionCount, values.size());
    final int baseSize = values.size() / actualPartitionCount;
    // Example: 10 values in 3 partitions give base 3 and remainder 1, so the sizes are 4, 3, 3.
    final int remainder = values.size() % actualPartitionCount;
    final List<List<T>> result = new ArrayList<>(actualPartitionCount);

    int start = 0;
    for (int index = 0; index < actualPartitionCount; index++) {
      final int size = baseSize + (index < remainder ? 1 : 0);
      final int end = start + size;
      // Copied, so each partition stays independent of the source list and of its subList view.
      result.add(new ArrayList<>(values.subList(start, end)));
      start = end;
    }

    return result;
  }
}
