/*
 * Checked exception raised by FDTreeElement.logicTest; its four constructors pass the message and
 * cause straight to Exception.
 */
package de.renvofen.cobol.tools.fd;

public class LogicTestException extends Exception {

	public LogicTestException() {
		super();
	}

	public LogicTestException(String message, Throwable cause) {
		super(message, cause);
	}

	public LogicTestException(String message) {
		super(message);
	}

	public LogicTestException(Throwable cause) {
		super(cause);
	}

}
