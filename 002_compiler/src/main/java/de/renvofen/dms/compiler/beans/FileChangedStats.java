/*
 * Keeps five running counts of files by outcome: changed, unchanged, new, error and deleted. Each
 * count starts at zero and can be raised by one, raised by a given amount, or set outright.
 * addFileChangedStats folds another instance's counts into this one, so separate results can be
 * summed into a total.
 */
package de.renvofen.dms.compiler.beans;

public class FileChangedStats {
  private int changedFiles = 0;
  private int uncangedFiles = 0;
  private int newFiles = 0;
  private int errorFiles = 0;
  private int deletedFiles = 0;

  public void addChangedFile() {
    changedFiles++;
  }
  /**
   * Adds the given amount without checks, so a negative value lowers the count and a sum beyond
   * Integer.MAX_VALUE wraps around.
   */
  public void addChangedFile(int changedFile) {
    this.changedFiles += changedFile;
  }
  
  public void addDeletedFile() {
    deletedFiles++;
  }
  public void addDeletedFile(int deletedFile) {
    this.deletedFiles += deletedFile;
  }

  public void addErrorFile() {
    errorFiles++;
  }
  public void addErrorFile(int errorFile) {
    this.errorFiles += errorFile;
  }

  /**
   * Reads the other instance's private fields directly. A null argument throws
   * NullPointerException, and passing this same instance doubles every count.
   */
  public void addFileChangedStats(FileChangedStats fileChangedStats) {
    this.changedFiles += fileChangedStats.changedFiles;
    this.uncangedFiles += fileChangedStats.uncangedFiles;
    this.newFiles += fileChangedStats.newFiles;
    this.errorFiles += fileChangedStats.errorFiles;
    this.deletedFiles += fileChangedStats.deletedFiles;
  }

  public void addNewFile() {
    newFiles++;
  }

  public void addNewFile(int newFile) {
    this.newFiles += newFile;
  }

  public void addUnchangedFile() {
    uncangedFiles++;
  }

  public void addUnchangedFile(int uncangedFile) {
    this.uncangedFiles += uncangedFile;
  }

  public int getChangedFiles() {
    return changedFiles;
  }

  public int getDeletedFiles() {
    return deletedFiles;
  }

  public int getErrorFiles() {
    return errorFiles;
  }

  public int getNewFiles() {
    return newFiles;
  }

  public int getUncangedFiles() {
    return uncangedFiles;
  }

  public void setChangedFiles(int cangedFiles) {
    this.changedFiles = cangedFiles;
  }

  public void setDeletedFiles(int deletedFiles) {
    this.deletedFiles = deletedFiles;
  }

  public void setErrorFiles(int errorFiles) {
    this.errorFiles = errorFiles;
  }

  public void setNewFiles(int newFiles) {
    this.newFiles = newFiles;
  }

  public void setUncangedFiles(int uncangedFiles) {
    this.uncangedFiles = uncangedFiles;
  }
}
