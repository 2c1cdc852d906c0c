/*
 * Decides whether a class and method name pair matches a comma-separated filter of entries like
 * com.acme.Foo.get*. The filter is parsed once into a map from exact class name to the wildcard
 * patterns for its methods; matches looks up the class and tests each pattern.
 */
package io.velradex.onpremise.agents.commons.instrument.utils;

import io.velradex.onpremise.agents.infra.filters.WildcardPattern;
import io.velradex.onpremise.agents.infra.utils.StringUtils;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MethodMatcher {
	private Map<String, List<WildcardPattern>> filterMap;

	public MethodMatcher(String filter) {
		// A null or empty filter leaves the map null, and matches then returns false for
		// everything.
		if (StringUtils.isNotEmpty(filter)) {
			filterMap = new HashMap<>();
			// Entries are not trimmed, so spaces around commas become part of the class name or
			// pattern.
			String[] methodFullNames = filter.split(",");

			for (String methodFullName : methodFullNames) {
				Map.Entry<String, WildcardPattern> entry = parseFilterEntry(methodFullName);

				// Patterns accumulate per class, so "A.get*,A.set*" stores two patterns under "A".
				List<WildcardPattern> wildcardPatterns = getWildcardPatternsForClass(entry.getKey());
				wildcardPatterns.add(entry.getValue());
				filterMap.put(entry.getKey(), wildcardPatterns);
			}

		}
	}

	private List<WildcardPattern> getWildcardPatternsForClass(String clazz) {
		List<WildcardPattern> wildcardPatterns = filterMap.get(clazz);
		if (wildcardPatterns == null) {
			wildcardPatterns = new ArrayList<>();
		}

		return wildcardPatterns;
	}

	public Map.Entry<String, WildcardPattern> parseFilterEntry(String filterEntry){
		// The split is at the last dot, so "com.acme.Foo.get*" gives class "com.acme.Foo" and
		// pattern "get*"; an entry without a dot is taken as a class name with pattern "*",
		// matching all its methods.
		int methodIndex = filterEntry.lastIndexOf(".");
		if (methodIndex == -1) {
			return new AbstractMap.SimpleEntry<>(filterEntry, new WildcardPattern("*"));
		}

		String className = filterEntry.substring(0, methodIndex);
		WildcardPattern wildcardPattern = new WildcardPattern(filterEntry.substring(methodIndex + 1));
		return new AbstractMap.SimpleEntry<>(className, wildcardPattern);
	}

	public boolean matches(String className, String methodName){
		if (filterMap == null) {
			return false;
		}

		// Class names are compared exactly, so the caller must pass the same dotted form used in
		// the filter.
		List<WildcardPattern> wildcardPatterns = filterMap.get(className);
		if (wildcardPatterns == null) {
			return false;
		}

		for (WildcardPattern wp : wildcardPatterns) {
			if (wp.matches(methodName)) {
				return true;
			}
		}

		return false;
	}	
}
