/*
 * A first-in, first-out queue of QueueElement items shared between threads. put appends at the
 * tail, and get blocks while the queue is empty, then removes from the head. All methods
 * synchronize on the queue object and pair with wait/notify.
 */
package com.ibm.wca.MassLoader.Events;

import java.util.Vector;

/***********************************************************************
 *
 * MassLoadEventQueue manages the component events.
 *
 */
public class MassLoadEventQueue
{
	private volatile Vector theList = null;
	private volatile boolean theInServiceFlag = false;
    
    
    /*****
     * This is the constructor for the MassLoadEventQueue.
     */
    public MassLoadEventQueue()
    {
      theList = new Vector();
    }
    public synchronized QueueElement get()
    {
      // block until an element is available
      while(theList.size() == 0)
      {
        try {
          // Interrupts are swallowed and the loop rechecks the size, so get returns only once an
          // element exists.
          wait();
        }
        catch(InterruptedException e) {
        }
      }

      QueueElement o = (QueueElement)theList.firstElement();
      theList.removeElementAt(0);
      notify();
      return o;
    }
    public synchronized int getQueueLength() {
      return theList.size();
    }
    public synchronized void put(QueueElement o){
	  theList.addElement(o);
      notify();
	
    }
    
    public synchronized void clear()
    {
    	theList.removeAllElements();
        notify();
    }
    
    public synchronized boolean getForService() {
    	boolean returnValue = false;

		// Nothing in this class clears the flag, so only the first caller gets true.
		if (!theInServiceFlag) {
			theInServiceFlag = true;
			returnValue = true;
		}
    	
    	return returnValue;
    }
    
  }
