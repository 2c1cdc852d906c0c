package io.velradex.onpremise.agents.infra.utils.jvm;

import java.lang.management.ManagementFactory;
import java.util.List;

public final class JvmUtils {

    private JvmUtils() {
    }

    /**
     * The main class or jar with its arguments (sun.java.command) followed by the JVM's input
     * arguments, space separated; e.g. "org.apache.catalina.startup.Bootstrap start -Dcatalina.base=..".
     */
    public static String getRunCommand() {
        StringBuilder builder = new StringBuilder(System.getProperty("sun.java.command", ""));
        List<String> inputArguments = ManagementFactory.getRuntimeMXBean().getInputArguments();
        for (String argument : inputArguments) {
            builder.append(' ').append(argument);
        }
        return builder.toString().trim();
    }
}
