package de.renvofen.dms.compiler;

import jakarta.mail.MessagingException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/**
 * Benachrichtigt per Mail über neu erzeugte ServiceIO-Fingerprints.
 */
final class ServiceIOFingerprintNotification {

    /** Standard-Empfänger der Hinweis-Mail. */
    static final String DEFAULT_RECIPIENT = "build-notify@compiler.example";

    /**
     * Sender address is fixed for every notification, whatever recipient is passed to send.
     */
    private static final String FROM = "noreply@compiler.example";

    private ServiceIOFingerprintNotification() {
    }

    /**
     * Sendet eine Hinweis-Mail für alle übergebenen Änderungen.
     *
     * @param changes alle geänderten ServiceIO-Fingerprints
     * @param executionContext Ausführungs- und Build-Kontext der Mail
     * @param recipient Empfänger der Hinweis-Mail
     * @throws MessagingException falls die Mail nicht versendet werden kann
     */
    static void send(
            Collection<ServiceIOFingerprintChange> changes,
            CompilerExecutionContext executionContext,
            String recipient) throws MessagingException {
        // The subject counts every entry in changes. An empty collection still sends a mail, with
        // 0 in the subject.
        String subject = "[Cobol-Compiler] ServiceIO-Fingerprints neu generiert: " + changes.size();
        de.renvofen.cobol.tools.Utils.sendMail(FROM, recipient, subject, createMessage(changes, executionContext), null);
    }

    /**
     * Erstellt den reinen Mail-Text für alle geänderten ServiceIO-Fingerprints.
     *
     * @param changes Liste der auszugebenden Änderungen
     * @param executionContext Ausführungs- und Build-Kontext der Mail
     * @return formatierter Mail-Text
     */
    static String createMessage(
            Collection<ServiceIOFingerprintChange> changes,
            CompilerExecutionContext executionContext) {
        // Sorting a copy leaves the caller's collection untouched. List.sort is stable, so
        // programs whose names differ only in case keep their input order.
        List<ServiceIOFingerprintChange> sortedChanges = new ArrayList<>(changes);
        sortedChanges.sort(Comparator.comparing(ServiceIOFingerprintChange::serviceProgram, String.CASE_INSENSITIVE_ORDER));

        // Platform separator, so the body uses CRLF on Windows and LF elsewhere.
        String lineSeparator = System.lineSeparator();
        StringBuilder message = new StringBuilder();
        message.append("Der Cobol-Compiler hat folgende ServiceIO-Layout-Fingerprints neu generiert:")
                .append(lineSeparator)
                .append(lineSeparator);

        for (ServiceIOFingerprintChange change : sortedChanges) {
            message.append("- ")
                    .append(change.serviceProgram())
                    .append(" (FD: ")
                    .append(change.fdName())
                    .append(')')
                    .append(lineSeparator);
        }

        // Context values are appended as returned. Only basePath must be non-null, because
        // getAbsolutePath is called on it.
        message.append(lineSeparator)
                .append("Rechner: ").append(executionContext.computerName()).append(lineSeparator)
                .append("Benutzer: ").append(executionContext.userName()).append(lineSeparator)
                .append("Basispfad: ").append(executionContext.basePath().getAbsolutePath()).append(lineSeparator)
                .append("SVN-URL: ").append(executionContext.svnUrl()).append(lineSeparator)
                .append(lineSeparator)
                .append("Die zugehörigen Java-IO-Klassen müssen mit dem FDConverter ebenfalls neu generiert werden.");
        return message.toString();
    }
}
