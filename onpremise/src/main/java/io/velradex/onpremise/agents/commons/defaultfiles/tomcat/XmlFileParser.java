/*
 * Loads the file at a fixed path into a DOM document with the JDK's default builder factory and
 * exposes its root element. toElementList keeps only the element nodes of a node list, so callers
 * skip text and comment nodes.
 */
package io.velradex.onpremise.agents.commons.defaultfiles.tomcat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads an XML file into a DOM document. parse must run before getDocumentElement.
 */
public class XmlFileParser {
    private final String path;
    private Document document;

    public XmlFileParser(String path) {
        this.path = path;
    }

    public void parse() throws Exception {
        // A missing file or malformed XML throws here, and document keeps its earlier value, which
        // is null on a first call.
        document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path));
    }

    public Element getDocumentElement() {
        return document.getDocumentElement();
    }

    public List<Element> toElementList(NodeList nodes) {
        List<Element> elements = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                elements.add((Element) nodes.item(i));
            }
        }
        return elements;
    }
}
