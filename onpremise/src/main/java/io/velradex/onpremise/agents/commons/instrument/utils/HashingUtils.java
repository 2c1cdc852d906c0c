/*
 * Normalizes ASM textifier output and turns strings into MD5 hex digests, giving method-body
 * hashes. buildHashString renders an ASM Printer to text and passes it through
 * sanitizeHashedString, which drops class version lines and strips numbers that vary between
 * compilations.
 */
package io.velradex.onpremise.agents.commons.instrument.utils;

import io.velradex.dependencies.org.objectweb.asm.util.Printer;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.regex.Pattern;

public class HashingUtils {

    private static final String CLASS_VERSION = "// class version";
    private static final String NEW_LINE = "\n";
    private static final Pattern ASM_LABEL_PATTERN = Pattern.compile("^\\s*L[0-9]*$");
    private static final Pattern ASPECT_J_CLASS_PATTERN = Pattern.compile(".*\\$AjcClosure[0-9].*");

    public String sanitizeHashedString(String asmTextifierOutput) {
        if (asmTextifierOutput == null) {
            return asmTextifierOutput;
        }
        // An input made only of newlines splits to no elements and is returned unchanged;
        // otherwise every kept line gains a trailing newline.
        String[] lines = asmTextifierOutput.split("\\n");
        if (lines.length == 0) {
            return asmTextifierOutput;
        }
        StringBuilder sb = new StringBuilder();
        for (String line : lines) {
            // The lowercase constant is compared against the lowercased line, so this match
            // ignores case.
            if (!line.toLowerCase().contains(CLASS_VERSION)) {
                if (ASM_LABEL_PATTERN.matcher(line).matches()) {
                    // A label line such as "   L12" becomes "   L", so label numbering does not
                    // affect the hash.
                    line = removeNumbersFromEndOfString(line,"L");
                } else if (ASPECT_J_CLASS_PATTERN.matcher(line).matches()) {
                    // Everything after the first "$AjcClosure" is cut, e.g. "Foo$AjcClosure3.run"
                    // becomes "Foo$AjcClosure".
                    line = removeNumbersFromEndOfString(line, "$AjcClosure");
                }
                sb.append(line);
                sb.append(NEW_LINE);
            }
        }
        return sb.toString();
    }

    public String toMD5(String data) {
        if (data == null) {
            throw new NullPointerException("Cannot convert to MD5: data cannot be null");
        }
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] bytesOfMessage = data.getBytes("UTF-8");
            byte[] theDigest = md.digest(bytesOfMessage);
            // Signum 1 reads the digest as unsigned; the hex form drops leading zero digits, which
            // the loop below restores.
            BigInteger bigInt = new BigInteger(1,theDigest);
            String hashtext = bigInt.toString(16);
            // Now we need to zero pad it if you actually want the full 32 chars.
            while(hashtext.length() < 32 ){
                hashtext = "0"+hashtext;
            }
            return hashtext;
        } catch (Throwable e) {
            throw new RuntimeException("Failed convert to MD5", e);
        }
    }


    /**
     * this will build the hash string from the asm method output .
     *
     * @param printer
     * @return the byte code string
     */
    public String buildHashString(Printer printer) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        printer.print(pw);
        return sanitizeHashedString(sw.toString());
    }
    private String removeNumbersFromEndOfString(String line, String end) {
        // Keeps the text up to and including the first occurrence of the marker.
        return line.substring(0, line.indexOf(end) + end.length());
    }
}
