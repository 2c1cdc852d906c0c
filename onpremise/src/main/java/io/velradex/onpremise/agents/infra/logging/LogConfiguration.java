package io.velradex.onpremise.agents.infra.logging;

import lombok.Getter;
import lombok.Setter;

/**
 * A null log level means "not set".
 */
@Getter
@Setter
public class LogConfiguration {
    private boolean appendToConsole = false;
    private Level logLevel;
}
