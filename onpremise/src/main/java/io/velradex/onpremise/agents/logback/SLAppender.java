/*
 * Buffers encoded logback events in memory and ships them in batches through a logs service proxy.
 * Each event goes from append to appendLog, which encodes it, adds it to a list and tracks an
 * estimated size. A batch goes out when that size reaches the configured maximum, on each tick of
 * a repeating scheduler task (run), and on stop. One ReentrantLock guards the buffer, the size
 * counter and the proxy setup, so appends, timed sends and stop never interleave. Nothing is sent
 * until initLogServiceProxy supplies a proxy, and events are only buffered while the
 * configuration's send-on-timer flag is set.
 */
package io.velradex.onpremise.agents.logback;

import io.velradex.dependencies.ch.qos.logback.classic.LoggerContext;
import io.velradex.dependencies.ch.qos.logback.classic.spi.ILoggingEvent;
import io.velradex.dependencies.ch.qos.logback.core.UnsynchronizedAppenderBase;
import io.velradex.dependencies.ch.qos.logback.core.encoder.Encoder;
import io.velradex.onpremise.agents.infra.configuration.SLAgentConfiguration;
import io.velradex.onpremise.agents.infra.utils.threads.TaskScheduler;
import io.velradex.onpremise.agents.logs.service.proxy.api.LogData;
import io.velradex.onpremise.agents.logs.service.proxy.api.LogsServiceProxy;
import io.velradex.onpremise.agents.logs.service.proxy.api.LogsServiceProxyHandler;
import lombok.Getter;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class SLAppender extends UnsynchronizedAppenderBase<ILoggingEvent> implements TaskScheduler.Task {
    private static final String SL_LOGS = "sl-logs";

    /**
     * Turns the configured megabyte limit into a byte threshold, for example 2 * 1024000 =
     * 2048000.
     */
    private static int BYTES_TO_MB = 1024000;

    private String customerId;

    private String appName;

    private String labId;

    @Setter
    private LogsServiceProxy logsServiceProxy;

    /**
     * Holds a scheduler that is created on the first getTimer call. stop sends leftover logs only
     * once that scheduler exists.
     */
    private LogsFlushTimerHolder logsFlushTimerHolder = new LogsFlushTimerHolder();

    @Getter
    private volatile int logsSizeInBytes = 0;

    private final ReentrantLock lock = new ReentrantLock(false);
    private List<String> logs = new ArrayList<>();

    private Encoder<ILoggingEvent> encoder;

    public void configureAndStart(String name, Encoder<ILoggingEvent> encoder, LoggerContext lc){
        setName(name);
        setContext(lc);
        setEncoder(encoder);
        // start refuses to run without an encoder, so the encoder must be set first. Otherwise an
        // error is recorded and append drops every event.
        start();
    }

    @Override
    public void start() {
        if (encoder == null) {
            addError("No encoder set for the appender named ["+ name +"]. ");
            return;
        }
        super.start();
    }

    /**
     * Stores the identifiers sent with every batch. A proxy injected through the setter is kept,
     * and one is built from the configuration only when none exists.
     */
    public void initLogServiceProxy(SLAgentConfiguration configuration, String customerId, String appName, String labId){
        lock.lock();
        try {
            this.customerId = customerId;
            this.appName = appName;
            this.labId = labId;

            if (logsServiceProxy == null) {
                this.logsServiceProxy = new LogsServiceProxyHandler(configuration);
            }
            startFlushTimer();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void stop() {
        lock.lock();
        try {
            super.stop();
            if(logsFlushTimerHolder.timerExists()) {
                logsFlushTimerHolder.getTimer().stop();
                sendLogs();
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    protected void append(ILoggingEvent eventObject) {
        // Events are dropped while the appender is stopped or send-on-timer is disabled.
        if(!isStarted() || !isSendLogsRelevant()){
            return;
        }

        appendLog(eventObject);
    }

    protected void appendLog(ILoggingEvent eventObject){
        lock.lock();
        try {
            String newLine = new String(encoder.encode(eventObject));
            logs.add(newLine);
            // Size is estimated at two bytes per char, so a 50-char line adds 100.
            logsSizeInBytes += newLine.length() * 2;

            // With a 1 MB limit, a flush fires once the estimate reaches 1024000.
            if (logsSizeInBytes >= LogbackConfigurator.getLogConfiguration().getSendMaxSizeMB() * BYTES_TO_MB) {
                // getTimer() creates the timer if none exists yet. The timer starts over after the send.
                logsFlushTimerHolder.getTimer().cancelTask();
                sendLogs();
                startFlushTimer();
            }
        } finally {
            lock.unlock();
        }
    }

    protected void startFlushTimer(){
        if(isSendLogsRelevant()) {
            // The interval is converted from seconds to milliseconds, and this appender's run
            // fires at each interval.
            logsFlushTimerHolder.getTimer().assignTaskForRepeatedExecution(this, TaskScheduler.toMillis(LogbackConfigurator.getLogConfiguration().getSendIntervalSecs()));
        }
    }

    public void setEncoder(Encoder<ILoggingEvent> encoder) {
        this.encoder = encoder;
    }

    @Override
    public void run() {
        lock.lock();
        try {
            sendLogs();
        } finally {
            lock.unlock();
        }
    }

    protected void sendLogs() {
        // With no proxy yet, nothing is cleared, so events keep piling up until
        // initLogServiceProxy sets one.
        if (logsServiceProxy == null) return;

        // The proxy gets a copy while the buffer and counter restart empty, which keeps isLogEmpty
        // accurate.
        List<String> flushed = new ArrayList<>(logs);
        logs.clear();
        logsSizeInBytes = 0;
        logsServiceProxy.sendLogs(customerId, appName, labId, new LogData(flushed));
    }

    public boolean isLogEmpty(){
        return 0 == logsSizeInBytes;
    }

    @Override
    public String getName() {
        return SL_LOGS;
    }

    private boolean isSendLogsRelevant() {
        return LogbackConfigurator.getLogConfiguration().isSendLogsOnTimer();
    }

    /**
     * Creates the flush timer lazily, on first use.
     */
    static class LogsFlushTimerHolder{
        private TaskScheduler logsFlushTimer;

        boolean timerExists() {
            return logsFlushTimer != null;
        }

        /**
         * Has no locking of its own. Every caller in this class already holds the appender's lock.
         */
        TaskScheduler getTimer() {
            if(logsFlushTimer == null) {
                this.logsFlushTimer = new TaskScheduler(SL_LOGS);
            }
            return logsFlushTimer;
        }
    }
}
