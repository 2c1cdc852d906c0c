/*
 * toStringAttr ends with ", " and toStringLastAttr does not, so a convertAttrs that chains the
 * former and ends with the latter yields "a=1, b=2".
 */
package io.velradex.onpremise.agents.infra.configuration.stringable;

/**
 * Renders a named value as name=(attr1=v1, attr2=v2), or name=null.
 */
public abstract class TypePropertyConverter<T> {

    private final String name;
    private final T value;

    protected TypePropertyConverter(String name, T value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public T getValue() {
        return value;
    }

    protected abstract String convertAttrs();

    protected String toStringAttr(String name, Object value) {
        return name + "=" + value + ", ";
    }

    protected String toStringLastAttr(String name, Object value) {
        return name + "=" + value;
    }

    @Override
    public String toString() {
        // convertAttrs runs only for a non-null value, so subclasses can read getValue without
        // checking.
        if (value == null) {
            return name + "=null";
        }
        return name + "=(" + convertAttrs() + ")";
    }
}
