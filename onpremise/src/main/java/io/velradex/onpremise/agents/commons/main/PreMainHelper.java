package io.velradex.onpremise.agents.commons.main;

import lombok.Generated;
import io.velradex.onpremise.agents.commons.EmbeddedJarUtils;
import io.velradex.onpremise.agents.infra.env.AgentId;
import io.velradex.onpremise.agents.infra.env.JvmEnvInfoCollector;
import io.velradex.onpremise.agents.infra.environment.DefaultEnvironmentInfo;
import io.velradex.onpremise.agents.infra.utils.jvm.CodeRunner;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

public final class PreMainHelper {

    public final static String PREMAIN_METHOD = "premain";
    private final static String AGENTMAIN_METHOD = "agentmain";
    private final static String MAIN_METHOD = "main";
    private final static String ADD_URL_METHOD = "addURL";
    private final static String APPEND_TO_CLASS_PATH_JAVA9 = "appendToClassPathForInstrumentation";

    public static void addCoreJarToClasspath(final ClassLoader classLoader, Class<?> preMainClass, String coreJarName) throws Exception {
        File coreJar = createTempCoreJarFile(preMainClass, coreJarName);
        if (coreJar == null) {
            throw new RuntimeException("Failed to create temporary core jar, Velradex will not run");
        }
        // Unlike tryAddJarToClasspath, a failure to add the jar is thrown to the caller.
        if (JvmEnvInfoCollector.isPreJava9()) {
            addJarToClassPathPreJava9(classLoader.getClass(), coreJar, classLoader);
        } else {
            addJarToClassPathPostJava9(classLoader.getClass(), coreJar, classLoader);
        }
    }

    public static void tryAddJarToClasspath(final File jar, final ClassLoader classLoader) {
        CodeRunner.executeWithSilentException(new CodeRunner.CodeWithException() {
            @Override
            public void run() throws Throwable {
                if (classLoader == null) {
                    return;
                }
                Class<?> clazz = classLoader.getClass();
                if (JvmEnvInfoCollector.isPreJava9()) {
                    addJarToClassPathPreJava9(clazz, jar, classLoader);
                }
                else {
                    addJarToClassPathPostJava9(clazz, jar, classLoader);
                }
            }
        });
    }

    private static void addJarToClassPathPreJava9(Class<?> clazz, File jar, ClassLoader classLoader) throws Exception {
        Method method = clazz.getSuperclass().getDeclaredMethod(ADD_URL_METHOD, URL.class);
        method.setAccessible(true);
        method.invoke(classLoader, jar.toURI().toURL());
    }

    private static void addJarToClassPathPostJava9(Class<?> clazz, File jar, ClassLoader classLoader) throws Exception {
        Method method = clazz.getDeclaredMethod(APPEND_TO_CLASS_PATH_JAVA9, String.class);
        method.setAccessible(true);
        method.invoke(classLoader, jar.getAbsolutePath());
    }

    public static File createTempCoreJarFile(Class<?> preMainClass, String coreJarName) throws Exception {

        String version = DefaultEnvironmentInfo.getAgentVersion();
        String jarNameWithoutExtension = coreJarName + version;

		return EmbeddedJarUtils.loadEmbeddedJarFile(jarNameWithoutExtension, System.getProperty("sl.fileStorage"));
    }

    public static Method getPremainMethod(ClassLoader classLoader, String className) throws ClassNotFoundException, NoSuchMethodException {
        Class<?>[] argumentTypes = {String.class, Instrumentation.class};
        return getMethod(className, PREMAIN_METHOD, classLoader, argumentTypes);
    }

    public static Method getAgentmainMethod(ClassLoader classLoader, String className) throws ClassNotFoundException, NoSuchMethodException {
        Class<?>[] argumentTypes = {String.class, Instrumentation.class};
        return getMethod(className, AGENTMAIN_METHOD, classLoader, argumentTypes);
    }

    public static Method getMainMethod(ClassLoader classLoader, String className) throws ClassNotFoundException, NoSuchMethodException {
        Class<?>[] argumentTypes = {String[].class};
        return getMethod(className, MAIN_METHOD, classLoader, argumentTypes);
    }

    public static Method getMainMethodOfClassInJar(File jar, ClassLoader classLoader, String className) throws MalformedURLException, ClassNotFoundException, NoSuchMethodException {
        Class<?>[] argumentTypes = {String[].class};
        return getMethodOfClassInJar(jar, classLoader, className, MAIN_METHOD, argumentTypes);
    }

    public static Method getMethod(String className, String methodName, ClassLoader child, Class<?>[] argTypes) throws ClassNotFoundException, NoSuchMethodException {
        Class<?> classToLoad = Class.forName(className, true, child);
        return classToLoad.getDeclaredMethod(methodName, argTypes);
    }

    public static Method getMethodOfClassInJar(File jar, ClassLoader classLoader, String className, String methodName, Class<?>[] methodArgs) throws MalformedURLException, ClassNotFoundException, NoSuchMethodException {
        URL[] urls = new URL[1];
        urls[0] = jar.toURI().toURL();
        ClassLoader child = new URLClassLoader(urls, classLoader);
        return getMethod(className, methodName, child, methodArgs);
    }

    public static String buildAgentVersionMessage(String message) {
        return String.format("%s agentID: '%s', version:'%s'", message, AgentId.getAgentId(), DefaultEnvironmentInfo.getAgentVersion());
    }
    @Generated
    private PreMainHelper() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

}
