package io.velradex.onpremise.agents.infra.configuration;

import io.velradex.onpremise.agents.infra.utils.StringUtils;

/**
 * The CI flavour (-Dsl.ci=true) keeps its settings under "sl.ci." names: sl.token becomes sl.ci.token.
 */
public final class CIProps {

    public static final String CI_SWITCH = "sl.ci";
    public static final String CI_PREFIX = "sl.ci.";

    private CIProps() {
    }

    public static boolean useCIProperties() {
        return Boolean.getBoolean(CI_SWITCH);
    }

    /**
     * "sl.token" gives "sl.ci.token". The switch itself, a CI name and a name without the "sl."
     * prefix are returned unchanged.
     */
    public static String toCIPropertyName(String name) {
        if (CI_SWITCH.equals(name) || name.startsWith(CI_PREFIX) || !SLPropertiesFilter.isSlProperty(name)) {
            return name;
        }
        return CI_PREFIX + name.substring(SLPropertiesFilter.SL_PREFIX.length());
    }

    /**
     * In the CI flavour the CI name's value when set, else the plain name's.
     */
    public static String getProperty(String name) {
        if (useCIProperties()) {
            String ciValue = System.getProperty(toCIPropertyName(name));
            if (StringUtils.isNotEmpty(ciValue)) {
                return ciValue;
            }
        }
        return System.getProperty(name);
    }

    /**
     * Writes the CI name in the CI flavour, else the plain name. A null value clears it.
     */
    public static void setProperty(String name, String value) {
        String target = useCIProperties() ? toCIPropertyName(name) : name;
        if (value == null) {
            System.clearProperty(target);
        } else {
            System.setProperty(target, value);
        }
    }
}
