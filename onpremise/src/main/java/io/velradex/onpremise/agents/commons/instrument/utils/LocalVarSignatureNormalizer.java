package io.velradex.onpremise.agents.commons.instrument.utils;

import lombok.Generated;
import io.velradex.dependencies.org.slf4j.Logger;
import io.velradex.onpremise.agents.infra.logging.LogFactory;

import java.beans.ConstructorProperties;

public class LocalVarSignatureNormalizer {
	private static final Logger LOG = LogFactory.getLogger(LocalVarSignatureNormalizer.class);

	/**
	 * the literal pattern '!*', compared as a plain string (not a regex).
	 */
	protected static final String INVALID_LAMBDA_ARG_PATTERN = "!*";

	/**
	 * the literal pattern '++', searched and replaced as a plain string (not a regex).
	 */
	protected static final String INVALID_LAMBDA_GENERIC_ARG_PATTERN_1 = "++";
	protected static final String LAMBDA_GENERIC_ARG_PATTERN_FIX_1 = "+";

	/**
	 * the literal pattern '<+*>', searched and replaced as a plain string (not a regex).
	 */
	protected static final String INVALID_LAMBDA_GENERIC_ARG_PATTERN_2 = "<+*>";
	protected static final String LAMBDA_GENERIC_ARG_PATTERN_FIX_2 = "";

	private String className;
	private String methodName;
	private String methodDesc;
	private String descriptor;
	private String signature;

	public String normalize() {
		if(signature == null) {
			return null;
		}

		String modifiedSignature = signature;

		if(modifiedSignature.equals(INVALID_LAMBDA_ARG_PATTERN)) {
			modifiedSignature = null;
			logInvalidLocalVarSignature(modifiedSignature, INVALID_LAMBDA_ARG_PATTERN);
		} else if(modifiedSignature.contains(INVALID_LAMBDA_GENERIC_ARG_PATTERN_1)) {
			modifiedSignature = modifiedSignature.replace(INVALID_LAMBDA_GENERIC_ARG_PATTERN_1, LAMBDA_GENERIC_ARG_PATTERN_FIX_1);
			logInvalidLocalVarSignature(modifiedSignature, INVALID_LAMBDA_GENERIC_ARG_PATTERN_1);
		} else if(modifiedSignature.contains(INVALID_LAMBDA_GENERIC_ARG_PATTERN_2)) {
			modifiedSignature = modifiedSignature.replace(INVALID_LAMBDA_GENERIC_ARG_PATTERN_2, LAMBDA_GENERIC_ARG_PATTERN_FIX_2);
			logInvalidLocalVarSignature(modifiedSignature, INVALID_LAMBDA_GENERIC_ARG_PATTERN_2);
		}

		return modifiedSignature;
	}

	private void logInvalidLocalVarSignature(final String modifiedSignature, final String invalidPattern) {
		LOG.warn("illegal pattern '{}' was detected in local var signature'{}' --> the signature was changed to:'{}'. More details: class:'{}', method:'{}', method desc:'{}', var descriptor:'{}'",
				invalidPattern, signature, modifiedSignature, className, methodName, methodDesc, descriptor);
	}

	@ConstructorProperties({"className", "methodName", "methodDesc", "descriptor", "signature"})
	@Generated
	public LocalVarSignatureNormalizer(String className, String methodName, String methodDesc, String descriptor, String signature) {
		this.className = className;
		this.methodName = methodName;
		this.methodDesc = methodDesc;
		this.descriptor = descriptor;
		this.signature = signature;
	}
}
