/*
 * Stateless DSAClientException subtype, distinguishable from its siblings only by type.
 */
package ischool.dsa.client.error;

public class UnsupportSessionException extends DSAClientException {
    private static final long serialVersionUID = 1L;
}
