/*
 * Holds the OpenTelemetry agent settings as a Lombok @Data bean, so accessors, equals, hashCode
 * and toString are generated, and clone returns a shallow copy. The nested converter turns one
 * configuration into text, field by field in a fixed order, through helpers of
 * TypePropertyConverter.
 */
package io.velradex.onpremise.agents.otel;

import lombok.Data;
import io.velradex.onpremise.agents.infra.configuration.stringable.TypePropertyConverter;

@Data
public class OtelConfiguration implements Cloneable{
    /**
     * Boolean wrappers rather than primitives, so each flag can also be null when it is unset.
     */
    private Boolean enabled;
    private Boolean loadEmbeddedAgent;
    private String endpoint;
    private String authKey;
    private String exporterType;

    /**
     * Object.clone copies field by field, so the copy shares the same Boolean and String
     * instances; both types are immutable.
     */
    public OtelConfiguration clone() throws CloneNotSupportedException {
        return (OtelConfiguration) super.clone();
    }


    public static class OtelConfigurationPropValueConverter extends TypePropertyConverter<OtelConfiguration> {

        public OtelConfigurationPropValueConverter(String name, OtelConfiguration value) {
            super(name, value);
        }

        @Override
        protected String convertAttrs() {
            // authKey is not among the fields written here.
            StringBuilder builder = new StringBuilder();
            builder.append(toStringAttr("enabled", getValue().getEnabled()));
            builder.append(toStringAttr("loadEmbeddedAgent", getValue().getLoadEmbeddedAgent()));
            builder.append(toStringAttr("endpoint", getValue().getEndpoint()));
            builder.append(toStringLastAttr("exporterType", getValue().getExporterType()));
            return builder.toString();
        }
    }
}
