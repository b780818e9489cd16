package com.ibm.wca.MassLoader.Validator;

import com.ibm.wca.MassLoader.Events.MassLoaderEventHandler;

/**
 * The abstract class from which a validator will extend from.
 */
public abstract class Validator extends MassLoaderEventHandler
{  
  
}
