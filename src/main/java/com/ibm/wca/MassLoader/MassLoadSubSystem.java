/*
 * Runs a mass load from an XML envelope of param elements. execute has the nested SAX handler turn
 * the envelope path into a URI and collect each param's name and value attributes. It then
 * flattens the pairs into a command-line style array and passes it to MassLoad.main. The answer is
 * SUCCESS or FAILED, taken from MassLoad's static good-run flag, with the exception text added
 * when the load throws. The abort, commit and rollback hooks of SubSystemIntf only return true.
 */
package com.ibm.wca.MassLoader;

import COM.objectspace.jgl.Array;

import com.ibm.wca.subsys.SubSystemIntf;
import org.apache.xerces.parsers.SAXParser;
import org.apache.xerces.util.URI;
import com.ibm.wcm.common.URIUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

import java.util.Locale;
import java.util.ResourceBundle;

public class MassLoadSubSystem implements SubSystemIntf {

    private static String thePropertyFile = "com.ibm.wca.MassLoader.MassLoaderProperty";
    /**
     * Static, so the bundle loaded by the first constructor call is shared by every later
     * instance.
     */
    private static ResourceBundle theIDBundle = null;

    public MassLoadSubSystem() {
        initializeResourceBundle();
    }

    public boolean abort() {
        return true;
    }

    public boolean commit() {
        return true;
    }

    public boolean rollback() {
        return true;
    }

    public static void main(String[] args) {
        try {
            MassLoadSubSystem MLObject = new MassLoadSubSystem();
            // args[0] is the envelope path; with no arguments the resulting exception is caught
            // and printed.
            System.out.println(MLObject.execute(args[0], "CommandLineID"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String execute(String argEnvelope, String commandID) {
        String resultString = new String();

        // The parser keeps this instance so it can reach getMessageResourceString and create
        // ArgNameValue objects.
        EnvelopeParser envParser = new EnvelopeParser(this);
        boolean success = envParser.parse(argEnvelope);

        if (success) {
            Array theEntireList = envParser.getArgumentList();
            int listSize = theEntireList.size();

            // Each param fills two slots when its value is non-empty, e.g. params a=1 and b=2 give
            // [a, 1, b, 2].
            String[] stringArray = new String[listSize * 2];
            for (int i = 0; i < (listSize * 2); i++) {
                ArgNameValue nameValPair = ((ArgNameValue) theEntireList.at(i / 2));
                stringArray[i] = nameValPair.getName();
                if (!nameValPair.getValue().equals("")) {
                    i++;
                    stringArray[i] = nameValPair.getValue();
                }
            }

        try {
                // The load runs in the same process, and its outcome is read afterwards from the
                // static theGoodRunFlag rather than from a return value.
                MassLoad.main(stringArray);
                if (MassLoad.theGoodRunFlag)
                    resultString = "SUCCESS";
                else {
                    resultString = "FAILED";
                }

            } catch (Exception e) {
                e.printStackTrace();
                // After an exception the result is "FAILED", a line separator, and then the
                // exception's message.
                resultString = resultString + "FAILED" + System.getProperty("line.separator");
                resultString = resultString + e.getMessage();
            }
        }
        else
            resultString = "FAILED";
        return resultString;
    }

    private String getMessageResourceString(String key) {

        // Throws MissingResourceException for a key not in the bundle.
        return theIDBundle.getString(key);
    }

    private void initializeResourceBundle() {
        // Loaded once with the default locale; later instances reuse the same bundle.
        if (theIDBundle == null)
            theIDBundle =
                ResourceBundle.getBundle(
                    thePropertyFile,
                    Locale.getDefault());
    }

    /**
     * Collects param name/value pairs from an envelope document. parse first checks the path as a
     * URI, then runs Xerces with this object as both content handler and error handler.
     */
    public static class EnvelopeParser extends DefaultHandler {
        private Array theArgumentList;
        private final MassLoadSubSystem subSystem;

        public EnvelopeParser(MassLoadSubSystem sys) {
            subSystem = sys;
            theArgumentList = null;
            theArgumentList = new Array();
        }

        public boolean parse(String systemId) {

            // pass allows the parse step only after the URI check succeeds, and goodrun is the
            // result. Each failure is printed as a stack trace and turned into false rather than
            // thrown.
            boolean goodrun = true;
            String sysid = new String();
            int pass = 1;

            try {
                sysid = URIUtils.expandSystemId(systemId);
                URI envelopeURI = new URI(sysid);
                envelopeURI = null;
            } catch (URI.MalformedURIException mex) {
                mex.printStackTrace();
                pass = 0;
                goodrun = false;
                // the stack trace is the only report; the message is built but not shown
                mex.printStackTrace();
                String message =
                    new StringBuffer().append(subSystem.getMessageResourceString("ErrorFormingURI")).append(": ").append(
                        sysid).append(
                        mex.getMessage()).toString();
            } catch (Exception e) {
                e.printStackTrace();
                pass = 0;
                goodrun = false;
                // the stack trace is the only report; the message is built but not shown
                e.printStackTrace();
                String message =
                    new StringBuffer().append(subSystem.getMessageResourceString("ErrorInitializingEnvironment")).append(
                        ": ").append(
                        sysid).append(
                        e.getMessage()).toString();
            }

            if (pass == 1) {
                try {
                    // Runs only after a good URI, and uses the expanded sysid rather than the raw
                    // argument.
                    parseInputFile(sysid);
                } catch (Exception e) {
                    e.printStackTrace();
                    goodrun = false;
                    // the stack trace is the only report; the message is built but not shown
                    e.printStackTrace();
                    String message =
                        new StringBuffer().append(subSystem.getMessageResourceString("ErrorParseInputFileFailed")).append(
                            ": ").append(
                            e.getMessage()).toString();
                }

                if (goodrun) {
                    Array theEntireList = getArgumentList();
                    int listSize = theEntireList.size();

                    String[] stringArray = new String[listSize * 2];
                    for (int i = 0; i < (listSize * 2); i++) {
                        ArgNameValue nameValPair = ((ArgNameValue) theEntireList.at(i / 2));
                        stringArray[i] = nameValPair.getName();
                        if (!(nameValPair.getValue().equals(""))) {
                            i++;
                            stringArray[i] = nameValPair.getValue();
                        }
                    }
                }
            }

            return goodrun;
        }

        // Event handler methods

        // document events
        public void startDocument() throws SAXException {
        }

        public void endDocument() throws SAXException {
        }

        // element events
        public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
            throws SAXException {
            String param_name = null;
            String param_val = null;

            // Only param elements count, and attributes other than name and value are ignored. A
            // param missing either attribute is dropped, so stored values are never null.
            if (qName.equals("param")) {
                int theAttsLength = atts.getLength();
                for (int i = 0; i < theAttsLength; i++) {
                    String theQName = atts.getQName(i);
                    if (theQName.equals("name"))
                        param_name = atts.getValue(i);
                    if (theQName.equals("value"))
                        param_val = atts.getValue(i);
                }

                if ((param_name != null) && (param_val != null)) {
                    // The subSystem.new form is required because ArgNameValue is a non-static
                    // inner class bound to a MassLoadSubSystem instance.
                    theArgumentList.add(subSystem.new ArgNameValue(param_name, param_val));
                }
            }
        }

        public void endElement(String qName) throws SAXException {
        }

        // error reporting
        public void warning(SAXParseException e) throws SAXException {
        }

        /**
         * Warnings and recoverable errors are discarded, so they never make parse return false.
         */
        public void error(SAXParseException e) throws SAXException {
        }

        public void fatalError(SAXParseException e) throws SAXException {
        }

        // non-SAX methods

        // supporting methods
        protected void parseInputFile(String systemId) throws Exception {

            // Validation, external entities and external DTD loading are all switched off, so only
            // the envelope document itself is read.
            SAXParser theSaxParser = new SAXParser();
            theSaxParser.setFeature("http://xml.org/sax/features/validation", false);
            theSaxParser.setFeature("http://xml.org/sax/features/external-general-entities", false);
            theSaxParser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            theSaxParser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

            theSaxParser.setErrorHandler(this);
            theSaxParser.setContentHandler(this);

            theSaxParser.parse(systemId);

        }

        /**
         * Returns the live list that startElement fills, in document order.
         */
        public Array getArgumentList() {
            return theArgumentList;
        }

    }

    /**
     * Name/value pair with no setters; the envelope parser creates it only when both attributes
     * are non-null.
     */
    public class ArgNameValue {
        private String theArgName = null;
        private String theArgValue = null;

        public ArgNameValue(String newArgName, String newArgValue) {
            theArgName = newArgName;
            theArgValue = newArgValue;
        }

        public String getName() {
            return theArgName;
        }

        public String getValue() {
            return theArgValue;
        }
    }
}
