/*
 * A Writer that attaches to a director but discards every event, so it writes nothing.
 */
package com.ibm.wca.MassLoader.Writer;

import com.ibm.wca.MassLoader.Director.MassLoadDirector;
import com.ibm.wca.MassLoader.Events.MassLoaderEvent;

public class DummyWriter extends Writer {

	public DummyWriter() {
		super();
	}

	public void setDirector(MassLoadDirector director)
	{
		super.setDirector(director);
	}
		
	public void event(MassLoaderEvent event) {

	}

}
