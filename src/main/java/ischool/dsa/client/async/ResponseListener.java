/*
 * Makes every callback except onServiceResponse a no-op, so subclasses implement only success and
 * override errors as needed.
 */
package ischool.dsa.client.async;

import ischool.dsa.exception.DSAServerException;
import ischool.dsa.exception.DSAServiceException;

public abstract class ResponseListener implements IResponseListener {

    public void onServiceError(DSAServiceException ex) {

    }

    public void onServerError(DSAServerException ex) {

    }

    public void onError(Exception ex) {

    }

    public void onCompleted() {

    }
}
