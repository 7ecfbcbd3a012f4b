package de.renvofen.cobol.tools.fd;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Steht für die Columns innerhalb einer FD. Ganz gleich ob als Dataitem einer SelectStruktur
 * oder als Level-Knoten in der Baumstruktur.
 * <br>
 * Alle Level-Knoten besitzen eine Hirarchie-ID, können aber keinen Datentyp zugeordnet haben.
 * Sie können zusätzlich einen Namen besitzen, wenn es eine benannte Gruppe ist.
 * Level-Knoten besitzen Sub-Spalten.
 * <br>
 * Columns sind zwar selbst ein Level-Knoten, können aber auch ganz normale Literal-Columns sein.
 * In diesem Falle besitzen Sie einen Datentypen.
 * </p>
 */
public class FDColumn implements FDTreeElement {
    /**
     * Only leaf columns get a data type; group nodes keep null, and logicTest rejects a column
     * that has both sub-columns and a data type.
     */
    public enum FDColumnDataType {
        String, Numeric, Decimal
    }

    /**
     * Set only from "VALUE SPACES" or "VALUE ZERO". A quoted VALUE goes to defaultValue instead,
     * so parsing fills at most one of the two.
     */
    public enum DefaultValueFiller {
        Spaces, Zero
    }

    /**
     * Logger
     */
    private static final Logger logger = LoggerFactory.getLogger(FDColumn.class);

    // <editor-fold desc="Private static final Pattern">
    private static final Pattern PATTERN_CHARS = Pattern.compile("X+");

    /**
     * The count in parentheses becomes the length, e.g. "X(12)" gives 12. The whole string must
     * match, so blanks inside the parentheses are removed first in setOriginalDataType.
     */
    private static final Pattern PATTERN_CHARS_MULTIPLIES = Pattern.compile("X\\((\\d+)\\)");

    /**
     * Each Z or 9 counts as one digit, e.g. "ZZ99" gives length 4.
     */
    private static final Pattern PATTERN_NUMBERS = Pattern.compile("[Z9]+");

    /**
     * Only one symbol may stand before the count; "Z9(3)" matches neither number pattern.
     */
    private static final Pattern PATTERN_NUMBERS_MULTIPLIES = Pattern.compile("[Z9]\\((\\d+)\\)");

    /**
     * Digit runs on both sides of V or a comma. "999V99" gives precision 3 and scale 2, stored as
     * length 5.
     */
    private static final Pattern PATTERN_DECIMAL = Pattern.compile("(?<PRECISION>9+)[V,](?<SCALE>9+)");

    /**
     * The repeat count applies to the integer part only; "9(7)V99" gives length 9 and scale 2.
     */
    private static final Pattern PATTERN_DECIMAL_MULTIPLIES = Pattern.compile("9\\((?<PRECISION>\\d+)\\)V(?<SCALE>9+)");

    /**
     * Both parts are given as counts; "9(5)V9(3)" gives length 8 and scale 3.
     */
    private static final Pattern PATTERN_DECIMAL_DUAL_MULTIPLIES = Pattern
            .compile("9\\((?<PRECISION>\\d+)\\)V9\\((?<SCALE>\\d+)\\)");

    /**
     * Only double-quoted literals match. The greedy group keeps inner quotes, e.g. VALUE "A"B"
     * yields A"B.
     */
    private static final Pattern PATTERN_DEFAULT_VALUE = Pattern.compile("VALUE \"(?<DEFAULT>.*)\"");
    // </editor-fold>

    /**
     * Hierarchie-Stufe (Level) dieser Column
     */
    private int hierarchy;

    /**
     * Name dieser Column, oder null wenn es eine pur Darstellende Column ist
     */
    private String name;

    /**
     * Das ursprünglich angegebene Dataformat mit weiteren Compiler-Optionen
     */
    private String originalDataType;

    /**
     * Entspricht dem Datentyp, welchen diese Spalte tatsächlich beinhaltet
     */
    private FDColumnDataType dataType;

    /**
     * Länge der Column, <br>
     * oder bei C/X Felder die Anzahl der gespeicherten Zeichen <br>
     * Wes wird automatisch nach Parsen des Datentyps gefüllt
     */
    private int dataTypeLength;

    /**
     * Gibt an wo diese Spalte ihre Daten herbekommt.
     * Sobald die Parent-Columns gefüllt wurden, entspricht es der Summe der vorkommenden Parents
     */
    private int dataOffset = -1;

    /**
     * Scale von Dezimalzahlen, ansonsten 0
     */
    private int scale = 0;

    /**
     * Gibt an wie häufig ich diese Bereich in der Datenstruktur besitze
     */
    private int occurs;

    /**
     * Gibt an, wenn es eine variable Occurs ist, dass es von einem vorherstehenden Feld abhängt
     */
    private FDTreeElement occursDependingFieldName;

    /**
     * Packed storage; this changes the byte length in getDataTypeLength and
     * getTreeColumnRecordLength.
     */
    private boolean comp3;

    /**
     * Binary storage; logicTest and getTreeColumnRecordLength reject more than 18 digits.
     */
    private boolean comp5;

    /**
     * True when the PIC string had no leading S. parseDataType sets it for every type, X fields
     * included.
     */
    private boolean unsinged;

    /**
     * Spalten, welche diese Spalte redefinieren
     */
    private List<FDColumn> redefinedColumns = new ArrayList<>();

    /**
     * Ist ein Default-Wert für die Datenspalte angegeben worden
     */
    private String defaultValue;

    /**
     * Ist ein Default-Wert-Füller für die Datenspalte angegeben worden
     */
    private DefaultValueFiller defaultValueFiller;

    /**
     * Dieses Feld ist ein Redefin einer anderen Spalte
     */
    private FDColumn redefines;

    /**
     * Parent element of this FDColumn
     */
    private FDTreeElement parent;

    /**
     * Alle tiefereliegenden Sub-Columns von dieser
     */
    private List<FDColumn> subColumns = new ArrayList<>();

    /**
     * Kommentare zu diesem Feld
     */
    private List<String> comments;

    /**
     * Kennzeichen, ob das Feld als ByteBuffer gespeichert werden muss
     */
    private boolean needToSaveAsByteBuffer;

    /**
     * Create a new FD Column, with parenttree and depth
     *
     * @param parent
     * @param hirarchy
     * @param name
     */
    public FDColumn(final FDColumn parent, final int hirarchy, final String name) {
        this.parent = parent;
        this.hierarchy = hirarchy;
        this.name = name;
    }

    /**
     * Helper-Constructor ...
     *
     * @param hirarchy
     */
    public FDColumn(int hirarchy) {
        // Leaves parent and name null. A parent must be set, e.g. via addSubColumn, before
        // getDataOffset, getRoot or searchTreeFull, which dereference it.
        this.hierarchy = hirarchy;
    }

    /**
     * Add a logic or user comment to this FDColumns
     *
     * @param comment
     */
    public void addComment(String comment) {
        // The list is created lazily, so getComments returns null, not an empty list, until a
        // comment is added.
        if (this.comments == null) {
            this.comments = new ArrayList<>();
        }
        this.comments.add(comment);
    }

    /**
     * Hint another FDColumns who redefines this here
     *
     * @param redefined
     */
    public void addRedefined(FDColumn redefined) {
        // Back-link only; setRedefines sets both directions.
        this.redefinedColumns.add(redefined);
    }

    /**
     * Add a new SubColumn down the Tree
     *
     * @param node
     */
    public void addSubColumn(FDColumn node) {
        this.subColumns.add(node);
        // getDataOffset, getRoot and searchTreeFull walk upward over this parent link.
        node.setParent(this);
    }

    /**
     * <p>
     * Sucht anhand des Namens rekursiv nach einer FDColumn in diesem Knoten und seinen
     * Sub-Columns.
     * </p>
     * 
     * @param colName Name der gesuchten FDColumn
     * @return {@link FDColumn} welche angefordert wurde, oder null wenn nicht gefunden
     */
    public FDColumn findColumn(String colName) {
        // Every visited column needs a name; a null name throws NullPointerException.
        if (this.name.equals(colName)) {
            return this;
        }

        FDColumn findCol = null;
        // Depth-first, pre-order: with duplicate names the first one found, top-most and
        // left-most, wins.
        for (FDColumn col : this.subColumns) {
            findCol = col.findColumn(colName);
            if (findCol != null) {
                return findCol;
            }
        }

        return null;
    }

    /**
     * Returns the next sub columns of the FDTree with the {@link List} of {@link FDTreeElement}
     * 
     * @return
     */
    @Override
    public List<FDTreeElement> getChilds() {
        // Leaves return null rather than an empty list, so callers must check for null. The list
        // is fresh on each call, so changing it leaves subColumns untouched.
        if (this.subColumns.size() == 0) {
            return null;
        }
        List<FDTreeElement> copyOf = new ArrayList<>();
        for (FDColumn col : this.subColumns) {
            copyOf.add(col);
        }
        return copyOf;
    }

    /**
     * @return Returns all Comments of this FDColumn of any
     */
    public List<String> getComments() {
        return this.comments;
    }

    /**
     * Returns the bottom-up Offset of ADTA-Offset of this Data within the parent Records.
     * Here reflects a possible offset followed for <code>REDEFINES</code> fields.
     * 
     * @return Returned the possible Offset to get INTO the Data of this FDColumn
     */
    @Override
    public int getDataOffset() {
        // -1 means not yet computed. The result is cached, so later changes to sibling lengths are
        // not reflected.
        if (dataOffset == -1) {
            if (this.redefines != null) {
                // A REDEFINES column overlays the bytes of its target and takes that offset; this
                // path is not cached.
                return this.redefines.getDataOffset();
            }

            // Offset is the parent's offset plus the lengths of all earlier siblings. Example:
            // parent at 10, earlier siblings of 4 and 6 bytes, result 20.
            this.dataOffset = this.parent.getDataOffset();

            for (FDTreeElement parentChild : this.parent.getChilds()) {
                if (parentChild == this) {
                    break;
                }
                // Siblings that redefine another share its bytes and must not advance the offset.
                // The others count with all OCCURS repetitions (spanOccurs true).
                if (!parentChild.redefinesOther()) {
                    dataOffset += parentChild.getTreeColumnRecordLength(true);
                }
            }
        }
        return this.dataOffset;
    }

    /**
     * Returns the data type ... if any (else <code>null</code> will be returned ...
     * 
     * @return
     */
    public FDColumnDataType getDataType() {
        return this.dataType;
    }

    /**
     * @return Returns the real data-size needed for implementation.
     *         This can depend on COMP-3 or COMP-5 .
     */
    public int getDataTypeLength() {
        // Byte size of one occurrence; OCCURS is not applied here.
        if (!this.comp3 && !this.comp5) {
            return this.dataTypeLength;
        }
        else if (this.comp3) {
            // One nibble per digit plus a sign nibble, rounded up: 5 digits give ceil(6/2) = 3
            // bytes, 4 digits give ceil(5/2) = 3 bytes.
            int length = this.dataTypeLength + 1;
            return (int) Math.ceil(length / 2.0);
        }
        else {
            // Up to 4 digits take 2 bytes, up to 9 take 4, more take 8 (as in getTreeColumnRecordLength).
            if (this.dataTypeLength <= 4) {
                return 2;
            }
            else if (this.dataTypeLength <= 9) {
                return 4;
            }
            else {
                return 8;
            }
        }
    }

    /**
     * @return Returns the default value of the field declaration or null
     */
    public String getDefaultValue() {
        return defaultValue;
    }

    /**
     * @return Returns the {@link DefaultValueFiller} enumeration of this field if given
     *         else null will be returned
     */
    public DefaultValueFiller getDefaultValueFiller() {
        return defaultValueFiller;
    }

    /**
     * <p>
     * Wenn es sich um ein Literal-Feld handelt, ist es die Länge der Daten
     * <br>
     * Bei Decimal Feldern, ist es die Precision + Scale
     * <br>
     * 
     * @return Property getter for the field length
     */
    public int getFieldLength() {
        // Digit or character count as parsed, without the COMP-3/COMP-5 conversion done by
        // getDataTypeLength; for 9(5)V99 it is 7.
        return this.dataTypeLength;
    }

    /**
     * Property getter for hierarchy data item
     * 
     * @return
     */
    public int getHierarchy() {
        return hierarchy;
    }

    /**
     * Property getter for name data item
     * 
     * @return
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * @return Property getter for occurs data item
     */
    public int getOccurs() {
        return this.occurs;
    }

    /**
     * @return Returns the {@link FDColumn} of the depending variable of any, or
     *         <code>null</code> if no {@link #occurs} where set
     */
    public FDTreeElement getOccursDependingFieldName() {
        return this.occursDependingFieldName;
    }

    /**
     * @return {@link #originalDataType}
     */
    public String getOriginalDataType() {
        return this.originalDataType;
    }

    /**
     * @return Property getter for parent data item
     */
    @Override
    public FDTreeElement getParent() {
        return parent;
    }

    public List<FDColumn> getRedefineds() {
        return redefinedColumns;
    }

    /**
     * @return Returns the column which this column REDEFINEs, or null
     */
    public FDColumn getRedefines() {
        return this.redefines;
    }

    /**
     * Returns the create redefines column from this column bottom up
     * 
     * @return
     */
    public FDColumn getRedefinesDeep() {
        if (this.redefines != null) {
            return this.redefines;
        }
        else if (this.parent instanceof FDColumn) {
            // Returns the nearest REDEFINES target on the way up, not the outermost one.
            return ((FDColumn) this.parent).getRedefinesDeep();
        }
        else {
            return null;
        }
    }

    /**
     * Returns the Root element of this tree
     */
    @Override
    public FDTreeElement getRoot() {
        // Recurses through parents; a column without a parent throws NullPointerException.
        return parent.getRoot();
    }

    /**
     * If this field is a decimal ({@link #dataType}=={@link FDColumnDataType#Decimal}), the
     * parameter contains the size of the fractions.
     * else 0 will be returned. <br>
     * If it is an <code>X</code> literal size, the entry will be 0.
     * 
     * @return Property getter for scale data item
     */
    public int getScale() {
        return scale;
    }

    /**
     * Returns die Zähler aller Literal-Spalten von diesen Spaltenknoten nach unten
     * rekursiv.
     * 
     * @param spanOccurs
     * @return
     */
    @Override
    public int getTreeColumnCount(final boolean spanOccurs) {
        int count = 0;
        if (this.redefines != null) { // Redefines werden nicht gezählt
            return count;
        }

        if (this.subColumns.size() == 0) { // Ich bin ein Blatt
            count = 1;
            // occurs 0 means no OCCURS clause. With spanOccurs each repetition counts, e.g. a leaf
            // with OCCURS 3 counts 3.
            if (this.occurs > 0 && spanOccurs) {
                count *= this.occurs;
            }
        }
        else {
            for (FDColumn col : this.subColumns) {
                count += col.getTreeColumnCount(spanOccurs);
            }

            // Repetition of a group multiplies its whole subtree: 2 leaves under OCCURS 5 count
            // 10.
            if (this.occurs > 0 && spanOccurs) {
                count *= this.occurs;
            }
        }

        return count;
    }

    /**
     * Ermittelte die Länge in Dateiabbild
     */
    @Override
    public int getTreeColumnRecordLength(final boolean spanOccurs) {
        int length = 0;

        // Bei Redefine-Columns wird mit dem selben Puffer gearbeitet -> also dataLength=0
        if (this.redefines != null) {
            return length;
        }

        if (this.subColumns.size() == 0) { // Wir sind ein Blatt
            length = this.dataTypeLength;

            if (this.comp3) {
                // For 7 digits: 7/2 + 1 = 4 bytes, the same as ceil((7+1)/2) in getDataTypeLength.
                length = (length / 2) + 1; // Runden ist verboten ... muss so sein bzgl. des COMP-3
                // Formates
            }
            else if (this.comp5) {
                // http://pic.dhe.ibm.com/infocenter/ratdevz/v7r5/index.jsp?topic=%2Fcom.ibm.etools.cbl.win.doc%2Ftopics%2Fcpari09.htm
                if (length >= 1 && length <= 4) {
                    // 1 to 4 digits take 2 bytes, 5 to 9 take 4, 10 to 18 take 8. Anything else,
                    // including length 0, throws.
                    length = 2;
                }
                else if (length >= 5 && length <= 9) {
                    length = 4;
                }
                else if (length >= 10 && length <= 18) {
                    length = 8;
                }
                else {
                    throw new RuntimeException("Keine unterstützte Datenfeldlänge für ein COMP-5 Feld");
                }
            }

            if (this.occurs > 0 && spanOccurs) {
                // E.g. PIC X(10) OCCURS 3 spans 30 bytes.
                length = length * this.occurs;
            }
        }
        else {
            for (FDColumn col : this.subColumns) {
                length += col.getTreeColumnRecordLength(spanOccurs);
            }
            if (this.occurs > 0 && spanOccurs) {
                // A group spans the sum of its children times its repetitions.
                length = length * this.occurs;
            }
        }

        return length;
    }

    /**
     * @return {@link #comp3}
     */
    public boolean isComp3() {
        return this.comp3;
    }

    /**
     * @return {@link #comp5}
     */
    public boolean isComp5() {
        return this.comp5;
    }

    /**
     * @return Returned weather or not this FDColumn has no SubColumns
     */
    @Override
    public boolean isLeaf() {
        return this.subColumns.size() == 0;
    }

    /**
     * Returns <code>true</code> if the field needs to be saved as a byte buffer.
     */
    public boolean isNeedToSaveAsByteBuffer() {
        return this.needToSaveAsByteBuffer;
    }

    /**
     * Returns weather or not this {@link FDColumn} has been redefined of another othe column
     * 
     * @return
     */
    @Override
    public boolean isRedefined() {
        return this.redefinedColumns.size() > 0;
    }

    /**
     * Returns weather or not this {@link FDColumn} or any parent element has been redefined
     * by another column
     * 
     * @return
     */
    @Override
    public boolean isRedefinedBottomUp() {
        if (this.redefinedColumns.size() > 0) {
            return true;
        }
        // Delegates upward unconditionally; the parent must be set, and the chain ends in the
        // parent's own implementation.
        return this.parent.isRedefinedBottomUp();
    }

    /**
     * @return Returned deep bottom up flag to decide if anywhere above my hierarchy the field where
     *         redefinied
     */
    public boolean isRedefinedDeep() {
        if (this.redefinedColumns.size() > 0) {
            return true;
        }
        else if (this.parent instanceof FDColumn) {
            // Unlike isRedefinedBottomUp, this returns false at the first parent that is not an
            // FDColumn instead of delegating.
            return ((FDColumn) this.parent).isRedefinedDeep();
        }
        else {
            return false;
        }
    }

    /**
     * Returns weather or not this {@link FDColumn} REDEFINED another othe column
     * 
     * @return
     */
    @Override
    public boolean isRedefinesBottomUp() {
        if (this.redefines != null) {
            return true;
        }
        // Delegates upward unconditionally, like isRedefinedBottomUp.
        return this.parent.isRedefinesBottomUp();
    }

    /**
     * @return Property getter for unsinged data item
     */
    public boolean isUnsinged() {
        return unsinged;
    }

    /**
     * Kontrollmöglichkeit der logischen Konsistenz
     * 
     * @param topDown
     * @throws LogicTestException
     */
    @Override
    public void logicTest(final boolean topDown) throws LogicTestException {
        // Teste auf den Parent-Knoten
        if (this.parent instanceof FD && this.hierarchy != 1) {
            // Only level-1 columns may sit directly under the FD.
            throw new LogicTestException(
                    "Das Vaterelement ist die FD-Definition, aber Hierarchy != 1 bedeutet es müsste einen FDColumn sein: " + this);
        }

        /*
         * Pflichtfelder
         * -----------------------------------
         */
        // Diese Column besitzt keinen Namen?
        if (this.name == null || "".equals(this.name)) {
            throw new LogicTestException("Diese Column besitzt keinen Namen: " + this);
        }
        else if (this.subColumns.size() > 0 && this.dataType != null) {
            // Checked only when a name is present, because of the else-if chain.
            throw new LogicTestException("Diese Column besitzt Nachkommen UND eine Spaltendefinition?: " + this);
        }

        /*
         * Datentyp
         * -----------------------------------
         */
        if (this.dataType == null && (this.defaultValue != null || this.defaultValueFiller != null)) {
            // Default values come only from parsing a PIC clause, so they need a data type.
            throw new LogicTestException("Es gibt keinen Datentypen, aber ein DefaultWert wurde angegeben: " + this);
        }

        // Wurde was für Occurs angegeben?
        if (this.occursDependingFieldName != null && this.occurs == 0) {
            throw new LogicTestException(
                    "Wenn occursDependingFieldName angegeben wurde, muss auch ein occurs != 0 gesetzt sein: "
                    + this);
        }

        /*
         * Occurs
         * -----------------------------------
         */
        // Ist nie Sinnvoll
        if (this.occurs == 1) {
            // 0 means no OCCURS; 1 is rejected.
            throw new LogicTestException("Occurs == 1? " + this);
        }
        else if (this.occurs > 0 && this.redefinedColumns.size() > 0) {
            // A column with OCCURS may not be the target of a REDEFINES.
            throw new LogicTestException(
                    "Diese Spalte wird mit einem Occurs angegeben, wird aber von einer anderen Spalte redefiniert?"
                    + this);
        }

        /*
         * Datentyp-Länge
         * ------------------------------
         */
        // Wurde bei einer Spalte - welche ein Datentyp besitzt - die Länge definiert?
        if (this.dataType != null && this.dataTypeLength == 0) {
            throw new LogicTestException(
                    "Wurde ein datentyp angegeben, muss auch eine dataTypeLength gefüllt sein: " + this);
        }
        else if (this.dataType == FDColumnDataType.Decimal && this.scale == 0) {
            // "9(5)V9(0)" parses with scale 0 and is rejected here.
            throw new LogicTestException("Bei einer Dezimalzahl muss auch ein Scale angegeben werden: " + this);
        }
        // COMP-5 Test auf Max 18 Feldlänge
        if (this.comp5 && this.dataTypeLength > 18) {
            // Same limit that makes getTreeColumnRecordLength throw for COMP-5 fields.
            throw new LogicTestException(
                    "COMP-5 Felder werden Maximal bis zu einer Feldlänge von 18 unterstützt. Siehe http://pic.dhe.ibm.com/infocenter/ratdevz/v7r5/index.jsp?topic=%2Fcom.ibm.etools.cbl.win.doc%2Ftopics%2Fcpari09.htm");
        }

        /*
         * WeiterGehe nach unten (auch optional)
         * -------------------------------------
         */
        if (topDown) {
            // Sub-columns are checked only when topDown is set; otherwise only this node is
            // checked.
            for (FDColumn col : subColumns) {
                col.logicTest(topDown);
            }
        }
    }

    @Override
    public boolean redefinesOther() {
        return this.redefines != null;
    }

    /**
     * Returns weather or not this element directly or any parent element redefines another element
     * 
     * @return
     */
    public boolean redefinesOtherDeep() {
        if (this.redefines != null) {
            return true;
        }
        else if (this.parent instanceof FDColumn) {
            return ((FDColumn) this.parent).redefinesOtherDeep();
        }
        else {
            return false;
        }
    }

    /**
     * Suchen nach einem Node in der gesamten Treestruktur, die Suche wird an den Parent
     * delegiert.
     * 
     * @param nodeName
     * @return
     */
    @Override
    public FDTreeElement searchTreeFull(final String nodeName) {
        // Goes up to the root, so the search covers the whole structure, not only this subtree.
        return this.parent.searchTreeFull(nodeName);
    }

    @Override
    public FDTreeElement searchTreeTopDown(final String nodeName) {
        // Same depth-first, first-match order as findColumn; a null name on any visited column
        // throws.
        if (this.name.equals(nodeName)) {
            return this;
        }

        FDTreeElement searchNode = null;
        for (FDColumn col : this.subColumns) {
            searchNode = col.searchTreeTopDown(nodeName);
            if (searchNode != null) {
                return searchNode;
            }
        }

        return null;
    }

    /**
     * Setter for name
     * 
     * @param name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Setter for needToSaveAsByteBuffer
     */
    public void setNeedToSaveAsByteBuffer(boolean needToSaveAsByteBuffer) {
        this.needToSaveAsByteBuffer = needToSaveAsByteBuffer;
    }

    /**
     * Setter for occurs
     * 
     * @param occurs
     */
    public void setOccurs(int occurs) {
        this.occurs = occurs;
    }

    /**
     * Setter for OCCURS <b>TIMES DEPENDS</b> ON
     * <br>
     * This Methode will search directly over the Tree for this field depending
     * 
     * @param occursDependingFieldName
     */
    public void setOccursDependingFieldName(String occursDependingFieldName) {
        // Resolved immediately. The referenced field must already be in the tree and this column
        // must already have a parent; an unknown name throws.
        FDTreeElement elem = this.searchTreeFull(occursDependingFieldName);
        if (elem == null) {
            throw new RuntimeException(
                    "Der Name für den Node '" + occursDependingFieldName + "' konnte nicht aufgelöst werden");
        }
        this.occursDependingFieldName = elem;
    }

    /**
     * This Method will trim all space character to a standard format
     *
     * @param dataType
     */
    public void setOriginalDataType(String dataType) {
        // Removes blanks inside parentheses so the anchored patterns match, e.g. "X( 10 )" becomes
        // "X(10)". An unsupported PIC throws after originalDataType is already set.
        dataType = dataType.replaceAll("\\( +", "(");
        dataType = dataType.replaceAll(" +\\)", ")");
        this.originalDataType = dataType;
        this.parseDataType();
    }

    /**
     * Setter for parent
     * 
     * @param parent
     */
    public void setParent(FDTreeElement parent) {
        this.parent = parent;
    }

    /**
     * This column will redefine the column specified in this parameter
     * 
     * @param redefines
     */
    public void setRedefines(FDColumn redefines) {
        this.redefines = redefines;
        // Also registers this column on the target; the argument must not be null.
        redefines.addRedefined(this);
    }

    /**
     * Setter for subNodes
     * 
     * @param nodes
     */
    public void setSubColumns(List<FDColumn> nodes) {
        // Unlike addSubColumn, this sets no parent on the nodes, and it keeps the given list
        // itself.
        this.subColumns = nodes;
    }

    /**
     * Simple ToString method
     * 
     * @return
     */
    @Override
    public String toString() {
        return this.toString(true);
    }

    /**
     * Simple ToString method
     * 
     * @param indent
     * @return
     */
    public String toString(final boolean indent) {
        StringBuilder b = new StringBuilder();

        String prefix = "";
        if (indent) {
            // Three blanks per level above 1, e.g. level 5 gets 12 blanks.
            for (int i = 1; i < hierarchy; i++) {
                prefix += "   ";
            }
        }

        b.append(prefix);
        // Level printed with two digits, e.g. 5 as "05".
        b.append(MessageFormat.format("{0,number,00} {1}", this.hierarchy, this.name));

        // Redefines ....
        if (this.redefines != null) {
            b.append(" REDEFINES " + this.redefines.getName());
        }

        // Occurs ....
        if (this.occurs != 0) {
            b.append(" OCCURS " + occurs);
        }

        // Datentyp ....
        if (this.dataType != null) {
            b.append(" PIC ");

            if (this.dataType == FDColumnDataType.String) { // Variante String
                b.append("X");
                if (this.dataTypeLength > 1) {
                    b.append("(").append(this.dataTypeLength).append(")");
                }
            }
            else { // Variante Numerischer oder Dezimaler Feldtypen
                // S is printed for signed fields; numeric fields always print as 9, never as Z.
                if (!this.unsinged) {
                    b.append("S");
                }
                b.append("9");

                if (this.dataType == FDColumnDataType.Numeric) { // Variante int oder long
                    if (this.dataTypeLength > 1) {
                        b.append("(").append(this.dataTypeLength).append(")");
                    }
                }
                else { // Variante Decimal
                    // Integer digits are the length minus the scale, e.g. length 7 and scale 2
                    // print 9(5)V9(2).
                    if ((this.dataTypeLength - this.scale) > 1) {
                        b.append("(").append((this.dataTypeLength - this.scale)).append(")");
                    }
                    b.append("V9");
                    if (this.scale > 1) {
                        b.append("(").append(scale).append(")");
                    }
                }
            }

            // Compiler-OPS suffix
            if (this.comp3) {
                b.append(" COMP-3");
            }
            else if (this.comp5) {
                b.append(" COMP-5");
            }
        }

        b.append(".");

        if (redefinedColumns.size() > 0) {
            b.append("\n*");
            b.append(prefix);
            b.append("  {REDEFINIED BY: ");
            boolean first = true;
            for (FDColumn redefCol : this.redefinedColumns) {
                if (first) {
                    first = false;
                }
                else {
                    b.append(", ");
                }
                b.append(redefCol.getName());
            }
            b.append("}");
        }

        b.append("\n");
        for (FDColumn node : subColumns) {
            // toString() always indents, so children are indented whatever the indent argument is.
            b.append(node.toString());
        }

        return b.toString();
    }

    /**
     * Dieser versucht aus einer {@link #originalDataType}-Angabe eine Entnahme des ursprünglichen
     * Feldtypen zu leisten.
     */
    private void parseDataType() {
        String parseData = this.originalDataType;
        String defaultValue = null;
        Matcher m = null;

        // Compiler-Optionen am Ende abschneiden
        if (parseData.endsWith(" COMP-3")) {
            // Strips " COMP-3", 7 characters including the leading blank. The suffix must come
            // last and follow a single blank.
            parseData = parseData.substring(0, parseData.length() - 7);
            this.comp3 = true;
        }
        // Checked after COMP-3, so a string ending in " COMP-5 COMP-3" sets both flags.
        if (parseData.endsWith(" COMP-5")) {
            parseData = parseData.substring(0, parseData.length() - 7);
            this.comp5 = true;
        }

        // Muss nun nach dem PIC-Format-Feld beginnen
        if (!parseData.startsWith("PIC")) {
            throw new RuntimeException("Folgender Datentyp wurde nicht verstanden: " + this.originalDataType);
        }
        // Assumes exactly one blank after PIC: "PIC X(10)" leaves "X(10)".
        parseData = parseData.substring(4); // Cut the PIC phrase

        // ANGABE eines Default-Wertes -> dagewesen holen und parsen
        if (parseData.contains("VALUE")) {
            // VALUE and everything after it is split off before the type is matched. The character
            // before VALUE is dropped as the separating blank.
            int startOfValue = parseData.indexOf("VALUE");
            // Alles ab "VALUE" kopieren
            defaultValue = parseData.substring(startOfValue);
            // Ab "VALUE abschneiden" (bis auf 1 randzeichen ... wegen leerzeichen vor "VALUE"
            parseData = parseData.substring(0, startOfValue - 1);
        }

        // Falls SIGN Kennzeichen dabei ist ==> AKTIV
        if (parseData.startsWith("S")) {
            // The S is removed so the number patterns see only digit symbols.
            this.unsinged = false;
            parseData = parseData.substring(1);
        }
        // WENN kein Vorzeichen gesetzt ist
        else {
            this.unsinged = true;
        }

        // Weiter gehts ... Der Schlaue Teil ...
        boolean success = false;
        // Patterns are tried in order, each against the whole string. "9(5)V99" fails the number
        // patterns and falls through to the decimal ones.
        m = PATTERN_CHARS.matcher(parseData);
        if (m.matches()) {
            this.dataTypeLength = parseData.length();
            this.dataType = FDColumnDataType.String;
            success = true;
        }
        else {
            m = PATTERN_CHARS_MULTIPLIES.matcher(parseData);
            if (m.matches()) {
                this.dataTypeLength = Integer.parseInt(m.group(1));
                this.dataType = FDColumnDataType.String;
                success = true;
            }
            else {
                m = PATTERN_NUMBERS.matcher(parseData);
                if (m.matches()) {
                    this.dataTypeLength = parseData.length();
                    this.dataType = FDColumnDataType.Numeric;
                    success = true;
                }
                else {
                    m = PATTERN_NUMBERS_MULTIPLIES.matcher(parseData);
                    if (m.matches()) {
                        this.dataTypeLength = Integer.parseInt(m.group(1));
                        this.dataType = FDColumnDataType.Numeric;
                        success = true;
                    }
                    else {
                        m = PATTERN_DECIMAL.matcher(parseData);
                        if (m.matches()) {
                            // Scale is the count of 9s after V or the comma; the stored length
                            // adds the integer digits to it.
                            this.scale = m.group("SCALE").length();
                            this.dataTypeLength = m.group("PRECISION").length() + this.scale;
                            this.dataType = FDColumnDataType.Decimal;
                            success = true;
                        }
                        else {
                            m = PATTERN_DECIMAL_MULTIPLIES.matcher(parseData);
                            if (m.matches()) {
                                this.scale = m.group("SCALE").length();
                                this.dataTypeLength = Integer.parseInt(m.group("PRECISION")) + this.scale;
                                this.dataType = FDColumnDataType.Decimal;
                                success = true;
                            }
                            else {
                                m = PATTERN_DECIMAL_DUAL_MULTIPLIES.matcher(parseData);
                                if (m.matches()) {
                                    this.scale = Integer.parseInt(m.group("SCALE"));
                                    this.dataTypeLength = Integer.parseInt(m.group("PRECISION")) + this.scale;
                                    this.dataType = FDColumnDataType.Decimal;
                                    success = true;
                                }
                            }
                        }
                    }
                }
            }
        }

        // Wurde der Datentyp verstanden?
        if (success) {
            // The default is parsed only once the type is recognized, so a bad type is reported
            // first.
            if (defaultValue != null) {
                m = PATTERN_DEFAULT_VALUE.matcher(defaultValue);
                if (m.matches()) {
                    this.defaultValue = m.group("DEFAULT");
                }
                else if ("VALUE SPACES".equals(defaultValue)) {
                    this.defaultValueFiller = DefaultValueFiller.Spaces;
                }
                else if ("VALUE ZERO".equals(defaultValue)) {
                    this.defaultValueFiller = DefaultValueFiller.Zero;
                }
                else {
                    throw new RuntimeException("Default-Wert konnte nicht interpretiert werden: " + this.originalDataType);
                }
            }
        }
        else {
            throw new RuntimeException("Folgender Datentyp wurde nicht verstanden: " + this.originalDataType);
        }
    }

}
