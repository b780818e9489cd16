package com.ibm.wca.MassLoader.ErrorReporter;

import com.ibm.wca.MassLoader.Events.MassLoaderEventHandler;

/**
 * Main error reporter class.  All error reporter classes are derived from this 
 * class.
 */

public abstract class ErrorReporter extends MassLoaderEventHandler {
}
