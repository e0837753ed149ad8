/* Stand-in for OpenIAB's IabResult: a response code. */
package org.onepf.oms.appstore.googleUtils;

public class IabResult {
    public static final int OK = 0;
    public static final int UNPAID = 1;

    /**
     * Only a code is kept; OpenIAB's IabResult also carries a message.
     */
    private final int mResponse;

    public IabResult(int response) {
        mResponse = response;
    }

    public boolean isSuccess() { return mResponse == OK; }
    public boolean isFailure() { return !isSuccess(); }
}
