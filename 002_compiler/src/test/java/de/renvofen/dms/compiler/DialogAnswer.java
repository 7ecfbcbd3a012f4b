package de.renvofen.dms.compiler;

import java.awt.Window;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Testhelfer: beantwortet sichtbare JOptionPane-Dialoge. Als eigene JVM gestartet, beantwortet er
 * jeden Dialog mit args[0], gibt Titel und Text aus und startet Main mit den übrigen Argumenten.
 */
public final class DialogAnswer {

  /**
   * Wartet bis zu 10 s auf einen sichtbaren Dialog und gibt ihm die Antwort.
   *
   * @return "Titel: Text" des Dialogs, oder null ohne Dialog
   */
  static String answer(int value) throws InterruptedException, InvocationTargetException {
    for (int i = 0; i < 100; i++) {
      for (Window window : Window.getWindows()) {
        if (window instanceof JDialog dialog && dialog.isShowing()
            && dialog.getContentPane().getComponent(0) instanceof JOptionPane pane) {
          SwingUtilities.invokeAndWait(() -> pane.setValue(Integer.valueOf(value)));
          return dialog.getTitle() + ": " + pane.getMessage();
        }
      }
      Thread.sleep(100);
    }
    return null;
  }

  public static void main(String[] args) {
    int value = Integer.parseInt(args[0]);
    Thread answering = new Thread(() -> {
      try {
        while (true) {
          String dialog = answer(value);
          if (dialog != null) {
            System.out.println("DIALOG " + dialog);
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
