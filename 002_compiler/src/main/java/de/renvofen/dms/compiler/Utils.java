package de.renvofen.dms.compiler;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Hex;

/**
 * Die Klasse <code>Utils</code> enthält allgemeine Hilfsfunktionen.
 */
public class Utils {

    /**
     * Erzeugt einen MD5-Fingerprint für ein übergebenes File (Objekt)
     *
     * @param file das File Objekt, für welches ein MD5 Fingerprint erzeugt (berechnet) werden soll
     * @return der MD5-Fingerprint für das übergebene File-Objekt
     */
    public static String buildMD5(File file) throws NoSuchAlgorithmException, IOException {
        // Reading in 4 KB chunks keeps memory constant regardless of file size.
        byte[] buffer = new byte[4096];
        int read = 0;
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(file))) {
            // read returns -1 at end of stream, which ends the loop.
            while ((read = in.read(buffer)) > 0) {
                md5.update(buffer, 0, read);
            }
        }
        // Lowercase hex. The 16-byte MD5 digest gives 32 characters, and an empty file still
        // yields a digest.
        return new String(Hex.encodeHex(md5.digest()));
    }

}
