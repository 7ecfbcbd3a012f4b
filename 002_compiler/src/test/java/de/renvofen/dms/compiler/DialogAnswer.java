package de.renvofen.dms.compiler;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Testhelfer: beantwortet sichtbare JOptionPane-Dialoge. Als eigene JVM gestartet, beantwortet er
 * die Dialoge der Reihe nach mit den Antworten in args[0] (durch Kommas getrennt, die letzte gilt
 * für alle weiteren), gibt Titel und Text aus und startet Main mit den übrigen Argumenten.
 */
public final class DialogAnswer {

  /**
   * Wartet bis zu 10 s auf einen sichtbaren Dialog und gibt ihm die Antwort; CLOSED_OPTION schließt
   * ihn mit dem Schließen-Knopf des Fensters.
   *
   * @return "Titel: Text" des Dialogs, oder null ohne Dialog
   */
  static String answer(int value) throws InterruptedException, InvocationTargetException {
    for (int i = 0; i < 100; i++) {
      for (Window window : Window.getWindows()) {
        if (window instanceof JDialog dialog && dialog.isShowing()
            && dialog.getContentPane().getComponent(0) instanceof JOptionPane pane) {
          SwingUtilities.invokeAndWait(() -> {
            if (value == JOptionPane.CLOSED_OPTION) {
              dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
            } else {
              pane.setValue(Integer.valueOf(value));
            }
          });
          return dialog.getTitle() + ": " + pane.getMessage();
        }
      }
      Thread.sleep(100);
    }
    return null;
  }

  public static void main(String[] args) {
    String[] answers = args[0].split(",");
    Thread answering = new Thread(() -> {
      try {
        for (int next = 0; true; ) {
          String dialog = answer(Integer.parseInt(answers[Math.min(next, answers.length - 1)]));
          if (dialog != null) {
            System.out.println("DIALOG " + dialog);
            next++;
          }
        }
      } catch (InterruptedException | InvocationTargetException e) {
        e.printStackTrace();
      }
    });
    answering.setDaemon(true);
    answering.start();
    Main.main(Arrays.copyOfRange(args, 1, args.length));
  }
}
