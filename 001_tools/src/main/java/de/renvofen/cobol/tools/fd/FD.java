/*
 * Models one indexed COBOL file description as the root of a column tree. It holds the FD's
 * settings, owns the top data column and passes tree queries such as search, column count and
 * record length down to that column. Record keys and alternate keys first arrive as column names.
 * doFinishTasks must run after the whole tree is built: it turns those names into columns and then
 * calls FDUtils.markFieldsToBePacked. logicTest checks the finished FD and fails until that name
 * resolution has succeeded.
 */
package de.renvofen.cobol.tools.fd;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FD implements FDTreeElement {

	private final static Logger logger = LoggerFactory.getLogger(FD.class);
	
	private String fdName;
	
	/**
	 * Zero means no length was given; logicTest then fills it from the tree.
	 */
	private int recordLength;
	
	private FDColumn dataStructureStartColumn;

	private String labelRecord;
	
	private int blockRecords;
	
	private String fileNameVariable;
	
	private String fileNamePrefix;
	
	private boolean indexed; //IsamFile
	
	private CobolFile fdFile;
	
	private CobolFile selectFile;
	
	private FDRecordKey recordKey;
	
	private String fileStatusName;
	
	/**
	 * Set to true only at the very end of doFinishTasks, and logicTest fails while it is false.
	 */
	private boolean keyColumnsLookupSucceeded = false;
	
	private boolean fdDefinitionParsed;
	
	/**
	 * Kept in the order they were added, because equals compares them pairwise by position.
	 */
	private List<FDRecordKey> alternateRecordKeys = new ArrayList<FDRecordKey>();
	
	private FD definedFromWithinThisFD;
	
	/**
	 * Also makes this FD the owner of the key. Duplicates are not checked.
	 */
	public void addAlternateRecordKey(FDRecordKey alternateKey) {
		alternateRecordKeys.add(alternateKey);
		alternateKey.setFd(this);
	}

	/**
	 * Innerhalb dieser Methode wird eine Namensauflösung durchgeführt. Werden innerhalb des Parsens der FD-Definition noch nicht alle Strukturen definiert, weil
	 * z.B. Copybooks verwendet wurden, so kann dieses erst in dieser späteren Phase untersucht werden, wenn auch alles komplett aufgelöst wurde.
	 */
	public void doFinishTasks() {
		// Each key column name is searched from the FD downwards. A name that is not found throws
		// a RuntimeException and leaves keyColumnsLookupSucceeded false.
		if(this.recordKey != null) {
			String[] colNames = recordKey.getKeyColNames();
			List<FDColumn> keyCols = new ArrayList<FDColumn>();
			for(int i=0; i<colNames.length; i++) {
				FDTreeElement keyCol = this.searchTreeTopDown(colNames[i]);
				if(keyCol == null) {
					throw new RuntimeException("Der RecordKey '"+recordKey.getKeyName()+"' konnte nicht vollständig aufgelöst werden. Die Spalte '"+colNames[i]+"' wurde nicht gefunden. "+this+"");
				} else {
					// The list FDUtils returns for the found column is appended, so keyCols
					// follows the order of colNames.
					keyCols.addAll(FDUtils.getFlatSubtreeForKeyCols((FDColumn)keyCol));
				}
			}
			recordKey.setKeyCols(keyCols);
		}
		
		// Alternate keys are resolved in the same way. If one of them fails, the keys before it
		// keep their newly set columns.
		if(alternateRecordKeys != null) {
			for(FDRecordKey alternateRecordKey: alternateRecordKeys) {
				String[] colNames = alternateRecordKey.getKeyColNames();
				List<FDColumn> keyCols = new ArrayList<FDColumn>();
				for(int i=0; i<colNames.length; i++) {
					FDTreeElement keyCol = searchTreeTopDown(colNames[i]);
					if(keyCol == null) {
						throw new RuntimeException("Der alternative RecordKey '" + alternateRecordKey.getKeyName() +"' konnte nicht vollständig aufgelöst werden. Die Spalte '"+colNames[i]+"' wurde nicht gefunden. "+this+"");
					} else {
						keyCols.addAll(FDUtils.getFlatSubtreeForKeyCols((FDColumn)keyCol));
					}
				}
				alternateRecordKey.setKeyCols(keyCols);
			}
		}
		// Reached only when every name of every key has resolved, so packing is marked on a fully
		// resolved FD.
		keyColumnsLookupSucceeded = true;
		FDUtils.markFieldsToBePacked(this);
	}
	
	@Override
	public boolean equals(Object o) {
		if(o == null) {
			return false;
		}
		if(this == o) {
			return true;
		}
		if(!(o instanceof FD)) {
			return false;
		}
		FD compareTo = (FD)o;
		// The data tree, the two CobolFiles and the record length take no part in the comparison.
		if(this.fdName.equals(compareTo.fdName)
		&& this.indexed == compareTo.indexed
		&& this.fileNameVariable.equals(compareTo.fileNameVariable)) {
			//OK bis jetzt, also weiter gehts 
			//1. Keys
			if(this.recordKey != null) {
				if(compareTo.recordKey == null) {
					return false;
				} else {
					if(!this.recordKey.equals(compareTo.recordKey)) {
						return false;
					}	
				}
			} else {
				if(compareTo.recordKey != null) {
					return false;
				}
			}
			
			//2. Alternative Keys
			if(this.alternateRecordKeys.size() != compareTo.alternateRecordKeys.size()) {
				return false;
			} else {
				for(int i=0; i<this.alternateRecordKeys.size(); i++) {
					if(!this.alternateRecordKeys.get(i).equals(compareTo.alternateRecordKeys.get(i))) {
						return false;
					}
				}
			}
			return true;
		} else {
			return false;
		}
	}

	public List<FDRecordKey> getAlternateRecordKeys() {
		return alternateRecordKeys;
	}
	
	public int getBlockRecords() {
		return blockRecords;
	}

	@Override
	public List<FDTreeElement> getChilds() {
		// Builds a new one-element list on each call. It holds null if no start column has been
		// set.
		List<FDTreeElement> childs = new ArrayList<FDTreeElement>();
		childs.add(this.dataStructureStartColumn);
		return  childs;
	}

	@Override
	public int getDataOffset() {
		// Da die FD keinen eigenen Offset besitzt
		return 0;
	}

	public FDColumn getDataStructureStartColumn() {
		return dataStructureStartColumn;
	}

	public FD getDefinedFromWithinThisFD() {
		return definedFromWithinThisFD;
	}

	public CobolFile getFdFile() {
		return fdFile;
	}


	public String getFDName() {
		return fdName;
	}

	public String getFileNamePrefix() {
		return fileNamePrefix;
	}
	
	public String getFileNameVariable() {
		return fileNameVariable;
	}

	public String getFileStatusName() {
		return fileStatusName;
	}

	public String getLabelRecord() {
		return labelRecord;
	}
	
	
	@Override
	public String getName() {
		return this.fdName;
	}
	
	@Override
	public FDTreeElement getParent() {
		// As the root of the tree the FD has no parent, and getRoot returns the FD itself.
		return null;
	}
	
	public FDRecordKey getRecordKey() {
		return recordKey;
	}
	
	public int getRecordLength() {
		return recordLength;
	}

	@Override
	public FDTreeElement getRoot() {
		return this;
	}
	

	public CobolFile getSelectFile() {
		return selectFile;
	}

	@Override
	public int getTreeColumnCount(boolean spanOccurs) {
		return this.dataStructureStartColumn.getTreeColumnCount(spanOccurs);
	}

	@Override
	public int getTreeColumnRecordLength(boolean spanOccurs) {
		return this.dataStructureStartColumn.getTreeColumnRecordLength(spanOccurs);
	}

	public boolean isFdDefinitionParsed() {
		return fdDefinitionParsed;
	}

	public boolean isIndexed() {
		return indexed;
	}

	@Override
	public boolean isLeaf() {
		return false;
	}

	@Override
	public boolean isRedefined() {
		// Kann eine FD grundsätzlich nicht redefiniert sein, ist immer nur eine Datenstruktur 
		return false;
	}

	@Override
	public boolean isRedefinedBottomUp() {
		return false;
	}

	@Override
	public boolean isRedefinesBottomUp() {
		return false;
	}

	/**
	 * Führt einen Logik-Test durch
	 */
	@Override
	public void logicTest(boolean topDown) throws LogicTestException {
		// The checks run in a fixed order, and only the first one that fails is reported.
		if(this.fdName == null || "".equals(this.fdName)) {
			throw new LogicTestException("FD Definition ohne Name!");
		}
		if(this.fdFile == null) {
			throw new LogicTestException("FD-CobolDatei nicht gesetzt");
		}
		if(this.selectFile == null) {
			throw new LogicTestException("SELECT-CobolDatei nicht gesetzt");
		}
		if(!this.indexed) {
			throw new LogicTestException("Es werden nur indizierte FDs betrachtet. Diese ist aber nicht indiziert");
		}
		// Changes state during the test. If the tree adds up to 120 and no length was given,
		// recordLength becomes 120, so the comparison at the later length check then passes.
		if(this.recordLength == 0) {
			this.recordLength = this.getTreeColumnRecordLength(true);
			logger.warn("In " + this.fdName + " wurde keine explizite Satzlänge definiert. Die Satzlänge von "+recordLength+" wurde berechnet"); 
		}
		if(this.recordKey == null) {
			throw new LogicTestException("Es wurde kein RecordKey gesetzt");
		}
		if(!this.keyColumnsLookupSucceeded) {
			throw new LogicTestException("Es fand noch keine Namensauflösung statt");
		}
		int treeRecordLength = this.getTreeColumnRecordLength(true);
		if(this.recordLength < treeRecordLength) {
			throw new LogicTestException("Die angegebene RecordLength ("+this.recordLength+") ist kleiner als die Summe aller RecordLängen in den Datendefinitionen: "+treeRecordLength);
		}
		// A key column is rejected if its parent is redefined, or if the column itself redefines
		// other columns.
		for(FDColumn keyCol: this.recordKey.getKeyCols()) {
			if(keyCol.getParent().isRedefinedBottomUp()) {
				throw new LogicTestException("Der PrimäreSchlüssel enthält eine Spalte, die ihrerseits redefiniert wird ("+keyCol.getName()+")");
			}
			if(keyCol.isRedefinesBottomUp()) {
				throw new LogicTestException("Der PrimäreSchlüssel enthält eine Spalte, die ihrerseits andere Spalten redefiniert ("+keyCol.getName()+")");
			}
		}
		// The column tree is tested only when topDown is true.
		if(topDown) {
			this.dataStructureStartColumn.logicTest(topDown);
		}
	}
	
	/**
	 * Needs fdFile and selectFile, each with its file set, and appends the whole tree through the
	 * start column's toString.
	 */
	public String prettyPrint() {
		StringBuilder b = new StringBuilder();
		b.append("FD:" + this.fdName);
		b.append(", FD-File:" + this.fdFile.getFile().getName());
		b.append(", SELECT-File:" + this.selectFile.getFile().getName());
		b.append("\n");
		b.append(this.dataStructureStartColumn.toString());
		return b.toString();
	}
	
	@Override
	public boolean redefinesOther() {
		return false;
	}
	
	@Override
	public FDTreeElement searchTreeFull(String nodeName) {
		// Searches top-down only, because the FD is the root and there is nothing above it.
		return searchTreeTopDown(nodeName);
	}
	
	@Override
	public FDTreeElement searchTreeTopDown(String nodeName) {
		// The FD's own name is matched exactly, including case. Any other name is passed on to the
		// start column.
		if(this.fdName.equals(nodeName)) {
			return this;
		} 
		return this.dataStructureStartColumn.searchTreeTopDown(nodeName);
	}
	
	public void setBlockRecords(int blockRecords) {
		this.blockRecords = blockRecords;
	}

	
	/**
	 * Also makes this FD the parent of the column, so getParent leads from the top column to the
	 * FD.
	 */
	public void setDataStructureStartColumn(FDColumn rootColumn) {
		this.dataStructureStartColumn = rootColumn;
		rootColumn.setParent(this);
	}
	public void setDefinedFromWithinThisFD(FD definedFromWithinThisFD) {
		this.definedFromWithinThisFD = definedFromWithinThisFD;
	}
	
	public void setFdDefinitionParsed(boolean fdDefinitionParsed) {
		this.fdDefinitionParsed = fdDefinitionParsed;
	}
	public void setFdFile(CobolFile fdFile) {
		this.fdFile = fdFile;
	}
	public void setFDName(String fdName) {
		this.fdName = fdName;
	}
	/**
	 * Quotes are removed only when both ends have one. For example, "\"KD-STAMM\"" gives KD-STAMM
	 * with the prefix KD. Without a hyphen the prefix keeps its earlier value, which is null if it
	 * was never set.
	 */
	public void setFileNameVariable(String fileName) {
		//Anführungszeichen entfernen
		if(fileName.startsWith("\"") && fileName.endsWith("\"")) {
			fileName = fileName.substring(1, fileName.length()-1);
		}		
		this.fileNameVariable = fileName;
		
		if(fileName.contains("-")) {
			fileNamePrefix = this.fileNameVariable.substring(0, this.fileNameVariable.indexOf("-"));
		}
	}
	public void setFileStatusName(String fileStatusName) {
		this.fileStatusName = fileStatusName;
	}
	public void setIndexed(boolean isIndexed) {
		this.indexed = isIndexed;
	}
	
	public void setLabelRecord(String labelRecord) {
		this.labelRecord = labelRecord;
	}
	
	/**
	 * Makes this FD the owner of the key, as addAlternateRecordKey does for alternate keys.
	 */
	public void setRecordKey(FDRecordKey virtualRecordKeyName) {
		this.recordKey = virtualRecordKeyName;
		virtualRecordKeyName.setFd(this);
	}

	public void setRecordLength(int recordLength) {
		this.recordLength = recordLength;
	}

	public void setSelectFile(CobolFile selectFile) {
		this.selectFile = selectFile;
	}	
	

	/**
	 * The error messages in doFinishTasks include this text, so fdFile and selectFile must be set
	 * before that method can report a missing column.
	 */
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("FD:" + this.fdName);
		b.append(", FD-File:" + this.fdFile.getFile().getName());
		b.append(", SELECT-File:" + this.selectFile.getFile().getName());
		return b.toString();
	}

}
