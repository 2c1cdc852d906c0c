package io.velradex.onpremise.agents.infra.time.sync;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * The outcome of one time sync: when it ran (local time), the server clock's offset from the local
 * one (0 when it failed), and whether it succeeded.
 */
@Data
@AllArgsConstructor
public class TimeSyncStatus {
    private long syncTime_ms;
    private long offset_ms;
    private boolean success;
}
