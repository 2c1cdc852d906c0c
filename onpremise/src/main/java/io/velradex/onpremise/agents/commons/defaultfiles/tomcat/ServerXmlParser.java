/*
 * Reads the Tomcat server.xml found under conf of the given installation root and turns the
 * appBase attribute of each Host element into a list of distinct directories. collectAppBaseValues
 * parses the file, lists the Host elements and feeds each non-empty appBase to a
 * DistinctPathCollector, which expands placeholders and merges paths that share a root.
 */
package io.velradex.onpremise.agents.commons.defaultfiles.tomcat;

import io.velradex.dependencies.org.slf4j.Logger;
import io.velradex.onpremise.agents.infra.logging.LogFactory;
import io.velradex.onpremise.agents.infra.utils.StringUtils;

import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ServerXmlParser extends XmlFileParser {
    private static Logger LOG = LogFactory.getLogger(ServerXmlParser.class);

    public static final String HOST = "Host";
    public static final String APP_BASE = "appBase";

    /**
     * Kept across calls, so a second call to collectAppBaseValues adds to the values gathered by
     * the first.
     */
    private DistinctPathCollector appBaseCollector = new DistinctPathCollector();

    public ServerXmlParser(String root /* root of tomcat's installation */) {
        super(TomcatConfiguration.getServerXmlPath(root));
    }

    /**
     * Collect the values of the 'appBase' attribute of the 'Host' elements in the server.xml.
     * It makes an attempt to find a common root for them.
     */
    public List<String> collectAppBaseValues() throws Exception {
        parse();
        List<Element> hosts = getNodes(HOST);

        for (Element host : hosts) {
            String appBase = host.getAttribute(APP_BASE);
            // A Host without appBase gives an empty string from getAttribute, and that value is
            // skipped.
            if (StringUtils.isNotEmpty(appBase)) {
                appBaseCollector.add(appBase);
            }
        }

        LOG.info("Collected " + appBaseCollector.getValues());
        return appBaseCollector.getValues();
    }

    private List<Element> getNodes(String tag) {
        Element root = getDocumentElement();

        // Matches Host elements at any depth below the root element, in document order.
        NodeList nodes = root.getElementsByTagName(tag);
        LOG.info("found {} elements of '{}'", nodes.getLength(), tag);

        return toElementList(nodes);
    }

}
