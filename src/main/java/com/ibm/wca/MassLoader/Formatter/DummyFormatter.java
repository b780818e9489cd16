/*
 * A formatter that does nothing: it registers no events and ignores any director or event it is
 * given.
 */
package com.ibm.wca.MassLoader.Formatter;

import com.ibm.wca.MassLoader.Director.MassLoadDirector;
import com.ibm.wca.MassLoader.Events.MassLoaderEvent;

public class DummyFormatter extends Formatter{
	
	public void setDirector(MassLoadDirector director){	}
	public void event(MassLoaderEvent event) {   }
	protected void addInterestedEvents() {  }
	protected void addGeneratedEvents() {  }

}
