/*
 * Resolves the agent token and build session id, either from system properties or from a
 * configuration object, by passing a direct value and a file value to ArgumentFileReader.resolve.
 * applyTokenDataIfValid parses and validates a token. When the token is valid, it stores the token
 * and publishes its customer id and server to CIProps. Both outcomes end the console init-token
 * block.
 */
package io.velradex.onpremise.agents.infra.configuration;

import io.velradex.onpremise.agents.infra.logging.ConsoleLogger;
import io.velradex.onpremise.agents.infra.logging.LogFactory;
import io.velradex.onpremise.agents.infra.token.TokenData;
import io.velradex.onpremise.agents.infra.token.TokenParser;
import io.velradex.onpremise.agents.infra.utils.ArgumentFileReader;
import lombok.Getter;

public class SLBaseSettings 
{
	protected static final ConsoleLogger CONSOLE_LOG = LogFactory.createConsoleLogger();
	/**
	 * Logged on both the valid and invalid paths of applyTokenDataIfValid, so the init-token block
	 * is always closed.
	 */
	protected static final String END_INIT_TOKEN = "... Init token]";
	protected static final String START_INIT_TOKEN = "[Init token ...";

	private @Getter TokenData tokenData;
	private @Getter String token;


	public String getTokenFromSysProperies() 
	{
		return ArgumentFileReader.resolve(System.getProperty("sl.token"), System.getProperty("sl.tokenFile"));
	}

	public String resolveConfigToken(SLAgentFlexConfiguration configuration) 
	{
		return ArgumentFileReader.resolve(configuration.getToken(), configuration.getTokenFile());
	}	
	
	public String getBuildSessionIdFromSysProperies() 
	{
		return ArgumentFileReader.resolve(
				System.getProperty("sl.buildSessionId"), 
				System.getProperty("sl.buildSessionIdFile"));
	}

	public String resolveConfigBuildSessionId(SLAgentFlexConfiguration configuration) 
	{
		return ArgumentFileReader.resolve(configuration.getBuildSessionId(), configuration.getBuildSessionIdFile());
	}	

	public boolean applyTokenDataIfValid(String tokenValue) 
	{
		// tokenData is replaced before the check, so after a failed call it holds the invalid
		// parse while token keeps its earlier value.
		tokenData = TokenParser.parseAndValidate(tokenValue);

		//	Log the issue if the token is invalid
		if (!tokenData.isValid())
		{
			CONSOLE_LOG.error("Invalid token: {}", tokenData.toStringErrors());
			CONSOLE_LOG.info(END_INIT_TOKEN);
			return false;
		}
		
		token = tokenValue;
		
		
		//	Fill CI properties from the token
		CIProps.setProperty("sl.token", tokenValue);
		// sl.token and sl.customerId are always overwritten, but sl.server is only filled from the
		// token when nothing set it before.
		CIProps.setProperty("sl.customerId", tokenData.getCustomerId());
		
		//	Do not override server property if it was provided explicitly
		if (CIProps.getProperty("sl.server") == null)
			CIProps.setProperty("sl.server", tokenData.getServer());

		CONSOLE_LOG.info(END_INIT_TOKEN);
		return true;
	}
	
	protected String getConsoleTag()
	{
		return CONSOLE_LOG.getPrefix();
	}
	
}
