/*
 * Checks the mail helpers and the duration and timer helpers of Utils. The mail test writes an
 * attachment and starts SendMails in a child JVM whose hosts file sends the fixed SMTP host to the
 * GreenMail server in this JVM. It then waits for all three messages and checks the sender,
 * recipients, subject, body parts and the error mail's stack trace, in the order the child sent
 * them. The second test checks the formatted durations and that the shared timer runs a scheduled
 * task.
 */
package de.renvofen.cobol.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.BodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

/**
 * Die Mail-Helfer gegen GreenMail auf 127.0.0.1:25; der feste SMTP-Host zeigt über die hosts-Datei
 * der Testressourcen dorthin. Gesendet wird aus einer eigenen JVM (siehe {@link SendMails}).
 */
class UtilsTest {

	/** Ohne Anmeldepflicht legt GreenMail den Benutzer an, mit dem sich der Absender anmeldet. */
	@RegisterExtension
	static GreenMailExtension greenMail =
			new GreenMailExtension(new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP))
					.withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());

	@TempDir
	Path dir;

	@Test
	void mailHelpersDeliverTextHtmlWithAttachmentAndVendorError() throws Exception {
		// The attachment's path becomes args[0] of the child process, which attaches that file to
		// the HTML mail.
		Path attachment = Files.writeString(dir.resolve("liste.txt"), "Anhang-Inhalt");
		// The child uses this JVM's own java binary and class path. Its hosts file path is
		// relative, so it resolves against the working directory the child inherits from the test
		// JVM.
		Process sender = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-Djdk.net.hosts.file=src/test/resources/hosts", "-cp", System.getProperty("java.class.path"),
				SendMails.class.getName(), attachment.toString()).inheritIO().start();
		// An exception in the child's main gives a non-zero exit, so 0 shows that all three sends
		// returned normally.
		assertEquals(0, sender.waitFor());
		// Waits up to 5000 ms for three messages; confirming the count first keeps messages[2] in
		// range below.
		assertTrue(greenMail.waitForIncomingEmail(5000, 3));
		MimeMessage[] messages = greenMail.getReceivedMessages();
		// With authentication disabled, GreenMail created this user at the sender's login, so its
		// stored password is the one the helpers sent.
		assertEquals("<SMTP_PASSWORD>", greenMail.getUserManager().getUser("mailsender").getPassword());

		assertEquals("von@test.example", messages[0].getFrom()[0].toString());
		assertEquals("an@test.example", messages[0].getAllRecipients()[0].toString());
		assertEquals("Betreff", messages[0].getSubject());
		// Even the plain-text mail arrives as a multipart, so its text is read from the first body
		// part.
		BodyPart text = ((MimeMultipart) messages[0].getContent()).getBodyPart(0);
		assertTrue(text.getContentType().startsWith("text/plain"));
		assertEquals("Hallo Welt", text.getContent());

		MimeMultipart parts = (MimeMultipart) messages[1].getContent();
		assertEquals(2, parts.getCount());
		assertTrue(parts.getBodyPart(0).getContentType().startsWith("text/html"));
		assertEquals("<b>fett</b>", parts.getBodyPart(0).getContent());
		assertEquals("liste.txt", parts.getBodyPart(1).getFileName());
		assertEquals("Anhang-Inhalt", GreenMailUtil.getBody(parts.getBodyPart(1)));

		assertEquals("sysadmin@mailer.example", messages[2].getAllRecipients()[0].toString());
		assertEquals("Es ist ein Fehler aufgetreten", messages[2].getSubject());
		// Line ends arrive as CRLF and are turned into \n so the prefix check can use \n.
		String body = ((String) ((MimeMultipart) messages[2].getContent()).getBodyPart(0).getContent())
				.replace("\r\n", "\n");
		assertTrue(body.startsWith("Etwas ging schief\n\nStacktrace:\n"), body);
		assertTrue(body.contains("java.lang.IllegalStateException: kaputt"), body);
	}

	@Test
	void durationsAndTimer() throws Exception {
		assertEquals("01:02:05", Utils.formatDuration(Duration.ofSeconds(3725)));
		assertEquals("-01:02:05", Utils.formatDuration(Duration.ofSeconds(-3725)));
		// 90000 s is 25 hours, so the hours are not wrapped at 24.
		assertEquals("25:00:00", Utils.formatDuration(Duration.ofSeconds(90000)));
		assertEquals("01:02:05", Utils.formatDurationShort(Duration.ofSeconds(3725)));
		// The short form drops leading zero units: 125 s is 2 min 5 s, printed 02:05, and 7 s
		// prints as 07s.
		assertEquals("02:05", Utils.formatDurationShort(Duration.ofSeconds(125)));
		assertEquals("07s", Utils.formatDurationShort(Duration.ofSeconds(7)));

		CountDownLatch ran = new CountDownLatch(1);
		// The task counts down the latch on the timer's thread, and await returns true only if
		// that happens within 5 seconds.
		Utils.getTimer().schedule(new TimerTask() {
			@Override
			public void run() {
				ran.countDown();
			}
		}, 10);
		assertTrue(ran.await(5, TimeUnit.SECONDS));
	}
}
