/*
 * Describes the base directory panels come from and the file one merged panel is written to, with
 * a flag for sp2 panels. The destination file is fixed at construction from the output path and
 * merge panel name.
 */
package de.renvofen.dms.compiler.beans;

import java.io.File;

public class Paneldir {
  private File destinationPanel;
  private String mergePanel;
  private File panelOutputPath;
  private File panelsBaseDir;
  private boolean sp2Panels;

  /**
   * Leaves destinationPanel null, so existsDestinationPanel can only be used after the
   * four-argument constructor.
   */
  public Paneldir() {
    // noop
  }

  public Paneldir(File panelsBaseDir, boolean sp2, File panelOutputPath, String mergePanel) {
    this.panelsBaseDir = panelsBaseDir;
    this.sp2Panels = sp2;
    this.panelOutputPath = panelOutputPath;
    this.mergePanel = mergePanel;

    // Computed only here, so later calls to setPanelOutputPath or setMergePanel do not move it.
    // For example, output path out and merge panel p yield out/p.
    this.destinationPanel = new File(this.panelOutputPath, this.mergePanel);
  }

  public boolean existsDestinationPanel() {
    return destinationPanel.exists(); 
  }

  public String getMergePanel() {
    return mergePanel;
  }

  public File getPanelOutputPath() {
    return panelOutputPath;
  }

  public File getPanelsBaseDir() {
    return panelsBaseDir;
  }

  public boolean isSp2Panels() {
    return sp2Panels;
  }

  public void setMergePanel(String mergePanel) {
    this.mergePanel = mergePanel;
  }

  public void setPanelOutputPath(File panelOutputPath) {
    this.panelOutputPath = panelOutputPath;
  }

  public void setPanelsBaseDir(File panelsBaseDir) {
    this.panelsBaseDir = panelsBaseDir;
  }

  public void setSp2Panels(boolean sp2Panels) {
    this.sp2Panels = sp2Panels;
  }
}
