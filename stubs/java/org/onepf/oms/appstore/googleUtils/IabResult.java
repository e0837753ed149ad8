/* Stand-in for OpenIAB's IabResult: a response code and its message. */
package org.onepf.oms.appstore.googleUtils;

public class IabResult {
    public static final int OK = 0;
    public static final int UNPAID = 1;

    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public boolean isSuccess() { return mResponse == OK; }
    public boolean isFailure() { return !isSuccess(); }
    public String toString() { return "IabResult: " + mMessage; }
}
