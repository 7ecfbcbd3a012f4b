/*
 * Holds the metadata of one source file plus an int of status bits, read either from a file on
 * disk or from a database row. Instances come only from the two static factories. The disk factory
 * fills the file, location, name, size and modification time, and leaves flags at 0. The row
 * factory fills every field except the file. Callers then read and change individual status bits
 * through the isFlag_ and setFlag_ pairs. These work on the one shared flags int, so each pair
 * leaves the other bits unchanged.
 */
package de.renvofen.dms.compiler.db;

import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;

public final class Sourcefile {
	
	/**
	 * These are single-bit values combined in flags. For example, flags 6 means the compile and
	 * check-links bits are set and not-compileable is clear.
	 */
	public static final int FLAG_CHECK_LINKS = 2;

	public static final int FLAG_COMPILE = 4;

	public static final int FLAG_NOT_COMPILEABLE = 1;
	
	protected boolean copyfile;
	
	protected File file;
	
	protected String filename;
	
	protected long filesize;
	
	protected long lastModified;
	
	protected int flags;
	
	protected int id;

	protected String md5sum;
	
	protected String path;
	
	protected static Sourcefile parseSourcefile(File file) {
		Sourcefile sourcefile = new Sourcefile();
		sourcefile.file = file;
		// Only the parent directory's own name is kept, and the file must have a parent. id,
		// md5sum, copyfile and flags stay at 0, null, false and 0, so every isFlag_ method returns
		// false.
		sourcefile.path = file.getParentFile().getName();
		sourcefile.filename = file.getName();
		sourcefile.filesize = file.length();
		sourcefile.lastModified = file.lastModified();
		return sourcefile;
	}
	
	protected static Sourcefile parseSourcefile(ResultSet rs, String tableName) throws SQLException {
		Sourcefile sourcefile = new Sourcefile();
		// Column labels are tableName plus a dot plus the column, e.g. "sf.flags" for tableName
		// "sf". file stays null until setFile is called.
		sourcefile.id = rs.getInt(tableName + ".id");
		sourcefile.path = rs.getString(tableName + ".path");
		sourcefile.filename = rs.getString(tableName + ".filename");
		sourcefile.filesize = rs.getLong(tableName + ".filesize");
		sourcefile.lastModified = rs.getLong(tableName + ".lastmodified");
		sourcefile.md5sum = rs.getString(tableName + ".md5sum");
		sourcefile.copyfile = rs.getBoolean(tableName + ".copyfile");
		sourcefile.flags = rs.getInt(tableName + ".flags");
		return sourcefile;
	}
	
	private Sourcefile() {
		
	}

	public File getFile() {
		return file;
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

	public int getFlags() {
		return flags;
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

	public boolean isCopyfile() {
		return copyfile;
	}
	
	public boolean isFlag_CheckLinks() {
		// Masking and then comparing with the bit tests that bit alone. With flags 5 this returns
		// false, while isFlag_Compile and isFlag_NotCompileable return true.
		return (flags & FLAG_CHECK_LINKS) == FLAG_CHECK_LINKS;
	}
	
	public boolean isFlag_Compile() {
		return (flags & FLAG_COMPILE) == FLAG_COMPILE;
	}
	
	public boolean isFlag_NotCompileable() {
		return (flags & FLAG_NOT_COMPILEABLE) == FLAG_NOT_COMPILEABLE;
	}
	
	public void setCopyfile(boolean copyfile) {
		this.copyfile = copyfile;
	}
	
	public void setFilesize(long filesize) {
		this.filesize = filesize;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	/**
	 * Setting ORs the bit in and clearing ANDs with its complement, so the other bits are kept.
	 * Starting from flags 5, true gives 7 and false leaves 5.
	 */
	public void setFlag_CheckLinks(boolean contentDirty) {
		if (contentDirty) {
			flags |= FLAG_CHECK_LINKS;
		} else {
			flags &= ~FLAG_CHECK_LINKS;
		}
	}
	
	public void setFlag_Compile(boolean compile) {
		if (compile) {
			flags |= FLAG_COMPILE;
		} else {
			flags &= ~FLAG_COMPILE;
		}
	}

	public void setFlag_NotCompileable(boolean notCompileable) {
		if (notCompileable) {
			flags |= FLAG_NOT_COMPILEABLE;
		} else {
			flags &= ~FLAG_NOT_COMPILEABLE;
		}
	}
	
	/**
	 * This replaces all bits at once, unlike the setFlag_ methods, which touch one bit each.
	 */
	public void setFlags(int flags) {
		this.flags = flags;
	}

	public void setMd5sum(String md5sum) {
		this.md5sum = md5sum;
	}
	
	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("Sourcefile [path:"+path);
		b.append(", filename:"+filename);
		b.append(", md5sum:"+md5sum);
		b.append(", notCompileable:"+isFlag_NotCompileable());
		b.append(", needCompile:"+isFlag_Compile());
		b.append(", dirty:"+isFlag_CheckLinks());
		b.append("]");
		return b.toString();
	}

	/**
	 * These setters are protected in a final class, so only code in this package can change file,
	 * filename, id and path after creation.
	 */
	protected void setFile(File file) {
		this.file = file;
	}
	
	protected void setFilename(String filename) {
		this.filename = filename;
	}
	
	protected void setId(int id) {
		this.id = id;
	}

	protected void setPath(String path) {
		this.path = path;
	}
	
}
