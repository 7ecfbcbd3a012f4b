package de.renvofen.cobol.tools.fd;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Berechnet einen versionierten Identifikator, der das fachliche FD-Layout
 * adressiert.
 */
public final class FDLayoutFingerprint {
    /**
     * Version des kanonischen Serialisierungsformats
     */
    public static final int FORMAT_VERSION = 1;

    /**
     * Prefix, welches dem berechneten Hash vorangestellt wird und die Formatversion enthält
     */
    public static final String VALUE_PREFIX = "v" + FORMAT_VERSION + ":";

    /**
     * Der Hashing Algorithmus welcher für den Fingerprint verwendet wird
     */
    private static final String HASH_ALGORITHM = "SHA-256";
    /**
     * Für das HEX füllen der übergebenen HashArray nötig
     */
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    /**
     * Static methods only; no instances.
     */
    private FDLayoutFingerprint() {
    }

    /**
     * Erstellt einen kryptographischen Hash von dieser FD
     * 
     * @param fd
     * @return
     */
    public static String calculate(final FD fd) {
        // Prüfe ob die FD vollständige ausgefüllt wurde
        // Anderenfalls können wir keinen Hash berechnen
        // ********************************************
        if (fd == null) {
            // The checks run before serializing, so an incomplete FD fails with a named cause.
            throw new NullPointerException("fd");
        }
        else if (fd.getDataStructureStartColumn() == null) {
            throw new IllegalArgumentException("Die FD besitzt keine Datenstruktur: " + fd.getName());
        }
        else if (fd.getRecordKey() == null) {
            throw new IllegalArgumentException("Die FD besitzt keinen Primärschlüssel: " + fd.getName());
        }

        // Das Algo ausführen
        byte[] canonicalLayout = serializeCanonicalLayout(fd);
        try {
            // Result is "v1:" followed by the 64 lowercase hex digits of the SHA-256 digest.
            return VALUE_PREFIX + toHex(MessageDigest.getInstance(HASH_ALGORITHM).digest(canonicalLayout));
        }
        catch (NoSuchAlgorithmException e) {
            // Every Java SE runtime must provide SHA-256.
            throw new IllegalStateException(HASH_ALGORITHM + " wird von dieser Java-Laufzeit nicht unterstützt",
                    e);
        }
    }

    /**
     * Erzeugt die kanonische, serielle Form des FD-Layouts.
     * Diese Sequenz ist dann für einen Kryptografischen Hash vorbereitet.
     *
     * @param fd
     * @return
     */
    private static byte[] serializeCanonicalLayout(final FD fd) {
        // Erstelle das kanonische Byte-Array als Ressource
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (DataOutputStream out = new DataOutputStream(bytes)) {
                // Fixed tag and format version come first. Any change to which fields are written,
                // or their order, must raise FORMAT_VERSION, or the same prefix would stand for
                // different bytes.
                writeString(out, "KFZ3000-FD-LAYOUT");
                out.writeInt(FORMAT_VERSION);
                writeString(out, fd.getFDName());
                writeString(out, fd.getFileNameVariable());
                writeString(out, fd.getFileNamePrefix());
                // DataOutputStream writes ints big-endian, so the bytes do not depend on the
                // platform.
                out.writeInt(fd.getRecordLength());
                out.writeBoolean(fd.isIndexed());
                writeString(out,
                            fd.getDefinedFromWithinThisFD() == null ? null
                                                                    : fd.getDefinedFromWithinThisFD().getFDName());

                // Keyed by object identity, so columns that compare equal still get separate
                // paths.
                Map<FDTreeElement, String> paths = new IdentityHashMap<>();
                // All paths are indexed before anything is written, because REDEFINES, OCCURS
                // DEPENDING ON and key references can point to columns later in the tree.
                indexColumnPaths(fd.getDataStructureStartColumn(),
                                 "0",
                                 paths);
                writeColumn(out,
                            fd.getDataStructureStartColumn(),
                            paths);
                // Primary key first, then alternate keys in list order; this order is part of the
                // hash.
                writeKey(out,
                         fd.getRecordKey(),
                         paths);
                writeKeys(out,
                          fd.getAlternateRecordKeys(),
                          paths);
            }
            // Und das ergebnis zurückgeben
            return bytes.toByteArray();
        }
        // Error-Handling
        catch (IOException e) {
            throw new IllegalStateException("FD-Layout konnte nicht kanonisiert werden", e);
        }
    }

    /**
     * Indeziere alle Spalten-Referenzen
     * 
     * @param column
     * @param path
     * @param paths
     */
    private static void indexColumnPaths(final FDColumn column,
                                         final String path,
                                         final Map<FDTreeElement, String> paths) {
        // Path is the chain of child indexes from the root, e.g. "0/2/1". Renaming a column keeps
        // its path; moving it changes it.
        paths.put(column,
                  path);

        List<FDTreeElement> children = column.getChilds();
        if (children == null) {
            return;
        }

        for (int i = 0; i < children.size(); i++) {
            indexColumnPaths((FDColumn) children.get(i),
                             path + "/" + i,
                             paths);
        }
    }

    /**
     * Schreibe die Column
     * 
     * @param out
     * @param column
     * @param paths
     * @throws IOException
     */
    private static void writeColumn(final DataOutputStream out,
                                    final FDColumn column,
                                    final Map<FDTreeElement, String> paths) throws IOException {
        writeString(out,
                    paths.get(column));
        out.writeInt(column.getHierarchy());
        writeString(out,
                    column.getName());
        writeString(out,
                    column.getDataType() == null ? null : column.getDataType().name());
        // getDataOffset fills its cache here and reads the parent chain up to the FD.
        out.writeInt(column.getDataOffset());
        out.writeInt(column.getFieldLength());
        out.writeInt(column.getDataTypeLength());
        out.writeInt(column.getScale());
        out.writeInt(column.getOccurs());
        writeReference(out,
                       column.getOccursDependingFieldName(),
                       paths);
        out.writeBoolean(column.isComp3());
        out.writeBoolean(column.isComp5());
        out.writeBoolean(column.isUnsinged());
        out.writeBoolean(column.isNeedToSaveAsByteBuffer());
        writeString(out,
                    column.getDefaultValue());
        writeString(out,
                    column.getDefaultValueFiller() == null ? null : column.getDefaultValueFiller().name());
        writeReference(out,
                       column.getRedefines(),
                       paths);

        List<FDTreeElement> children = column.getChilds();
        // The child count precedes the children so the byte stream maps back to exactly one tree
        // shape; leaves write 0.
        out.writeInt(children == null ? 0 : children.size());
        if (children == null) {
            return;
        }

        for (FDTreeElement child : children) {
            writeColumn(out,
                        (FDColumn) child,
                        paths);
        }
    }

    /**
     * Schreibe alle Keys mit deren Referenzen in den Streamoutput
     * 
     * @param out
     * @param keys
     * @param paths
     * @throws IOException
     */
    private static void writeKeys(final DataOutputStream out,
                                  final List<FDRecordKey> keys,
                                  final Map<FDTreeElement, String> paths) throws IOException {
        out.writeInt(keys.size());
        for (FDRecordKey key : keys) {
            writeKey(out,
                     key,
                     paths);
        }
    }

    /**
     * Schreibe den Key mit dessen Referenzen in den Streamoutput
     * 
     * @param out
     * @param key
     * @param paths
     * @throws IOException
     */
    private static void writeKey(final DataOutputStream out,
                                 final FDRecordKey key,
                                 final Map<FDTreeElement, String> paths) throws IOException {
        writeString(out,
                    key.getKeyName());
        List<FDColumn> keyColumns = key.getKeyCols();
        if (keyColumns == null) {
            // Key columns must be resolved before hashing.
            throw new IllegalArgumentException("Der Key wurde noch nicht aufgelöst: " + key.getKeyName());
        }

        out.writeInt(keyColumns.size());
        for (FDColumn keyColumn : keyColumns) {
            writeReference(out,
                           keyColumn,
                           paths);
        }
    }

    /**
     * Schreibe die Column-Referenz in den Streamoutput
     * 
     * @param out
     * @param reference
     * @param paths
     * @throws IOException
     */
    private static void writeReference(final DataOutputStream out,
                                       final FDTreeElement reference,
                                       final Map<FDTreeElement, String> paths) throws IOException {
        if (reference == null) {
            // Written as a null string, length -1, so no path can be mistaken for it.
            writeString(out, null);
            return;
        }

        String path = paths.get(reference);
        if (path == null) {
            // A reference resolved through searchTreeFull may lie outside this data structure; it
            // has no path and aborts the fingerprint.
            throw new IllegalArgumentException("FD-Referenz liegt außerhalb der Datenstruktur: " + reference.getName());
        }
        writeString(out,
                    path);
    }

    /**
     * Schreibt einen String mit vorangestellter Byte-Länge (UTF-8), null als Länge -1
     * 
     * @param out
     * @param value
     * @throws IOException
     */
    private static void writeString(final DataOutputStream out,
                                    final String value) throws IOException {
        if (value == null) {
            // Length -1 keeps null apart from "" (length 0). Length prefixes keep "ab"+"c" apart
            // from "a"+"bc".
            out.writeInt(-1);
            return;
        }

        byte[] valueBytes = value.getBytes(StandardCharsets.UTF_8);
        out.writeInt(valueBytes.length);
        out.write(valueBytes);
    }

    /**
     * Wandelt die Bytes in einen Hex-String um
     * 
     * @param bytes
     * @return
     */
    private static String toHex(final byte[] bytes) {
        char[] result = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Masking turns the signed byte into 0 to 255, e.g. (byte) -1 becomes 255, written
            // "ff"; without it the array index would be negative.
            int value = bytes[i] & 0xff;
            result[i * 2] = HEX_DIGITS[value >>> 4];
            result[i * 2 + 1] = HEX_DIGITS[value & 0x0f];
        }
        return new String(result);
    }
}
