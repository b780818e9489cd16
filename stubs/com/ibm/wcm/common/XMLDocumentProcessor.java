// Stand-in for com.ibm.wcm.common.XMLDocumentProcessor (WebSphere Commerce common code, not to be had):
// a DOM document built from XML fragments and serialized to a file with the JDK's own XML classes.
package com.ibm.wcm.common;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class XMLDocumentProcessor
{
  private Document theDocument = null;

  protected void createEmptyDOM(String aRootName) throws Exception {
    theDocument = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    theDocument.appendChild(theDocument.createElement(aRootName));
  }

  protected void appendChildNode(Node aParent, Node aChild) {
    aParent.appendChild(aChild);
  }

  // Adds the node under the document's root element.
  protected void importNode(Node aNode) {
    theDocument.getDocumentElement().appendChild(aNode);
  }

  // Parses an XML fragment into a node of this document.
  protected Node stringToNode(String aFragment) throws Exception {
    Document fragment = DocumentBuilderFactory.newInstance().newDocumentBuilder()
      .parse(new InputSource(new StringReader(aFragment)));
    return theDocument.importNode(fragment.getDocumentElement(), true);
  }

  protected String nodeToString(Node aNode) throws Exception {
    StringWriter text = new StringWriter();
    transformer().transform(new DOMSource(aNode), new StreamResult(text));
    return text.toString();
  }

  protected void serializeTo(String aFileName) throws Exception {
    transformer().transform(new DOMSource(theDocument), new StreamResult(new File(aFileName)));
  }

  private Transformer transformer() throws Exception {
    Transformer transformer = TransformerFactory.newInstance().newTransformer();
    transformer.setOutputProperty(OutputKeys.INDENT, "yes");
    return transformer;
  }
}
