/*
 * Parses the head of a SELECT statement. Every word up to the first clause keyword is collected,
 * then matched as name ASSIGN [TO] [RANDOM[,]] file, optionally followed by a compression clause.
 * The FD name and the file name or variable are stored on the current FD. The keyword decides the
 * next state, and any of the five clause keywords may come first.
 */
package de.renvofen.cobol.tools.fd.select;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SelectState extends AbstractState {
  private static final Pattern PATTERN_SELECT =
                Pattern.compile("^(?<FDNAME>[\\w-]+) ASSIGN( TO)?( RANDOM,?)? (?<FDFILENAME>[\"\\.\\w-]+)( WITH COMPRESSION COMPRESSION CONTROL VALUE IS (\\d+))?$");

  private StringBuilder dataWords = new StringBuilder();

  public SelectState(SelectMachine selectMachine) {
    super(selectMachine);
  }

  @Override
  public void readWord(String word) {
    KeyWord keyWord = this.readKeyWord(word);

    if (keyWord == null) {
      // Datenwort (alles bis zum ersten Keyword wird gesammelt)
      if (this.dataWords.length()!=0) {
        this.dataWords.append(" ");
      }
      this.dataWords.append(word);
    }
    else {
      // Example: KUNDE ASSIGN TO RANDOM, KUNDDAT gives FDNAME KUNDE and FDFILENAME KUNDDAT; a
      // quoted name such as "kunde.dat" keeps its quotes.
      Matcher m = PATTERN_SELECT.matcher(this.dataWords.toString());
      if (m.matches()) {
        String fdName = m.group("FDNAME");
        String fdFileName = m.group("FDFILENAME");
        this.selectMachine.getCurrentFD().setFDName(fdName);
        this.selectMachine.getCurrentFD().setFileNameVariable(fdFileName);
      }
      else {
        throw new RuntimeException("Konnte '"+this.dataWords.toString()+"' nicht als gültige Syntax erkennen");
      }

      switch (keyWord) {
      case Organization:
        this.selectMachine.setState(new OrganizationState(this.selectMachine));
        break;

      case AccessMode:
        this.selectMachine.setState(new AccessModeState(this.selectMachine));
        break;

      case RecordKey:
        this.selectMachine.setState(new RecordKeyState(this.selectMachine));
        break;

      case AlternateRecordKey:
        this.selectMachine.setState(new AlternateRecordKeyState(this.selectMachine));
        break;

      case FileStatus:
        this.selectMachine.setState(new FileStatusState(this.selectMachine));
        break;

      default:
        throw new RuntimeException("Unbekanntes Schlüsselword: "+keyWord);
      }
    }

  }
}
