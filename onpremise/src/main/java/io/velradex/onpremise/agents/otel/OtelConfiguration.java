/*
 * Holds the OpenTelemetry settings as nullable wrapper fields, where null means unset. Lombok
 * @Data generates the accessors, equals, hashCode and toString. The nested converter turns an
 * instance into attribute text, and clone gives a field-by-field copy.
 */
package io.velradex.onpremise.agents.otel;

import io.velradex.onpremise.agents.infra.configuration.stringable.TypePropertyConverter;
import lombok.Data;

@Data
public class OtelConfiguration implements Cloneable {

    private Boolean enabled;
    private Boolean loadEmbeddedAgent;

    private String endpoint;

    /**
     * authKey is left out of the converter's attribute text below.
     */
    private String authKey;

    private String exporterType;
    private Boolean logContextPropagatorEnabled;

    public static class OtelConfigurationPropValueConverter extends TypePropertyConverter<OtelConfiguration> {
        public OtelConfigurationPropValueConverter(String name, OtelConfiguration value) {
            super(name, value);
        }

        @Override
        protected String convertAttrs() {
            // Lists the settings in a fixed order, and the final one goes through
            // toStringLastAttr.
            StringBuilder builder = new StringBuilder();
            builder.append(toStringAttr("enabled", getValue().getEnabled()));
            builder.append(toStringAttr("loadEmbeddedAgent", getValue().getLoadEmbeddedAgent()));
            builder.append(toStringAttr("endpoint", getValue().getEndpoint()));
            builder.append(toStringAttr("exporterType", getValue().getExporterType()));
            builder.append(toStringLastAttr("logContextPropagatorEnabled", getValue().getLogContextPropagatorEnabled()));

            return builder.toString();
        }
    }

    @Override
    public OtelConfiguration clone() throws CloneNotSupportedException {
        // Object.clone copies field references, which is enough here because every field is an
        // immutable Boolean or String.
        return (OtelConfiguration) super.clone();
    }

}
