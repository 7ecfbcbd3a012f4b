/*
 * Supplies the user and password fixed at construction whenever the mail session asks for
 * credentials, building a new PasswordAuthentication on each request.
 */
package de.renvofen.cobol.tools;

import jakarta.mail.Authenticator;
import jakarta.mail.PasswordAuthentication;

/**
 * Liefert dem Mailserver die beim Erzeugen übergebenen Zugangsdaten.
 */
public class SMTPAuthenticator extends Authenticator {

	private final String user;
	private final String password;

	public SMTPAuthenticator(String user, String password) {
		this.user = user;
		this.password = password;
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		return new PasswordAuthentication(user, password);
	}
}
