/*
 * Models the custom method-exclusion configuration as a list of groups read from a JSON "rules"
 * array, each naming classes plus exact or regex method inclusions and exclusions. Lombok
 * generates the accessors, the group checks treat null lists as empty, and toString renders a
 * group as JSON.
 */
package io.velradex.onpremise.agents.instrument.filters.custom;

import io.velradex.dependencies.com.fasterxml.jackson.annotation.JsonProperty;
import io.velradex.onpremise.agents.infra.json.JsonObjectMapper;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.ArrayList;
import java.util.List;

@Data
@NoArgsConstructor
public class CustomMethodExcludeRules {

    /**
     * Starts as an empty list, so a configuration without a "rules" key counts as empty instead of
     * failing in isEmpty.
     */
    @JsonProperty("rules")
    private List<GroupRules> groups = new ArrayList<>();

    public boolean isEmpty() {
        return groups.isEmpty();
    }

    @Data
    public static class GroupRules {
        private List<String> classNames;
        private List<String> includesExact;
        private List<String> includesRegex;
        private List<String> excludesExact;
        private List<String> excludesRegex;

        public GroupRules(List<String> classNames, List<String> includesExact, List<String> includesRegex,
                          List<String> excludesExact, List<String> excludesRegex) {

            this.classNames = classNames;
            this.includesExact = includesExact;
            this.includesRegex = includesRegex;
            this.excludesExact = excludesExact;
            this.excludesRegex = excludesRegex;
        }

        public GroupRules() {
        }

        /**
         * Creates the list on first use, so a group built with the no-argument constructor can
         * collect class names one at a time.
         */
        public void addClassName(String className) {
            if (this.classNames == null) {
                this.classNames = new ArrayList<String>();
            }

            this.classNames.add(className);
        }

        public boolean hasClassNames() {
            return !isEmpty(classNames);
        }

        public boolean hasInclusions() {
            return !isEmpty(includesExact) || !isEmpty(includesRegex);
        }

        public boolean hasExclusions() {
            return !isEmpty(excludesExact) || !isEmpty(excludesRegex);
        }

        /**
         * Null and empty count alike, so a list left unset by JSON never makes a has- check true.
         */
        private boolean isEmpty(List<String> list) {
            return list == null || list.isEmpty();
        }

        @Override
        public String toString() {
            return JsonObjectMapper.toJson(this);
        }
    }
}
