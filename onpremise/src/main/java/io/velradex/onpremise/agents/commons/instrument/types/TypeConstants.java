/*
 * Holds a shared string constant naming the void type.
 */
package io.velradex.onpremise.agents.commons.instrument.types;

public class TypeConstants {
    public static final String VOID = "void";
}
