/*
 * Base for agent controllers that turn agent activity into events and hand them to an events
 * dispatcher, while also watching clock-sync health. init must run first: it stores the
 * descriptor, publishes identification data and builds a time-clock dispatcher and an events
 * dispatcher from the same token, server and proxy. Each send method checks the clock, checks that
 * a descriptor exists, builds the event stamped with the shared time clock and passes it on.
 * Subclasses supply tool info and configuration properties for the start event; stop and
 * sendShutdownEvent end both dispatchers.
 */
package io.velradex.onpremise.agentevents.engine;

import io.velradex.dependencies.org.slf4j.Logger;
import io.velradex.onpremise.agentevents.eventservice.proxy.api.EndBuildEventRequest;
import io.velradex.onpremise.agentevents.eventservice.proxy.api.types.AgentEvent;
import io.velradex.onpremise.agentevents.eventservice.proxy.api.types.AgentEventCode;
import io.velradex.onpremise.agentevents.eventservice.proxy.api.types.AgentStartInfo;
import io.velradex.onpremise.agentevents.eventservice.proxy.api.types.IAgentEventType;
import io.velradex.onpremise.agentevents.eventservice.proxy.api.types.StringDataEvents;
import io.velradex.onpremise.agents.infra.configuration.SLAgentConfiguration;
import io.velradex.onpremise.agents.infra.env.AgentId;
import io.velradex.onpremise.agents.infra.http.api.AgentIdentificationDataHolder;
import io.velradex.onpremise.agents.infra.logging.ExceptionStackTrace;
import io.velradex.onpremise.agents.infra.logging.LogFactory;
import io.velradex.onpremise.agents.infra.time.sync.TimeClockServiceHandler;
import io.velradex.onpremise.agents.infra.time.sync.TimeSyncStatus;
import io.velradex.onpremise.agents.infra.time.sync.utils.TimeClockDispatcher;
import lombok.Data;
import lombok.Getter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@Data
public abstract class AgentEventsController {
	/**
	 * Failures are reported only once the list holds more than this many, unless a caller asks for
	 * immediate reporting.
	 */
	private static final int NUM_UNSUCCESSFUL_TIME_CLOC_SYNC_BEFORE_SENDING_MESSAGE = 50;
	private static final Logger LOG = LogFactory.getLogger(AgentEventsController.class);
	
	private String agentId;
	private AgentDescriptor agentDescriptor;
	private AgentEventsDispatcher eventsDispatcher;
	protected TimeClockDispatcher timeClockDispatcher;
	/**
	 * Holds failed sync results, from both the null and the not-success branch, since the last
	 * warning was sent; a successful sync does not clear it, so failures need not be consecutive.
	 */
	private List<TimeSyncStatus> unsuccessfulTimeClockSyncs = new ArrayList<TimeSyncStatus>();
	
	public AgentEventsController() {
		// Read at construction, before init, so both dispatchers created in init receive it.
		this.agentId = AgentId.getAgentId();
	}
	
	public void stop() {
		sendShutdownEvent();
	}
	
	protected void init(AgentDescriptor agentDescriptor, String token, String server, String proxy) {
		// Stored first so isValidDescriptor sees it; a null descriptor is allowed, but every
		// descriptor-checked send then logs a warning and drops its event.
		setAgentDescriptor(agentDescriptor);
		
		if (agentDescriptor != null) {
			LOG.debug("setting sl-metadata after AgentDescriptor created: {} {} {}",
				agentDescriptor.getAgentType(),
				agentDescriptor.getAgentVersion(),
				agentDescriptor.getBuildSessionId()
			);
			
			AgentIdentificationDataHolder.setAgentData(
				agentDescriptor.getAgentType().toString(),
				agentDescriptor.getAgentVersion(),
				agentDescriptor.getBuildSessionId()
			);
		}

		// Both dispatchers get their own handler but the same credentials and endpoints.
		this.timeClockDispatcher = TimeClockDispatcher.getInstance(agentId, 
																   new TimeClockServiceHandler(token, server, proxy));		
		
		this.eventsDispatcher = new AgentEventsDispatcher(agentId, 
														  agentDescriptor,
														  new AgentEventServiceHandler(token, server, proxy));
		
	}


	public void verifyTimeClock(boolean sendImmediately){
		LOG.debug("Verify time clock ...");
		// Nothing is counted until the dispatcher exists and reports its sync as done.
		if ((null != timeClockDispatcher) && (timeClockDispatcher.isSyncDone())){
			if ( !timeClockDispatcher.isEnabled()){
				LOG.info("Time Clock Dispatcher is disabled");
			} else {
				TimeSyncStatus timeSyncStatus = timeClockDispatcher.getTimeSyncStatus();
				String reason;
				// Time sync failed
				if (timeSyncStatus == null){
					LOG.warn("Time sync status is null");
					// A missing status is recorded as a failed entry stamped with the local time.
					unsuccessfulTimeClockSyncs.add(new TimeSyncStatus(System.currentTimeMillis(), 0, false));
					// With sendImmediately false, the 51st recorded failure makes the size 51 >
					// 50, so one warning goes out and the list restarts; with true, any single
					// failure is reported.
					if (sendImmediately ||
						(unsuccessfulTimeClockSyncs.size() > NUM_UNSUCCESSFUL_TIME_CLOC_SYNC_BEFORE_SENDING_MESSAGE)) {
						reason = "time timeSyncStatus is null";
						eventsDispatcher.handleUrgentEvent(
								new StringDataEvents.TimeSyncFailedWarning(
										TimeClockDispatcher.createCockpitMessage(reason)), false);
						// Clearing after the warning means the next report needs another full run
						// of failures.
						unsuccessfulTimeClockSyncs.clear();
					}
				} else if (!timeSyncStatus.isSuccess()){
					LOG.warn("Time sync status is not success");
					unsuccessfulTimeClockSyncs.add(timeSyncStatus);
					if (sendImmediately || 
						(unsuccessfulTimeClockSyncs.size() > NUM_UNSUCCESSFUL_TIME_CLOC_SYNC_BEFORE_SENDING_MESSAGE)){
						reason = "timeSyncStatus not success";
						eventsDispatcher.handleUrgentEvent(
								new StringDataEvents.TimeSyncFailedWarning(
										TimeClockDispatcher.createCockpitMessage(reason)), false);
						unsuccessfulTimeClockSyncs.clear();
					}
				}
			}
		} else {
			LOG.info("Time Clock Dispatcher is not initialized");
		}
	}
	
	/**
	 * Uses immediate clock reporting so a bad sync is flagged as the agent starts; the request
	 * carries the subclass's configuration properties and tool info.
	 */
	public void sendStartEvent() {
		verifyTimeClock(true);

		if (isValidDescriptor(AgentEventCode.AGENT_STARTED)) {
			AgentInputRequests.AgentStartRequest agentRequest = createAgentStartRequest();
			eventsDispatcher.sendStartEvent(AgentEventsFactory.createAgentStartedEvent(agentRequest, timeClockDispatcher.getTimeClock()));
		}
		
	}
	
	public void sendShutdownEvent() {
		verifyTimeClock(true);

		if (isValidDescriptor(AgentEventCode.AGENT_SHUTDOWN)) {
			// The shutdown event goes out before the dispatchers are stopped.
			eventsDispatcher.sendShutdownEvent(AgentEventsFactory.createAgentShutdownEvent(timeClockDispatcher.getTimeClock()));
		}
		
		// Both dispatchers are stopped even when the descriptor is null and no shutdown event was
		// sent.
		eventsDispatcher.stop();
		timeClockDispatcher.stop();
	}
	
	/**
	 * The level picks the ordinary event code; sendSuperUserMessage picks the superuser code for
	 * the same level.
	 */
	public void sendMessage(NotifMsgLevel msgLevel, String msg) {
		sendMessageEvent(msgLevel.getMsgEventCode(), msg);
	}
	
	public void sendSuperUserMessage(NotifMsgLevel msgLevel, String msg) {
		sendMessageEvent(msgLevel.getSuperUserMsgEventCode(), msg);
	}
	
	public void sendSuperUserExceptionMessage(NotifMsgLevel notifMsgLevel, Class<?> scope, String msg, Throwable e) {
		// Example: msg "Load failed" with scope String gives "Load failed, exception at class
		// java.lang.String : " followed by the stack trace text.
		String scopeMsg = (scope != null ? "class " + scope.getName() : "unknown scope");
		String fullMsg = String.format("%s, exception at %s : %s", msg, scopeMsg, ExceptionStackTrace.toString (e));
		
		sendSuperUserMessage(notifMsgLevel, fullMsg);
		LOG.info(fullMsg);
	}
	
	public void sendMessageEvent(AgentEventCode eventCode, String msg) {
		// Routine events report clock failures only after the threshold is passed.
		verifyTimeClock(false);

		if (isValidDescriptor(eventCode)) {
			AgentInputRequests.AgentMessageRequest agentRequest = new AgentInputRequests.AgentMessageRequest(agentId, agentDescriptor, eventCode, msg);
			AgentEvent messageEvent = AgentEventsFactory.createAgentMessageEvent(agentRequest.getData(), timeClockDispatcher.getTimeClock());
			// Ordinary events go through addEvent, while start and shutdown use their own
			// dispatcher methods.
			eventsDispatcher.addEvent(messageEvent);
			LOG.debug("{} event was added, local time: {}, event timestamp: {}", messageEvent.getClass(), System.currentTimeMillis(), messageEvent.getUtcTimestamp_ms());
		}
	}
	
	public void sendSimpleEvent(AgentEventCode eventCode) {
		verifyTimeClock(false);

		if (isValidDescriptor(eventCode)) {
			AgentEvent event = AgentEventsFactory.createSimpleEvent(eventCode, timeClockDispatcher.getTimeClock());
			// The factory returns null for codes that have no simple event class, and then the
			// event is only logged.
			if (event != null) {
				eventsDispatcher.addEvent(event);
				LOG.debug("{} event was sent, local time: {}, event timestamp: {}", event.getClass(), System.currentTimeMillis(), event.getUtcTimestamp_ms());
			} else {
				LOG.info("{} was not sent - no relevant simple event class for this code", eventCode);
			}
		}
	}

	public void sendPingEvent() {
		verifyTimeClock(false);

		if (isValidDescriptor(AgentEventCode.AGENT_PING)) {
			// The ping carries the descriptor's labId, which is null when the five-argument
			// constructor was used.
			AgentEvent pingEvent = AgentEventsFactory.createAgentPingEvent(agentDescriptor.getLabId(), timeClockDispatcher.getTimeClock());
			eventsDispatcher.addEvent(pingEvent);
			LOG.debug("{} event was added, local time: {}, event timestamp: {}", pingEvent.getClass(), System.currentTimeMillis(), pingEvent.getUtcTimestamp_ms());
		}
	}

	public void sendConfigurationChangedEvent(SLAgentConfiguration configuration) {
		verifyTimeClock(false);

		if (isValidDescriptor(AgentEventCode.AGENT_CONFIG_CHANGED)) {
			AgentInputRequests.AgentConfigChangeRequest agentRequest = new AgentInputRequests.AgentConfigChangeRequest(agentId, agentDescriptor, configuration);
			AgentEvent configurationChangedEvent = AgentEventsFactory.createAgentConfigChangedEvent(agentRequest, timeClockDispatcher.getTimeClock());
			eventsDispatcher.addEvent(configurationChangedEvent);
			LOG.debug("{} event was added, local time: {}, event timestamp: {}", configurationChangedEvent.getClass(), System.currentTimeMillis(), configurationChangedEvent.getUtcTimestamp_ms());
		}
	}
	
	public <T extends AgentEvent> void sendEvent(T event) {
		// Skips the clock check; the caller builds the event and its timestamp, and the event's
		// own type is used for the descriptor check.
		if (isValidDescriptor(event.getType())) {
			eventsDispatcher.addEvent(event);
		}
	}

	public boolean sendBuildEndEvent(EndBuildEventRequest endBuildRequest) {
		// Not gated by the descriptor check; returns whatever the dispatcher reports.
		return eventsDispatcher.sendBuildEndEvent(endBuildRequest);
	}

	protected AgentInputRequests.AgentStartRequest createAgentStartRequest() {
		return new AgentInputRequests.AgentStartRequest(getAgentId(), agentDescriptor, getConfigProperties(), getToolInfo());
	}

	/**
	 * Only tests for a null descriptor; the event code is used just for the log message.
	 */
	protected boolean isValidDescriptor(IAgentEventType eventCode) {
		if (agentDescriptor == null) {
			LOG.warn("Agent descriptor is 'null', event {} cannot be sent ", eventCode);
			return false;
		}

		return true;
	}
	
	public abstract AgentStartInfo.ToolInfo getToolInfo();
	
	public abstract Map<String, String> getConfigProperties();
	
	/**
	 * Each level pairs an ordinary event code with its superuser counterpart.
	 */
	public enum NotifMsgLevel {
		ERROR(AgentEventCode.GENERIC_ERROR, AgentEventCode.GENERIC_ERROR_SUPERUSER), 
		WARNING(AgentEventCode.GENERIC_WARNING, AgentEventCode.GENERIC_WARNING_SUPERUSER),
		INFO(AgentEventCode.GENERIC_MESSAGE, AgentEventCode.GENERIC_MESSAGE_SUPERUSER);
		
		@Getter private final AgentEventCode msgEventCode;
		@Getter private final AgentEventCode superUserMsgEventCode;
		
		private NotifMsgLevel(AgentEventCode msgEventCode, AgentEventCode superUserMsgEventCode) {
			this.msgEventCode = msgEventCode;
			this.superUserMsgEventCode = superUserMsgEventCode;
		}
	}
}
