package de.renvofen.cobol.tools;

import java.io.File;

/**
 * Testhelfer, der in einer eigenen JVM läuft: Die Mail-API erlaubt nur eine Standard-Session je
 * JVM, und GreenMail im Test-JVM belegt sie ohne Authenticator. Versendet je eine Mail jeder Art.
 */
public final class SendMails {

	public static void main(String[] args) throws Exception {
		Utils.sendMail("von@test.example", "an@test.example", "Betreff", "Hallo Welt", null);
		Utils.sendHTMLMail("von@test.example", "an@test.example", "HTML", "<b>fett</b>",
				new File[] {new File(args[0])});
		Utils.sendErrorMailToVendor(null, "Etwas ging schief", new IllegalStateException("kaputt"));
	}
}
