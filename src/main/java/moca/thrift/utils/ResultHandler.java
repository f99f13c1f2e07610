/*
 * A mutable holder for a call's outcome: either a result object, or a discarded flag set together
 * with its message by discard.
 */
package moca.thrift.utils;

public class ResultHandler {
	public Object result = null;
	public boolean discarded = false;
	public String discardMessage = null;
	
	public void discard(String message){
		this.discarded = true;
		this.discardMessage = message;
	}
}
