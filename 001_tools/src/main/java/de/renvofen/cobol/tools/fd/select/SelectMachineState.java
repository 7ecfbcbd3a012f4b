/*
 * Each parser state receives the SELECT line one word at a time.
 */
package de.renvofen.cobol.tools.fd.select;

public interface SelectMachineState {

  public void readWord(String word);

}
