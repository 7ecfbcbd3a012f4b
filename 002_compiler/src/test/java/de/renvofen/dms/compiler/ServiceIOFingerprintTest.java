/*
 * Runs the compiler end to end on a base folder that is made a Subversion working copy. It checks
 * that the fingerprint constants written into the ServiceIO source match those in the compiled
 * output, and that one summary mail reaches a local SMTP server. Two more runs follow. A comment
 * change recompiles the program but leaves the fingerprint alone and sends no mail. A PIC change
 * gives a new fingerprint and a second mail.
 */
package de.renvofen.dms.compiler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNRevision;

class ServiceIOFingerprintTest {

  /**
   * Captures the version prefix and two 32-digit hex parts. constants() joins them, so whole
   * fingerprints can be compared across runs.
   */
  private static final Pattern CONSTANTS = Pattern.compile(
      "IO-FP-VERSION VALUE \"(v1:)\"\\.\\s+78 IO-FP-PART-1\\s+VALUE \"([0-9a-f]{32})\"\\.\\s+"
          + "78 IO-FP-PART-2\\s+VALUE \"([0-9a-f]{32})\"\\.");

  /**
   * Takes SMTP on loopback port 25 with authentication off and stores the messages the compiler
   * sends, so the test can count them.
   */
  @RegisterExtension
  static GreenMailExtension greenMail =
      new GreenMailExtension(new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP))
          .withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());

  @TempDir
  Path dir;

  @Test
  void constantsFollowTheFdLayoutAndOneSummaryMailGoesOut() throws Exception {
    Fixture fixture = new Fixture(dir);
    fixture.env.put("COMPUTERNAME", "TESTRECHNER");
    // Der Basisordner ist eine Subversion-Arbeitskopie
    FSRepositoryFactory.setup();
    SVNURL repository = SVNRepositoryFactory.createLocalRepository(dir.resolve("repo").toFile(), true, false);
    SVNClientManager svn = SVNClientManager.newInstance();
    svn.getUpdateClient().doCheckout(repository, fixture.base.toFile(), SVNRevision.HEAD, SVNRevision.HEAD,
        SVNDepth.INFINITY, true);
    svn.dispose();
    Path service = fixture.base.resolve("services/ServiceIO-kunde.000");

    assertEquals(0, fixture.run().exitCode());

    // The fingerprint written back into the service source must be the same one that appears in
    // the compiled .cob.
    String first = constants(Files.readString(service));
    assertEquals(first, constants(fixture.read("output/ServiceIO-kunde.cob")));
    MimeMessage[] mails = greenMail.getReceivedMessages();
    assertEquals(1, mails.length);
    assertEquals(ServiceIOFingerprintNotification.DEFAULT_RECIPIENT, mails[0].getAllRecipients()[0].toString());
    assertEquals("[Cobol-Compiler] ServiceIO-Fingerprints neu generiert: 1", mails[0].getSubject());
    String body = GreenMailUtil.getBody(mails[0]);
    // Only the label is checked for the user, so any user name passes.
    for (String line : new String[] {"- ServiceIO-kunde.000 (FD: KUNDE)", "Rechner: TESTRECHNER",
        "Benutzer: ", "Basispfad: " + fixture.base, "SVN-URL: " + repository}) {
      assertTrue(body.contains(line), line + " fehlt in " + body);
    }

    // Ein geänderter Kommentar kompiliert das Programm neu, der Fingerprint bleibt
    Path fd = fixture.base.resolve("fd/kunder7.cbl");
    Files.writeString(fd, Files.readString(fd).replace("* Kundennummer", "* Nummer des Kunden"));
    Fixture.Result comment = fixture.run();
    // The comment change still counts as one file to compile. The mail count staying at 1 shows
    // that an unchanged fingerprint sends nothing.
    assertTrue(comment.output().contains("Anzahl der zu kompilierenden Dateien: 1"), comment.output());
    assertEquals(first, constants(Files.readString(service)));
    assertEquals(1, greenMail.getReceivedMessages().length);

    // Ein geändertes PIC ändert den Fingerprint
    Files.writeString(fd, Files.readString(fd).replace("KU-ORT            PIC X(4)", "KU-ORT            PIC 9(4)"));
    assertEquals(0, fixture.run().exitCode());
    assertNotEquals(first, constants(Files.readString(service)));
    assertEquals(2, greenMail.getReceivedMessages().length);
  }

  /**
   * Fails with the whole source shown if no fingerprint block is found.
   */
  private static String constants(String source) {
    Matcher matcher = CONSTANTS.matcher(source);
    assertTrue(matcher.find(), source);
    return matcher.group(1) + matcher.group(2) + matcher.group(3);
  }
}
