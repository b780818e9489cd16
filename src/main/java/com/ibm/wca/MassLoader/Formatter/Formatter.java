package com.ibm.wca.MassLoader.Formatter;

import com.ibm.wca.MassLoader.Events.MassLoaderEventHandler;

/**
* Generic formatter - abstract base class
*/

public abstract class Formatter extends MassLoaderEventHandler{	}
