/*
 * Holds one file key as its name plus the ordered names of its key columns. Links to the resolved
 * column objects and to the owning FD are filled in later through setters. Only the name and the
 * column names take part in equality and hashing.
 */
package de.renvofen.cobol.tools.fd;

import java.util.Arrays;
import java.util.List;

/**
 * Definition eines Primary oder Alternate Keys eines Files:
 * Key-Name und die Namen der Key-Spalten.
 */
public class FDRecordKey {
	/**
	 * Ignored by equals and hashCode, so two keys that differ only in this flag are equal.
	 */
	private boolean aliasName;
	private String keyName;
	private String[] keyColNames;
	private List<FDColumn> keyCols;
	
	private FD fd;
	
	/**
	 * Rejects a null name or a null column array. The array is kept by reference, so a later
	 * change to it by the caller alters this key's equality and hash.
	 */
	public FDRecordKey(String keyName,
			      String[] keyCols,
			      boolean aliasName) {
		
		if (keyName == null || keyCols == null) {
			throw new NullPointerException("keyName or keyCols is null");
		}
		this.aliasName = aliasName;
		this.keyName = keyName;
		this.keyColNames = keyCols;
	}
	public FD getFd() {
		return fd;
	}
	public void setFd(FD fd) {
		this.fd = fd;
	}
	public String getKeyName() {
		return keyName;
	}
	public void setKeyName(String keyName) {
		this.keyName = keyName;
	}
	public String[] getKeyColNames() {
		return keyColNames;
	}
	public void setKeyColNames(String[] keyCols) {
		this.keyColNames = keyCols;
	}
	public List<FDColumn> getKeyCols() {
		return keyCols;
	}
	public void setKeyCols(List<FDColumn> keyCols) {
		this.keyCols = keyCols;
	}
	
	public boolean isAliasName() {
		return aliasName;
	}
	public void setAliasName(boolean aliasName) {
		this.aliasName = aliasName;
	}
	@Override
	public boolean equals(Object obj) {
		
		if (obj == null) {
			return false;
		}
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof FDRecordKey)) {
			return false;
		}
		FDRecordKey other = (FDRecordKey) obj;
		
		if (!keyName.equals(other.keyName)) {
			return false;
		}
		
		if (keyColNames.length != other.keyColNames.length) {
			return false;
		}
		
		// Names are compared position by position, so ["A","B"] and ["B","A"] are different keys
		// even under the same key name.
		for (int i = 0; i < keyColNames.length; i++) {
			if (!keyColNames[i].equals(other.keyColNames[i])) {
				return false;
			}
		}
		
		return true;
	}
	
	/** Passend zu equals aus dem Namen und den Spaltennamen. */
	@Override
	public int hashCode() {
		return 31 * keyName.hashCode() + Arrays.hashCode(keyColNames);
	}
}
