/*
 * Tests the compiler's windows and dialogs under a virtual display. One test runs Main with --wait
 * on a thread and answers its confirm dialog. Another drives ProgressMonitor and checks when its
 * window opens, what it shows and when it closes. The last test triples a panel file and runs Main
 * through DialogAnswer in a child JVM to check the cancel and no answers of the size warning.
 */
package de.renvofen.dms.compiler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Optional;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Fenster und Dialoge; läuft unter Xvfb (xvfb-run). */
class GuiTest {

  @TempDir
  Path dir;

  @Test
  void waitShowsConfirmDialogThenEnds() throws Exception {
    // Main runs on its own thread because it blocks until the dialog is answered.
    Thread main = new Thread(() -> Main.main(new String[] {"--wait"}));
    main.start();

    String dialog = DialogAnswer.answer(JOptionPane.OK_OPTION);
    // String.valueOf turns a null result, meaning no dialog within 10 s, into text, so the check
    // fails instead of throwing.
    assertTrue(String.valueOf(dialog).endsWith(": Mach was!"), dialog);
    main.join(10_000);
    assertFalse(main.isAlive());
  }

  @Test
  void progressWindowOpensOnlyForSlowTasksAndClosesAtStop() throws Exception {
    ProgressMonitor quick = new ProgressMonitor();
    quick.setShowDialog(true);
    quick.setWindowTitle("Schnell");
    // With 4 steps, the single progress call before the sleep already means 25 % done.
    quick.setMaxiumum(4);
    quick.start();
    quick.progress();
    Thread.sleep(1100);
    // Nach Ablauf der Schwelle sind schon mehr als 20 % erledigt: kein Fenster
    quick.progress();
    quick.stop();
    assertTrue(progressWindow("Schnell").isEmpty());

    ProgressMonitor slow = new ProgressMonitor();
    slow.setShowDialog(true);
    slow.setWindowTitle("Langsam");
    // With 10 steps and no progress before the threshold, the progress call after the sleep opens
    // the window, showing 1 / 10.
    slow.setMaxiumum(10);
    slow.start();
    slow.setStatusText("<html>Durchsuche <b>src</b></html>");
    Thread.sleep(1100);
    slow.progress();
    // Running an empty task on the event thread waits until the queued window updates have been
    // applied.
    SwingUtilities.invokeAndWait(() -> { });

    ProgressMonitorUI window = progressWindow("Langsam").orElseThrow();
    assertTrue(window.isShowing());
    assertEquals("<html>Durchsuche <b>src</b></html>", window.getStatusLabel().getText());
    assertEquals("1 / 10", window.getProgressBar().getString());
    assertEquals(1, window.getProgressBar().getValue());
    // A smaller y means the status label sits above the bar, as BorderLayout.NORTH places it.
    assertTrue(window.getStatusLabel().getY() < window.getProgressBar().getY());

    // Ein erneuter Start schließt das offene Fenster, stop() das danach geöffnete
    slow.start();
    SwingUtilities.invokeAndWait(() -> { });
    // A disposed window is no longer displayable, which is also how progressWindow skips closed
    // windows.
    assertFalse(window.isDisplayable());
    Thread.sleep(1100);
    slow.progress();
    ProgressMonitorUI again = progressWindow("Langsam").orElseThrow();

    slow.stop();
    SwingUtilities.invokeAndWait(() -> { });
    assertFalse(again.isDisplayable());
  }

  private static Optional<ProgressMonitorUI> progressWindow(String title) {
    return Arrays.stream(Frame.getFrames()).filter(ProgressMonitorUI.class::isInstance)
        .map(ProgressMonitorUI.class::cast).filter(frame -> frame.getTitle().equals(title)
            && frame.isDisplayable()).findFirst();
  }

  @Test
  void grownPanelAsksAndCancelEndsTheProgram() throws Exception {
    Fixture fixture = new Fixture(dir);
    assertEquals(0, fixture.run().exitCode());
    Path panel = fixture.base.resolve("pan/kfz_sp2_panels/kunde.pan");
    // Tripling the panel's content makes it grow sharply against the first run's output, which
    // triggers the size warning dialog.
    Files.writeString(panel, Files.readString(panel).repeat(3));

    Fixture.Result cancel = Fixture.finish(fixture.builder(DialogAnswer.class.getName(),
        String.valueOf(JOptionPane.CANCEL_OPTION)).start());
    assertEquals(1, cancel.exitCode(), cancel.output());
    assertTrue(cancel.output().contains("DIALOG Dateigröße stark angewachsen: <html>Das Panel "
        + "kfz_sp2_panels/kunde.pan ist auf"), cancel.output());

    // Mit dem Schließen-Knopf geschlossen, fragt der Dialog erneut; Nein übernimmt das Panel
    Fixture.Result no = Fixture.finish(fixture.builder(DialogAnswer.class.getName(),
        JOptionPane.CLOSED_OPTION + "," + JOptionPane.NO_OPTION).start());
    assertEquals(0, no.exitCode(), no.output());
    // The count of split pieces minus one gives how often the dialog text appears: twice, once
    // closed and once answered No.
    assertEquals(2, no.output().split("DIALOG Dateigröße stark angewachsen").length - 1, no.output());
    // After No, the grown panel is taken over, so the output panel r6.pan holds its title line
    // three times in a row.
    assertTrue(fixture.read("output/pan/r6.pan").contains("Bildschirmmaske KUNDE\n".repeat(3)));
  }
}
