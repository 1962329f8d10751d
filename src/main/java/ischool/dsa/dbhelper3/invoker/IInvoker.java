/*
 * Runs a prepared action with no arguments or result; its inputs come through the implementation's
 * constructor.
 */
package ischool.dsa.dbhelper3.invoker;

public interface IInvoker {

	void invoke();
	
}
