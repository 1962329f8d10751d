/*
 * Enumerates the levels server, application, contract, package and service.
 */
package ischool.dsa.manager.server;

public enum DSALevel
{
	SERVER, APPLICATION, CONTRACT, PACKAGE, SERVICE
}
