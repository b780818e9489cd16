/*
 * Collects mass-load error events into an XML error document and writes that document to a file.
 * The constructor registers interest in error, end-write and terminate events, and the event
 * method counts each error event. Errors are passed to a lazily built ErrorProcessor until the
 * count passes the environment's maximum. After every event the whole document is rewritten, once
 * at least one error has been counted. The director must be set before any event arrives, because
 * the limits, root element name and output file all come from its environment.
 */
package com.ibm.wca.MassLoader.ErrorReporter;

import com.ibm.wca.MassLoader.Director.MassLoadDirector;
import com.ibm.wca.MassLoader.Events.EndWriteEvent;
import com.ibm.wca.MassLoader.Events.ErrorEvent;
import com.ibm.wca.MassLoader.Events.MassLoaderEvent;
import com.ibm.wca.MassLoader.Events.TerminateEvent;
import com.ibm.wca.MassLoader.MassLoadEnv;
import com.ibm.wcm.common.Debug;

import java.net.URL;

public class DefaultErrorReporter extends ErrorReporter {

    private MassLoadEnv     theEnvironment      = null;
    private int             theErrorReportCount = 0;
    private ErrorProcessor  theErrorProcessor   = null;
    private static String   thePropertyFileName = "com.ibm.wca.MassLoader.ErrorReporter.ErrorReporterProperty";
    

    public DefaultErrorReporter() throws Exception {
        super();
        addGeneratedEvents();
        addInterestedEvents();
    }
    public void setDirector(MassLoadDirector director) {
        super.setDirector(director);
        theEnvironment = director.getEnvironment();
        Debug.print("DefaultErrorReporter: setDirector()");
    }
    /**
     * Synchronized, so the error count and the shared document are updated by one caller at a
     * time.
     */
    public synchronized void event(MassLoaderEvent event) {
        // The error document is written out after every event.
        boolean writeDocumentFlag = true;

        Debug.print("ErrorReporter: " + event.getClass());

        // If the event that was passed into this reporter is an error event
        // then determine if the error should be reported.
        if (event instanceof ErrorEvent) {
            try {
                // maxErrorFlag is only logged; whether the error is processed depends on the count
                // alone.
                boolean maxErrorFlag = getDirector().getMaxErrorCondition();
                int maxErrorCount = getDirector()
                                       .getEnvironment()
                                       .getErrorMaximumCount();

                // Incremented before the comparison and never reset. With a maximum of 3, errors
                // one to three are added, and the fourth and later ones are counted but dropped.
                ++theErrorReportCount;
                
                Debug.print("MaxErrorCondition: " + maxErrorFlag);
                Debug.print("ErrorReportCount: " + theErrorReportCount);
                Debug.print("MaxErrorCount: " + maxErrorCount);

                if (theErrorReportCount <= maxErrorCount) {
                    ; // Go ahead and process this error...
                    Debug.print("--- Processing an Error Event --- ");
                    processErrorEvent((ErrorEvent)event);
                }   
            }
            catch(Exception e) { 
                // Sorry, an exception was thrown trying to process the
                // error event...
                Debug.print(e.toString());
            }
        }
        else if (event instanceof EndWriteEvent ||
                 event instanceof TerminateEvent) {
            writeDocumentFlag = true;
        }
        else {
            Debug.print("UnknownEvent: " + event.getClass().getName());
        }
        // This block runs for every event type, including unknown ones, so each event rewrites the
        // full document rather than appending to it.
        if (writeDocumentFlag) {
            Debug.print("Writing out error document.... ");
            try {
                // Nothing is written before the first error. If creating the processor failed, the
                // null check skips the write, and getErrorProcessor tries to create it again on
                // the next call.
                if (theErrorReportCount > 0 && getErrorProcessor() != null)
                    getErrorProcessor().writeDocument();
            }
            catch(Exception e) { e.printStackTrace(); }
        }
    }

    protected void addInterestedEvents() throws Exception {

        super.addInterestedEvent(TerminateEvent.class);
        super.addInterestedEvent(EndWriteEvent.class);
        super.addInterestedEvent(ErrorEvent.class);
    }

    protected void addGeneratedEvents() throws Exception {
    }

    // Adds the error carried by the event to the error document, using the
    // class name of the event source as the locus.
    protected void processErrorEvent(ErrorEvent event) {
        try {
            // The locus recorded with the error is the fully qualified class name of whatever
            // raised the event.
            String locus = event.getSource().getClass().getName();
            // If getErrorProcessor returns null, the resulting exception is caught below and the
            // error is lost.
            getErrorProcessor().addError(event.getRecord(),
                                         locus,
                                         event.getMessageId(),
                                         event.getMessage());
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    protected ErrorProcessor getErrorProcessor() {
        // Created on first use, so the environment is read only after setDirector. A failed
        // creation leaves the field null, and the method returns null.
        if (theErrorProcessor == null) {
            try {
                String fileUriName = getOutputFileURI();
                // getFile keeps only the path part of the URI, so the default "file:ErrorDoc.xml"
                // yields "ErrorDoc.xml", relative to the working directory. A malformed URI throws
                // and is caught below.
                String errFileName = (new URL(fileUriName)).getFile();

                Debug.print("errfileuri: " + fileUriName);
                Debug.print("errfilename: " + errFileName);

                theErrorProcessor = new ErrorProcessor(getDocumentRootName(),
                                                       errFileName);
            }
            catch(Exception e) {
                // Sorry, an exception was thrown when creating the
                // error processing document...
                e.printStackTrace();
            }
        }
        return theErrorProcessor;
    }
    private String getDocumentRootName() {
        String result = getDirector().getEnvironment().getRootElementName();
        if (result == null)
            result = "ErrorDoc";

        Debug.print("DocumentRootName: " + result);
        return result;
    }
    private String getOutputFileURI() {
        String fileName = getDirector().getEnvironment().getErrorFile();
        if (fileName == null)
            fileName = new String("file:ErrorDoc.xml");
        return fileName;
    }
}
