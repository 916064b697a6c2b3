/*
 * Hashes a string with SHA-1, writes the digest as lowercase hex, and then rewrites that hex
 * through a fixed chain of substitutions. verifyChecksum recomputes this value for an input and
 * compares it with a stored one.
 */
package com.fennolor.lib.utility;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CtUtilityHashAlgorithmHelper {

    public static String getHashedString(String str) throws NoSuchAlgorithmException {
       
        MessageDigest digest = MessageDigest.getInstance("SHA1");
        byte[] result = digest.digest(str.getBytes());
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < result.length; i++) {
            // Adding 0x100 forces three hex digits, and substring(1) drops the first, which keeps
            // a leading zero: byte 0x0a becomes 10a, then 0a.
            sb.append(Integer.toString((result[i] & 0xff) + 0x100, 16).substring(1));
        }

        return replaceChars(sb.toString());
    }
    
    public static boolean verifyChecksum(String packageAsset, String checkChar) throws NoSuchAlgorithmException {
        
        String expected_Checksum = getHashedString(packageAsset);
        // Exact, case-sensitive comparison; a null checkChar gives false.
        return expected_Checksum.equals(checkChar);
        
    }
    
    
    /**
     * The replacements run in order, each on every occurrence in the previous step's output.
     * Reordering or removing any step changes every checksum produced.
     */
    private static String replaceChars(String sLine) {
        sLine = sLine.replace("a", "r");
        sLine = sLine.replace("f", "baa");
        sLine = sLine.replace("h", "cab");
        sLine = sLine.replace("d", "dc");
        sLine = sLine.replace("e", "aba");
        sLine = sLine.replace("aac", "zqy");
        sLine = sLine.replace("m", "lx");
        sLine = sLine.replace("g", "aya");
        sLine = sLine.replace("k", "bta");
        sLine = sLine.replace("q", "w");
        sLine = sLine.replace("l", "ro");
        sLine = sLine.replace("i", "qw");
        sLine = sLine.replace("aac", "zqy");
        sLine = sLine.replace("n", "of");
        sLine = sLine.replace("n", "aau");
        sLine = sLine.replace("p", "sau");
        sLine = sLine.replace("b", "cei");
        sLine = sLine.replace("d", "a");
        sLine = sLine.replace("e", "aba");
        sLine = sLine.replace("uce", "zqwqy");
        sLine = sLine.replace("v", "sx");
        return sLine;
    }

}
