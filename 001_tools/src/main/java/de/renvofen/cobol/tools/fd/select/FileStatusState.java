/*
 * Parses the FILE STATUS clause, which closes the SELECT statement. Words accumulate until one
 * ends with a period. The text must then match IS name., the name without the period goes to the
 * FD, and the machine moves to EndState.
 */
package de.renvofen.cobol.tools.fd.select;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileStatusState extends AbstractState {
  private static final Pattern PATTERN_FILESTATUS =
      Pattern.compile("^IS (?<FILESTATUS>[\\w-]+)\\.$");
  
  private StringBuilder dataWords = new StringBuilder();

  public FileStatusState(SelectMachine selectMachine) {
    super(selectMachine);
  }

  public void readWord(String word) {
    if (this.dataWords.length()!=0) {
      this.dataWords.append(" ");
    }
    this.dataWords.append(word);

    // Example: the words IS and KD-STATUS. join to IS KD-STATUS., which gives FILESTATUS
    // KD-STATUS.
    if (word.endsWith(".")) {
      Matcher m = PATTERN_FILESTATUS.matcher(this.dataWords.toString());
      if (m.matches()) {
        String fileStatus = m.group("FILESTATUS");
        this.selectMachine.getCurrentFD().setFileStatusName(fileStatus);
      }
      else {
        throw new RuntimeException("Konnte '"+this.dataWords.toString()+"' nicht als gültige Syntax erkennen");
      }
      
      this.selectMachine.setState(new EndState(this.selectMachine));
    }
  }
}
