/*
 * Drives the word-by-word parse of one SELECT line into an FD. The line is split on single spaces
 * and each word is handed to the current state. The states advance the shared word index, rewind
 * it, or replace the current state themselves. After every parse, successful or not, the finally
 * block resets the machine to StartState with a fresh FD, so the instance can be reused for the
 * next line.
 */
package de.renvofen.cobol.tools.fd.select;

import de.renvofen.cobol.tools.fd.FD;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SelectMachine {
  private static Logger logger = LoggerFactory.getLogger(SelectMachine.class);

  private SelectMachineState currentState = null;
  private FD currentFD;
  private String[] words;
  private int currentIndex = 0;

  /**
   * Lower-case FD names to keep; null turns the filter off.
   */
  private Set<String> fdsToParse = null;

  public SelectMachine(Set<String> fdsToParse) {
    this.fdsToParse = fdsToParse;
    this.reset();
  }

  public FD parseSelect(String selectLine) {
    if (! selectLine.startsWith("SELECT")) {
      throw new RuntimeException("Keine SELECT-Anweisung: "+selectLine);
    }
    try {
      this.words = selectLine.split(" ");
      String nextWord = null;
      boolean checkFDName = (this.fdsToParse != null);
      while ((nextWord = this.requestNextWord()) != null) {
        this.currentState.readWord(nextWord);
        // The name check runs once, as soon as the FD has a name; a name absent from the set ends
        // parsing early with null instead of an FD.
        if (checkFDName && this.currentFD.getName() != null) {
          if (! this.fdsToParse.contains(this.currentFD.getName().toLowerCase())) {
            logger.trace("Ignoriere FD "+this.currentFD.getName().toLowerCase());
            return null;
          }
          checkFDName = false;
        }
      }
      return this.currentFD;
    }
    finally {
      this.reset();
    }
  }

  protected FD getCurrentFD() {
    return this.currentFD;
  }

  protected String requestNextWord() {
    if (this.currentIndex == this.words.length) {
      return null;
    }
    // Post-increment returns the current word and leaves the index on the next one, which
    // rewindOneWord steps back by one.
    return this.words[this.currentIndex++];
  }

  protected void rewindOneWord() {
    this.currentIndex--;
  }

  protected void setState(SelectMachineState newState) {
    this.currentState = newState;
  }

  private void reset() {
    this.currentState = new StartState(this);
    this.currentFD = new FD();
    this.words = null;
    this.currentIndex = 0;
  }

}
