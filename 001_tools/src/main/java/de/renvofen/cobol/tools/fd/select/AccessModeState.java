/*
 * Collects the words of an ACCESS MODE clause until the next keyword and accepts only IS DYNAMIC
 * or IS SEQUENTIAL. It then switches to the state for that keyword; the access mode itself is not
 * recorded on the FD.
 */
package de.renvofen.cobol.tools.fd.select;

public class AccessModeState extends AbstractState {
  private StringBuilder dataWords = new StringBuilder();

  public AccessModeState(SelectMachine selectMachine) {
    super(selectMachine);
  }

  public void readWord(String word) {
    KeyWord keyWord = this.readKeyWord(word);
    if (keyWord == null) {
      // Datenwort (Dynamic etc.)
      if (this.dataWords.length()!=0) {
        this.dataWords.append(" ");
      }
      this.dataWords.append(word);
    }
    else {
      // KeyWord
      if ("IS DYNAMIC".equals(this.dataWords.toString())
       || "IS SEQUENTIAL".equals(this.dataWords.toString())) {
      }
      else {
        throw new RuntimeException("Unbekannter Inhalt für ACCESS MODE: "+this.dataWords.toString());
      }
      // Only RECORD KEY, ALTERNATE RECORD KEY and FILE STATUS may follow; ORGANIZATION or a second
      // ACCESS MODE reaches the default branch and throws.
      switch (keyWord) {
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
        throw new RuntimeException("Unbekanntes oder nicht zulässiges Schlüsselword: "+keyWord);
      }
    }
  }

}
