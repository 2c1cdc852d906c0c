package io.velradex.onpremise.agents.infra.token;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;

/**
 * What a token carries, and why it is invalid when it is.
 */
@Setter(AccessLevel.PACKAGE)
public class TokenData {
    @Getter private String customerId;
    @Getter private String server;
    private final List<String> errors = new ArrayList<>();

    void addError(String error) {
        errors.add(error);
    }

    public boolean isValid() {
        return errors.isEmpty();
    }

    public String toStringErrors() {
        return String.join("; ", errors);
    }
}
