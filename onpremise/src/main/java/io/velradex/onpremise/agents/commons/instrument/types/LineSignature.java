/*
 * Holds the hash fragments of one source line together with its line number, method name and
 * method index, and reduces them to an MD5 digest. Fragments from another line can be merged in
 * before the digest is taken.
 */
package io.velradex.onpremise.agents.commons.instrument.types;

import lombok.Getter;
import io.velradex.onpremise.agents.commons.instrument.utils.HashingUtils;

import java.util.ArrayList;
import java.util.List;

@Getter
public class LineSignature {
    private List<String> hash = new ArrayList<>();
    private final int lineNumber;
	private String methodName;
	/**
	 * Stays at UNDEFINED_INDEX when the two-argument constructor is used.
	 */
	private int methodIndex = SignatureConstants.UNDEFINED_INDEX;

    public LineSignature(int lineNumber, String methodName) {
        this.lineNumber = lineNumber;
		this.methodName = methodName;
	}

	public LineSignature(int lineNumber, String methodName, int methodIndex) {
		this(lineNumber, methodName);
		this.methodIndex = methodIndex;
    }

    public void mergeHashes(LineSignature otherLine) {
        hash.addAll(otherLine.hash);
    }

    /**
     * The digest covers the list's toString form followed by the method name, so fragment order
     * changes the result.
     */
    public String getMD5() {
        return new HashingUtils().toMD5(hash.toString() + methodName);
    }

    @Override
    public String toString() {
		return String.format("lineNumber=%s, methodName=%s, methodIndex=%s, hash=%s", lineNumber, methodName, methodIndex, hash);
    }
}
