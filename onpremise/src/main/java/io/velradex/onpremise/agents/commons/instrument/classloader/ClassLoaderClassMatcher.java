/*
 * Decides whether a class loader class, given by name, may be woven. A name is refused when it
 * matches the built-in wildcard exclusion list or any extra patterns passed to the constructor. It
 * is also refused when its slash form exactly equals one of the listed JDK loader names.
 */
package io.velradex.onpremise.agents.commons.instrument.classloader;

import io.velradex.onpremise.agents.commons.instrument.visitors.ClassVisitorHelper;
import io.velradex.onpremise.agents.infra.filters.WildcardPattern;
import io.velradex.onpremise.agents.infra.utils.StringUtils;

/**
 * Given a class loader name this object can decide if it should be woven, or not.
 */
public class ClassLoaderClassMatcher {
    /**
     * These names are compared in slash form, by exact equality only.
     */
    public static final String[] PREDEFINED_CLASS_LOADERS = new String[]{
            "java/lang/ClassLoader",
            "java/security/SecureClassLoader",
            "java/net/URLClassLoader",
            "java/net/URLClassLoader/FactoryURLClassLoader"
    };

    /**
     * The list ends with a comma and a space so that the proxy and mock patterns appended by both
     * constructors continue it as one list.
     */
    private static final String DEFAULT_CLASS_LOADER_EXCLUDES =
            "sun.reflect*, com.sun*, com.sun.proxy*, javax.management*, java.lang*, java.net*, org.apache.maven.surefire.*," +
            " net.bytebuddy.*, org.springframework.*, io.opentelemetry.*, ";

    private final WildcardPattern excludesFilter;

    public ClassLoaderClassMatcher() {
        this.excludesFilter = new WildcardPattern(DEFAULT_CLASS_LOADER_EXCLUDES + "*FastClassByGuice*, *ByCGLIB*, *WithCGLIB*, *EnhancerBySpringCGLIB*, *FastClassBySpringCGLIB*, *MockitoMock*");
    }

    public ClassLoaderClassMatcher(String additionalClassLoadersExcluded) {
        // Extra patterns are joined with a comma only when StringUtils reports them non-empty;
        // otherwise the filter is the same as the default constructor's.
        String classLoadersExcluded = DEFAULT_CLASS_LOADER_EXCLUDES + "*FastClassByGuice*, *ByCGLIB*, *WithCGLIB*, *EnhancerBySpringCGLIB*, *FastClassBySpringCGLIB*, *MockitoMock*"
                + (StringUtils.isNotEmpty(additionalClassLoadersExcluded) ? ", " + additionalClassLoadersExcluded : "");

        this.excludesFilter = new WildcardPattern(classLoadersExcluded);
    }

    public boolean shouldWeave(String className) {
        // The wildcard filter sees the name as given, while the predefined check sees it after
        // dots are turned into slashes.
        return !excludesFilter.matches(className) && !isPredefinedClassLoader(ClassVisitorHelper.dotToSlash(className));
    }

    private boolean isPredefinedClassLoader(String className) {
        for (String cl : PREDEFINED_CLASS_LOADERS) {
            if (className.equals(cl)) {
                return true;
            }
        }
        return false;
    }
}
