package de.renvofen.dms.compiler;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * Fortschrittsfenster des {@link ProgressMonitor}: Statustext über dem Fortschrittsbalken.
 */
public class ProgressMonitorUI extends JFrame {

  private static final long serialVersionUID = 1L;

  private final JLabel statusLabel = new JLabel();
  private final JProgressBar progressBar = new JProgressBar();

  /**
   * Erzeugt das Fenster; sichtbar wird es erst durch {@code setVisible(true)}.
   *
   * @param title Fenstertitel
   */
  public ProgressMonitorUI(String title) {
    super(title);
    JPanel content = new JPanel(new BorderLayout(0, 8));
    content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    content.add(statusLabel, BorderLayout.NORTH);
    content.add(progressBar, BorderLayout.CENTER);
    setContentPane(content);
    setLocationRelativeTo(null);
  }

  /**
   * @return Label für den (HTML-)Statustext
   */
  public JLabel getStatusLabel() {
    return statusLabel;
  }

  /**
   * @return Fortschrittsbalken
   */
  public JProgressBar getProgressBar() {
    return progressBar;
  }
}
