// Stand-in for the maker's transaction-log library (not served by any registry), written from this project's callers.
package com.lanbelor.translog.log.msg;

import com.lanbelor.translog.log.obj.STLAction;
import com.lanbelor.translog.log.obj.STLActor;
import com.lanbelor.translog.log.obj.STLActorInstance;
import com.lanbelor.translog.log.obj.STLDevice;
import com.lanbelor.translog.log.obj.STLType;

/** A transaction log message built directly, without a factory; it behaves as STL. */
public class SLog extends STL {

	public SLog(STLType type, STLDevice device, STLActor actor, STLActorInstance instance, STLAction action) {
		super(type, device, actor, instance, action);
	}
}
