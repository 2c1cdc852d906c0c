package io.velradex.onpremise.agents.infra.utils;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public final class PathUtils {

    private PathUtils() {
    }

    public static String join(String... segments) {
        return join(Arrays.asList(segments));
    }

    /**
     * Joins with File.separator. Segments split from "/a/b" start with "", so the result keeps the
     * leading separator.
     */
    public static String join(List<String> segments) {
        return String.join(File.separator, segments);
    }
}
