package com.ibm.wca.MassLoader.Events;

import COM.objectspace.jgl.Array;
import COM.objectspace.jgl.HashMap;

import com.ibm.wca.MassLoader.Director.MassLoadDirector;

/****************************************************************
 * The MassLoaderEventHandler class is inherited from by components
 * where events can be registered.
 */

public abstract class MassLoaderEventHandler   extends Thread
{

    private Array theInterestedEvents = null ;
    private Array theGeneratedEvents  = null ;

    /**
     * One registry is shared by every handler in the JVM. It is keyed by event class and holds an
     * Array of handlers for each key.
     */
    private static HashMap theListeners = null ;
    private static String   thePropertyFileName = "com.ibm.wca.MassLoader.Events.EventProperty.properties" ;

    /*****
    * Director which creates us
    */
    private MassLoadDirector  theMassLoadDirector;

public MassLoaderEventHandler()
{

    theGeneratedEvents  = new Array() ;
    theInterestedEvents = new Array() ;

    // The first handler creates the map and later handlers reuse it. After cleanupListeners, the
    // next handler constructed creates a new one.
    if ( theListeners == null )
    {
        theListeners = new HashMap() ;
    }

}


/************************************************************************
 * event handles an event delivered to this component.
 */
public  abstract void event   (MassLoaderEvent theEvent)  ;

public void addGeneratedEvent(Class aEvent)
{
    theGeneratedEvents.add(aEvent) ;
}


/**
 * Only records the interest in this handler's list. Adding the handler to the shared registry is
 * done by addListner.
 */
public void addInterestedEvent(Class aEvent)
{
    theInterestedEvents.add(aEvent) ;
}

public void removeInterestedEvent(Class aEvent)
{
    // Removes this handler from the shared registry. The local list of interested events is left
    // unchanged.
    MassLoaderEventHandler.removeListener(this, aEvent) ;
}

public Array getGeneratedEvents()
{
    return theGeneratedEvents ;
}


public Array getInterestedEvents()
{
    return theInterestedEvents ;
}

/**
 * Delivers the event on the caller's thread, in registration order. Lookup uses the event's exact
 * class, and an event with no listeners is simply dropped.
 */
public static void notifyListners(MassLoaderEvent theEvent)
{
    Array ListenerArray = getListeners(theEvent) ;
    int   ListenerCount = 0 ;

    if (  ListenerArray != null )
        ListenerCount = ListenerArray.size();

    if (  ListenerCount != 0 )
    {
        for (int i = 0; i < ListenerCount; i++)
        {
            MassLoaderEventHandler  theEventHandler = (MassLoaderEventHandler)ListenerArray.at(i) ;
            theEventHandler.event(theEvent) ;
        }
    }

}

/**
 * Registering the same component twice adds it twice, so it then receives each event twice.
 */
public static void addListner(MassLoaderEventHandler aComponent, Class aEvent)
{

    Array theArray = (Array)theListeners.get(aEvent) ;

    if ( theArray == null )
    {
        theArray = new Array() ;
        theListeners.put(aEvent, theArray) ;
    }

    // register the component as a listener for this event
    theArray.add(aComponent) ;

}

public static void removeListenersForEvent(Class aEvent)
{

    if ( theListeners.get(aEvent) != null )
        theListeners.remove(aEvent) ;
}
public static void removeListener(MassLoaderEventHandler aComponent, Class aEvent)
{

    Array theArray = (Array)theListeners.get(aEvent) ;

    if ( theArray != null )
    {
        theArray.remove(aComponent) ;

        // An emptied entry is removed, so getListeners returns null instead of an empty array.
        if ( theArray.size() == 0)
            theListeners.remove(aEvent) ;
    }

}

public static Array getListeners(MassLoaderEvent aEvent)
{
    // Returns the shared array itself, or null when no handler listens. After cleanupListeners
    // this throws NullPointerException until a new handler is constructed.
    return (Array)theListeners.get(aEvent.getClass()) ;
}

public static void cleanupListeners()
{
    // Drops every registration at once. The static methods fail with NullPointerException until
    // the next handler constructor recreates the map.
    theListeners = null ;
}


	/*****
	* This method will set the director field in an MLC.
	* A NullPointerException will be thrown if an
	* attempt is made to set the field equal to null.
	
	* @param aDirector The director of the LSC.
	*/
	public void setDirector(MassLoadDirector aDirector)
	{
		if(aDirector == null)
		{
			throw new NullPointerException(new String("aDirector is null"));
		}
		
		theMassLoadDirector    = aDirector;
	}
	

	public MassLoadDirector getDirector()
	{
		return theMassLoadDirector;
	}


}
