package io.velradex.onpremise.agents.infra.http.client;

import io.velradex.dependencies.org.slf4j.Logger;
import io.velradex.onpremise.agents.infra.logging.LogFactory;

import java.security.Provider;
import java.security.Security;

/**
 * Moves the SunEC security provider to the top for a request that failed under another provider
 * (BouncyCastle), and puts it back afterwards.
 */
public class SecurityProvidersOrganizer {

    private static final Logger LOG = LogFactory.getLogger(SecurityProvidersOrganizer.class);

    private static final String SUN_EC = "SunEC";

    /**
     * SunEC's 1-based position before it was moved; 0 while it is in its place.
     */
    private int originalPosition;

    public synchronized void moveSunECProviderOnTop() {
        Provider[] providers = Security.getProviders();
        for (int i = 0; i < providers.length; i++) {
            if (SUN_EC.equals(providers[i].getName())) {
                if (i > 0) {
                    Security.removeProvider(SUN_EC);
                    Security.insertProviderAt(providers[i], 1);
                    originalPosition = i + 1;
                    LOG.info("Moved security provider {} from position {} to the top", SUN_EC, originalPosition);
                }
                return;
            }
        }
    }

    public synchronized void restoreOriginalOrder() {
        if (originalPosition == 0) {
            return;
        }
        Provider sunEc = Security.getProvider(SUN_EC);
        if (sunEc != null) {
            Security.removeProvider(SUN_EC);
            Security.insertProviderAt(sunEc, originalPosition);
        }
        originalPosition = 0;
    }
}
