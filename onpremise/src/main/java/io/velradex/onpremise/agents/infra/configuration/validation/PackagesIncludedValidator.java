/*
 * Checks a comma-separated 'packagesIncluded' setting and collects every error it finds instead of
 * stopping at the first one. validate rejects null or empty input with a single message. Otherwise
 * it splits the input on commas and checks each trimmed entry twice: first for illegal characters
 * or a trailing dot, then against a fixed list of over-broad patterns. Because of that order,
 * format errors always come before forbidden-name errors in the result.
 */
package io.velradex.onpremise.agents.infra.configuration.validation;

import io.velradex.onpremise.agents.infra.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.lang.model.SourceVersion;

public class PackagesIncludedValidator implements ConfigValidator<String> {

    public static final String MISSING_PACKAGESINCLUDED_MESSAGE = "Missing build session setting - 'packagesIncluded'.";
    public static final String INVALID_FORMAT_MESSAGE_TEMPLATE = "'%s' is an invalid package input: it contains illegal character(s).";
    public static final String PACKAGE_ENDS_WITH_DOT_TEMPLATE = "'%s' is an invalid package input: ends with dot '.'.";
    public static final String FORBIDDEN_PACKAGE_MESSAGE_TEMPLATE = "Package name '%s' is forbidden in the 'packagesIncluded'.";
    /**
     * An entry matches only when its trimmed form is exactly equal to one of these, so "com.*" is
     * rejected but "com.foo.*" is not.
     */
    public static final List<String> FORBIDDEN_PACKAGES = Arrays.asList("*", "com.*", "io.*", "java.*", "javax.*", "net.*", "org.*");

    private static final String PACKAGE_SEPARATOR = ",";
    private static final char WILDCARD_STAR = '*';
    private static final char ONE_CHARACTER_WILDCARD = '?';
    private static final String DOT = ".";
    private static final String ESCAPED_DOT = "\\.";
    private static final char ACCEPTABLE_CHARACTER = 'x';

    @Override
    public ValidationResult validate(String packages) {
        ValidationResult result = new ValidationResult();
        if (StringUtils.isNullOrEmpty(packages)) {
            return result.addError(MISSING_PACKAGESINCLUDED_MESSAGE);
        }

        // split drops trailing empty pieces but keeps inner ones, so "a," yields just "a", while
        // "a,,b" yields an empty entry that is later reported as an invalid format.
        String[] splitPackages = packages.split(PACKAGE_SEPARATOR);
        result.addErrors(checkPackageIdentifiers(splitPackages));
        result.addErrors(validateAgainstForbiddenPackageNames(splitPackages));
        return result;
    }

    private List<String> validateAgainstForbiddenPackageNames(String[] packages) {
        List<String> errors = new ArrayList<>();
        for (String pkg : packages) {
            for (String forbiddenPackageName : FORBIDDEN_PACKAGES) {
                if (forbiddenPackageName.equals(pkg.trim())) {
                    // The message uses the untrimmed entry, so any surrounding spaces from the
                    // input appear in the text.
                    errors.add(String.format(FORBIDDEN_PACKAGE_MESSAGE_TEMPLATE, pkg));
                }
            }
        }
        return errors;
    }

    private List<String> checkPackageIdentifiers(String[] packages) {
        List<String> errors = new ArrayList<>();
        for (String pkg : packages) {
            checkPackageIdentifier(errors, pkg.trim());
        }
        return errors;
    }

    /**
     * The two checks are independent, and both are needed: "com." splits on dots to just "com"
     * because the trailing empty piece is dropped, so only the trailing-dot check catches it.
     */
    protected void checkPackageIdentifier(List<String> errors, String trimmedPkg) {
        if (!isValidPackageToken(trimmedPkg)) {
            errors.add(String.format(INVALID_FORMAT_MESSAGE_TEMPLATE, trimmedPkg));
        }
        if (endsWithDot(trimmedPkg)) {
            errors.add(String.format(PACKAGE_ENDS_WITH_DOT_TEMPLATE, trimmedPkg));
        }
    }

    private boolean isValidPackageToken(String packageToken) {
        String[] pkgIdentifiers = packageToken.split(ESCAPED_DOT);
        for (String pkgIdentifier : pkgIdentifiers) {
            // wildcards are replaced by a legal character so only the remaining characters are checked
            String concreteIdentifier = pkgIdentifier.replace(WILDCARD_STAR, ACCEPTABLE_CHARACTER).replace(ONE_CHARACTER_WILDCARD, ACCEPTABLE_CHARACTER);
            // For example, "com.*" becomes "com" and "x", which are both legal; "my-pkg" fails on
            // '-', and ".com" or "a..b" fail on their empty segment.
            if (!SourceVersion.isIdentifier(concreteIdentifier)) {
                return false;
            }
        }
        return true;
    }

    private boolean endsWithDot(String s) {
        return s.endsWith(DOT);
    }

}
