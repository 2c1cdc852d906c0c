package io.velradex.onpremise.agents.infra.time.sync;

import io.velradex.onpremise.agents.infra.http.api.SLHttpRequest;
import io.velradex.onpremise.agents.infra.http.api.SLServiceProxy;
import lombok.Data;
import lombok.Getter;
import lombok.Setter;

/**
 * Reads the server's clock. Time sync is on by default and runs every DEFAULT_SYNC_INTERVAL_SECS.
 */
public class TimeClockServiceHandler extends SLServiceProxy {

    public static final String SERVER_TIME_URL = "/v2/agents/time";
    public static final int DEFAULT_SYNC_INTERVAL_SECS = 600;

    @Getter @Setter
    private boolean enabled = true;

    @Getter @Setter
    private int timeSyncIntervalSec = DEFAULT_SYNC_INTERVAL_SECS;

    public TimeClockServiceHandler(String token, String server, String proxy) {
        super(token, server, proxy, true);
    }

    /**
     * Throws when the server cannot be reached or answers with an error.
     */
    public long getServerTime_ms() throws Exception {
        ServerTime serverTime = getHttpClient().sendGetRequest(
                new SLHttpRequest<>(getTag(), getServer() + SERVER_TIME_URL, null, ServerTime.class)).getData();
        return serverTime.getUtcTimestamp_ms();
    }

    @Override
    public String getTag() {
        return "TCS";
    }

    @Data
    public static class ServerTime {
        private long utcTimestamp_ms;
    }
}
