/*
 * A check on a Logger; implementations return true when the Logger matches.
 */
package ischool.dsa.debug.log.filter;

import ischool.dsa.debug.log.Logger;

public interface ILogFilter {
	boolean filter(Logger log);
}
