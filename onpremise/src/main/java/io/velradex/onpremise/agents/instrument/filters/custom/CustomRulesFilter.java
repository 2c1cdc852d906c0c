/*
 * Decides whether a method is excluded, using groups that CustomRulesProcessor derives once from
 * the configured rules. A lookup picks the first group whose class-name regex matches, then tests
 * the method signature against that group's includes regex before its excludes regex.
 */
package io.velradex.onpremise.agents.instrument.filters.custom;

import io.velradex.dependencies.org.slf4j.Logger;
import io.velradex.onpremise.agents.infra.logging.LogFactory;
import lombok.Data;

import java.util.List;
import java.util.regex.Pattern;

@Data
public class CustomRulesFilter {

    private static Logger LOG = LogFactory.getLogger(CustomRulesFilter.class);

    private CustomMethodExcludeRules customRules;
    private List<AggregatedGroupRules> aggregatedGroupRules;

    public CustomRulesFilter(CustomMethodExcludeRules customerRules) {

        this.customRules = customerRules;
        // The groups are computed only here, so replacing customRules through the setter later
        // does not recompute them.
        this.aggregatedGroupRules = CustomRulesProcessor.execute(customerRules);
    }

    public boolean isExcludedMethod(String className, String methodSignature) {

        if (isEmpty()) {
            return false;
        }

        AggregatedGroupRules groupRules = findClassRules(className);
        if (groupRules == null) {
            return false;
        }

        // Includes take precedence: a signature that matches both regexes is kept, not excluded.
        if (isRegexMatch(groupRules.getIncludesRegex(), methodSignature)) {
            LOG.debug("method '{}.{}' matches includes regex - will NOT be excluded", className, methodSignature);
            return false;
        }

        if (isRegexMatch(groupRules.getExcludesRegex(), methodSignature)) {
            LOG.debug("method '{}.{}' will be excluded", className, methodSignature);
            return true;
        }

        return false;
    }

    /**
     * Checks the configured rules, not the aggregated list.
     */
    public boolean isEmpty() {
        return customRules == null || customRules.isEmpty();
    }

    protected AggregatedGroupRules findClassRules(String className) {

        // Groups are tried in list order and the first class match wins, so later groups that
        // match the same class are never consulted.
        for (AggregatedGroupRules group : aggregatedGroupRules) {
            if (isRegexMatch(group.getClassNamesRegex(), className)) {
                return group;
            }
        }

        return null;
    }

    private boolean isRegexMatch(String pattern, String value) {
        // Pattern.matches compiles the pattern on every call and needs the whole value to match,
        // not just a substring.
        return Pattern.matches(pattern, value);
    }

}
