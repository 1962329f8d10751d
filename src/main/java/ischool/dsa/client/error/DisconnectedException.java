/*
 * Stateless subtype of DSAClientException, catchable apart from its base type.
 */
package ischool.dsa.client.error;

public class DisconnectedException extends DSAClientException {

    private static final long serialVersionUID = 1L;

}
