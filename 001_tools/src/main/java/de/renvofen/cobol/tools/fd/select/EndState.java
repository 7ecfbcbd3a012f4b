/*
 * Marks the finished statement: any further word on the line throws an exception.
 */
package de.renvofen.cobol.tools.fd.select;

public class EndState extends AbstractState {
  public EndState(SelectMachine selectMachine) {
    super(selectMachine);
  }

  public void readWord(String word) {
    throw new RuntimeException("Keine weiteren Wörter an dieser Stelle zulässig");
  }

}
