package com.ibm.wca.MassLoader.Writer;

import com.ibm.wca.MassLoader.Events.MassLoaderEventHandler;

/**
  * Writer is an extension of MassLoaderEventHandler and is an abstract
  * base class that will be inherited by database dependent
  * MassLoaderEventHandler objects.
  *
  * @see com.ibm.wca.MassLoader.Events.MassLoaderEventHandler
  */

public abstract class Writer extends MassLoaderEventHandler
	{		
	}
