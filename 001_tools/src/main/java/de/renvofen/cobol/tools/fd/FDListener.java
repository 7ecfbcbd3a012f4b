/*
 * Callbacks for a line-by-line COBOL FD reader: file start and end, FD headers, numbered columns,
 * comments, and closing an FD.
 */
package de.renvofen.cobol.tools.fd;

public interface FDListener {
    public boolean handleFD(String text);
    public void handleComment(String comment);
    public void handleColumn(int hierarchy, String comment);
    public void handleFDFileStartRead(CobolFile fdFile);
    public void handleFDFileFinishedRead(CobolFile fdFile);
    public void closePreviousFD();
}
