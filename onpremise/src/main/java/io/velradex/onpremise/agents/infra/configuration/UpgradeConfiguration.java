/*
 * Holds agent upgrade settings as a Lombok data class with an all-args constructor. It also has a
 * no-arg constructor that defaults fileStorage to the JVM temp directory, falling back to "/tmp".
 * toString hides the token value and shows only its length.
 */
package io.velradex.onpremise.agents.infra.configuration;

import io.velradex.dependencies.org.slf4j.Logger;
import io.velradex.onpremise.agents.infra.logging.LogFactory;
import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class UpgradeConfiguration
{
    private static final Logger LOGGER = LogFactory.getLogger(UpgradeConfiguration.class);
    
    public final static String FILES_STORAGE_TMP = "/tmp";
	private String token;
	private String customerId;
	private String appName;
	private String environmentName;
	private String branchName;
	private String server;
	private String proxy; 
	private String fileStorage;
	private boolean enableUpgrade;

	public UpgradeConfiguration()
	{
		super();
		// The all-args constructor skips this default, so there fileStorage is whatever the caller
		// passes, even null.
		fileStorage = resolveDefaultFileStorage();
	}

	@Override
	public String toString() {
		// For example, a 40-character token prints as "token(size=40)", and a null token prints as
		// "token=null".
		return String.format("UpgradeConfiguration [token%s, customerId=%s, appName=%s, environmentName=%s, branchName=%s, server=%s, proxy=%s, filesStorage=%s, enableUpgrade=%s]",
		        token!=null ? "(size=" + token.length() + ")" : "=null", customerId, appName, environmentName, branchName, server, proxy,
                fileStorage, enableUpgrade);
	}

    public static String resolveDefaultFileStorage() {
        String sysProperty = System.getProperty("java.io.tmpdir");
        LOGGER.debug("System property {}={}", "java.io.tmpdir", sysProperty);
        return (sysProperty != null)
                ? sysProperty
                : FILES_STORAGE_TMP;
    }
}
