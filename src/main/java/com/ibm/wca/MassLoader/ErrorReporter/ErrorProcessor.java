package com.ibm.wca.MassLoader.ErrorReporter;

import com.ibm.wca.MassLoader.Events.Record;
import com.ibm.wca.MassLoader.Events.RecordAttributes;
import com.ibm.wcm.common.Debug;
import com.ibm.wcm.common.XMLDocumentProcessor;
import org.w3c.dom.Node;

/**
 * The ErrorProcessor class is used to write error information out
 * to a file.  The error document consists of a single root element
 * holding error elements, each optionally combined with an element
 * describing the record that caused the error.
 *
 */
public class ErrorProcessor extends XMLDocumentProcessor {
    
    String  theDocumentRootName = null;
    String  theOutputFileName   = null;

    public ErrorProcessor(String docrootname, String outfilename)
        throws Exception {
        theDocumentRootName = docrootname;
        theOutputFileName = outfilename;
        // The root element exists from construction, so writing before any error produces a
        // document holding only the root.
        super.createEmptyDOM(theDocumentRootName);
    }
    public void addError(Record record, String locus, String id, String message)
        throws Exception {
        if (record != null) {
            // Record is available for use, create the error node and
            // combine it with the record node.  The record node is
            // built as a String object and then turned into a Node object.
            Node exception = createErrorNode(locus, id, message);
            Node recordnode = createRecordNode(record);

            // The error element becomes a child of the record element, and the record element is
            // then added to the document. The result has the form <tablename attr="..."><error
            // .../></tablename>.
            super.appendChildNode(recordnode, exception);
            super.importNode(recordnode);
        }
        else {
            // In this case, just use the error node and throw it 
            // into the doc...
            super.importNode(createErrorNode(locus, id, message));
        }
    }
    private Node createErrorNode(String locus, String id, String message)
        throws Exception {
        Node retval = null;

        String result = new String();
 
        // Only the attribute and text values are escaped, so the markup around them is fixed.
        result += " <error";
        result += " locus =\"" + escapeXml(locus) + "\"";
        result += " id =\"" + escapeXml(id) + "\" >";
        result += " <message>";              
        result += escapeXml(message);
        result += " </message>";
        result += " </error>";

        Debug.print(result);
        retval = super.stringToNode(result);
        Debug.print(super.nodeToString(retval));        

        return retval;
    }

    private Node createRecordNode(Record record) throws Exception {
        Node retval = null;

        String result = new String();
        // The record name and attribute names are lowercased and inserted without escaping. They
        // must already be valid XML names for stringToNode to parse them.
        String tdName = record.getName().toLowerCase();

        result += " <" + tdName;

        RecordAttributes attrs = record.getAttributes();
        int attrcount = attrs.getCount();
        
        for (int x=0; x<attrcount; x++) {
            String attr = attrs.getName(x).toLowerCase();
            // An attribute with a null value throws NullPointerException here, and the whole error
            // entry is lost.
            String value = attrs.getValueAsObject(x).toString();
            result += " " + attr + "=" + "\"" + escapeXml(value) + "\"";
        }

        result += " >";
        result += " </"+ tdName+ ">";
             
        retval = super.stringToNode(result);

        return retval;
    }
    // Escapes the characters that are markup in XML text and attribute values.
    private static String escapeXml(String text) {
        // String.valueOf turns a null argument into the text "null" instead of throwing.
        String source = String.valueOf(text);
        StringBuffer buffer = new StringBuffer();
        for (int i=0; i<source.length(); i++) {
            char c = source.charAt(i);
            switch (c) {
                case '&':  buffer.append("&amp;");  break;
                case '<':  buffer.append("&lt;");   break;
                case '>':  buffer.append("&gt;");   break;
                case '"':  buffer.append("&quot;"); break;
                // Apostrophes are escaped too, so the result is also usable inside single-quoted
                // attributes.
                case '\'': buffer.append("&apos;"); break;
                default:   buffer.append(c);
            }
        }
        return buffer.toString();
    }
    public void writeDocument() throws Exception {
        // The whole document is serialized on every call, replacing the file's earlier contents.
        super.serializeTo(getOutputFileName());
    }
    protected String getOutputFileName() {
        return theOutputFileName;
    }
    protected String getDocumentRootName() {
        return theDocumentRootName;
    }
}
