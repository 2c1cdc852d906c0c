package io.velradex.onpremise.agents.bootstrapping.ftv.settings;

import lombok.Generated;
import io.velradex.onpremise.agents.infra.utils.jvm.JvmUtils;

public final class WebServersUtils {
    private static final String[] JBOSS_LOOKUPS = {
        "jboss-modules.jar",
        "jboss.home.dir"
    };
    private static final String TOMCAT_CATALINA_PACKAGE = ".catalina.startup.Bootstrap";
    private static final String START = " start";
    private static final String STOP = " stop";

    static final String[] RUN_TOMCAT_CMDS = { TOMCAT_CATALINA_PACKAGE + START, TOMCAT_CATALINA_PACKAGE + STOP };

    public static boolean isRunningOnTomcat() {
        String runCommand = JvmUtils.getRunCommand();
        if (runCommand == null) {
            return false;
        }
        for (String cmd : RUN_TOMCAT_CMDS) {
            if (runCommand.indexOf(cmd) != -1) {
                return true;
            }
        }
        return false;
    }

    public static boolean isRunningOnJBoss() {
        String runCommand = JvmUtils.getRunCommand();
        if (runCommand == null) {
            return false;
        }
        for (String lookup : JBOSS_LOOKUPS) {
            if (runCommand.toLowerCase().contains(lookup)) {
                return true;
            }
        }
        return false;
    }

    @Generated
    private WebServersUtils() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

}
