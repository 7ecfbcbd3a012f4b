/*
 * Builds FD objects from COBOL source in two passes. start first reads the SELECT directory, where
 * a SelectMachine turns each SELECT statement into an FD, and only indexed results are kept by
 * name in fds. It then reads the files ending in r7.cbl from the FD directory and fills in those
 * FDs from their header and numbered column lines. Both passes go through
 * parseFilesAndHandleCopys, which reads each file, inlines one level of COPY members and drops
 * files used as members. The parser listens to itself and shares currentFile, currentFD and
 * containerStack between calls, so handleFDFileStartRead must come before handleFD, and
 * handleColumn and closePreviousFD need an open FD.
 */
package de.renvofen.cobol.tools.fd;

import de.renvofen.cobol.tools.fd.select.SelectMachine;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FDParser implements FDListener {
	
	private static final Logger logger = LoggerFactory.getLogger(FDParser.class);
	private static final String PATTERN_PIC_ADDITIVE = "(PIC [SXZ9][^\\.]*)";
	/**
	 * Takes the two-digit level number at the start of a joined statement, e.g. "05" from "05 NAME
	 * PIC X(10).".
	 */
	private static final Pattern PATTERN_HIRARCHY = Pattern.compile("^([0-9]{2}).*");
	private static final Pattern PATTERN_UNTERGRUPPE = Pattern.compile("^([0-9]{2}) ([\\w-]+) ?\\.+");
	private static final Pattern PATTERN_OCCURS_UNTERGRUPPE = Pattern.compile("^([0-9]{2}) ([\\w-]+) OCCURS ([0-9]+) ?\\.+");
	/**
	 * Only the upper bound of "OCCURS 0 TO n DEPENDING field" becomes the occurs count; the field
	 * is kept by name only.
	 */
	private static final Pattern PATTERN_OCCURS_VARIABLE_UNTERGRUPPE = Pattern.compile("^(?<HIERARCHY>[0-9]{2}) (?<FIELD>[\\w-]+) OCCURS 0 TO (?<OCCURS>[0-9]+) DEPENDING (?<REFFIELD>[\\w-]+)\\.+");
	/**
	 * Unlike the other column patterns, the name here may also contain German umlauts.
	 */
	private static final Pattern PATTERN_SIMPLE_COL_DEF = Pattern.compile("^([0-9]{2}) ([\\w-öäüÖÄÜ]+) (PIC [SXZ9][^\\.]*) ?\\.+");
	private static final Pattern PATTERN_SIMPLE_COL_DEF_CONSTANT = Pattern.compile("^([0-9]{2}) ([\\w-]+) (VALUE \".*\") ?\\.+");
	private static final Pattern PATTERN_OCCURS_SIMPLE_COL_DEF = Pattern.compile("^([0-9]{2}) ([\\w-]+) OCCURS ([0-9]+) (PIC [SXZ9][^\\.]*) ?\\.+");
	private static final Pattern PATTERN_OCCURS_SIMPLE_COL_DEF_2 = Pattern.compile("^([0-9]{2}) ([\\w-]+) (PIC [SXZ9][^\\.]*) OCCURS (?<OCCURS>[0-9]+) ?\\.+");
	private static final Pattern PATTERN_REDEFINES = Pattern.compile("^([0-9]{2}) ([\\w-]+) REDEFINES ([\\w-]+) ?\\.+");
	private static final Pattern PATTERN_REDEFINES_PIC_OCCURS = Pattern.compile("^([0-9]{2}) ([\\w-]+) REDEFINES ([\\w-]+) (PIC [SXZ9][^\\.]*)? OCCURS (?<OCCURS>[0-9]+)\\.+");
	private static final Pattern PATTERN_REDEFINES_PIC = Pattern.compile("^([0-9]{2}) ([\\w-]+) REDEFINES ([\\w-]+) (PIC [SXZ9][^\\.]*) ?\\.+");
	private static final Pattern PATTERN_FD_NAME = Pattern.compile("^FD ([\\w-]+).*");
	/**
	 * Matches both "RECORD CONTAINS 80 CHARACTERS" and "RECORD CONTAINS 10 TO 80 CHARACTERS";
	 * RECLENGTH captures 80 in both.
	 */
	private static final Pattern PATTERN_FD_RECORD = Pattern.compile(".*RECORD CONTAINS( \\d+ TO)? (?<RECLENGTH>\\d+) CHARACTERS.*");
	private static final Pattern PATTERN_FD_BLOCK = Pattern.compile(".*BLOCK CONTAINS (\\d+) RECORDS.*");
	/**
	 * The LABEL clause only matches when it directly ends the header statement.
	 */
	private static final Pattern PATTERN_FD_LABEL = Pattern.compile(".*LABEL RECORD IS (\\w+) ?\\.$");
	
	/**
	 * Lowercase file names that are skipped when reading a directory; never null after
	 * construction.
	 */
	private final Set<String> ignoredFiles;
	private FD currentFD;
	private CobolFile currentFile;
	/**
	 * Path from the level-01 column down to the most recently added column; the top is the parent
	 * candidate for the next column and receives comment lines. Null while no FD is open.
	 */
	private Stack<FDColumn> containerStack;
	/**
	 * Filled from SELECT statements, then narrowed in start to the FDs whose definition was also
	 * found in an FD file.
	 */
	private Map<String, FD> fds;
	private File fdDir;
	private File selectDir;
	/**
	 * Requested FD names; passed to SelectMachine, and start removes the names that were found
	 * from this same set. If null, no missing-FD check is made.
	 */
	private Set<String> fdsToParse;
	/**
	 * Lowercased names of the indexed FDs met in SELECT files.
	 */
	private Set<String> fdsParsed = new HashSet<>();
	
	public FDParser(File fdDir, File selectDir, Set<String> fdsToParse, Set<String> ignoredFiles) {
		this.fdDir = fdDir;
		this.selectDir = selectDir;
		fds = new HashMap<>();
		this.fdsToParse = fdsToParse;
		this.ignoredFiles = ignoredFiles == null ? Collections.emptySet() : ignoredFiles;
	}
	
	@Override
	public void closePreviousFD() {
		try {
			currentFD.doFinishTasks();
			currentFD.logicTest(true);
		} catch (LogicTestException e) {
			logger.error("Logikfehler in FD "+this.currentFD.getName()+" in Datei: "+this.currentFile.getFile().getName());
			e.printStackTrace();
			System.exit(1);
		}
		// With the stack cleared, handleComment ignores comment lines until the next FD header
		// opens a new stack.
		containerStack = null;
		currentFD = null;
	}
	
	public Collection<FD> getFds() {
		return this.fds.values();
	}
	
	@Override
	public void handleColumn(int hierarchy, String line) {
		Matcher m = null;
		FDColumn node = null;
		if(hierarchy == 1) {
			node = new FDColumn(1);
			this.currentFD.setDataStructureStartColumn(node);
			this.containerStack.add(this.currentFD.getDataStructureStartColumn());
		} else {
			if(hierarchy == 88) {
				FDParser.logger.trace("88er Column wird übersprungen");
				return;
			}
			
			node = new FDColumn(hierarchy);
		}
		
		
		// For level 01 the top is the new root itself; any other level needs an 01 column already
		// on the stack.
		FDColumn container = this.containerStack.peek();
		
		// Eigentliche Hierarchie abwickeln:
		if(hierarchy != 1) {
			// A deeper level makes the new column a child of the current top.
			if(hierarchy > container.getHierarchy()) {
				container.addSubColumn(node);
				this.containerStack.add(node);
			} else {
				// Example: stack 01,05,10 and a new level 05 pops 10 and 05 (both >= 5), leaving
				// 01 as parent, then pushes the new column, giving 01,05.
				while(hierarchy <= container.getHierarchy()) {
					this.containerStack.pop();
					container = this.containerStack.peek();
				}
				container.addSubColumn(node);
				this.containerStack.add(node);
			}
		}
		
		// Suchen was für eine Zeile wir bearbeiten müssen:
		m = PATTERN_OCCURS_SIMPLE_COL_DEF.matcher(line);
		// The first matching pattern wins. A line matching none throws a RuntimeException, with
		// the node already attached to its parent.
		if(m.matches()) {
			node.setName(m.group(2));
			node.setOccurs(Integer.parseInt(m.group(3)));
			node.setOriginalDataType(m.group(4));
		} else {
			m = PATTERN_OCCURS_SIMPLE_COL_DEF_2.matcher(line);
			if(m.matches()) {
				node.setName(m.group(2));
				node.setOriginalDataType(m.group(3));
				node.setOccurs(Integer.parseInt(m.group("OCCURS")));
			} else {
				m = PATTERN_UNTERGRUPPE.matcher(line);
				if(m.matches()) {
					node.setName(m.group(2));
				} else {
					m = PATTERN_SIMPLE_COL_DEF.matcher(line);
					if(m.matches()) {
						node.setName(m.group(2));
						node.setOriginalDataType(m.group(3));
					} else {
						m = PATTERN_SIMPLE_COL_DEF_CONSTANT.matcher(line);
						if(m.matches()) {
							node.setName(m.group(2));
							node.setOriginalDataType(m.group(3));							
						} else {
							m = PATTERN_REDEFINES.matcher(line);
							if(m.matches()) {
								node.setName(m.group(2));
								// The REDEFINES target is searched in the current FD's tree from
								// its 01 column, which holds only earlier lines, so the target
								// must be declared before the redefining column.
								FDColumn redefines = this.currentFD.getDataStructureStartColumn().findColumn(m.group(3));
								if(redefines == null) {
									throw new RuntimeException("Redefines spezifiziert unbekannten Column: "+line);
								}
								node.setRedefines(redefines);
							} else {
								m = PATTERN_REDEFINES_PIC_OCCURS.matcher(line);
								if(m.matches()) {
									// The line is only logged as a warning and then accepted.
									logger.warn("Korrekte Zeile mit PIC und dann OCCURS? -> "+line);
									node.setName(m.group(2));
									FDColumn redefines = this.currentFD.getDataStructureStartColumn().findColumn(m.group(3));
									if(redefines == null) {
										throw new RuntimeException("Redefines spezifiziert unbekannten Column: "+line);
									}
									node.setRedefines(redefines);
									node.setOccurs(Integer.parseInt(m.group("OCCURS")));
									node.setOriginalDataType(m.group(4));
								} else {
									m = PATTERN_REDEFINES_PIC.matcher(line);
									if(m.matches()) {
										node.setName(m.group(2));
										FDColumn redefines = this.currentFD.getDataStructureStartColumn().findColumn(m.group(3));
										if(redefines == null) {
											throw new RuntimeException("Redefines spezifiziert unbekannten Column: "+line);
										}
										node.setRedefines(redefines);
										node.setOriginalDataType(m.group(4));
									} else {
										m = PATTERN_OCCURS_UNTERGRUPPE.matcher(line);
										if(m.matches()) {
											node.setName(m.group(2));
											node.setOccurs(Integer.parseInt(m.group(3)));
										} else {
											m = PATTERN_OCCURS_VARIABLE_UNTERGRUPPE.matcher(line);
											if(m.matches()) {
												node.setName(m.group("FIELD"));
												node.setOccurs(Integer.parseInt(m.group("OCCURS")));
												node.setOccursDependingFieldName(m.group("REFFIELD"));
											} else {
												throw new RuntimeException("Unbekannte Spaltendefinition: "+line);
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}
	
	@Override
	public void handleComment(String line) {
		if(this.containerStack != null && !this.containerStack.isEmpty()) {
			FDColumn lastNode = this.containerStack.peek();
			
			if(lastNode != null) {
				String comment = line.replaceFirst("\\*+", "").trim();
				if(comment.length() > 0) {
					lastNode.addComment(comment);
				}
			}
		}
	}
	
	@Override
	public boolean handleFD(String line) {
		if(currentFD != null) {
			throw new RuntimeException("Eine FD-Kopfinformation wurde gemeldet, aber eine aktive FD ist noch nicht abgeschlossen");
		}

		Matcher m = PATTERN_FD_NAME.matcher(line);
		
		if(m.matches()) {
			FD loadFd = fds.get(m.group(1));
			if(loadFd == null) {
				logger.trace("Verweis auf eine nicht definierte FD: "+m.group(1));
				return false;
			} else {
				if(loadFd.isFdDefinitionParsed()) {
					logger.trace("Diese FD wurde schon verarbeitet und kommt nun ein zweites mal. Diese FD wird ignoriert!! -> "+loadFd);
					logger.trace("Zuvor verarbeitete FD-Datei: "+loadFd.getFdFile().getFile());
					logger.trace("Jetzt zu verarbeitende FD-Datei: "+currentFile.getFile().getName());
					return false;
				}
				
				// Marked before the body is read, so a second header with the same name, in this
				// or any later file, is ignored.
				loadFd.setFdDefinitionParsed(true);
			}
			
			currentFD = loadFd;
			containerStack = new Stack<>();
			
			// BLOCK, RECORD and LABEL clauses are optional and read from the same joined header,
			// e.g. "FD ACCOUNTS BLOCK CONTAINS 10 RECORDS RECORD CONTAINS 120 CHARACTERS." sets 10
			// and 120.
			m = PATTERN_FD_BLOCK.matcher(line);
			if(m.matches()) {
				currentFD.setBlockRecords(Integer.parseInt(m.group(1)));
			}
			
			m = PATTERN_FD_RECORD.matcher(line);
			if(m.matches()) {
				currentFD.setRecordLength(Integer.parseInt(m.group("RECLENGTH")));
			}
			
			m = PATTERN_FD_LABEL.matcher(line);
			if(m.matches()) {
				currentFD.setLabelRecord(m.group(1));
			}
			// Needs currentFile, which handleFDFileStartRead sets.
			currentFD.setFdFile(currentFile);
		}	else {
			throw new RuntimeException("Kein FD-Name");
		}
		
		return true;
	}
	
	@Override
	public void handleFDFileFinishedRead(CobolFile fdFile) {
		this.currentFile = null;
		
	}
	
	@Override
	public void handleFDFileStartRead(CobolFile fdFile) {
		this.currentFile = fdFile;
		logger.trace("Starte Parsevorgang für "+fdFile.getFile().getName());
	}
	
	/**
	 * SELECT parsing must run first, because parseFDFiles refuses to run on an empty fds map.
	 */
	public void start() throws IOException {
		parseSELECTFiles();
		parseFDFiles();
		// Keeps only the FDs that also had an FD definition; indexed SELECT entries without one
		// are dropped here.
		Map<String, FD> allFDs = this.fds;
		this.fds = new HashMap<String, FD>();
		
		for(FD fd : allFDs.values()) {
			if(!fd.isFdDefinitionParsed()) continue;
			this.fds.put(fd.getName(), fd);
		}
		
		logger.debug("Anzahl Datensätze: {}", this.fds.size());
		
		// A requested name counts as found once an indexed SELECT for it was seen, even if no FD
		// body for it was parsed.
		if(this.fdsToParse != null) {
			this.fdsToParse.removeAll(this.fdsParsed);
			
			if(this.fdsToParse.size() > 0) {
				logger.error("Die folgenden FDs wurden nicht gefunden: ");
				for(String fd : this.fdsToParse) {
					logger.error(" - "+fd);
				}
				
				throw new IOException("Es wurden nicht alle angegebenen FDs gefunden");
			}
		}
	}

	/**
	 * Walks each file's joined statements: FD headers switch the open FD, comment lines and
	 * numbered column lines go to the handlers, and any other statement aborts parsing.
	 */
	private void parseFDFiles() throws IOException {
		if(this.fds.size() == 0) {
			throw new RuntimeException("Es müssen erst die SELECT-Files verarbeitet werden");
		}
		
		// The filter is applied only after COPY expansion, so files with other names can still
		// serve as COPY members.
		FilenameFilter r7Files = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				if(name.toLowerCase().endsWith("r7.cbl")) {
					return true;
				}
				FDParser.logger.trace("Dateinamenfilter '.*r7.cbl' meldet: Datei "+name+" wird nicht eingelesen.");
				return false;
			}
		};
		
		List<CobolFile> fdFiles = parseFilesAndHandleCopys(this.fdDir, r7Files);
		
		boolean fdOpen = false;
		// False after a rejected header, so that FD's column and comment lines are skipped up to
		// the next FD header.
		boolean parseContent = true;
		// First FD closed in the current file; each later FD in that file is marked as defined
		// from within it. For FDs A, B, C in one file, B and C are marked with A; a file with a
		// single FD marks nothing.
		FD firstFD = null;
		for(CobolFile file : fdFiles) {
			firstFD = null;
			handleFDFileStartRead(file);
			BufferedReader in = new BufferedReader(new StringReader(file.getContent()));
			String line = null;
			parseContent = true;
			while((line = in.readLine()) != null) {
				int hierarchy = 0;
				
				// PRÜFEN OB DIE AKTUELLE VERARBEITUNGSMASCHINE UPDATEN:
				if(line.startsWith("FD")) {
					if(fdOpen) {
						if(firstFD == null) {
							firstFD = this.currentFD;
						} else {
							this.currentFD.setDefinedFromWithinThisFD(firstFD);
						}
						// The previous FD must be closed before handleFD, which throws while an FD
						// is still open.
						closePreviousFD();
						fdOpen = false;
					}
					
					if(!handleFD(line)) {
						fdOpen = false;
						parseContent = false;
					} else {
						fdOpen = true;
						parseContent = true;
					}
					continue;
				}
				if(!parseContent) continue;
				
				// Comment lines have no level number, so they are handled before the level check.
				if(FDUtils.isCommentLine(line)) {
					handleComment(line);
					continue;
				}
				
				// Stufennummer der Spalte auswerten:
				Matcher m = null;
				
				m = PATTERN_HIRARCHY.matcher(line);
				
				if(m.matches()) {
					hierarchy = Integer.parseInt(m.group(1));
					handleColumn(hierarchy, line);
				} else {
					throw new RuntimeException("Unbekannte Zeile: "+line);
				}
				
			}
			
			// FINAL-AUFRÄUMEN
			if(fdOpen) {
				if(firstFD != null) {
					this.currentFD.setDefinedFromWithinThisFD(firstFD);
				}
				closePreviousFD();
				fdOpen = false;
			}
			
			handleFDFileFinishedRead(file);
		}
	}

	/**
	 * Reads each non-directory file of dir that is not in ignoredFiles, keyed by getCobolFileName,
	 * then replaces each statement starting with COPY by the named member's content. Only one
	 * level is inlined. The result holds the files that pass the filter and were not used as a
	 * member, in HashMap iteration order.
	 */
	private List<CobolFile> parseFilesAndHandleCopys(File dir, FilenameFilter filter) throws IOException {
		Map<String, CobolFile> rawFiles = new HashMap<String, CobolFile>();
		for(File file : dir.listFiles()) {
			if(file.isDirectory()) continue;
			if(this.ignoredFiles.contains(file.getName().toLowerCase())) {
				logger.trace("Datei ignoriert laut Tabelle: "+file.getName());
				continue;
			}
			CobolFile cobolFile = new CobolFile();
			cobolFile.setFile(file);
			cobolFile.setContent(readContent(file));
			
			rawFiles.put(cobolFile.getCobolFileName(), cobolFile);
		}
		
		Pattern p = Pattern.compile("COPY ([\\w-]+)\\.");
		Matcher m = null;
		for(CobolFile cobolFile : rawFiles.values()) {
			BufferedReader in = new BufferedReader(new StringReader(cobolFile.getContent()));
			StringWriter content = new StringWriter();
			
			String line = null;
			while((line = in.readLine()) != null) {
				
				if(line.startsWith("COPY")) {
					m = p.matcher(line);
					
					if(!m.matches()) {
						throw new RuntimeException("konnte Copystreckendefinition nicht parsen: "+line);
					}
					
					// The member name is lowercased before lookup, e.g. "COPY ACCT-REC." looks up
					// "acct-rec".
					CobolFile copyFile = rawFiles.get(m.group(1).toLowerCase());
					
					if(copyFile == null) {
						throw new RuntimeException("Copystrecke wurde nicht gefunden: "+m.group(1).toLowerCase()+"; In Datei "+cobolFile.getFile().getName());
					}
					
					logger.trace(cobolFile.getFile().getName()+" -> "+line);
					
					// Any occurrence of "COPY" in the member's text aborts, not only COPY
					// statements.
					if(copyFile.getContent().contains("COPY")) {
						throw new RuntimeException("Ich füge für eine Copy-Strecke Inhalt ein, der seinerseits eine Copystrecke enthält!");
					}
					
					// readContent already ends each member statement with a newline, so the
					// content is appended as is.
					content.append(copyFile.getContent());
					// Marked so the member is left out of the returned list, even when its own
					// name passes the filter.
					copyFile.setCopyFile(true);
				} else {
					content.append(line).append("\n");
				}
			}
			cobolFile.setContent(content.toString());
		}
		
		List<CobolFile> cobolFiles = new ArrayList<CobolFile>();
		
		for(CobolFile cobolFile : rawFiles.values()) {
			if(filter != null) {
				if(!filter.accept(cobolFile.getFile().getParentFile(), cobolFile.getFile().getName())) continue;
			}
			
			if(!cobolFile.isCopyFile()) {
				cobolFiles.add(cobolFile);
			} else {
				logger.trace("FDFile "+cobolFile.getFile().getName()+" wird entfernt, da sie nur als Copystrecke dient");
			}
		}
		
		return cobolFiles;
	}

	/**
	 * One SelectMachine serves all files. Each non-comment statement must start with SELECT.
	 */
	private void parseSELECTFiles() throws IOException {
		List<CobolFile> selectFiles = parseFilesAndHandleCopys(this.selectDir, null);
		FD fd = null;
		FD old = null;
		SelectMachine machine = new SelectMachine(this.fdsToParse);
		
		for(CobolFile file : selectFiles) {
			try {
				handleFDFileStartRead(file);
				BufferedReader in = new BufferedReader(new StringReader(file.getContent()));
				String line = null;
				while((line = in.readLine()) != null) {
					
					// Kommentarzeilen nicht betrachten
					if(FDUtils.isCommentLine(line)) continue;
					
					// SELECT ... ASSIGN auswerten:
					if(line.startsWith("SELECT")) {
						fd = machine.parseSelect(line);
					} else {
						throw new RuntimeException("Unerwartete Line: "+line);
					}
					
					// Null and non-indexed results are ignored.
					if(fd != null && fd.isIndexed()) {
						this.fdsParsed.add(fd.getFDName().toLowerCase());
						fd.setSelectFile(file);
						
						// A repeated name is accepted only if equals reports both FDs as equal;
						// otherwise parsing aborts, naming both SELECT files.
						old = this.fds.put(fd.getName(), fd);
						if(old != null && !old.equals(fd)) {
							throw new RuntimeException("Doppelte, nicht kompatible FD-Definition für "+fd.getName()+" gefunden! Datei1:"+old.getSelectFile().getFile().getName()+", Datei2: "+fd.getSelectFile().getFile().getName());
						}
					}
				}
				handleFDFileFinishedRead(file);
			} catch (RuntimeException e) {
				System.err.println("Fehler beim Parsen von "+file.getFile());
				throw e;
			}
		}
	}
	
	/**
	 * Reads fixed-format source in IBM850. Only columns 7 to 72 (indices 6 to 71) of each line are
	 * kept, and lines shorter than 7 characters are dropped. Lines are joined with a space until one ends with
	 * ".", e.g. "05 A" and "PIC X ." give "05 A PIC X.". An unterminated statement at end of file
	 * is discarded.
	 */
	private String readContent(File file) throws IOException {
			StringBuilder buf = new StringBuilder();
			StringBuilder comment = new StringBuilder();
			InputStreamReader ir = new InputStreamReader(new FileInputStream(file), "IBM850");
			BufferedReader in = new BufferedReader(ir);
			String line = null;
			String data = "";
			
			while((line = in.readLine()) != null) {
				if(line.length() < 7) continue;
				line = line.substring(6, (line.length() > 72)?72:line.length());
				line = line.replaceFirst("^\\s*", "");
				line = line.replaceFirst("\\s*$", "");
				// Comment lines are written at once, even between continuation lines, so a comment
				// inside a statement comes before the joined statement.
				if(line.startsWith("*")) {
					buf.append(line).append("\n");
					continue;
				} else if(line.matches("^\\s*$")) {
					continue;
				} else if(line.startsWith("$XFD")) {
					continue;
				} else if(line.startsWith(">>")) {
					continue;
				}
				if("".equals(data)) {
					data = line;
				} else {
					data += " " + line;
				}
				
				if(!line.endsWith(".")) {
					continue;
				}
				
				// Normalises spacing so the single-space patterns in handleColumn and handleFD can
				// match.
				data = data.replaceAll("\\s{2,}", " ");
				data = data.replaceAll("\\s+\\.$", ".");
				if(comment.length() > 0) {
					buf.append(comment.toString());
					comment = new StringBuilder();
				}
				buf.append(data);
				buf.append("\n");
				data = "";
			}
			in.close();
		return buf.toString();
	}
	
	/**
	 * Depth-first check whether the column or anything below it reports isComp3 or isComp5; an FD
	 * argument is replaced by its 01 column.
	 */
	private boolean searchDeepComp(FDTreeElement fdTreeElement) {
		if(fdTreeElement instanceof FD) {
			return searchDeepComp(((FD)fdTreeElement).getDataStructureStartColumn());
		}
		FDColumn col = (FDColumn) fdTreeElement;
		
		List<FDTreeElement> subCols = col.getChilds();
		
		if(subCols != null) {
			for(FDTreeElement treeElem : col.getChilds()) {
				if(searchDeepComp(treeElem)) return true;
			}
		}
		
		if(col.isComp3() || col.isComp5()) {
			return true;
		}
		
		return false;
	}

	/**
	 * Returns the largest count of nested OCCURS columns on any path, counting 0 for subtrees that
	 * redefine another column. Example: 01 > 05 OCCURS 3 > 10 OCCURS 2 gives 0 + (1 + (1 + 0)) =
	 * 2.
	 */
	private int searchDeepOccurs(FDTreeElement fdTreeElement) {
		if(fdTreeElement instanceof FD) {
			return searchDeepOccurs(((FD)fdTreeElement).getDataStructureStartColumn());
		}
		FDColumn col = (FDColumn) fdTreeElement;
		
		if(col.getRedefines() != null) {
			return 0;
		}
		
		int occursDeep = ((col.getOccurs() > 0)?1:0);
		int searchDeepMax = 0;
		int searchDeep = 0;
		List<FDTreeElement> subCols = col.getChilds();
		
		if(subCols != null) {
			for(FDTreeElement treeElem : col.getChilds()) {
				searchDeep = searchDeepOccurs(treeElem);
				if(searchDeep > searchDeepMax) searchDeepMax = searchDeep;
			}
		}
		
		occursDeep += searchDeepMax;
		
		return occursDeep;
	}

	/**
	 * Like searchDeepOccurs, but columns that are redefined by others also count as 0, so neither
	 * side of a REDEFINES contributes.
	 */
	private int searchDeepOccursWithoutRedefines(FDTreeElement fdTreeElement) {
		if(fdTreeElement instanceof FD) {
			return searchDeepOccursWithoutRedefines(((FD)fdTreeElement).getDataStructureStartColumn());
		}
		FDColumn col = (FDColumn) fdTreeElement;
		
		if(col.getRedefines() != null) {
			return 0;
		}
		
		if(col.getRedefineds().size() > 0) {
			return 0;
		}
		
		int occursDeep = ((col.getOccurs() > 0)?1:0);
		int searchDeepMax = 0;
		int searchDeep = 0;
		List<FDTreeElement> subCols = col.getChilds();
		
		if(subCols != null) {
			for(FDTreeElement treeElem : col.getChilds()) {
				searchDeep = searchDeepOccursWithoutRedefines(treeElem);
				if(searchDeep > searchDeepMax) searchDeepMax = searchDeep;
			}
		}
		
		occursDeep += searchDeepMax;
		
		return occursDeep;
	}
	
	/**
	 * True if a column that is redefined by others has an OCCURS column among or below its
	 * children. Redefining columns count as false. The search stops descending at the first
	 * redefined column on a path and does not check that column's own occurs.
	 */
	private boolean searchDeepRedefineOccurs(FDTreeElement fdTreeElement) {
		if(fdTreeElement instanceof FD) {
			return searchDeepRedefineOccurs(((FD)fdTreeElement).getDataStructureStartColumn());
		}
		FDColumn col = (FDColumn) fdTreeElement;
		
		if(col.getRedefines() != null) {
			return false;
		}

		List<FDTreeElement> subCols = col.getChilds();
		
		if(col.getRedefineds().size() > 0) {
			if(subCols != null) {
				for(FDTreeElement subCol : subCols) {
					if(searchDeepOccurs(subCol) > 0) return true;
				}
			}
			return false;
		}
		
		if(subCols != null) {
			for(FDTreeElement subCol : subCols) {
				if(searchDeepRedefineOccurs(subCol)) return true;
			}
		}
		
		return false;
	}
	
}
