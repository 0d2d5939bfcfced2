package com.briremex.libmisc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XMLUtilTest {

    @Test
    public void parsesAndPrintsXml() throws Exception {
        Element root = XMLUtil.stringToNode("<a><b>x</b><c/><b>y</b></a>");
        assertEquals("<a><b>x</b><c/><b>y</b></a>", XMLUtil.nodeToString(root));
        assertEquals("x", XMLUtil.getFirstChildByName(root, "b").getTextContent());
        assertNull(XMLUtil.getFirstChildByName(root, "x"));

        Element wrapped = XMLUtil.wrapNodesIn(new Element[] { root, XMLUtil.stringToNode("<d/>") }, "list");
        assertEquals("<list><a><b>x</b><c/><b>y</b></a><d/></list>", XMLUtil.nodeToString(wrapped));
        assertEquals("<a/>", XMLUtil.stripXMLHeader("<?xml version=\"1.0\" encoding=\"UTF-8\"?><a/>"));

        Document document = XMLUtil.getNewXMLDocument();
        document.appendChild(document.createElement("new"));
        assertEquals("<new/>", XMLUtil.nodeToString(document.getDocumentElement()));
        assertEquals("built", XMLUtil.getNewXMLBuilder().parse(new java.io.ByteArrayInputStream("<built/>".getBytes()))
                .getDocumentElement().getNodeName());
    }

    @Test
    public void brokenXmlGivesNull() {
        assertNull(XMLUtil.stringToNode("<a><b>"));
    }

    @Test
    public void forbiddenCharactersAreReplacedBeforeParsing() {
        assertEquals("a b", XMLUtil.stringToNode("<t>a\u0001b</t>").getTextContent());
    }
}
