/*
 * Stateless subtype of DSAClientException; carries no message, cause or data.
 */
package ischool.dsa.client.error;

public class UnsupportPassportException extends DSAClientException {
    private static final long serialVersionUID = 1L;

}
