/*
 * Wraps one result string, stored unchecked and returned as given by getResult.
 */
package com.rallerex.cyphr.bus;

public class WebPanelUriRequestEvent {

    private final String mResult;

    public WebPanelUriRequestEvent(String result) {
        mResult = result;
    }

    public String getResult() {
        return mResult;
    }

}
