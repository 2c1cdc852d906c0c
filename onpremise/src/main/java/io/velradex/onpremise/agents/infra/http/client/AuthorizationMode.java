package io.velradex.onpremise.agents.infra.http.client;

/**
 * Whether a request carries the agent token.
 */
public enum AuthorizationMode {
    AUTHORIZED,
    UNAUTHORIZED
}
