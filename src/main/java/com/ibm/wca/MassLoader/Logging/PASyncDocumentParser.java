/*
 * Loads a PASynchronization XML file into a new PASyncDocument. The constructor parses at once, so
 * getPASyncDocument returns the filled result right after construction. After Xerces builds the
 * DOM, process walks the tree recursively and hands each PASync element to processPASync. That
 * method reads the element's member and store attributes and its SearchScheme and Command
 * children. SearchScheme handling descends one more level into RelatedTable and Search elements,
 * and every recognised attribute value is copied into PASyncDocument setters or add methods. The
 * three error callbacks rethrow, so any parser warning or error ends the parse with an exception.
 */
package com.ibm.wca.MassLoader.Logging;

import org.apache.xerces.parsers.DOMParser;
import org.apache.xerces.util.URI;
import com.ibm.wcm.common.URIUtils;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 *
 * This class represents a parser to PASynchonization XML
 * document
 * 
 * @see PASyncDocument
 *
 **/

public class PASyncDocumentParser extends DOMParser {
  /**
   * Stays null until parseFile runs; each parseFile call replaces it with a fresh instance, so an
   * earlier result is not merged with a later one.
   */
  private PASyncDocument thePASyncDocument = null;

	// constant - tags and attributes names
  private static String PASYNC = "PASync";
  /**
   * Element and attribute names are matched with String.equals, so matching is case-sensitive and
   * ignores namespace prefixes.
   */
  private static String PASYNC_member = "member";
  private static String PASYNC_store = "store";

  private static String PASYNC_SEARCHSCHEME = "SearchScheme";
  private static String PASYNC_SEARCHSCHEME_tableName = "tableName";
  private static String PASYNC_SEARCHSCHEME_primary = "primary";
  private static String PASYNC_SEARCHSCHEME_colName = "colName";

  private static String PASYNC_SEARCHSCHEME_RELATEDTABLE = "RelatedTable";
  private static String PASYNC_SEARCHSCHEME_RELATEDTABLE_tableName = "tableName";
  private static String PASYNC_SEARCHSCHEME_RELATEDTABLE_from = "from";
  private static String PASYNC_SEARCHSCHEME_RELATEDTABLE_to = "to";

  private static String PASYNC_SEARCHSCHEME_SEARCH = "Search";
  private static String PASYNC_SEARCHSCHEME_SEARCH_value = "value";

  private static String PASYNC_COMMAND = "Command";
  private static String PASYNC_COMMAND_tableName = "tableName";
  private static String PASYNC_COMMAND_idColumnName = "idColumnName";
  private static String PASYNC_COMMAND_addCommand = "addCommand";
  private static String PASYNC_COMMAND_updateCommand = "updateCommand";
  private static String PASYNC_COMMAND_deleteCommand = "deleteCommand";

  /**
   * Expects exactly one argument, the XML file name, and prints sample lookups against the parsed
   * document for fixed table names.
   */
  public static void main(String[] argv) throws Exception {
    if (argv.length == 1) {
      PASyncDocument doc = new PASyncDocumentParser(argv[0]).getPASyncDocument();
			System.out.println("Search catentry: " + doc.needsPASynchronization("catentry"));	
			System.out.println("Search catentdesc: " + doc.needsPASynchronization("catentdesc"));
			System.out.println("Search catgpenrel: " + doc.needsPASynchronization("catgpenrel"));
			System.out.println("Catentry Add Command: " + doc.getAddCommand("catentry"));
			System.out.println("Catentdesc update Command: " + doc.getUpdateCommand("catentdesc"));

    }
    else System.out.println("usage: java PASyncDocuemntParser < file name>");
  }

	/**
	 * Parsing happens inside the constructor, so a malformed or missing file makes construction
	 * throw.
	 */
	public PASyncDocumentParser(String strXmlFilename) throws Exception {
		super();
		parseFile(strXmlFilename);
	}

  public PASyncDocument getPASyncDocument() {
    return thePASyncDocument;
  }

  /**
   * Parse the file and place the results in a new PASyncDocument.
   */
  public void parseFile(String strXmlFilename) throws Exception {    
    // getURI may return null if expanding the file name failed; parse then receives that null.
    parse(getURI(strXmlFilename));
    Document document = this.getDocument();
    // The document object must exist before process runs, because every process method writes into
    // it through setters.
    thePASyncDocument = new PASyncDocument();
    process(document);
  }

	/**
	 * The URI object is built only as a validity check and then dropped. If expandSystemId itself
	 * throws, null is returned.
	 */
	private String getURI(String strXmlFilename) {
		String systemURI = null;
		try {
			systemURI = URIUtils.expandSystemId(strXmlFilename);
			URI uri = new URI(systemURI);
			uri = null;
		}
		catch (Exception e) {
			// an invalid system id is ignored; whatever was expanded is returned
		}
		return systemURI;
	}

  /**
   * Rethrowing instead of logging makes even a non-fatal warning stop the parse.
   */
  public void warning(SAXParseException se) throws SAXParseException {
    throw se;
  }

  public void error(SAXParseException se) throws SAXParseException {
    throw se;
  }
  public void fatalError(SAXParseException se) throws SAXException {
    throw se;
  }

  /**
   * A document node is forwarded to its root element. Elements are handled and then their children
   * visited. Entity references only pass through to their children. Text nodes and all other node
   * types add nothing.
   */
  public void process(Node node) {
    if (node == null) {
      return;
    }
    int type = node.getNodeType();
    switch (type) {
      case Node.DOCUMENT_NODE:
      {
        process(((Document )node).getDocumentElement());
        break;
      }
      case Node.ELEMENT_NODE:
      {
        // The element is handled before its children are visited. processPASync already reads its
        // own direct children, and when the recursion reaches them again processElement ignores
        // any name other than PASync.
        processElement(node);
        NodeList children = node.getChildNodes();
        if (children != null) {
          int len = children.getLength();
          for (int i = 0; i < len; i++) {
            Node nd = children.item(i);
            process(nd);
          }
        }
        break;
      }
      case Node.ENTITY_REFERENCE_NODE:
      {
        NodeList children = node.getChildNodes();
        if (children != null) {
          int len = children.getLength();
          for (int i = 0; i < len; i++) {
            Node nd = children.item(i);
            process(nd);
          }
        }
        break;
      }
      // Text content never reaches the document; the null test only decides where the switch
      // breaks.
      case Node.TEXT_NODE:
      {
        String strData = node.getNodeValue();
        if (strData != null)
        {
          break;
        }
      }
    }
  }

  /**
   * Process element from XML file
   * @param node Node to process
   */
  private void processElement(Node node)
  {
    String nodeName = node.getNodeName();
    if (nodeName.equals(PASYNC)) {
      processPASync(node);
    }
  }

  /**
   * Process key element from XML file.
   * @param node Node to process
   */
  private void processPASync(Node node)
  {
    NamedNodeMap nnm = null;
    nnm = node.getAttributes();
    for (int i=0;i<nnm.getLength();i++)
    {
      Node nd = nnm.item(i);
      String attName = nd.getNodeName();
      String attValue = nd.getNodeValue();
      // member and store are independent checks, so one PASync element can set both IDs. Absent
      // attributes leave those IDs untouched.
      if (attName.equals(PASYNC_member)) {
        thePASyncDocument.setMemberID(attValue);
      }
      if (attName.equals(PASYNC_store)) {
        thePASyncDocument.setStoreID(attValue);
      }
    }
    NodeList children = node.getChildNodes();
    if (children != null) {
      int len = children.getLength();
      for (int i = 0; i < len; i++) {
        Node nd = children.item(i);
        String nodeName = nd.getNodeName();
        
        // Only direct children are inspected. Whitespace text nodes are named "#text", match
        // neither branch, and are skipped.
        if (nodeName.equals(PASYNC_SEARCHSCHEME)) {
          processSearchScheme(children.item(i));
        }
        else if (nodeName.equals(PASYNC_COMMAND)) {
          processCommand(children.item(i));
        }
      }
    }
  }
  
  /**
   * Each recognised attribute is passed to its matching setter, and unknown attributes are
   * ignored. What happens when several SearchScheme elements occur depends on those setters.
   */
  private void processSearchScheme(Node node)
  {
    NamedNodeMap nnm = null;    
    nnm = node.getAttributes();
    for (int i=0;i<nnm.getLength();i++)
    {
      Node nd = nnm.item(i);
      String attName = nd.getNodeName();
      String attValue = nd.getNodeValue();
      if (attName.equals(PASYNC_SEARCHSCHEME_tableName)) {
        thePASyncDocument.setSearchSchemeTableName(attValue);
      }
      else if (attName.equals(PASYNC_SEARCHSCHEME_primary)) {
        thePASyncDocument.setSearchSchemePrimary(attValue);
      }
      else if (attName.equals(PASYNC_SEARCHSCHEME_colName)) {
        thePASyncDocument.setSearchSchemeColName(attValue);
      }
    }

    NodeList children = node.getChildNodes();
    if (children != null) {
      int len = children.getLength();
      for (int i = 0; i < len; i++) {
        Node nd = children.item(i);
        String nodeName = nd.getNodeName();
        
        // Only RelatedTable and Search elements directly under SearchScheme are read, and anything
        // nested deeper is not visited here.
        if (nodeName.equals(PASYNC_SEARCHSCHEME_RELATEDTABLE)) {
          processSearchSchemeRelatedTable(children.item(i));
        }
        else if (nodeName.equals(PASYNC_SEARCHSCHEME_SEARCH)) {
          processSearchSchemeSerach(children.item(i));
        }
      }
    }
  }
  
  private void processSearchSchemeRelatedTable(Node node)
  {
    NamedNodeMap nnm = null;    
    nnm = node.getAttributes();
    for (int i=0;i<nnm.getLength();i++)
    {
      Node nd = nnm.item(i);
      String attName = nd.getNodeName();
      String attValue = nd.getNodeValue();
      if (attName.equals(PASYNC_SEARCHSCHEME_RELATEDTABLE_tableName)) {
        thePASyncDocument.setSearchSchemeRelatedTableName(attValue);
      }
      else if (attName.equals(PASYNC_SEARCHSCHEME_RELATEDTABLE_to)) {
        thePASyncDocument.setSearchSchemeRelatedTableTo(attValue);
      }
      else if (attName.equals(PASYNC_SEARCHSCHEME_RELATEDTABLE_from)) {
        thePASyncDocument.setSearchSchemeRelatedTableFrom(attValue);
      }
    }
  }
  
  /**
   * Passes each value attribute of one Search element to addSearchchemeSerachValue, so multiple
   * Search elements add multiple values.
   */
  private void processSearchSchemeSerach(Node node)
  {
    NamedNodeMap nnm = null;    
    nnm = node.getAttributes();
    for (int i=0;i<nnm.getLength();i++)
    {
      Node nd = nnm.item(i);
      String attName = nd.getNodeName();
      String attValue = nd.getNodeValue();
      if (attName.equals(PASYNC_SEARCHSCHEME_SEARCH_value)) {
         thePASyncDocument.addSearchchemeSerachValue(attValue);
      }
    }
  }

  /**
   * Collects the five command attributes into locals first so they can be registered together in a
   * single call.
   */
  private void processCommand(Node node)
  {
    NamedNodeMap nnm = null;    
    String tableName = null;
    String idColumnName = null;
    String addCommand = null;
    String updateCommand = null;
    String deleteCommand = null;
    
    nnm = node.getAttributes();
    for (int i=0;i<nnm.getLength();i++)
    {
      Node nd = nnm.item(i);
      String attName = nd.getNodeName();
      String attValue = nd.getNodeValue();

      if (attName.equals(PASYNC_COMMAND_tableName)) {
        tableName = attValue;
      }
      else if (attName.equals(PASYNC_COMMAND_idColumnName)) {
        idColumnName = attValue;
      }
      else if (attName.equals(PASYNC_COMMAND_addCommand)) {
        addCommand = attValue;
      }
      else if (attName.equals(PASYNC_COMMAND_updateCommand)) {
        updateCommand = attValue;
      }
      else if (attName.equals(PASYNC_COMMAND_deleteCommand)) {
        deleteCommand = attValue;
      }
    }
    // Called once for every Command element, even one with no attributes. Missing attributes stay
    // null: for example, a Command with only tableName="catentry" and addCommand="X" gives
    // addCommand("catentry", null, "X", null, null).
    thePASyncDocument.addCommand(tableName, idColumnName, addCommand, updateCommand, deleteCommand);
  }
  
}
