/*
 * Turns a message string into a derived string, and implementations may throw.
 */
package ischool.dsa.security.hash;

public interface IHashProvider
{
	String compute(String msg) throws Exception;
}
