/*
 * Holds a record's attributes as two parallel arrays of uppercased names and their values. A map
 * from each name to an update operator records whether that value starts with a sign. addAttribute
 * derives the operator from the value. setKeyValueAndUpdateOperators replaces all three
 * collections with caller-supplied operators, while setKeyAndValues replaces only the names and
 * values.
 */
package com.ibm.wca.MassLoader.Events;

import COM.objectspace.jgl.Array;
import COM.objectspace.jgl.HashMap;

import java.util.Enumeration;

/************************************************************************
 * RecordAttributes keeps track of the attributes of a record to insert
 * into a dbms.
 *
 */

public class RecordAttributes
{
	/**
	 * Index i of theNames pairs with index i of theValues, and every setter keeps the two the same
	 * length.
	 */
	private Array theNames  = new Array();
	private Array theValues = new Array();
        /**
         * Values are Integer objects holding 1 for add, -1 for subtract or 0 for no-op, keyed by
         * uppercased name.
         */
        private HashMap theNameVsUpdateOperatorMap = new HashMap() ;

        public static final int theUpdateAddOperator = 1 ,
                                theUpdateSubtractOperator = -1,
                                theUpdateNoopOperator    = 0 ;

public int getCount()
{
	return theNames.size();
}
/**************************************************************************
 * getName gets an attrbute name.
 *
 * @param anIndex
 * @return attribute name.
 */
public String getName(int anIndex)
{
	return (String)theNames.at(anIndex);
}
/**************************************************************************
 * getValueAsObject gets an attribute value.
 *
 * @param anIndex
 * @return attribute value.
 */
public Object getValueAsObject(int anIndex)
{
	return theValues.at(anIndex);
}
/**************************************************************************
 * getValue gets an attribute value.
 *
 * @param anIndex
 * @return attribute value.
 */
public String getValue(int anIndex)
{
	return (String)theValues.at(anIndex);
}
/**************************************************************************
 * getValue gets an attrbute value given an attribute name.
 *
 * @param anAttributeName
 * @return attribute value.
 */
public String getValue(String anAttributeName)
{
	String returnValue   = null;
	// The query is uppercased to match the stored names, so "price" finds "PRICE". An unknown name
	// yields null.
	int attributeIndex = theNames.indexOf(anAttributeName.toUpperCase()) ;

	if (attributeIndex != -1) {
		returnValue = (String)theValues.at(attributeIndex);
	}

	return returnValue;
}
/**************************************************************************
 * getValueAsObject gets an attrbute value given an attribute name.
 *
 * @param anAttributeName
 * @return attribute value.
 */
public Object getValueAsObject(String anAttributeName)
{
	Object returnValue   = null;
	int attributeIndex = theNames.indexOf(anAttributeName.toUpperCase()) ;

	if (attributeIndex != -1) {
		returnValue = theValues.at(attributeIndex);
	}

	return returnValue;
}
public Array getValues()
{
	return theValues ;
}
public Array getNames()
{
	return theNames;
}
/**************************************************************************
 * Add an Attribute
 *
 * @param attributeName & value
 */
public void addAttribute(String anAttributeName, String theValue)
{

	theNames.add(anAttributeName.toUpperCase());
	theValues.add(theValue);


	// For example, "+5" gives theUpdateAddOperator, "-3" gives theUpdateSubtractOperator and "7"
	// gives theUpdateNoopOperator.
	int theUpdateOperator = determineUpdateModeOperator( theValue ) ;

	theNameVsUpdateOperatorMap.add(anAttributeName.toUpperCase(), new Integer(theUpdateOperator) ) ;

}


public int   getUpdateOperator(  String  aName  )
{

    Integer  intval = (Integer)theNameVsUpdateOperatorMap.get(aName.toUpperCase()) ;


    // Names absent from the map report no-op rather than failing.
    int result = RecordAttributes.theUpdateNoopOperator ;

    if ( intval != null )
    {
        result = intval.intValue();
    }


    return result ;
}

/**
 * Returns true as soon as any attribute carries an add or subtract operator, and false when the
 * map is empty.
 */
public boolean expressionRequired()
{

    boolean result = false ;


    Enumeration theUpdateOperators = theNameVsUpdateOperatorMap.elements() ;

    while( theUpdateOperators.hasMoreElements() )
    {

        int intval = ((Integer)(theUpdateOperators.nextElement() )).intValue() ;

        if  (   ( intval == RecordAttributes.theUpdateAddOperator ) ||
                ( intval == RecordAttributes.theUpdateSubtractOperator)
            )
        {
            result =  true ;
            break ;
        }

    }


    return result;
}


public int determineUpdateModeOperator(   String aValue   )
{
    int output = RecordAttributes.theUpdateNoopOperator ;

    // a leading sign only counts when followed by a value
    char aChar = 0 ;
    // A lone "+" or "-" has length 1, so aChar stays 0 and the switch falls to default, giving
    // no-op. An empty string also gives no-op.
    if ( aValue.length() > 1 )
        aChar = aValue.charAt(0) ;

    switch(aChar)
    {
        case   '+' : output = RecordAttributes.theUpdateAddOperator ;
                     break ;

        case   '-' : output = RecordAttributes.theUpdateSubtractOperator ;
                     break ;
        default    :
                     break ;
    }


    return  output ;

}



public void  setKeyValueAndUpdateOperators( Array aName, Array aValue, Array anUpdateOperator)
throws Exception
{

    // All three arrays must be non-null, non-empty and equal in size, otherwise a bare Exception
    // is thrown before any state is touched.
    if (    ( aName  == null )  ||
            ( aName.size()  == 0 ) ||
            ( aValue  == null )  ||
            ( aValue.size()  == 0 )  ||
            ( anUpdateOperator  == null )  ||
            ( anUpdateOperator.size()  == 0 )  ||
            ( aName.size() != aValue.size() ) ||
            ( aName.size() != anUpdateOperator.size()) ||
            ( aValue.size() != anUpdateOperator.size())
        )
    {
        throw   new Exception() ;
    }



    // Existing attributes are discarded, not appended to.
    theNames = new Array();
    theValues = new Array();
    theNameVsUpdateOperatorMap = new HashMap() ;

    int maxcnt = aName.size() ;

    for( int i = 0 ; i < maxcnt ; i++)
    {
        theNames.add(((String)(aName.at(i))).toUpperCase());
            theValues.add(aValue.at(i));
            // The operator element is stored as given, not derived from the value.
            // getUpdateOperator casts it to Integer, so callers must pass Integers.
            theNameVsUpdateOperatorMap.add(((String)(aName.at(i))).toUpperCase(),  anUpdateOperator.at(i)) ;
    }

}

public void  setKeyAndValues( Array aName, Array aValue)
throws Exception
{

    // invalid input leaves the attributes unchanged
    if (    ( aName  == null )  ||
            ( aName.size()  == 0 ) ||
            ( aValue  == null )  ||
            ( aValue.size()  == 0 )  ||
            ( aName.size() != aValue.size() )
        )
    {
        return ;
    }

    // The operator map is not rebuilt here, so entries from earlier addAttribute calls stay in it.
    theNames = new Array();
    theValues = new Array();

    int maxcnt = aName.size() ;

    for( int i = 0 ; i < maxcnt ; i++)
    {
        theNames.add(((String)(aName.at(i))).toUpperCase());
            theValues.add(aValue.at(i));
    }


}

/**************************************************************************
 * print
 *
 */
public void print()
{
	// Prints one line per attribute to standard output in the form NAME[value].
	for (int i=0 ; i < theNames.size() ; i++) {
		System.out.println(theNames.at(i) + "[" + theValues.at(i) + "]");
	}
}

}
