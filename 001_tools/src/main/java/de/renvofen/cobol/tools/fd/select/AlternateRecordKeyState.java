/*
 * Parses one ALTERNATE RECORD KEY clause: data words are collected until the next keyword, matched
 * against the key pattern and added to the current FD's alternate keys. Several alternate keys may
 * follow one another, each handled by a fresh instance; after them only FILE STATUS is accepted.
 */
package de.renvofen.cobol.tools.fd.select;

import de.renvofen.cobol.tools.fd.FDRecordKey;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AlternateRecordKeyState extends AbstractState {
  /**
   * Example: "IS ALT-KEY = F1, F2" gives RECORDKEY ALT-KEY and FIELDS "F1, F2". The "= fields"
   * part is optional; without it the key consists of the key field itself.
   */
  private static final Pattern PATTERN_ALTRECORDKEY =
      Pattern.compile("^IS (?<RECORDKEY>[\\w-]+)( ?= ?(?<FIELDS>[\\w-]+([, ]+[\\w-]+)*),?)?$");
  
  private StringBuilder dataWords = new StringBuilder();

  public AlternateRecordKeyState(SelectMachine selectMachine) {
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
      Matcher m = PATTERN_ALTRECORDKEY.matcher(this.dataWords.toString());
      if (m.matches()) {
        String recordKey = m.group("RECORDKEY");
        String fields = m.group("FIELDS");
        // ohne Feldliste besteht der Schlüssel nur aus dem Feld selbst (nicht virtuell)
        boolean virtual = fields != null;
        if (!virtual) {
          fields = recordKey;
        }
        // Commas become spaces and runs of whitespace collapse, so F1, F2 turns into F1  F2 and
        // then F1 F2, which splits into [F1, F2].
        fields = fields.replaceAll(",", " ");
        fields = fields.replaceAll("\\s+", " ");
        String[] cols = fields.split(" ");
        
        if (recordKey == null || "".equals(recordKey) || cols == null) {
          throw new RuntimeException("Alternate Record Key konnte nicht korrekt erkannt werden: "+this.dataWords.toString());
        }
        FDRecordKey virtualKey = new FDRecordKey(recordKey, cols, virtual);
        this.selectMachine.getCurrentFD().addAlternateRecordKey(virtualKey);
      }
      else {
        throw new RuntimeException("Konnte '"+this.dataWords.toString()+"' nicht als gültige Syntax erkennen");
      }

      switch (keyWord) {
      case AlternateRecordKey:
        // A new instance starts with empty dataWords, so each alternate key is parsed on its own.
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
