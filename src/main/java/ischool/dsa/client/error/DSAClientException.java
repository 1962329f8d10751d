/*
 * Unchecked base for client errors, with only a default constructor, so no message.
 */
package ischool.dsa.client.error;

public class DSAClientException extends RuntimeException {
    private static final long serialVersionUID = 1L;

}
