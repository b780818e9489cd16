package com.ibm.wca.MassLoader.Writer;

/**
  * ValuePair class contains a pair of elements name and value. The name could be
  * the column name and the value could be the associated value associated with it.
  */
class ValuePair
{
	/**
	 * Package-private fields, set and read directly within this package.
	 */
	String	 cName;
	String	 cValue;
}
