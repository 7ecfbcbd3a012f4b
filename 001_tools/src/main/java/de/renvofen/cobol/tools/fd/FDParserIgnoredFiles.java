/*
 * Supplies a fixed set of source file names that the FD parsing code can test against in order to
 * skip those files. The class cannot be instantiated, and its only entry point is a static factory
 * that builds the set anew on every call.
 */
package de.renvofen.cobol.tools.fd;

import java.util.HashSet;
import java.util.Set;

public final class FDParserIgnoredFiles {

	private FDParserIgnoredFiles() {
	}
	
	/**
	 * Returns a new mutable HashSet on each call, so a caller may add or remove names without
	 * affecting other callers. Callers that test many names should keep the result rather than
	 * rebuild the set for each file.
	 */
	public static Set<String> create() {
		Set<String> ignoredFiles = new HashSet<>();
		// Entries are compared by exact, case-sensitive string equality through HashSet.contains.
		// A lookup must therefore use the bare file name with the same spelling and extension;
		// "F-BENUF7.CBL" or a full path would not match.
		ignoredFiles.add("f-benuf7.cbl");
		ignoredFiles.add("f-pctlf7.cbl");
		ignoredFiles.add("f-ppmof7.cbl");
		ignoredFiles.add("s-pctlf7.cbl");
		ignoredFiles.add("s-ppmof7.cbl");
		ignoredFiles.add("f-aadfr7.cbl");
		ignoredFiles.add("f-addfr7.cbl");
		ignoredFiles.add("f-adr2r7.cbl");
		ignoredFiles.add("f-abstr7.cbl");
		ignoredFiles.add("f-adsur7.cbl");
		ignoredFiles.add("f-buchv8.cbl");
		ignoredFiles.add("f-buixr7.cbl");
		ignoredFiles.add("f-bumar7.cbl");
		ignoredFiles.add("f-bvmar7.cbl");
		ignoredFiles.add("f-bwawr7.cbl");
		ignoredFiles.add("f-dater7.cbl");
		ignoredFiles.add("f-fbprr7.cbl");
		ignoredFiles.add("f-firmrn.cbl");
		ignoredFiles.add("f-fobar7.cbl");
		ignoredFiles.add("f-hadrs7.cbl");
		ignoredFiles.add("f-ktrar7.cbl");
		ignoredFiles.add("f-lrfrr7.cbl");
		ignoredFiles.add("f-magar7.cbl");
		ignoredFiles.add("f-mater7.cbl");
		ignoredFiles.add("f-mmcmr7.cbl");
		ignoredFiles.add("f-ngser7.cbl");
		ignoredFiles.add("f-pwser7.cbl");
		ignoredFiles.add("f-rechr7.cbl");
		ignoredFiles.add("f-refor7.cbl");
		ignoredFiles.add("f-rek2r7.cbl");
		ignoredFiles.add("f-rgamr7.cbl");
		ignoredFiles.add("f-sdkneu.cbl");
		ignoredFiles.add("f-seatas.cbl");
		ignoredFiles.add("f-serir7.cbl");
		ignoredFiles.add("f-skeyr7.cbl");
		ignoredFiles.add("f-vwgar7.cbl");
		ignoredFiles.add("f-zwbur7.cbl");
		ignoredFiles.add("f-extrr7.cbl");
		ignoredFiles.add("f-skodaw-dbf.cbl");
		ignoredFiles.add("f-teilr7.neucbl");
		ignoredFiles.add("fextrr7.cbl");
		ignoredFiles.add("s-buixr7.cbl");
		ignoredFiles.add("s-bumar7.cbl");
		ignoredFiles.add("s-bvmar7.cbl");
		ignoredFiles.add("s-bwawr7.cbl");
		ignoredFiles.add("s-fbprr7.cbl");
		ignoredFiles.add("s-fobar7.cbl");
		ignoredFiles.add("s-ktrar7.cbl");
		ignoredFiles.add("s-lrfrr7.cbl");
		ignoredFiles.add("s-magar7.cbl");
		ignoredFiles.add("s-mater7.cbl");
		ignoredFiles.add("s-mmcmr7.cbl");
		ignoredFiles.add("s-pwser7.cbl");
		ignoredFiles.add("s-rgamr7.cbl");
		ignoredFiles.add("s-sdkneu.cbl");
		ignoredFiles.add("s-seatas.cbl");
		ignoredFiles.add("s-serir7.cbl");
		ignoredFiles.add("s-skeyr7.cbl");
		ignoredFiles.add("s-vwgar7.cbl");
		ignoredFiles.add("s-extrr7.cbl");
		ignoredFiles.add("s-skodaw-dbf.cbl");
		ignoredFiles.add("sextrr7.cbl");
		
		return ignoredFiles;
	}
}
