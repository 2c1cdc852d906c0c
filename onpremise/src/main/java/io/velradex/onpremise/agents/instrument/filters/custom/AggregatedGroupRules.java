/*
 * Carries one group's rules as three regex strings: classNamesRegex is matched against class
 * names, the other two against method signatures.
 */
package io.velradex.onpremise.agents.instrument.filters.custom;

import io.velradex.onpremise.agents.infra.json.JsonObjectMapper;
import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class AggregatedGroupRules {

    private String classNamesRegex;
    private String includesRegex;
    private String excludesRegex;

    @Override
    public String toString() {
        return JsonObjectMapper.toJson(this);
    }
}
