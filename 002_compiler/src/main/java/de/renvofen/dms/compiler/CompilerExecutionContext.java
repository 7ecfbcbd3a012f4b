package de.renvofen.dms.compiler;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNInfo;
import org.tmatesoft.svn.core.wc.SVNRevision;

/**
 * Ermittelt die Laufzeitwerte des aktuellen Compilerprozesses.
 *
 * <p>Nicht ermittelbare Werte werden durch einen festen Hinweistext ersetzt, statt einen
 * Fehler auszulösen.</p>
 *
 * @param computerName ermittelter Rechnername
 * @param userName ermittelter Benutzername einschließlich Domainkontext
 * @param basePath absolutes Compilerbasisverzeichnis
 * @param svnUrl vollständige Repository-URL des Compilerbasisverzeichnisses
 */
record CompilerExecutionContext(
    String computerName,
    String userName,
    File basePath,
    String svnUrl) {

  /**
   * This placeholder replaces every value that cannot be determined, so the fields are never null.
   */
  static final String NOT_AVAILABLE = "nicht ermittelbar";

  /**
   * Erfasst alle Laufzeitwerte für den aktuellen Compilerprozess.
   *
   * @param basePath Compilerbasisverzeichnis
   * @return Zusammenstellung der ermittelbaren Laufzeitwerte
   */
  static CompilerExecutionContext detect(final File basePath) {
    // The host name is looked up even when COMPUTERNAME is set, because it is evaluated as an
    // argument.
    final Map<String, String> environment = System.getenv();
    return new CompilerExecutionContext(
        determineComputerName(environment, determineHostName()),
        determineUserName(environment, System.getProperty("user.name")),
        basePath.getAbsoluteFile(),
        determineSvnUrl(basePath));
  }

  /**
   * Bevorzugt den von Windows bereitgestellten Rechnernamen und verwendet den
   * Hostnamen nur als Fallback.
   *
   * @param environment aktuelle Umgebungsvariablen
   * @param hostName alternativ ermittelter Hostname
   * @return ermittelter Rechner- oder Fallbackwert
   */
  static String determineComputerName(
      final Map<String, String> environment,
      final String hostName) {
    // Order: COMPUTERNAME, then the host name, then the placeholder. Blank values are skipped.
    return firstNonBlank(environment.get("COMPUTERNAME"), hostName, NOT_AVAILABLE);
  }

  /**
   * Fügt Domainkontext und Benutzername im Format {@code DOMAIN\Benutzer} zusammen.
   *
   * @param environment aktuelle Umgebungsvariablen
   * @param fallbackUserName JVM-Benutzername als Fallback
   * @return ermittelter Benutzer- oder Fallbackwert
   */
  static String determineUserName(
      final Map<String, String> environment,
      final String fallbackUserName) {
    // Both values are trimmed, and a blank value counts as missing.
    final String userName = trimToNull(environment.get("USERNAME"));
    final String domain = trimToNull(environment.get("USERDOMAIN"));

    if (userName != null) {
      return domain == null ? userName : domain + "\\" + userName;
    }

    // The JVM user name never gets a domain prefix, even when USERDOMAIN is set.
    return firstNonBlank(fallbackUserName, NOT_AVAILABLE);
  }

  /**
   * Fragt die SVN-Informationen der lokalen Arbeitskopie ab.
   *
   * @param basePath Compilerbasisverzeichnis
   * @return vollständige SVN-URL oder der feste Fallbackhinweis
   */
  static String determineSvnUrl(final File basePath) {
    // A new manager is created per call; the finally block disposes it on every path, including
    // failures.
    final SVNClientManager clientManager = SVNClientManager.newInstance();
    try {
      // SVNRevision.WORKING asks for the local working copy state rather than a repository
      // revision.
      final SVNInfo info = clientManager.getWCClient().doInfo(basePath, SVNRevision.WORKING);
      return info == null || info.getURL() == null
          ? NOT_AVAILABLE
          : info.getURL().toString();
    } catch (final SVNException | RuntimeException exception) {
      // RuntimeException is caught as well, so any failure yields the placeholder instead of
      // aborting detection.
      return NOT_AVAILABLE;
    } finally {
      clientManager.dispose();
    }
  }

  /**
   * @return Hostname oder {@code null}, wenn er nicht ermittelbar ist
   */
  private static String determineHostName() {
    try {
      return InetAddress.getLocalHost().getHostName();
    } catch (final UnknownHostException | RuntimeException exception) {
      // null lets firstNonBlank move on to the next candidate.
      return null;
    }
  }

  /**
   * @param values Reihenfolge der Prüfung
   * @return erster nicht leerer Wert oder der feste Nichtverfügbarkeitshinweis
   */
  private static String firstNonBlank(final String... values) {
    // Callers pass NOT_AVAILABLE last, so the final return is only reached with no arguments.
    for (final String value : values) {
      final String trimmedValue = trimToNull(value);
      if (trimmedValue != null) {
        return trimmedValue;
      }
    }
    return NOT_AVAILABLE;
  }

  /**
   * @param value optionaler Ausgangswert
   * @return getrimmter Wert oder {@code null} bei fehlendem oder leerem Wert
   */
  private static String trimToNull(final String value) {
    if (value == null || value.trim().isEmpty()) {
      return null;
    }
    return value.trim();
  }
}
