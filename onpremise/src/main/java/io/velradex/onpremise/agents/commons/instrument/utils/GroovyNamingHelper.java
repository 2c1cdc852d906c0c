package io.velradex.onpremise.agents.commons.instrument.utils;

import io.velradex.onpremise.agents.commons.instrument.types.MethodSignature;

import java.util.regex.Pattern;

public class GroovyNamingHelper {

	private static final String CLOSURE_CLASS_NAME = "_closure";
	private static final String CLOSURE_CLASS_WITH_INDEX = "_closure\\d+";
	/**
	 * Quoted so '$' splits literally, not as an end-of-input anchor.
	 */
	public static final String CLASS_DELIMITER = Pattern.quote("$_");
	private static final String CONTAINER_DELIMITER = Pattern.quote("_");

	private static final String GLOBAL_CLOSURE = "Global closure";
	private static final String NESTED_CLOSURE_PREFIX = "#closure";
	private static final String CLOSURE_SIGNATURE_FORMAT = " (%s)";

	/**
	 * This method renames the closure expression in the java format.
	 * @param methodSignature
	 * @param argumentTypes - string representation of all argument types, used for overloading
	 */
	public static String renameClosureExpression(MethodSignature methodSignature, String argumentTypes) {
		//using Java naming pattern for closure expressions only
		String originalClassName = methodSignature.getClassName();
		// Example: "Script$_run_closure1" splits into "Script" and "run_closure1". A name without
		// "$_" is not a closure.
		String[] tokens = originalClassName.split(CLASS_DELIMITER);
		if(tokens.length == 1) {
			//this is not a closure
			return methodSignature.getName();
		}

		String[] containerTokens = tokens[1].split(CONTAINER_DELIMITER);
		// "closure1" alone gives "Global closure (args)". "run_closure1" gives "run#closure
		// (args)".
		if (containerTokens.length == 1) {
			//global closure
			return formatClosureDisplayName(GLOBAL_CLOSURE, argumentTypes);
		} else {
			//nested closure
			return formatClosureDisplayName((containerTokens[0] + NESTED_CLOSURE_PREFIX), argumentTypes);
		}
	}

	public static String removeClosureIndex(String name) {
		// "_closure12" becomes "_closure", so renumbered closures map to the same name.
		return name.replaceAll(CLOSURE_CLASS_WITH_INDEX, CLOSURE_CLASS_NAME);
	}

	private static String formatClosureDisplayName(String name, String argumentTypes) {
		return String.format(name + CLOSURE_SIGNATURE_FORMAT, argumentTypes);
	}
}
