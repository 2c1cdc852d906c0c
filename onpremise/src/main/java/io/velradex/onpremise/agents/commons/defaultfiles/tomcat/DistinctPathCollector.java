/*
 * Gathers directory paths into a set that keeps one entry per shared directory tree. Each path
 * passed to add has its catalina placeholder expanded, is joined to catalina.base when relative,
 * and is then resolved to an absolute path. A new path that shares leading segments with a stored
 * one is not stored itself; the stored entry is replaced by the shared prefix instead, so related
 * locations collapse to their common ancestor.
 */
package io.velradex.onpremise.agents.commons.defaultfiles.tomcat;

import io.velradex.dependencies.org.slf4j.Logger;
import io.velradex.onpremise.agents.infra.env.OsDetector;
import io.velradex.onpremise.agents.infra.logging.LogFactory;
import io.velradex.onpremise.agents.infra.utils.FileAndFolderUtils;
import io.velradex.onpremise.agents.infra.utils.PathUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class DistinctPathCollector {
    private static Logger LOG = LogFactory.getLogger(DistinctPathCollector.class);

    /**
     * Holds resolved absolute paths in a HashSet, so getValues returns them in no set order.
     */
    private Set<String> values = new HashSet<>();

    public void add(String appBase) {
        appBase = TomcatConfiguration.replaceCatalinaPlaceholder(appBase);
        if (!new File(appBase).isAbsolute()) {
            appBase = PathUtils.join(TomcatConfiguration.getCatalinaBase(), appBase);
        }
        String newPath = FileAndFolderUtils.resolveAbsolutePath(appBase);

        // An exact repeat of a stored path changes nothing.
        if (newPath != null && values.contains(newPath)) {
            return;
        }

        // The first path has nothing to compare against and is stored as it is.
        if (values.isEmpty()) {
            values.add(newPath);
        } else {
            normalizeOrAdd(newPath);
        }
    }

    public List<String> getValues() {
        return new ArrayList<>(values);
    }

    private void normalizeOrAdd(String newPath) {
        // Every stored path is compared with the new one. For example, with /opt/t/a stored,
        // adding /opt/t/b stores the joined shared segments of both in place of /opt/t/a, and
        // /opt/t/b itself is dropped.
        boolean commonRootFound = false;
        // iterate over a snapshot, the set is modified inside the loop
        for (String val : new ArrayList<>(values)) {
            String commonRoot = resolveCommonRoot(val, newPath);
            if (!commonRoot.isEmpty()) {
                // A stored path that already is the shared root stays as it is, but it still
                // counts as a match, so the new path is not added.
                if (!val.equals(commonRoot)) {
                    values.remove(val);
                    values.add(commonRoot);
                    LOG.info("path '{}' was replaced by common root '{}'; '{}' was not added",
                            val, commonRoot, newPath);
                }
                commonRootFound = true;
            }
        }

        // The new path is stored only when it shares no root with any stored path.
        if (!commonRootFound) {
            values.add(newPath);
        }
    }

    private String resolveCommonRoot(String left, String right) {
        // An absolute Unix path splits with a leading empty segment, so even /a and /b share one
        // segment.
        String[] leftSegments = left.split(Pattern.quote(File.separator));
        String[] rightSegments = right.split(Pattern.quote(File.separator));

        int scanSize = leftSegments.length;
        if (scanSize > rightSegments.length) {
            scanSize = rightSegments.length;
        }

        List<String> commonRootSegments = new ArrayList<>();

        for (int i = 0; i < scanSize; i++) {
            if (!leftSegments[i].equals(rightSegments[i])) {
                break;
            }
            commonRootSegments.add(leftSegments[i]);
        }

        // On Windows a lone shared segment is only the drive, as C: is from C:\x and C:\y, and it
        // is not accepted as a common root.
        if (commonRootSegments.isEmpty() || isWindowsDriveRoot(commonRootSegments)) {
            return "";
        }

        return PathUtils.join(commonRootSegments);
    }

    private boolean isWindowsDriveRoot(List<String> commonRootSegments) {
        return OsDetector.isWindows() && commonRootSegments.size() == 1;
    }

}
