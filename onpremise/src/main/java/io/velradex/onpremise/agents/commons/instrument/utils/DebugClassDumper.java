/*
 * Captures before-and-after byte-code for classes whose names match a configured filter, logging
 * both versions and writing them as .class files under a per-run timestamped directory. A single
 * lazily created instance reads the filter from a system property; an empty or missing filter
 * disables it. On shutdown the two dump directories can be zipped and uploaded as blobs when a
 * second property allows it. printDumpAndReturn is the per-class entry point, and
 * sendBlobsOnShutDown packs and sends what it accumulated.
 */
package io.velradex.onpremise.agents.commons.instrument.utils;

import io.velradex.dependencies.org.apache.commons.io.FileUtils;
import io.velradex.dependencies.org.slf4j.Logger;
import io.velradex.onpremise.agents.commons.utils.ZipUtils;
import io.velradex.onpremise.agents.infra.configuration.SystemPropertiesHelper;
import io.velradex.onpremise.agents.infra.http.api.BlobsServiceProxyHandler;
import io.velradex.onpremise.agents.infra.logging.LogFactory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DebugClassDumper {
    /**
     * Created on first getInstance call, including a call made only at shutdown.
     */
    private static DebugClassDumper instance;

    private static final Logger LOG = LogFactory.getLogger(DebugClassDumper.class);
    public static final String BYTE_CODE_DUMP_BLOB_TYPE = "byteCodeDump";
    public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH-mm-ss";

    public String baseDumpsDir;
    private final String printBeforeAndAfterByteCodeClassFilter;
    private final String[] filterList;
    /**
     * Field initializers run before the constructor body, so the prefix is already set when the
     * dump paths below are built from it; all paths of one run share it.
     */
    private String dumpPrefix = getDumpPrefix();
    private Path beforeInstrumentationDumpDir;
    private Path afterInstrumentationDumpDir;
    private Path beforeInstrumentationDumpZip;
    private Path afterInstrumentationDumpZip;
    private boolean enabled;


    /**
     * Layout is tmpdir/sl/class-dumps/<prefix>/<prefix>-before and -after, with the zip files
     * beside those directories.
     */
    private DebugClassDumper() {
        String tmpDir = SystemPropertiesHelper.getStrProperty("java.io.tmpdir", "/tmp");
        baseDumpsDir = tmpDir + "/sl/class-dumps";
        beforeInstrumentationDumpDir = Paths.get(baseDumpsDir, dumpPrefix, dumpPrefix + "-before");
        afterInstrumentationDumpDir = Paths.get(baseDumpsDir, dumpPrefix, dumpPrefix + "-after");
        beforeInstrumentationDumpZip = Paths.get(baseDumpsDir, dumpPrefix, dumpPrefix + "-before.zip");
        afterInstrumentationDumpZip = Paths.get(baseDumpsDir, dumpPrefix, dumpPrefix + "-after.zip");

        this.printBeforeAndAfterByteCodeClassFilter = System.getProperty("sl.debug.printBeforeAfterByteCodeClassFilter");
        // A missing or empty property leaves the filter list empty and disables every dump.
        if(printBeforeAndAfterByteCodeClassFilter == null || printBeforeAndAfterByteCodeClassFilter.isEmpty()) {
            LOG.info("debugClassDumper is disabled");
            this.filterList = new String[0];
            enabled = false;
        } else {
            enabled = true;
            // Splits on commas while swallowing surrounding whitespace, e.g. " a.B , c\..* " gives
            // "a.B" and "c\..*".
            this.filterList = printBeforeAndAfterByteCodeClassFilter.trim().split("\\s*,\\s*");
        }
    }

    public static synchronized DebugClassDumper getInstance(){
        if (instance == null) {
            instance = new DebugClassDumper();
        }
        return instance;
    }

    /**
     * Always returns the transformed bytes unchanged, so it can be wrapped around a transformer's
     * return value; dumping is only a side effect.
     */
    public byte[] printDumpAndReturn(String className, byte[] classBytes, byte[] transformedClassBytes) {

        if(!enabled) {
            return transformedClassBytes;
        }


        // Converts an internal name to dotted form, e.g. com/acme/Foo becomes com.acme.Foo, before
        // comparing.
        String dotClassName = className.replace('/', '.');
        for (String filterLine : filterList) {
            // A filter matches by case-insensitive equality or as a full regular expression; as a
            // regex, "." matches any character.
            if (dotClassName.equalsIgnoreCase(filterLine) || dotClassName.matches(filterLine)  ) {
                writeDebugByteCode(className, classBytes, transformedClassBytes, dotClassName);
                // Stops after the first matching filter, so a class is dumped once even if several
                // filters match.
                break;
            }
        }
        return transformedClassBytes;
    }

    /**
     * Before bytes are logged and written first, then after bytes, into parallel directories so
     * the two can be compared.
     */
    void writeDebugByteCode(String className, byte[] classBytes, byte[] transformedClassBytes, String dotClassName) {
        LOG.debug("before transformation");
        ClassDumper.dumpClass(className, classBytes);
        writeDebugBeteCodeToFile(beforeInstrumentationDumpDir, dotClassName, classBytes);

        LOG.debug("after transformation");
        ClassDumper.dumpClass(className, transformedClassBytes);
        writeDebugBeteCodeToFile(afterInstrumentationDumpDir, dotClassName, transformedClassBytes);
    }

    void writeDebugBeteCodeToFile(Path dumpDir, String dotClassName, byte[] classBytes) {
        // The dotted name is used as the file name, so all classes land flat in one directory,
        // e.g. com.acme.Foo.class.
        Path filePath = dumpDir.resolve(dotClassName + ".class");//convert to file name path
        try {
            // Creates the per-run directory tree on first write; an I/O failure is only logged.
            Files.createDirectories(filePath.getParent());
            FileUtils.writeByteArrayToFile(filePath.toFile(), classBytes, false);
        } catch (IOException e) {
            LOG.warn("", e);
        }
    }

    public static void sendBlobsOnShutDown(String buildSessionId, String token, String server, String proxy){
        // Both this property and the dumper's own enabled flag must be true, or nothing is zipped
        // or sent.
        boolean sendClassDumpsOnShutdown = SystemPropertiesHelper.getBoolProperty("sl.debug.sendClassDumpsOnShutdown");

        if(!sendClassDumpsOnShutdown) {
            return;
        }

        DebugClassDumper debugClassDumper = DebugClassDumper.getInstance();
        if (!debugClassDumper.enabled) {
            return;
        }
        LOG.info("send before and after instrumentation byte code dumps");

        BlobsServiceProxyHandler blobsServiceProxyHandler = new BlobsServiceProxyHandler(token, server, proxy);

        // Zipping must happen before the sends; a zip failure is only logged and the sends still
        // run with the zip paths.
        debugClassDumper.createZipArchives();

        blobsServiceProxyHandler.sendBlobData(buildSessionId, BYTE_CODE_DUMP_BLOB_TYPE,
            debugClassDumper.beforeInstrumentationDumpZip);
        blobsServiceProxyHandler.sendBlobData(buildSessionId, BYTE_CODE_DUMP_BLOB_TYPE,
            debugClassDumper.afterInstrumentationDumpZip);
    }

    private void createZipArchives() {
        try {
            ZipUtils.pack(beforeInstrumentationDumpDir, beforeInstrumentationDumpZip);
            ZipUtils.pack(afterInstrumentationDumpDir, afterInstrumentationDumpZip);
        } catch (IOException e) {
            LOG.warn("", e);
        }
    }

    /**
     * Second-resolution timestamp using hyphens in place of colons, so it is usable as a directory
     * and file name.
     */
    public static String getDumpPrefix() {
        return new SimpleDateFormat(DebugClassDumper.DATE_FORMAT).format(new Date());
    }
}
