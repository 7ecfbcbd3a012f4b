package de.renvofen.dms.compiler;

/**
 * Fehler beim Aufruf des COBOL-Compilers oder bei der Vorbereitung einer Quelldatei.
 */
public class CompileException extends Exception {

  private static final long serialVersionUID = 1L;

  public CompileException(String message, Throwable cause) {
    super(message, cause);
  }
}
