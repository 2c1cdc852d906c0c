package io.velradex.onpremise.agents.commons.lifecycle.events;

import io.velradex.dependencies.org.slf4j.Logger;
import io.velradex.onpremise.agentevents.engine.AgentEventsController;
import io.velradex.onpremise.agents.infra.logging.LogFactory;

/**
 * Lets any part of the agent send a message event through the running agent's events controller.
 */
public class AgentLifeCycle {

    private static final Logger LOG = LogFactory.getLogger(AgentLifeCycle.class);

    private static volatile AgentEventsController agentEventsController;

    /**
     * null leaves messages nowhere to go.
     */
    public static void setAgentEventsController(AgentEventsController controller) {
        agentEventsController = controller;
    }

    public static void notifySuperUserMsg(AgentEventsController.NotifMsgLevel msgLevel, String msg) {
        AgentEventsController controller = agentEventsController;
        if (controller == null) {
            LOG.debug("No agent events controller, message not sent: {} {}", msgLevel, msg);
            return;
        }
        controller.sendSuperUserMessage(msgLevel, msg);
    }
}
