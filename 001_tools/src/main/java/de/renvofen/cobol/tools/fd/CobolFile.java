package de.renvofen.cobol.tools.fd;

import java.io.File;

/**
 * Die Klasse CobolFile repräsentiert eine Cobol-Quelldatei samt ihrem Inhalt.
 *
 */
public class CobolFile {

	private File file; 
	private String cobolFileName;
	private String content;
	private boolean isCopyFile;
	
	public File getFile() {
		return file;
	}
	
	public void setFile(File fdFile) {
		this.file = fdFile;
		cobolFileName = fdFile.getName();
		// Stored without its last extension and in lower case: "KUNDE.CPY" gives "kunde". A name
		// without a dot stays whole.
		int dot = cobolFileName.lastIndexOf('.');
		cobolFileName = (dot < 0 ? cobolFileName : cobolFileName.substring(0, dot)).toLowerCase();
	}
	public String getContent() {
		return content;
	}
	public void setContent(String fdContent) {
		this.content = fdContent;
	}
	public String getCobolFileName() {
		return cobolFileName;
	}

	public boolean isCopyFile() {
		return isCopyFile;
	}

	public void setCopyFile(boolean isCopyFile) {
		this.isCopyFile = isCopyFile;
	}

}
