/*
 * Parses the ORGANIZATION clause: data words are collected until the next keyword, and the joined
 * text decides whether the FD is indexed. The keyword then selects the following state. Any of the
 * other four clause keywords may follow.
 */
package de.renvofen.cobol.tools.fd.select;

public class OrganizationState extends AbstractState {
  private StringBuilder dataWords = new StringBuilder();

  public OrganizationState(SelectMachine selectMachine) {
    super(selectMachine);
  }

  public void readWord(String word) {
    KeyWord keyWord = this.readKeyWord(word);
    if (keyWord == null) {
      // Datenwort (INDEXED etc.)
      if (this.dataWords.length()!=0) {
        this.dataWords.append(" ");
      }
      this.dataWords.append(word);
    }
    else {
      // KeyWord
      if ("IS INDEXED".equals(this.dataWords.toString())) {
        this.selectMachine.getCurrentFD().setIndexed(true);
      }
      else if ("IS BINARY SEQUENTIAL".equals(this.dataWords.toString())
            || "LINE SEQUENTIAL".equals(this.dataWords.toString())
            || "IS LINE SEQUENTIAL".equals(this.dataWords.toString())
            || "IS SEQUENTIAL".equals(this.dataWords.toString())) {
        this.selectMachine.getCurrentFD().setIndexed(false);
      }
      else {
        throw new RuntimeException("Unbekannter Inhalt für ORGANIZATION: "+this.dataWords.toString());
      }
      switch (keyWord) {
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
        
      // A second ORGANIZATION keyword lands here.
      default:
        throw new RuntimeException("Unbekanntes oder nicht zulässiges Schlüsselword: "+keyWord);
      }
    }
  }

}
