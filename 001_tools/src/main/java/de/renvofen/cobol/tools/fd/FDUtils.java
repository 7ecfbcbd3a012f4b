/*
 * Static helpers over a tree of FDColumn nodes. They flatten a subtree into key columns or into
 * all of its leaves, and they detect COMP-3 or COMP-5 fields. They also flag redefined groups
 * whose overlays hold such fields, so that those groups are stored as byte buffers.
 */
package de.renvofen.cobol.tools.fd;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

public class FDUtils {
	
	
	public static boolean isCommentLine(String line) {
		return line != null &&
			   line.startsWith("*");
	}

	/**
	 * Stops at any node that other columns redefine and returns that node whole. It skips children
	 * that themselves redefine another column, and it treats null children as marking a leaf.
	 */
	public static List<FDColumn> getFlatSubtreeForKeyCols(FDColumn elem) {

		List<FDColumn> list = new ArrayList<>();

		if (elem.getChilds() == null ||
			elem.getRedefineds().size() > 0) {
			list.add(elem);
		
		} else {
			for (FDTreeElement e : elem.getChilds()) {
				FDColumn fDcolumnChild = (FDColumn) e;
				if (fDcolumnChild.getRedefines() != null) {
					continue; // REDEFINES-Elemente werden übersprungen
				}
				list.addAll(getFlatSubtreeForKeyCols(fDcolumnChild));
			}
		}

		return list;
	}

	/**
	 * Checks the leaves of every redefining column, plus this column's own subtree when it has
	 * children. A leaf without redefinitions gives an empty list, so the result is false.
	 */
	public static boolean packedFieldInRelatedColumns(FDColumn col) {

		List<FDColumn> colsToCheck = new ArrayList<>();

		if (col.isRedefined()) {
			for (FDColumn elem : col.getRedefineds()) {
				colsToCheck.addAll(getFullFlatSubtreeForKeyCol(elem));
			}
		}

		if (!col.isLeaf()) {
			colsToCheck.addAll(getFullFlatSubtreeForKeyCol(col));
		}

		for (FDColumn fdColumn : colsToCheck) {
			if (fdColumn.isComp3() || fdColumn.isComp5()) {
				return true;
			}
		}

		return false;
	}
	
	/**
	 * Sammelt rekursiv alle Blätter des Teilbaums.
	 */
	public static List<FDColumn> getFullFlatSubtreeForKeyCol(FDColumn elem) {
		// Unlike getFlatSubtreeForKeyCols, this includes REDEFINES children and descends into
		// redefined nodes.
		List<FDColumn> list = new ArrayList<>();
		if (elem.isLeaf()) {
			list.add(elem);
		} else {
			for (FDTreeElement e : elem.getChilds()) {
				list.addAll(getFullFlatSubtreeForKeyCol((FDColumn) e));
			}
		}
		return list;
	}
	
	/**
	 * Walks breadth-first from the data structure start column. A redefined node and one of its
	 * redefining columns get their whole subtrees flagged once that column already holds a
	 * byte-buffer mark or contains a COMP-3/COMP-5 leaf. The children of redefined nodes are not
	 * queued.
	 */
	public static void markFieldsToBePacked(FD fd) {
		FDColumn root = fd.getDataStructureStartColumn();
		
		Queue<FDTreeElement> queue = new ConcurrentLinkedQueue<>();
		Set<FDColumn> byteBufferCols = new HashSet<>();
		Set<FDColumn> checkedRedefineds = new HashSet<>();
		
		queue.add(root);
		
		FDTreeElement elem = null;
		FDColumn c = null;
		
		while((elem = queue.poll()) != null) {
			c = (FDColumn) elem;
			if (c.isRedefined()) {
				for (FDColumn r : c.getRedefineds()) {
					if (byteBufferCols.contains(r)) {
						markAllColsAsByteCol(c);
						break;
					} else if (!checkedRedefineds.contains(r)) {
						if (subTreeContainsCompField(r)) {
							markAllColsAsByteCol(r);
							markAllColsAsByteCol(c);
							byteBufferCols.add(r);
							break;
						}
					}
				}
				if (c.isNeedToSaveAsByteBuffer()) {
					byteBufferCols.add(c);
				}
			} else {
				if (!c.isLeaf()) {
					queue.addAll(c.getChilds());
				}
			}
		}
	}

	private static void markAllColsAsByteCol(FDColumn col) {
		col.setNeedToSaveAsByteBuffer(true);
		if (!col.isLeaf()) {
			for (FDTreeElement child : col.getChilds()) {
				markAllColsAsByteCol((FDColumn) child);
			}
		}
	}
	
	private static boolean subTreeContainsCompField(FDColumn col) {
		if (col.isLeaf()) {
			return col.isComp3() || col.isComp5();
		} else {
			for (FDTreeElement child : col.getChilds()) {
				if (subTreeContainsCompField((FDColumn) child)) {
					return true;
				}
			}
		}
		return false;
	}

}
