/*
 * Holds the metadata of one panel file, read either from a file on disk or from a database row.
 * Instances come only from the two static factories, since the constructor is private. The disk
 * factory fills the file, location, name, size and modification time. The row factory fills every
 * field except the file itself. The public setters then let callers change any field except the
 * file.
 */
package de.renvofen.dms.compiler.db;

import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;

public class Panelfile {
	
	/**
	 * filetype is compared against these values by isFiletypeSP2 and isFiletypeQPR. A filetype of
	 * 0, which the File-based factory leaves, matches neither.
	 */
	public static final int FILETYPE_SP2 = 1;
	
	public static final int FILETYPE_QPR = 2;
	
	protected File file;
	
	protected String filename;
	
	protected long filesize;
	
	protected long lastModified;
	
	protected int filetype;
	
	protected int id;
	
	protected String md5sum;
	
	protected boolean needmerge;
	
	protected String path;
	
	protected static Panelfile parsePanelfile(File file) {
		Panelfile panelfile = new Panelfile();
		panelfile.file = file;
		// Only the parent directory's own name is kept, not its full path. The file must have a
		// parent, since getParentFile() is dereferenced here. id, md5sum, filetype and needmerge
		// stay at 0, null, 0 and false.
		panelfile.path = file.getParentFile().getName();
		panelfile.filename = file.getName();
		panelfile.filesize = file.length();
		panelfile.lastModified = file.lastModified();
		return panelfile;
	}
	
	protected static Panelfile parsePanelfile(ResultSet rs, String tableName) throws SQLException {
		Panelfile panelfile = new Panelfile();
		// Each column label is tableName plus a dot plus the column, so tableName "pf" reads the
		// id from "pf.id". file stays null for objects built this way.
		panelfile.id = rs.getInt(tableName + ".id");
		panelfile.path = rs.getString(tableName + ".path");
		panelfile.filename = rs.getString(tableName + ".filename");
		panelfile.filesize = rs.getLong(tableName + ".filesize");
		panelfile.lastModified = rs.getLong(tableName + ".lastmodified");
		panelfile.md5sum = rs.getString(tableName + ".md5sum");
		panelfile.filetype = rs.getInt(tableName + ".filetype");
		panelfile.needmerge = rs.getBoolean(tableName + ".needmerge");
		return panelfile;
	}
	
	private Panelfile() {
		
	}

	public String getFilename() {
		return filename;
	}

	public long getFilesize() {
		return filesize;
	}

	public long getLastModified() {
		return lastModified;
	}

	public int getFiletype() {
		return filetype;
	}

	public int getId() {
		return id;
	}

	public String getMd5sum() {
		return md5sum;
	}

	public String getPath() {
		return path;
	}

	public boolean isFiletypeQPR() {
		return filetype == FILETYPE_QPR;
	}
	
	public boolean isFiletypeSP2() {
		return filetype == FILETYPE_SP2;
	}
	
	public boolean isNeedmerge() {
		return needmerge;
	}
	
	public void setFilename(String filename) {
		this.filename = filename;
	}

	public void setFilesize(long filesize) {
		this.filesize = filesize;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	public void setFiletype(int filetype) {
		this.filetype = filetype;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setMd5sum(String md5sum) {
		this.md5sum = md5sum;
	}

	public void setNeedmerge(boolean needmerge) {
		this.needmerge = needmerge;
	}

	public void setPath(String path) {
		this.path = path;
	}
	
	@Override
	public String toString() {
		// Only path, filename, md5sum and filetype are printed. id, size, timestamp and needmerge
		// are left out.
		StringBuilder b = new StringBuilder();
		b.append("Panelfile [path:"+path);
		b.append(", filename:"+filename);
		b.append(", md5sum:"+md5sum);
		b.append(", filetype:"+filetype);
		b.append("]");
		return b.toString();
	}

}
