package io.velradex.onpremise.agents.commons.instrument.classloader;

import io.velradex.dependencies.org.objectweb.asm.ClassReader;
import io.velradex.dependencies.org.slf4j.Logger;
import io.velradex.onpremise.agents.commons.instrument.utils.ClassLoaderPrinter;
import io.velradex.onpremise.agents.infra.logging.LogFactory;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Utilities for loading java classes from specified byte-code.
 */
public final class ClassLoadUtils {
    static private Logger LOG = LogFactory.getLogger(ClassLoadUtils.class);

    private static final String DOT_CLASS = ".class";

    private ClassLoadUtils() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /**
     * Loads a class from it's byte-code.
     *
     * @param bytecode byte-array with class byte-code.
     * @return Class instance.
     */
    public static Class<?> defineClass(byte[] bytecode) throws IOException {
        // A new loader per call lets the same class bytecode be defined more than once, since one
        // loader can define a given class name only once.
        return new TestClassLoader().defineClass(bytecode);
    }

    /**
     * Loads a class from it's byte-code.
     *
     * @param bytecode byte-array with class byte-code.
     * @param parentLoader parent class loader.
     * @return Class instance.
     */
    public static Class<?> defineClass(byte[] bytecode, ClassLoader parentLoader) throws IOException {
        return new TestClassLoader(parentLoader).defineClass(bytecode);
    }

    /**
     * Creates a class reader for a specified class name.
     * The byte-code is taken either from the given class loader or from the system class loader.
     *
     * @param className class name to read.
     * @return an instance of class reader for reading the class.
     * @throws ClassNotSupportedByLoaderException if specified class name could not be read.
     */
    public static ClassReader createClassReader(ClassLoader classLoader, String className) throws Exception {
        // className must be in slash form, such as "java/lang/String", because ".class" is
        // appended to build a resource path.
        ClassReader reader = null;
        InputStream in  = null;

        try {
            // The given loader is tried first; otherwise ASM's ClassReader(String) reads the class
            // through the system class loader.
            if (classLoader != null) {
                in = classLoader.getResourceAsStream(className + DOT_CLASS);
                if (in != null) {
                    // The finally block still closes the stream; ClassReader has already read it
                    // in full.
                    return new ClassReader(in);
                }
            }

            try {
                reader = new ClassReader(className);
            } catch (IOException ioe) {
                // Unchecked, so callers need not handle it separately.
                throw new ClassNotSupportedByLoaderException(className, classLoader);
            }
        } finally {
            if (in != null) {
                in.close();
            }
        }

        return reader;
    }

    /**
     * Returns the byte-code for specified class name.
     * The byte-code is taken from current class loader or from the system class loader.
     *
     * @param className class name to read.
     * @return byte[] the byte-code of specified class.
     * @throws ClassNotFoundException if specified class name could not be found.
     */
    public static byte[] getClassBytecode(String className) throws ClassNotFoundException {
        byte[] result;

        InputStream input = null;

        try {
            // The leading "/" keeps Class.getResourceAsStream from resolving the name against this
            // class's package; the system class loader is tried next.
            input = ClassLoadUtils.class.getResourceAsStream("/" + className + DOT_CLASS);
            result = readByteCode(input);

            if (result != null) {
                return result;
            }

            input = ClassLoader.getSystemResourceAsStream(className + DOT_CLASS);
            result = readByteCode(input);

            if (result == null) {
                LOG.error("Failed to read class '{}'", className);
                throw new ClassNotFoundException(className);
            }

            return result;
        } finally {
            tryClose(input);
        }
    }

    /**
     * Returns null only when stream is null.
     */
    private static byte[] readByteCode(InputStream stream) {
        byte[] clsBytecode = null;
        DataInputStream in = null;

        if (stream != null) {
            try {
                int size = stream.available();
                clsBytecode = new byte[size];

                in = new DataInputStream(stream);
                in.readFully(clsBytecode);

                in.close();
            } catch (Exception e) {
                return clsBytecode;
            } finally {
                tryClose(in);
            }
        }

        return clsBytecode;
    }

    /**
     * Close errors are swallowed so they neither replace the result nor mask an earlier exception.
     */
    private static void tryClose(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                // do nothing
            }
        }
    }

    /**
     * Exposes ClassLoader's protected defineClass so callers can define classes from raw bytecode.
     */
    public static class TestClassLoader extends ClassLoader {
        public TestClassLoader() {
            super();
        }

        public TestClassLoader(ClassLoader parent) {
            super(parent);
        }

        public Class<?> defineClass(byte[] bytecode) {
            // A null name lets the JVM take the class name from the bytecode.
            return defineClass(null, bytecode, 0, bytecode.length);
        }
    }

    public static class ClassNotSupportedByLoaderException extends RuntimeException {
        public ClassNotSupportedByLoaderException(String className, ClassLoader classLoader) {
            super(String.format("class '%s' cannot be loaded by %s",
                    className, ClassLoaderPrinter.toString(classLoader)));
        }
    }
}
