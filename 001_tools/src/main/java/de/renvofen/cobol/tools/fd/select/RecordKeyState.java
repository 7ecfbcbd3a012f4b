/*
 * Parses the RECORD KEY clause: data words are collected until the next keyword, matched against
 * the same key syntax as alternate keys, and stored as the FD's primary record key. A plain key
 * name yields a non-virtual key whose only field is itself. A key with = and a field list yields a
 * virtual key over those fields. Only ALTERNATE RECORD KEY or FILE STATUS may follow.
 */
package de.renvofen.cobol.tools.fd.select;

import de.renvofen.cobol.tools.fd.FDRecordKey;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RecordKeyState extends AbstractState {
  private static final Pattern PATTERN_RECORDKEY =
      Pattern.compile("^IS (?<RECORDKEY>[\\w-]+)( ?= ?(?<FIELDS>[\\w-]+([, ]+[\\w-]+)*),?)?$");
  
  private StringBuilder dataWords = new StringBuilder();

  public RecordKeyState(SelectMachine selectMachine) {
    super(selectMachine);
  }

  public void readWord(String word) {
    KeyWord keyWord = this.readKeyWord(word);
    if (keyWord == null) {
      // Datenwort (Schlüsselname, Felder etc.)
      if (this.dataWords.length()!=0) {
        this.dataWords.append(" ");
      }
      this.dataWords.append(word);
    }
    else {
      // KeyWord
      Matcher m = PATTERN_RECORDKEY.matcher(this.dataWords.toString());
      if (m.matches()) {
        String recordKey = m.group("RECORDKEY");
        String fields = m.group("FIELDS");
        
        if (fields == null) {
          // ohne Feldliste besteht der Schlüssel nur aus dem Feld selbst
          this.selectMachine.getCurrentFD().setRecordKey(new FDRecordKey(recordKey, new String[] {recordKey}, false));
        }
        else {
          // Example: IS K1 = F1, F2 gives FIELDS F1, F2; comma removal and whitespace collapse
          // turn it into F1 F2, which splits into [F1, F2].
          fields = fields.replaceAll(",", " ");
          fields = fields.replaceAll("\\s+", " ");
          String[] cols = fields.split(" ");
        
          FDRecordKey virtualKey = new FDRecordKey(recordKey, cols, true);
          this.selectMachine.getCurrentFD().setRecordKey(virtualKey);
        }
      }
      else {
        throw new RuntimeException("Konnte '"+this.dataWords.toString()+"' nicht als gültige Syntax erkennen");
      }

      switch (keyWord) {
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
