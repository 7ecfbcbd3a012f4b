/*
 * Defines the operations of a node in a tree of record columns. They cover navigation to the
 * parent, the root and the children, and lookup by column name. They also cover queries about
 * REDEFINES relations, column counts and record lengths, and a consistency check that may fail
 * with LogicTestException.
 */
package de.renvofen.cobol.tools.fd;

import java.util.List;

public interface FDTreeElement {
	
	public String getName();
	public FDTreeElement searchTreeFull(String fdColumnName);

	public FDTreeElement searchTreeTopDown(String searchColName);
	
	public boolean isRedefinedBottomUp();
	public boolean isRedefinesBottomUp();

	public boolean isRedefined();
	public boolean redefinesOther();

	public FDTreeElement getRoot();
	public void logicTest(boolean topDown) throws LogicTestException;
	public FDTreeElement getParent();
	public int getTreeColumnCount(boolean spanOccurs);

	public int getTreeColumnRecordLength(boolean spanOccurs);

	public List<FDTreeElement> getChilds();
	public boolean isLeaf();
	public int getDataOffset();
}
