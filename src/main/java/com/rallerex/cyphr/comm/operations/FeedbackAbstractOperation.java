/*
 * Builds the common request headers for feedback-style calls and posts a prebuilt multipart body
 * over HttpURLConnection. getLocalizationHttpHeaders gathers language, product, platform, a
 * connection-close header and a User-Agent from xfAgentStringGen, which in turn embeds the app
 * version from getAppVersion. sendMultiPartEntity applies those headers, copies the entity's
 * content type and length onto the connection, streams the body and reports true only for an HTTP
 * 200 reply. Subclasses supply the entity and endpoint, and run simply defers to the parent
 * operation.
 */
package com.rallerex.cyphr.comm.operations;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.rallerex.cyphr.comm.util.GFApplication;
import com.rallerex.cyphr.comm.util.GFLog;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.message.BasicNameValuePair;

public class FeedbackAbstractOperation extends GFOperation {

    /**
     * Header names and form-field keys and values shared with subclasses; the PARAM_ constants are
     * not read inside this class.
     */
    protected static final String LOCALE_HEADER_KEY = "locale";
    protected static final String HEADER_X_GF_BETA = "X-GF-BETA";
    protected static final String HEADER_X_GF_PRODUCT = "X-GF-PRODUCT";
    protected static final String HEADER_X_GF_PLATFORM = "X-GF-PLATFORM";
    protected static final String PARAM_OPTIONAL_USER_EMAIL_KEY = "user_email";
    protected static final String PARAM_APP_VERSION_KEY = "app_version";
    protected static final String PARAM_CONTACT_PLATFORM_KEY = "platform";
    protected static final String PARAM_CONTACT_PRODUCT_KEY = "product";
    protected static final String PARAM_CONTACT_TYPE_KEY = "type";
    protected static final String PARAM_CONTACT_MESSAGE_KEY = "message";
    protected static final String PARAM_CONTACT_USER_ID_KEY = "uid";
    protected static final String PARAM_CONTACT_DEVICE_NAME_KEY = "device_name";
    protected static final String PARAM_CONTACT_OS_VERSION_KEY = "os_version";
    protected static final String PARAM_CONTACT_TYPE_SUPPORT = "support";
    protected static final String PARAM_CONTACT_TYPE_ERROR = "error";
    protected static final String VYPR_PRODUCT_NAME = "cyphr";
    protected static final String ANDROID_PLATFORM = "android";

    protected static final String CONNECTION_HEADER = "Connection";

    /**
     * Locale.getLanguage yields an empty string when the default locale has no language, so that
     * case falls back to en.
     */
    protected static String getLangugeLocal(){
        String locale = Locale.getDefault().getLanguage();
        if(locale.equals("")){
            locale = "en"; //english is default
        }
        return locale;
    }

    /**
     * Hashes the platform-default byte encoding of s with MD5 and appends each byte as lowercase
     * hex via Integer.toHexString, masking with 0xFF so negative bytes are not sign-extended;
     * returns the empty string if MD5 is unavailable.
     */
    protected static String md5(String s) {
        String md5 = "";
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++)
                hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
            md5 = hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return md5;
    }

    /**
     * Builds a fixed prefix plus getAppVersion's text; with use_hash it MD5s that string together
     * with id and response and appends the last eight hex characters in parentheses, so a hash
     * ending 1a2b3c4d adds " (1a2b3c4d)".
     */
    protected String xfAgentStringGen(boolean use_hash, String id, String response)
    {
        String xf_agent = "VyprVPN Android v";
        xf_agent += getAppVersion(GFApplication.getInstance().getApplicationContext(), true);
        String hash = "";
        if (use_hash) {
            hash = md5(xf_agent + id + response);
            hash = hash.substring(hash.length() - 8);
            xf_agent += " (" + hash + ")";
        }
        return xf_agent;
    }

    /**
     * Returns a fresh list on each call, in a fixed order: locale, product, platform, Connection:
     * close, then a User-Agent built without the hash part.
     */
    protected List<NameValuePair> getLocalizationHttpHeaders(){
        List<NameValuePair> authenticationHttpHeaders = new ArrayList<NameValuePair>();
        authenticationHttpHeaders.add(new BasicNameValuePair(LOCALE_HEADER_KEY, getLangugeLocal()));
        authenticationHttpHeaders.add(new BasicNameValuePair(HEADER_X_GF_PRODUCT, VYPR_PRODUCT_NAME));
        authenticationHttpHeaders.add(new BasicNameValuePair(HEADER_X_GF_PLATFORM, ANDROID_PLATFORM));
        authenticationHttpHeaders.add(new BasicNameValuePair(CONNECTION_HEADER, "close"));
        String android_agent = xfAgentStringGen(false, "", "");
        GFLog.log("useragent","sending: " + android_agent + " for header: User-Agent");
        authenticationHttpHeaders.add(new BasicNameValuePair("User-Agent", xfAgentStringGen(false, "", "")));
        return authenticationHttpHeaders;
    }

    /**
     * Returns true only when the server answers 200; an IOException or any other status gives
     * false, and the finally block disconnects in every case.
     */
    public boolean sendMultiPartEntity(MultipartEntity entity, String fullApiPath){
        List<NameValuePair> headerParams = getLocalizationHttpHeaders();
        HttpURLConnection connection = null;
        try {
            URL url = new URL(fullApiPath);
            connection = (HttpURLConnection) url.openConnection();
            if(headerParams != null && headerParams.size() > 0){ //if there are headers
                for (NameValuePair nv : headerParams) {
                    connection.addRequestProperty(nv.getName(), nv.getValue());
                }
            }
            // Timeouts are in milliseconds: 10 s to wait for data, 15 s to establish the
            // connection.
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(15000);
            connection.setUseCaches(false);
            // Output must be enabled before getOutputStream is called, or the connection refuses
            // to open a request body.
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");

            // The multipart content type carries the boundary string, so without it the server
            // could not split the parts.
            Header header = entity.getContentType();
            if (header != null) {
                connection.setRequestProperty(header.getName(), header.getValue());
            }

            connection.addRequestProperty("Content-Length", Long.toString(entity.getContentLength()));
            connection.setRequestProperty("Accept-Encoding", "*");

            // All request properties are set before this point because HttpURLConnection rejects
            // header changes once getOutputStream has connected.
            BufferedOutputStream out = new BufferedOutputStream(connection.getOutputStream());
            entity.writeTo(out);
            out.close();

            // getOutputStream has already connected, so this call is ignored by HttpURLConnection.
            connection.connect();

            if(connection.getResponseCode() == HttpURLConnection.HTTP_OK){
                BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuilder result = new StringBuilder();
                String input;
                while ((input = br.readLine()) != null){
                   result.append(input);
                }
                // the response body is read but not used
                br.close();
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (connection != null)
                connection.disconnect();
        }

        return false;
    }

    /**
     * Returns versionName, a dot, versionCode and a trailing dot, e.g. name 2.1 with code 45 gives
     * "2.1.45."; a failed package lookup leaves pInfo null and returns the empty string.
     */
    static String getAppVersion(Context context, boolean useInEmail) {
        String text = "";
        PackageInfo pInfo = null;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {

        }
        if (pInfo != null) {
            text = pInfo.versionName + "." + pInfo.versionCode + ".";
        }
        return text;
    }

    @Override
    public void run() {
        super.run();
    }
}
