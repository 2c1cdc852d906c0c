/*
 * Holds a time clock configuration and a sync handler, and copies the configuration's time clock
 * settings onto the handler once, at construction. The one-argument constructor builds the handler
 * from the configuration's token, server and proxy, then delegates to the two-argument
 * constructor.
 */
package io.velradex.onpremise.agents.tcs.core;

import io.velradex.dependencies.org.slf4j.Logger;
import io.velradex.onpremise.agents.infra.logging.LogFactory;
import io.velradex.onpremise.agents.infra.time.sync.TimeClockServiceHandler;
import io.velradex.onpremise.agents.tcs.config.TimeClockConfiguration;
import io.velradex.onpremise.agents.tcs.config.TimeClockSettings;
import lombok.Getter;
import lombok.Setter;

public class TimeClockManager {

    private static final Logger LOG = LogFactory.getLogger(TimeClockManager.class);

    @Setter
    private TimeClockServiceHandler timeClockServiceHandler;

    @Getter
    @Setter
    private TimeClockConfiguration configuration;

    /**
     * The configuration must be non-null, because its token, server and proxy are read before
     * delegating.
     */
    public TimeClockManager(TimeClockConfiguration configuration) {
        this(
                configuration,
                new TimeClockServiceHandler(configuration.getToken(), configuration.getServer(), configuration.getProxy())
        );
    }
    public TimeClockManager(
            TimeClockConfiguration configuration,
            TimeClockServiceHandler timeClockServiceHandler) {

        this.configuration = configuration;
        this.timeClockServiceHandler = timeClockServiceHandler;

        // Settings are applied only here, so replacing the configuration or handler through the
        // setters later does not reapply them.
        TimeClockSettings timeClockSettings = configuration.getTimeClockSettings();
        if (null != timeClockSettings) {
            // The interval and enabled flag are passed through unchanged, with no range or null
            // checks in this class.
            timeClockServiceHandler.setTimeSyncIntervalSec(timeClockSettings.getSyncIntervalSec());
            timeClockServiceHandler.setEnabled(timeClockSettings.getEnabled());
        } else {
            // no settings: time sync stays off
            timeClockServiceHandler.setEnabled(false);
        }
    }

}
