// Stand-in for the maker's transaction-log library (not served by any registry), written from this project's callers.
package com.lanbelor.translog.soap;

import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLAction;
import com.lanbelor.translog.log.obj.STLActor;
import com.lanbelor.translog.log.obj.STLActorInstance;
import com.lanbelor.translog.log.obj.STLCurrentThreadPolicy;
import com.lanbelor.translog.log.obj.STLDevice;
import com.lanbelor.translog.log.obj.STLType;

/**
 * Makes transaction log messages that share type, device, actor and instance. The default action
 * and the thread policy are accepted for the callers; every instantiate makes a new message for
 * the action it is given.
 */
public class STLFacSoap {
	private final STLType type;
	private final STLDevice device;
	private final STLActor actor;
	private final STLActorInstance instance;

	public STLFacSoap(STLType type, STLDevice device, STLActor actor, STLActorInstance instance, STLAction action, STLCurrentThreadPolicy policy) {
		this.type = type;
		this.device = device;
		this.actor = actor;
		this.instance = instance;
	}

	public STL instantiate(STLAction action) {
		return new STL(type, device, actor, instance, action);
	}
}
