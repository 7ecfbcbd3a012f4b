package de.renvofen.cobol.tools;

import jakarta.activation.DataHandler;
import jakarta.activation.FileDataSource;
import jakarta.mail.BodyPart;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Properties;
import java.util.Timer;

/**
 * Eine Sammlung von statischen Utility-Methoden.
 */
public class Utils {

	private final static String smtpHost = "mail.mailhost.example";
	private final static String smtpUser = "mailsender";
	private final static String smtpPass = "<SMTP_PASSWORD>";
	
	private static Timer timer;
	
	/**
	 * Ein Java-Duration formatieren.
	 * 
	 * @param duration Der Wert, der ausgegeben werden soll.
	 * @return Ausgabe in folgendem Format: {@code <Stunden>:<Minuten>:<Sekunden>}
	 */
	public static String formatDuration(Duration duration) {
		// Only whole seconds are formatted. Hours are not wrapped at 24, so 90000 seconds gives
		// "25:00:00".
		long seconds = duration.getSeconds();
	    long absSeconds = Math.abs(seconds);
	    String positive = String.format(
	        "%02d:%02d:%02d",
	        absSeconds / 3600,
	        (absSeconds % 3600) / 60,
	        absSeconds % 60);
	    // The sign is added separately so that each field stays non-negative: -3725 seconds gives
	    // "-01:02:05".
	    return seconds < 0 ? "-" + positive : positive;
	}

	/**
	 * Ein Java-Duration formatieren.
	 * 
	 * @param duration Der Wert, der ausgegeben werden soll.
	 * @return Ausgabe unterschiedlich, je nachdem, welche Größe der Wert hat:
	 * 
	 * {@code <Stunden>:<Minuten>:<Sekunden>}<br>
	 * oder<br>
	 * {@code <Minuten>:<Sekunden>}<br>
	 * oder<br> 
	 * {@code <Sekunden>s}
	 */
	public static String formatDurationShort(Duration duration) {
		long seconds = duration.getSeconds();
	    long absSeconds = Math.abs(seconds);
	    // Picks the shortest form that fits. 3725 seconds gives "01:02:05" and 125 seconds gives
	    // "02:05".
	    if(duration.toHours() >= 1) {
	    	
	    	return String.format(
	    		        "%02d:%02d:%02d",
	    		        absSeconds / 3600,
	    		        (absSeconds % 3600) / 60,
	    		        absSeconds % 60);
	    } else if(duration.toMinutes() >= 1) {
	    	// Hours are zero on this branch, so the modulo only limits minutes to 0..59.
	    	return String.format(
	    	  "%02d:%02d",
	    	  (absSeconds % 3600) / 60,
	    	  absSeconds % 60);
	    }
	    // Values under a minute are padded to two digits: 7 seconds gives "07s".
	    return String.format("%02d", duration.getSeconds())+"s";
	}
	
	
	/**
	 * Systemtimer abfragen. Wenn bis jetzt noch keiner existierte, wird grad einer erstellt.
	 * 
	 * @return Timerobjekt
	 */
	public static Timer getTimer() {
		// The timer is created on the first call and reused afterwards. It runs as a daemon
		// thread, so it does not keep the JVM alive once all other threads have ended.
		if(timer == null) {
			timer = new Timer("SystemTimer", true);
		}
		return timer;
	}
	
	
	/**
	 * Eine E-Mail an den Support verschicken.<br>
	 * <br>
	 * Sendet die E-Mail von einer festen Absenderadresse an eine feste Supportadresse.<br>
	 * <br>
	 * <b>Achtung:</b> Verwendet Standardparameter für den SMTP-Server, siehe {@link Utils#sendMail(String, String, String, String, File[])}<br>
	 * 
	 * @param subject Betreff der Mail. Wenn null, wird der Standardwert "Es ist ein Fehler aufgetreten" übergeben.
	 * @param message Nachricht der Mail. Wenn null, wird eine Standardmeldung mit der aktuellen Zeit übergeben.
	 * @param t Throwable, dessen Stacktrace in der Fehlermeldung verwendet wird. Wenn null, wird kein Stacktrace verwendet.
	 */
	public static void sendErrorMailToVendor(String subject, String message, Throwable t) {
		String from = "noreply@mailer.example";
		String to = "sysadmin@mailer.example";
		
		// Null subject and message are replaced by German defaults, so the mail always has a
		// subject and text.
		if(subject == null) {
			subject = "Es ist ein Fehler aufgetreten";
		}
		if(message == null) {
			message = MessageFormat.format("Es ist eine Fehler aufgetreten!\nAktuelle Zeit: {0,date,dd.MM.yyyy 'um' HH:mm:ss 'Uhr'}", new Date());
		}
		
		// The full stack trace, including causes as printed by printStackTrace, is appended below
		// the message text.
		if(t != null) {
			StringWriter writer = new StringWriter();
			PrintWriter out = new PrintWriter(writer);
			t.printStackTrace(out);
			out.flush();
			String stackTrace = writer.toString();
			out.close();
			try {
				writer.close();
			} catch(IOException e) { }
			message += "\n\nStacktrace:\n" + stackTrace;
		}
		
		
		// Send failures are only printed to stderr and never rethrown. Callers of this method
		// cannot tell whether the mail went out.
		try {
			// Uses the plain-text variant without attachments.
			Utils.sendMail(from, to, subject, message, null);
		} catch(MessagingException e) {
			System.err.println("Die Benachrichtigung an uns schlug fehl");
			e.printStackTrace();
		}
	}
	
	/**
	 * E-Mails verschicken.<br>
	 * <br>
	 * Dies ist eine Slimmed-Down Version, die nicht mit vielen verschiedenen Mailserver-Parametern kompatibel sein muss.
	 * 
	 * @param from E-Mail-Absender
	 * @param to Hauptempfänger
	 * @param subject Betreff
	 * @param text Text der E-Mail
	 * @param attachments Anhänge der E-Mail
	 * @throws MessagingException Wenn ein Fehler bei der Übertragung auftritt
	 */
	public static void sendHTMLMail(String from, String to, String subject, String text, File[] attachments) throws MessagingException {
		sendHTMLMail(from, to, null, null, subject, text, attachments);
	}
	
	/**
	 * E-Mails verschicken.<br>
	 * <br>
	 * Dies ist eine Slimmed-Down Version, die nicht mit vielen verschiedenen Mailserver-Parametern kompatibel sein muss.
	 * 
	 * @param from E-Mail-Absender
	 * @param to Hauptempfänger
	 * @param cc Kopie 
	 * @param bcc Blindkopie
	 * @param subject Betreff
	 * @param text Text der E-Mail
	 * @param attachments Anhänge der E-Mail
	 * @throws MessagingException Wenn ein Fehler bei der Übertragung auftritt
	 */
	public static void sendHTMLMail(String from, String to, String cc, String bcc, String subject, String text, File[] attachments) throws MessagingException {	
		// Every call builds its own properties from the fixed host and credentials. Only the
		// parameters vary per mail.
		Properties prop = new Properties();
		prop.setProperty("mail.host", smtpHost);
		prop.setProperty("mail.smtp.user", smtpUser);
		prop.setProperty("mail.smtp.pass", smtpPass);
		// Erst damit fragt die Mail-API den Authenticator; ohne AUTH beim Server wird ohne gesendet
		prop.setProperty("mail.smtp.auth", "true");
		
		SMTPAuthenticator auth = new SMTPAuthenticator(prop.getProperty("mail.smtp.user"), prop.getProperty("mail.smtp.pass"));
		Session mailSession = Session.getDefaultInstance(prop, auth);
		MimeMessage msg = new MimeMessage(mailSession);
		msg.setFrom(new InternetAddress(from));
		// The recipient strings are parsed as address lists, so several comma-separated addresses
		// may be given. A null cc or bcc leaves that header out.
		msg.setRecipients(Message.RecipientType.TO, to);
		if (cc != null) {
			msg.setRecipients(Message.RecipientType.CC,cc);
			}
		if (bcc != null) {
			msg.setRecipients(Message.RecipientType.BCC,bcc);
			}
		msg.setSubject(subject);
		msg.setSentDate(new Date());
		// The body is always multipart. The text part comes first, and attachments follow in array
		// order.
		MimeMultipart multi = new MimeMultipart();
		BodyPart textBodyPart = new MimeBodyPart();
		// The HTML body is declared as ISO-8859-15.
		textBodyPart.setContent(text, "text/html; charset=ISO-8859-15");
		textBodyPart.setDisposition("inline");
		multi.addBodyPart(textBodyPart);
		
		// A null or empty array yields a message with only the text part. Each attachment is named
		// after the file's name without its path.
		if(attachments != null && attachments.length > 0) {
			for(File attachment: attachments) {
				BodyPart file = new MimeBodyPart();
				FileDataSource source = new FileDataSource(attachment);
				file.setDataHandler(new DataHandler(source));
				file.setFileName(attachment.getName());
				multi.addBodyPart(file);
			}
		}
		msg.setContent(multi);
		
		// Connects, sends and closes in one call. Any transfer error surfaces as
		// MessagingException.
		Transport.send(msg);
	}
	
	/**
	 * E-Mails verschicken.<br>
	 * <br>
	 * Dies ist eine Slimmed-Down Version, die nicht mit vielen verschiedenen Mailserver-Parametern kompatibel sein muss.
	 * 
	 * @param from E-Mail-Absender
	 * @param to Hauptempfänger
	 * @param subject Betreff
	 * @param text Text der E-Mail
	 * @param attachments Anhänge der E-Mail
	 * @throws MessagingException Wenn ein Fehler bei der Übertragung auftritt
	 */
	public static void sendMail(String from, String to, String subject, String text, File[] attachments) throws MessagingException {
		sendMail(from, to, null, null, subject, text, attachments);
	}
	
	/**
	 * E-Mails verschicken.<br>
	 * <br>
	 * Dies ist eine Slimmed-Down Version, die nicht mit vielen verschiedenen Mailserver-Parametern kompatibel sein muss.
	 * 
	 * @param from E-Mail-Absender
	 * @param to Hauptempfänger
	 * @param cc Kopie 
	 * @param bcc Blindkopie
	 * @param subject Betreff
	 * @param text Text der E-Mail
	 * @param attachments Anhänge der E-Mail
	 * @throws MessagingException Wenn ein Fehler bei der Übertragung auftritt
	 */
	public static void sendMail(String from, String to, String cc, String bcc, String subject, String text, File[] attachments) throws MessagingException {	
		// Same server settings as sendHTMLMail. Only the content type of the text part differs.
		Properties prop = new Properties();
		prop.setProperty("mail.host", smtpHost);
		prop.setProperty("mail.smtp.user", smtpUser);
		prop.setProperty("mail.smtp.pass", smtpPass);
		prop.setProperty("mail.smtp.auth", "true");
		
		SMTPAuthenticator auth = new SMTPAuthenticator(prop.getProperty("mail.smtp.user"), prop.getProperty("mail.smtp.pass"));
		Session mailSession = Session.getDefaultInstance(prop, auth);
		MimeMessage msg = new MimeMessage(mailSession);
		msg.setFrom(new InternetAddress(from));
		msg.setRecipients(Message.RecipientType.TO, to);
		if (cc != null) {
		    msg.setRecipients(Message.RecipientType.CC,cc);
		}
		if (bcc != null) {
		    msg.setRecipients(Message.RecipientType.BCC,bcc);
		}
		msg.setSubject(subject);
		msg.setSentDate(new Date());
		MimeMultipart multi = new MimeMultipart();
		BodyPart textBodyPart = new MimeBodyPart();
		// Plain-text body declared as ISO-8859-15.
		textBodyPart.setContent(text, "text/plain; charset=ISO-8859-15");
		textBodyPart.setDisposition("inline");
		multi.addBodyPart(textBodyPart);
		
		if(attachments != null && attachments.length > 0) {
			for(File attachment: attachments) {
				BodyPart file = new MimeBodyPart();
				FileDataSource source = new FileDataSource(attachment);
				file.setDataHandler(new DataHandler(source));
				file.setFileName(attachment.getName());
				multi.addBodyPart(file);
			}
		}
		msg.setContent(multi);
		
		Transport.send(msg);
	}
	
	
	
}
