/*
 * Immutable-in-practice value describing one agent: its type, version, app, build session,
 * optional module and lab, and whether it pings. Lombok generates accessors, equality and a
 * constructor taking all seven fields in declaration order.
 */
package io.velradex.onpremise.agentevents.engine;

import io.velradex.onpremise.agentevents.eventservice.proxy.api.AgentType;
import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class AgentDescriptor {
	private AgentType agentType;
	private String agentVersion;
	private String appName;
	private String buildSessionId;
	private String moduleName;
	private String labId;
	private boolean sendsPing;
	
	/**
	 * Shorter form for agents without module or lab, so moduleName and labId stay null.
	 */
	public AgentDescriptor(AgentType agentType, String agentVersion, String appName, String buildSessionId, boolean sendsPing) {
		this(agentType, agentVersion, appName, buildSessionId, null, null, sendsPing);
	}
	
	@Override
	public String toString() {
		// Hand-written so that every field appears in one parenthesised line, with nulls printed
		// as "null".
		return String.format("(agentType=%s, agentVersion=%s, appName=%s, buildSessionId=%s, moduleName=%s, labId=%s, sendsPing=%s)", agentType, 
																									                                     agentVersion, 
																									                                     appName, 
																									                                     buildSessionId, 
																									                                     moduleName, 
																									                                     labId, 
																									                                     sendsPing );
	}
}
