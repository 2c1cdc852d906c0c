/*
 * Looks up VelradexIgnoredTypesConfigurer through ServiceLoader and records every call it makes on
 * a builder. The test passes only if the service entry exists and the configurer asks to ignore
 * just the io.velradex. prefix.
 */
package io.velradex.opentelemetry;

import io.opentelemetry.javaagent.extension.ignore.IgnoredTypesBuilder;
import io.opentelemetry.javaagent.extension.ignore.IgnoredTypesConfigurer;
import org.testng.annotations.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

import static org.testng.Assert.assertEquals;

public class VelradexIgnoredTypesConfigurerTest {

    @Test
    public void serviceEntryFindsConfigurerThatIgnoresVelradexClasses() {
        IgnoredTypesConfigurer found = null;
        // ServiceLoader finds the configurer only through its META-INF/services entry. Without
        // that entry, found stays null and configure throws.
        for (IgnoredTypesConfigurer configurer : ServiceLoader.load(IgnoredTypesConfigurer.class)) {
            if (configurer instanceof VelradexIgnoredTypesConfigurer) {
                found = configurer;
            }
        }
        List<String> ignored = new ArrayList<>();
        // A dynamic proxy records each call as its method name and first argument. It returns
        // itself, so chained builder calls still work.
        IgnoredTypesBuilder builder = (IgnoredTypesBuilder) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IgnoredTypesBuilder.class}, (proxy, method, args) -> {
                    ignored.add(method.getName() + " " + args[0]);
                    return proxy;
                });

        // The config argument is null, so the test fails if configure reads it.
        found.configure(builder, null);

        assertEquals(ignored.toString(), "[ignoreClass io.velradex.]");
    }
}
