package io.velradex.onpremise.agents.commons.instrument.utils;

import lombok.experimental.UtilityClass;

@UtilityClass
public final class ClassNameConverter {
	/**
	 * Use subtle definitions:
	 * className - use '.' as a separator for packages and subpackages//classes and subclasses
	 * dotSeparated - use '.' as a separator for packages and subpackages//classes and subclasses
	 * hashtagSeparated - use '#' as a separator for classes and subclasses (we can still use dots as separator for packages)
	 * internalName - use '/' as a separator for packages and sub packages + for classes and subclasses
	 */

	private static char DOT = '.';
	private static char HASHTAG = '#';
	private static char SLASH = '/';

    public static String hashtagToClassName(String hashTagSeparated) {
        return hashTagSeparated.replace(HASHTAG, DOT);
    }

	/**
	 * Only '#' is replaced; package dots stay as they are.
	 */
	public static String hashtagToBinaryName(String hashTagSeparated) {
        return hashTagSeparated.replace(HASHTAG, SLASH);
    }

	public static String classToBinaryName(String className) {
        return className.replace(DOT, SLASH);
    }

	public static String binaryToClassName(String binaryName) {
		return binaryName.replace(SLASH, DOT);
	}

	/**
	 * Example: "java/lang/String" gives "Ljava/lang/String;".
	 */
	public static String classBinaryNameToDescriptor(String binaryName) {
		return String.format("L%s;", binaryName);
	}

	/**
	 * Descriptor of a no-argument method returning that type, e.g. "()Ljava/lang/String;".
	 */
	public static String classBinNameToMethodInsnDesc(String binaryName) {
		return String.format("()L%s;", binaryName);
	}

	/**
	 * Any slash counts as internal form. A name in the default package has no slash in either
	 * form.
	 */
	public static boolean isInternalClassName(String className) {
        return className.indexOf(SLASH) != -1;
	}

}
