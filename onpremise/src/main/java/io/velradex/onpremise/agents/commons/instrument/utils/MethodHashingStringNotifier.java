/*
 * Sends a method's hashing string as an info-level super-user message when the method matches a
 * configured filter. One eagerly created instance holds the filter configuration and a
 * MethodMatcher built from it. The filter is read from a system property at startup; after the
 * config is changed through getConfig, onConfigurationChanged must be called to rebuild the
 * matcher.
 */
package io.velradex.onpremise.agents.commons.instrument.utils;

import lombok.Data;
import io.velradex.onpremise.agentevents.engine.AgentEventsController;
import io.velradex.onpremise.agents.commons.instrument.types.MethodSignature;
import io.velradex.onpremise.agents.commons.lifecycle.events.AgentLifeCycle;

/**
 * use this to notify the cockpit about the method's body.
 */
public class MethodHashingStringNotifier {
	/**
	 * Created at class load, so the system property is read once when the class initializes.
	 */
	private static final MethodHashingStringNotifier instance = new MethodHashingStringNotifier();

	private final MethodHashingStringNotifierConfiguration config = new MethodHashingStringNotifierConfiguration();
	private MethodMatcher methodMatcher;

	private MethodHashingStringNotifier() {
		config.setMethodFilter(System.getProperty("sl.debug.methodFilterForCockpitNotification"));

		configure();
	}

	public static void notifyCockpitWithHashingString(MethodSignature ms, String stringForHashing){
		// The matcher always exists, but with an empty filter it matches nothing, so no message is
		// sent.
		boolean needToSend = instance.methodMatcher.matches(ms.getClassName(), ms.getName());

		if(needToSend) {
			String message = String.format("class name: %s, method name: %s, method hash: %s, method body: %s",
					ms.getClassName(), ms.getName(), ms.getHash(), stringForHashing);
			AgentLifeCycle.notifySuperUserMsg(AgentEventsController.NotifMsgLevel.INFO, message);
		}

	}

	public static void onConfigurationChanged() {
		instance.configure();
	}

	public static MethodHashingStringNotifierConfiguration getConfig() {
		return instance.config;
	}

	public static MethodMatcher getMethodMatcher() {
		return instance.methodMatcher;
	}

	private void configure() {
		// Builds a new matcher and replaces the reference rather than mutating the old one.
		methodMatcher = new MethodMatcher(config.getMethodFilter());
	}

	@Data
	public static class MethodHashingStringNotifierConfiguration  {
		private String methodFilter;
	}
}
