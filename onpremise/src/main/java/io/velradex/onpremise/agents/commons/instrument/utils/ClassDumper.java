/*
 * Writes a human-readable textual trace of a class's byte-code to the info log. The raw bytes are
 * parsed with an ASM ClassReader and printed through a TraceClassVisitor into an in-memory writer,
 * and the collected text is logged in one call.
 */
package io.velradex.onpremise.agents.commons.instrument.utils;

import io.velradex.dependencies.org.objectweb.asm.ClassReader;
import io.velradex.dependencies.org.objectweb.asm.util.TraceClassVisitor;
import io.velradex.dependencies.org.slf4j.Logger;
import io.velradex.onpremise.agents.infra.logging.LogFactory;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Dumps the byte-code of a class to the log. Use this only for debug purpose.
 */
public class ClassDumper {
    private static Logger LOG = LogFactory.getLogger(ClassDumper.class);

    public static void dumpClass(String className, byte[] bytesAfterTransformation) {
        try {
            LOG.info("***************************************************************************");
            LOG.info("Byte-code of class '{}'", className);
            LOG.info("");

            StringWriter sw = new StringWriter();
            final PrintWriter printWriter = new PrintWriter(sw);
            final ClassReader reader = new ClassReader(bytesAfterTransformation);
            TraceClassVisitor visitor = new TraceClassVisitor(printWriter);
            // EXPAND_FRAMES makes the reader expand compressed stack map frames, so the trace
            // shows full frames.
            reader.accept(visitor, ClassReader.EXPAND_FRAMES);
            // The PrintWriter buffers output, so it must be flushed before the StringWriter's text
            // is read.
            printWriter.flush();

            LOG.info(sw.toString());

        } catch (Exception e) {
            // An exception while parsing, for example from malformed bytes, is logged rather than
            // thrown, so a dump attempt does not abort the caller.
            LOG.error("Class dump failed:");
            LOG.error(e.toString());
        }
    }
}
