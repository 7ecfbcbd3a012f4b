/*
 * Shared base for the SELECT parser states: it holds the machine that owns the word stream and the
 * current FD, and it recognizes clause keywords. Each state calls readKeyWord on every incoming
 * word. A null result means the word is data for the current clause. A non-null result closes the
 * clause and picks the next state. Keywords of more than one word are recognized by pulling
 * further words straight from the machine, so those words never reach readWord.
 */
package de.renvofen.cobol.tools.fd.select;

public abstract class AbstractState implements SelectMachineState {
  protected enum KeyWord {
    Organization,
    AccessMode,
    RecordKey,
    AlternateRecordKey,
    FileStatus
  };

  protected SelectMachine selectMachine;

  public AbstractState(SelectMachine selectMachine) {
    this.selectMachine = selectMachine;
  }

  @Override
  public void readWord(String word) {
    throw new RuntimeException("Noch nicht implementiert");
  }

  protected KeyWord readKeyWord(String word) {
    if ("ORGANIZATION".equals(word)) {
      return KeyWord.Organization;
    }

    // 1 part
    if ("ACCESS".equals(word)) {
      String next = selectMachine.requestNextWord();
      if ("MODE".equals(next)) {
        return KeyWord.AccessMode;
      }
      else if ("IS".equals(next)) {
        // In ACCESS IS ..., the IS is pushed back so the next state collects it as data, giving
        // the same IS DYNAMIC as after ACCESS MODE.
        selectMachine.rewindOneWord();
        return KeyWord.AccessMode;
      }
      else {
        throw new RuntimeException("Unerwartetes Schlüsselwort: "+word+" "+next);
      }
    }

    // 1 part
    if ("RECORD".equals(word)) {
      String next = selectMachine.requestNextWord();
      if ("KEY".equals(next)) {
        return KeyWord.RecordKey;
      }
      else {
        throw new RuntimeException("Unerwartetes Schlüsselwort: "+word+" "+next);
      }
    }

    // 1 or 2 parts
    if ("ALTERNATE".equals(word)) {
      String next = selectMachine.requestNextWord();

      // KEY
      if ("KEY".equals(next)) {
        return KeyWord.AlternateRecordKey;
      }

      // RECORD KEY
      next += " "+selectMachine.requestNextWord();
      if ("RECORD KEY".equals(next)) {
        return KeyWord.AlternateRecordKey;
      }
      else {
        throw new RuntimeException("Unerwartetes Schlüsselwort: "+word+" "+next);
      }
    }

    // 1 part
    if ("FILE".equals(word)) {
      String next = selectMachine.requestNextWord();
      if ("STATUS".equals(next)) {
        return KeyWord.FileStatus;
      }
      else {
        throw new RuntimeException("Unerwartetes Schlüsselwort: "+word+" "+next);
      }
    }

    return null;
  }

}
