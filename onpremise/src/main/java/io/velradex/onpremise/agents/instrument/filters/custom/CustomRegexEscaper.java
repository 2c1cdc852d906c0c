/*
 * Rewrites regex strings so that characters meant literally in Java names stop acting as regex
 * syntax: the outermost parentheses of a method pattern, and every '$' of a nested class name
 * except a final one. The list methods apply the single-string versions to each entry and return a
 * new list in the same order.
 */
package io.velradex.onpremise.agents.instrument.filters.custom;

import java.util.ArrayList;
import java.util.List;

public class CustomRegexEscaper {
    private static final char   DOLLAR        = '$';
    private static final char   OPEN_BRACKET  = '(';
    private static final char   CLOSE_BRACKET = ')';

    private static final String ESCAPE_OPEN_BRACKET  = "\\(";
    private static final String ESCAPE_CLOSE_BRACKET = "\\)";
    private static final String ESCAPE               = "\\";

    public static List<String> escapeMethodsBrackets(List<String> regexes){
        List<String> completedRegexes = new ArrayList<>();
        for (String regex : regexes) {

            completedRegexes.add(escapeMethodBrackets(regex));
        }
        return completedRegexes;
    }

    public static List<String> escapeNestedClassesNames(List<String> regexes){
        List<String> completedRegexes = new ArrayList<>();
        for (String regex : regexes) {

            completedRegexes.add(escapeNestedClassName(regex));
        }
        return completedRegexes;
    }

    /**
     * A depth counter decides which parentheses to escape: only the '(' that raises the depth from
     * 0 and the ')' that brings it back to 0. Inner parentheses stay as regex groups, so
     * "run(a(b)c)" becomes "run\(a(b)c\)".
     */
    protected static String escapeMethodBrackets(String regex) {
        int openBracketCtr = 0;
        StringBuilder escaped = new StringBuilder();
        for (int i = 0; i < regex.length(); i++) {
            char currentChar = regex.charAt(i);
            switch (currentChar) {
                case OPEN_BRACKET:
                    if (openBracketCtr++ == 0) {
                        escaped.append(ESCAPE_OPEN_BRACKET);
                    } else {
                        escaped.append(currentChar);
                    }
                    break;
                case CLOSE_BRACKET:
                    if (--openBracketCtr == 0) {
                        escaped.append(ESCAPE_CLOSE_BRACKET);
                    } else {
                        escaped.append(currentChar);
                    }
                    break;
                default:
                    escaped.append(currentChar);
            }
        }
        return escaped.toString();
    }

    /**
     * Needs a non-empty string: the last character is copied unchanged. "Outer$Inner" becomes
     * "Outer\$Inner", while the trailing '$' in "Outer$" stays an end-of-input anchor.
     */
    protected static String escapeNestedClassName(String regex) {
        return escapeChar(regex.substring(0, regex.length() - 1), DOLLAR) + regex.charAt(regex.length() - 1);
    }

    /**
     * Inserts one backslash before each occurrence of the given character and copies every other
     * character as is.
     */
    protected static String escapeChar(String regex, char charToEsape) {
        StringBuilder escaped = new StringBuilder();
        for (int i = 0; i < regex.length(); i++) {
            char currentChar = regex.charAt(i);
            if (currentChar == charToEsape) {
                escaped.append(ESCAPE);
            }
            escaped.append(currentChar);
        }
        return escaped.toString();
    }


}
