/*
 * Reads the control panel address from a public settings endpoint and, when the settings also give
 * an auth address, requests a token from it and appends it to the result as a "sul" query
 * parameter. run does both requests in order and decides success only by whether the control panel
 * address is non-empty. The auth token is optional: a missing or empty token still yields a plain
 * address. getResultUri is meaningful only after run has succeeded.
 */
package com.rallerex.cyphr.comm.operations;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the web control panel URI, adding an auth parameter when one is available.
 */

public class GetWebControlPanelOperation extends GFOperation {

    /* http call stuff */
    private static final String SETTINGS_URI = "https://api.vendor.example/api/public/settings"; //The public settings endpoint.
    private static final String CP_REGISTRY_KEY = "registry";
    private static final String CP_AUTH_URI_KEY = "control_panel_auth";
    private static final String CP_URI_KEY = "control_panel";

    /* http call response stuff */
    private String controlPanelUri = null;
    private String controlPanelAuthUri = null;
    private String resultUri;

    @Override
    public void run() {
        super.run();

        // A null body fails at once, so the JSON parsing below only ever sees a returned string.
        String settingResponse = sendSimpleHttpRequest(SETTINGS_URI, 10000);
        if (settingResponse == null) {
            setFailure("Got null response from Web Control Panel Auth API call");
            return;
        }

        try {
            JSONObject root = new JSONObject(settingResponse);
            // A missing "registry" object or either key makes getJSONObject/getString throw
            // JSONException, which ends in the failure branch below.
            JSONObject cp_registry = root.getJSONObject(CP_REGISTRY_KEY);
            controlPanelAuthUri = cp_registry.getString(CP_AUTH_URI_KEY);
            controlPanelUri = cp_registry.getString(CP_URI_KEY);

            // Stays empty unless the auth call returns text, so the result then equals the plain
            // control panel address.
            String key = "";

            if (!TextUtils.isEmpty(controlPanelAuthUri)) {
                String cpResponse = sendSimpleHttpRequest(controlPanelAuthUri, 5000);

                // An empty or null auth response is not an error; it only means no query parameter
                // is added.
                if (!TextUtils.isEmpty(cpResponse)) {
                    /* strip out quotes and add "?sul=" in front */
                    String strippedResponse = stripLeadingAndTrailingQuotes(cpResponse);
                    key = "?sul=" + strippedResponse;
                }
            }

            // Success depends only on this address; the auth step cannot make the operation fail.
            if (!TextUtils.isEmpty(controlPanelUri)) {
                resultUri = controlPanelUri + key;
                setSuccess();
            } else {
                setFailure("Web Control Panel API call response returned empty control Panel Uri");
            }

        } catch (JSONException e) {
            e.printStackTrace();
            setFailure("Encountered JSON exception when parsing Web Control Panel API call response");
            return;
        }
    }

    /**
     * Removes at most one quote from each end. "\"abc\"" gives abc, "abc\"" gives abc, and a lone
     * "\"" becomes "" after the first step.
     */
    static String stripLeadingAndTrailingQuotes(String str) {
        if (str.startsWith("\"")) {
            str = str.substring(1, str.length());
        }
        if (str.endsWith("\"")) {
            str = str.substring(0, str.length() - 1);
        }
        return str;
    }

    /**
     * Null until run reaches setSuccess.
     */
    public String getResultUri() {
        return resultUri;
    }
}
