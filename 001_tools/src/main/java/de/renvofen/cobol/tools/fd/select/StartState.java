/*
 * Initial state: the first word must be SELECT, which hands control to SelectState; any other word
 * throws.
 */
package de.renvofen.cobol.tools.fd.select;

public class StartState extends AbstractState {
  public StartState(SelectMachine selectMachine) {
    super(selectMachine);
  }

  public void readWord(String word) {
    if ("SELECT".equals(word)) {
      this.selectMachine.setState(new SelectState(this.selectMachine));
    }
    else {
      throw new RuntimeException("SELECT erwartet");
    }
  }

}
