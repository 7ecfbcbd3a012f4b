package de.renvofen.dms.compiler;

import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

/**
 * Eine eigene Implementierung für einen ProgressMonitor zum Anzeigen von Fortschrittsmeldungen in
 * der Konsole und in einem Dialog. Ist die showDialog-Eigenschaft der Klasse aktiv, wird der
 * Dialog geöffnet, wenn nach Ablauf des Schwellwerts noch weniger als 20% der Aufgabe
 * durchgeführt wurden.
 */
public class ProgressMonitor {

  private int count = 0;

  /**
   * Milliseconds after start() before a dialog may open; the default is 1000.
   */
  private long dialogThreshold = 1000;

  /**
   * Must be at least 1 while console output is on, since progress() computes count % intervall.
   */
  private int intervall = 1;

  private long lastIntervall = 0;

  private int maxiumum = 0;

  /**
   * Stays 0 while maxiumum is 0, so without a maximum the below-20-percent condition always holds.
   */
  private int percent = 0;

  /**
   * Assigned in showProgressWindow. Once it is non-null, every later progress() call updates the
   * dialog.
   */
  private ProgressMonitorUI progressMonitorUI = null;

  private boolean running = false;

  private boolean showConsole = false;

  private boolean showDialog = false;

  private long start = 0;
  private String statusText;

  private String windowTitle = "Cobol-Compiler – Verarbeitung läuft";

  /** Erzeugt eine Instanz von ProgressMonitor mit dem Standardintervall von einer Einheit. */
  public ProgressMonitor() {}

  /**
   * Erzeugt eine Instanz von ProgressMonitor mit dem übergebenen Intervall.
   *
   * @param intervall Anzahl Einheiten ab denen Fortschrittsinformation ausgegeben wird.
   */
  public ProgressMonitor(int intervall) {
    this.intervall = intervall;
  }

  /**
   * Liefert die Anzahl an Millisekunden ab denen bei percent kleiner 20% das Dialog geöffnet wird.
   *
   * @return long
   */
  public long getDialogThreshold() {
    return this.dialogThreshold;
  }

  /**
   * Liefert die Anzahl Einheiten die nötig ist, damit im Verlauf ein Fortschritt ausgegeben wird.
   *
   * @return Anzahl Einheiten je Konsolenausgabe
   */
  public int getIntervall() {
    return intervall;
  }

  /**
   * Liefert die Anzahl Einheiten die maximal abgearbeitet werden muss, um 100% Fertigstellung zu
   * erlangen.
   *
   * @return Maximale Einheiten zur Erlangung der vollständigen Fertigstellung.
   */
  public int getMaxiumum() {
    return maxiumum;
  }

  /**
   * Liefert <b>true</b>, wenn der Fortschritt in der Konsole angezeigt wird.
   *
   * @return boolean
   */
  public boolean isShowConsole() {
    return showConsole;
  }

  /**
   * Liefert <b>true</b>, wenn die Anzeige des Fortschritts in einem Dialog aktiviert ist.
   *
   * @return boolean
   */
  public boolean isShowDialog() {
    return showDialog;
  }

  /** Erhöht den Fortschritt um eine Einheit. Kann die Konsole- und Dialoganzeige aktualisieren. */
  public void progress() {
    this.count++;
    if (maxiumum > 0) {
      // Integer division truncates: count 3 with maximum 16 gives 300 / 16 = 18.
      this.percent = count * 100 / maxiumum;
    }

    // The time printed is measured since the last console line, or since start() for the first
    // line.
    if (showConsole && (count % intervall == 0)) {
      System.out.println(
          "ProgressMonitor: "
              + intervall
              + " Einheiten in "
              + (System.currentTimeMillis() - lastIntervall)
              + "ms");
      lastIntervall = System.currentTimeMillis();
    }

    // An open dialog is always updated. Otherwise it opens only once the threshold has passed
    // while under 20 percent, so quick tasks never show it.
    if (progressMonitorUI != null
        || (showDialog && System.currentTimeMillis() - start > dialogThreshold && percent < 20)) {
      // showProgressWindow returns only after the window exists, so the local copy below is
      // non-null.
      if (progressMonitorUI == null) showProgressWindow();

      // Locals are captured so the queued update shows the values of this call, not later ones.
      ProgressMonitorUI progressMonitorUI = this.progressMonitorUI;
      int count = this.count;
      int maxiumum = this.maxiumum;
      SwingUtilities.invokeLater(
          () -> {
            progressMonitorUI.getProgressBar().setString(count + " / " + maxiumum);
            progressMonitorUI.getProgressBar().setValue(count);
          });
    }
  }

  /** Öffnet das Fortschrittsfenster und wechselt bei Bedarf in den Swing-Eventthread. */
  private void showProgressWindow() {
    final Runnable showWindow =
        () -> {
          // Runs on the event thread, because Swing components are created and changed there.
          final ProgressMonitorUI ui = new ProgressMonitorUI(windowTitle);
          ui.getStatusLabel().setText(statusText);
          // Without a maximum no ratio can be shown, so the bar runs indeterminate.
          if (maxiumum != 0) {
            ui.getProgressBar().setMaximum(maxiumum);
            ui.getProgressBar().setStringPainted(true);
            ui.getProgressBar().setString("0 / " + maxiumum);
          } else {
            ui.getProgressBar().setIndeterminate(true);
          }
          ui.pack();
          // The width is fixed at 420 pixels; the height comes from pack().
          ui.setSize(420, ui.getHeight());
          ui.setVisible(true);
          ui.toFront();
          progressMonitorUI = ui;
        };

    if (SwingUtilities.isEventDispatchThread()) {
      showWindow.run();
      return;
    }

    try {
      SwingUtilities.invokeAndWait(showWindow);
    } catch (final InterruptedException exception) {
      // Restores the interrupt flag before converting to an unchecked exception.
      Thread.currentThread().interrupt();
      throw new IllegalStateException("Fortschrittsfenster konnte nicht angezeigt werden", exception);
    } catch (final InvocationTargetException exception) {
      // Reports the exception thrown inside the window code rather than its wrapper.
      throw new IllegalStateException(
          "Fortschrittsfenster konnte nicht angezeigt werden", exception.getCause());
    }
  }

  /** Setzt alle Fortschritts-Informationen zurück. */
  public void reset() {
    // stop() disposes the window before calling this. Settings such as intervall, threshold and
    // display flags survive a reset.
    this.count = 0;
    this.percent = 0;
    this.start = 0;
    this.lastIntervall = 0;
    this.running = false;

    this.progressMonitorUI = null; // TODO: Dialog-Fenster ausblenden
    this.maxiumum = 0;
  }

  /**
   * Setzt die Anzahl an Millisekunden ab denen bei percent kleiner 20% das Dialog geöffnet wird.
   *
   * @param dialogThreshold Schwellwert in Millisekunden
   */
  public void setDialogThreshold(long dialogThreshold) {
    this.dialogThreshold = dialogThreshold;
  }

  /**
   * Setzt die Anzahl Einheiten die nötig ist, damit im Verlauf ein Fortschritt ausgegeben wird.
   *
   * @param intervall Anzahl Einheiten ab denen Fortschrittsinformation ausgegeben wird.
   */
  public void setIntervall(int intervall) {
    this.intervall = intervall;
  }

  /**
   * Im Fall einer Aktivierung der Fortschrittsanzeige in einem Dialog muss die maximale Anzahl der
   * abzuarbeitenden Einheiten angegeben sein.
   *
   * @param maxiumum Maximale Einheiten zur Erlangung der vollständigen Fertigstellung.
   */
  public void setMaxiumum(int maxiumum) {
    this.maxiumum = maxiumum;
  }

  /**
   * Aktiviert die Anzeige des Fortschritts in der Konsole.
   *
   * @param showConsole boolean
   */
  public void setShowConsole(boolean showConsole) {
    this.showConsole = showConsole;
  }

  /**
   * Aktiviert die Anzeige des Fortschritts in einem Dialog, der geöffnet wird, solange noch
   * weniger als 20% der Aufgabe abgearbeitet wurden.
   *
   * @param showDialog boolean
   */
  public void setShowDialog(boolean showDialog) {
    this.showDialog = showDialog;
  }

  /**
   * Setzt den Fenstertitel des Fortschrittsdialogs.
   *
   * @param windowTitle sichtbarer Titel
   */
  public void setWindowTitle(final String windowTitle) {
    this.windowTitle = windowTitle;
  }

  /**
   * Setzt eine zusätzliche Statusinformation über dem Fortschrittsbalken.
   *
   * @param statusText aktuelle Statusinformation
   */
  public void setStatusText(String statusText) {
    this.statusText = statusText;
    // Before the dialog exists, the text is only stored; showProgressWindow applies it when the
    // window opens.
    if (showDialog && progressMonitorUI != null) {
      ProgressMonitorUI progressMonitorUI = this.progressMonitorUI;
      SwingUtilities.invokeLater(() -> progressMonitorUI.getStatusLabel().setText(statusText));
    }
  }

  /** Startet die Fortschrittsauswertung. Setzt vorher bei Bedarf <b>reset()</b>. */
  public void start() {
    // A second start() closes an open dialog and restarts counting from zero instead of continuing.
    if (running) {
      stop();
    }

    this.start = System.currentTimeMillis();
    this.lastIntervall = System.currentTimeMillis();
    this.running = true;
  }

  /** Beendet die Fortschrittsauswertung, schließt den Dialog und setzt alle Werte zurück. */
  public void stop() {
    // Local copy, because reset() below clears the field before the queued dispose runs.
    ProgressMonitorUI progressMonitorUI = this.progressMonitorUI;
    if (progressMonitorUI != null) {
      SwingUtilities.invokeLater(progressMonitorUI::dispose);
    }
    reset();
  }
}
