/*
 * Base class for server operations that run as Runnables: a subclass overrides run(), calls
 * httpsOperation with a URL built from getUrlBase() and the URL helpers, reads httpsStatusCode and
 * responseData, and then calls setSuccess or setFailure, whose result callers read through
 * isSuccessful and getFailureReason. The instance fields carry state between those steps, so
 * httpsOperation must run before the result is recorded. Static helpers wrap the native crypto
 * library behind one asymmetric implementation chosen by a static field, and also produce random
 * keys, IVs, IDs and salts, concatenate byte arrays and hash strings to SHA-256 hex.
 */
package com.rallerex.cyphr.comm.operations;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.rallerex.cyphr.R;
import com.rallerex.cyphr.comm.util.GFApplication;
import com.rallerex.cyphr.comm.util.GFLog;
import com.rallerex.cyphr.model.User;
import com.google.protobuf.ByteString;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class GFOperation implements Runnable {

    public static final String URL_BASE = "https://api.cyphr.com";
    public static final String URL_API_CONTACT = "https://api.rallerex.com/contact";
    protected static final String SEND_MESSAGE_URL = "/message/new";
    protected static final String USERNAME_HEADER_KEY = "X-GF-Username";
    protected static final String PASSWORD_HEADER_KEY = "X-GF-Password";
    protected static final String NO_FAILURE = "No failure to report";
    protected static final String POST = "POST";
    protected static final String GET = "GET";
    protected static final String DELETE = "DELETE";

    protected static final int OK = 200;
    protected static final int BAD_REQUEST = 400;
    protected static final int AUTHORIZATION_REQUIRED = 401;
    protected static final int FORBIDDEN = 403;
    protected static final int NOT_FOUND = 404;
    protected static final int REQUEST_ENTITY_TOO_LARGE = 413;
    protected static final int APP_OUT_OF_DATE = 412;
    protected static final int SERVER_ERROR = 500;
    protected static final int HTTP_STATUS_CODE_200_OK = OK;
    protected static final int HTTP_STATUS_CODE_400_BAD_REQUEST = BAD_REQUEST;
    protected static final int HTTP_STATUS_CODE_401_UNAUTHORIZED = AUTHORIZATION_REQUIRED;
    protected static final int HTTP_STATUS_CODE_403_FORBIDDEN = FORBIDDEN;
    protected static final int HTTP_STATUS_CODE_404_NOT_FOUND = NOT_FOUND;
    protected static final int HTTP_STATUS_CODE_412_PRECONDITION_FAILED = APP_OUT_OF_DATE;
    protected static final int HTTP_STATUS_CODE_500_SERVER_ERROR = SERVER_ERROR;
    protected static final String USER_AGENT_HEADER = "User-Agent";
    protected static final String PLATFORM_HEADER_KEY = "X-GF-PLATFORM";
    protected static final String PRODUCT_HEADER_KEY = "X-GF-PRODUCT";
    protected static final String PRODUCT_VERSION_HEADER_KEY = "X-GF-PRODUCT-VERSION";
    protected static final String PLATFORM_VERSION_HEADER_KEY = "X-GF-PLATFORM-VERSION";
    protected static final String BETA_HEADER_KEY = "X-GF-BETA";
    protected static final String AUTO_PURGE_HEADER_KEY = "X-GF-Cyphr-Message-Autopurge";
    protected static final String ATTACHMENT_DIR = "Attachments";
    /**
     * Filled only when the status is 200; any other status or an exception leaves the earlier
     * value in place, so callers check httpsStatusCode before reading it.
     */
    protected byte[] responseData;
    /**
     * Stays 0 if no response code was read, and goes back to 0 if the exchange fails with an
     * IOException. setSuccess() and setFailure() rely on 0 meaning no timing was started.
     */
    protected int httpsStatusCode;
    private boolean success;
    private String failureReason;
    /**
     * Set by httpsOperation only in DEBUG builds, just before connecting; setSuccess and
     * setFailure subtract connectionTime from the current time to log elapsed milliseconds.
     */
    protected long connectionNumber;
    protected Date connectionTime;

    /**************************
     * NATIVE METHODS
     ***********************************/

    private static native byte[] encryptRsa(byte[] messageData, String publicKeyPEM);

    private static native byte[] decryptRsa(byte[] cipherData, String privateKeyPEM);

    private static native String[] createRsaKeys();

    private static native byte[] signDataRsa(byte[] messageData, String privateKeyPEM);

    private static native boolean verifySignedDataRsa(byte[] signedData, byte[] messageData,
                                                      String publicKeyPEM);

    private static native String[] createEllipticKeys();

    private static native byte[] encryptElliptic(byte[] messageData, String publicKeyPEM);

    private static native byte[] decryptElliptic(byte[] cipherData, String privateKeyPEM);

    private static native byte[] signDataElliptic(byte[] messageData, String privateKeyPEM);

    private static native boolean verifySignedDataElliptic(byte[] signedData, byte[] messageData,
                                                           String publicKeyPEM);

    protected static native byte[] symmetricEncryptData(byte[] messageData, byte[] key, byte[] iv);

    protected static native byte[] symmetricDecryptData(byte[] cipherData, byte[] key, byte[] iv);

    protected static native byte[] encryptDataWithPassword(byte[] messageData, byte[] password);

    protected static native byte[] decryptDataWithPassword(byte[] cipherData, byte[] password);

    private static native byte[] randomDataOfLength(int numBytes);

    /**************************
     * NATIVE LIB LOADING
     *******************************/

    static {
        // Runs once when the class is initialized; every native method above resolves against this
        // library, and if it cannot be loaded the class fails to initialize.
        System.loadLibrary("crypto-jni");
    }

    /**
     * Reads the base URL from private preferences. If none is stored, it writes URL_BASE there and
     * returns it, so later calls return the stored value, and a different stored value redirects
     * every URL helper below. For example, with nothing stored, authUrl() yields URL_BASE +
     * "/authz/registration".
     */
    protected static String getUrlBase() {
        String urlBase =
                GFApplication.getInstance().getApplicationContext()
                        .getSharedPreferences(GFApplication.CYPHR_PREFS, Context.MODE_PRIVATE)
                        .getString(GFApplication.CYPHR_PREFS_BASE_URL, null);
        if(urlBase == null) {
                GFApplication.getInstance().getApplicationContext().getSharedPreferences(GFApplication.CYPHR_PREFS, Context.MODE_PRIVATE).edit().putString(GFApplication.CYPHR_PREFS_BASE_URL, URL_BASE).apply();
                urlBase = URL_BASE;
        }
        return urlBase;
    }

    protected static String authUrl() {
        return getUrlBase() + "/authz/registration";
    }

    protected static String tokenGenerationUrl() {
        return getUrlBase() + "/accounts/confirmation";
    }

    protected static String registerNewAccountUrl() {
        return getUrlBase() + "/accounts";
    }

    /**
     * Codes of 500 and above all give the generic server error, and 412, 401 and 403 each get
     * their own message. Every other code, including 0 from a failed exchange, goes to
     * getGenericServerError, which also logs the code. Subclass overrides handle their own codes
     * first and delegate here for the rest.
     */
    protected String returnCodeToString(int inp) {
        String retVal;
        if (inp >= SERVER_ERROR)
            retVal = getString(R.string.server_error);
        else {
            switch (inp) {
                case APP_OUT_OF_DATE:
                    retVal = getString(R.string.app_out_of_date);
                    break;
                case AUTHORIZATION_REQUIRED:
                    retVal = getString(R.string.no_username);
                    break;
                case FORBIDDEN:
                    retVal = getString(R.string.forbidden);
                    break;
                default:
                    retVal = getGenericServerError(inp);
                    break;
            }
        }

        return retVal;
    }

    /**
     * Sends blob as the body when it is non-null. The status goes into httpsStatusCode and the
     * body into responseData, the body only for 200. Exceptions are caught and printed here, so
     * callers see an outcome only through httpsStatusCode, which an IOException leaves at 0.
     */
    protected void httpsOperation(User user, String methodType, String urlString, byte[] blob) {
        try {
            URL url = new URL(urlString);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            // Bodies over 128 KiB use a 1 MiB chunk size and all others use 1 KiB. For example, a
            // 200 KiB blob is sent in 1 MiB chunks. Chunked mode means no Content-Length header is
            // sent. A request without a body streams nothing (the JDK's connection would fail it).
            if (blob != null && blob.length > 128 * 1024)
                urlConnection.setChunkedStreamingMode(1048576);
            else if (blob != null)
                urlConnection.setChunkedStreamingMode(1024);

            // Credentials travel as request headers on every call made through this method.
            urlConnection.setRequestProperty(USERNAME_HEADER_KEY, user.getUserName());
            urlConnection.setRequestProperty(PASSWORD_HEADER_KEY, user.getPassword());


            PackageInfo pinfo = GFApplication
                    .getInstance()
                    .getPackageManager()
                    .getPackageInfo(GFApplication.getInstance().getPackageName(), 0);

            // With versionName "2.1" and versionCode 45 this builds "2.1.45", giving the user
            // agent "cyphr-android-2.1.45".
            String version = pinfo.versionName + "." + pinfo.versionCode;
            String userAgentHeader = "cyphr-android-" + version;
            urlConnection.setRequestProperty(USER_AGENT_HEADER, userAgentHeader);
            // Only single-message fetch URLs match here: fetchMessageUrl produces
            // ".../messages/<id>", whereas fetchMessageIdsUrl ends in "/messages" and
            // fetchSinceLastMessageIdsUrl continues with "?since=", so neither contains
            // "/messages/".
            if (methodType.equals(GET) && urlString.contains("/messages/")) {
                urlConnection.setRequestProperty(AUTO_PURGE_HEADER_KEY, "false");
            }

            addGFAPIHeaders(urlConnection);

            // The method has to be set before getOutputStream or connect, because
            // HttpURLConnection rejects method changes once it is connected.
            urlConnection.setRequestMethod(methodType);

            if (blob != null) {
                urlConnection.setRequestMethod(methodType);
                urlConnection.setDoOutput(true);
                // Getting the output stream opens the connection, so the body is written before
                // the explicit connect below.
                OutputStream out = urlConnection.getOutputStream();
                out.write(blob);
            }

            // The logged name is the class name after its last dot, for example
            // "GetContactForAccountIdOperation".
            if (GFApplication.DEBUG) {
                connectionTime = new Date();
                connectionNumber = GFLog.getConnectionNumber();
                GFLog.logOperationStart(getClass().getName()
                                .substring(getClass().getName().lastIndexOf(".") + 1), connectionNumber,
                        urlConnection.getURL().toString());
            }
            urlConnection.connect();

            // Reading the response code completes the request; only a 200 leads to reading the
            // body.
            httpsStatusCode = urlConnection.getResponseCode();
            if (httpsStatusCode == OK) {
                // The body is buffered while holding GFApplication.memoryLock, so no other code
                // that synchronizes on the same lock can run at the same time.
                synchronized (GFApplication.memoryLock) {
                    InputStream is = urlConnection.getInputStream();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    byte[] buffer;
                    // available() only counts bytes readable without blocking, so it only decides
                    // the buffer size; the loop below keeps reading until read returns -1 whatever
                    // size is chosen.
                    if (is.available() > 128 * 1024)
                        buffer = new byte[1 * 1024 * 1024];
                    else
                        buffer = new byte[1024];
                    int size = 0;
                    while (true) {
                        size = is.read(buffer, 0, buffer.length);
                        if (size == -1)
                            break;
                        baos.write(buffer, 0, size);
                    }
                    is.close();
                    responseData = baos.toByteArray();
                    baos.close();
                }
            }

            // Reached only when no exception was thrown; the catch blocks do not disconnect.
            urlConnection.disconnect();

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            // MalformedURLException is caught first, so it leaves the status unchanged. Any other
            // IOException resets it to 0, which makes the caller take its failure branch and makes
            // setSuccess and setFailure skip timing logs.
            httpsStatusCode = 0;
            e.printStackTrace();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds fixed platform and product headers and the app and OS version headers to each request
     * from httpsOperation.
     */
    private void addGFAPIHeaders(HttpURLConnection urlConnection) {

        urlConnection.setRequestProperty(PLATFORM_HEADER_KEY, "Android");

        urlConnection.setRequestProperty(PRODUCT_HEADER_KEY, "Cyphr");

        String productVersion = getProductVersion();
        urlConnection.setRequestProperty(PRODUCT_VERSION_HEADER_KEY, productVersion);

        String platformVersion = "Android " + android.os.Build.VERSION.RELEASE;
        urlConnection.setRequestProperty(PLATFORM_VERSION_HEADER_KEY, platformVersion);

        if ("beta".equals("")) {
            urlConnection.setRequestProperty(BETA_HEADER_KEY, "1");
        }

    }

    /**
     * Returns versionName.versionCode, for example "2.1.45", or an empty string if the package
     * lookup throws.
     */
    protected String getProductVersion() {
        String out = "";
        Context context = GFApplication.getInstance().getApplicationContext();
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            out = packageInfo.versionName + "." + packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException nnfE) {
        }
        return out;
    }

    /**
     * Arguments are joined into the path as given; fetchMessageUrl("a1", "m9") gives base +
     * "/accounts/a1/messages/m9".
     */
    protected static String fetchMessageUrl(String acct_id, String message_id) {
        return getUrlBase() + "/accounts/" + acct_id + "/messages/" + message_id;
    }

    /**
     * The username is appended to the query string as given.
     */
    protected static String verifyContactByUsernameUrl(String username) {
        return getUrlBase() + "/accounts?username=" + username;
    }

    protected static String verifyContactUrlWithAccountId(String acct_id) {
        return getUrlBase() + "/accounts/" + acct_id;
    }

    protected static String fetchMessageIdsUrl(String acct_id) {
        return getUrlBase() + "/accounts/" + acct_id + "/messages";
    }

    /**
     * Adds lastID as the since query value to the message list URL of the account.
     */
    protected static String fetchSinceLastMessageIdsUrl(String acct_id, String lastID) {
        return getUrlBase() + "/accounts/" + acct_id + "/messages?since=" + lastID;
    }

    protected static String registerPublicKeyUrl(String account_id) {
        return getUrlBase() + "/accounts/" + account_id + "/keys";
    }

    protected static String keyRetrievalUrl(String acct_id) {
        return getUrlBase() + "/accounts/" + acct_id + "/keys/current";
    }

    protected static String keyRetrievalGuidUrl(String acct_id, final String targetGuid) {
        return getUrlBase() + "/accounts/" + acct_id + "/keys/" + targetGuid;
    }

    protected static String pushTokenRegistrationURL(String acct_id) {
        return getUrlBase() + "/accounts/" + acct_id + "/pushtokens";
    }

    protected static String invitationRegistrationURL(String acct_id) {
        return getUrlBase() + "/accounts/" + acct_id + "/invitations";
    }

    protected static String updateKeyPairUrl(String acct_id, String keyPairGuid) {
        return getUrlBase() + "/accounts/" + acct_id + "/keypair/" + keyPairGuid;
    }

    protected static String retrieveKeyPairUrl(String acct_id) {
        return getUrlBase() + "/accounts/" + acct_id + "/keypair";
    }

    // Convenience method
    protected String getString(int resourceID) {
        return GFApplication.getInstance().getResources().getString(resourceID);
    }

    protected String getGenericServerError(int inp) {
        GFLog.log("GFOperation", String.format(getString(R.string.generic_server_error), inp));
        return getString(R.string.server_connection_error);
    }

    /**
     * Does nothing in the base class; each operation subclass puts its work in an override.
     */
    public void run() {
        return;
    }

    public boolean isSuccessful() {
        return success;
    }

    public String getFailureReason() {
        return failureReason;
    }

    /**
     * Also sets the failure reason to NO_FAILURE. In DEBUG builds, a nonzero status means
     * httpsOperation recorded connectionTime, so the elapsed time can be logged.
     */
    protected void setSuccess() {
        success = true;
        failureReason = NO_FAILURE;
        if(httpsStatusCode != 0 && GFApplication.DEBUG) {
            GFLog.logOperationSuccess(getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1), connectionNumber, (new Date()).getTime() - connectionTime.getTime());
        }

    }

    /**
     * Stores the reason for getFailureReason and, under the same condition as setSuccess, logs the
     * reason, the status and the elapsed time.
     */
    protected void setFailure(String failureReason) {
        success = false;
        this.failureReason = failureReason;
        if(httpsStatusCode != 0 && GFApplication.DEBUG) {
            GFLog.logOperationFailure(getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1), connectionNumber, failureReason, httpsStatusCode, (new Date()).getTime() - connectionTime.getTime());
        }
    }

    protected void setFailure(int resourceID) {
        setFailure(getString(resourceID));
    }

    /**
     * Holds a public and private key string together, as returned by createKeyPair.
     */
    protected static class CryptoKeyPair {
        public final String publicKey;
        public final String privateKey;

        public CryptoKeyPair(String publicKey, String privateKey) {
            this.publicKey = publicKey;
            this.privateKey = privateKey;
        }
    }

    /**
     * Lets the RSA and elliptic native families sit behind one set of static wrappers, so
     * switching algorithms touches only currentAssymmetricCrypto.
     */
    private interface AsymmetricCrypto {
        String[] createKeys();

        byte[] encrypt(byte[] messageData, String publicKeyPEM);

        byte[] decrypt(byte[] cipherData, String privateKeyPEM);

        byte[] signData(byte[] messageData, String privateKeyPEM);

        boolean verifySignedData(byte[] signedData, byte[] messageData,
                                 String publicKeyPEM);
    }

    private static final AsymmetricCrypto RSA_CRYPTO = new AsymmetricCrypto() {

        @Override
        public String[] createKeys() {
            return createRsaKeys();
        }

        @Override
        public byte[] encrypt(byte[] messageData, String publicKeyPEM) {
            return encryptRsa(messageData, publicKeyPEM);
        }

        @Override
        public byte[] decrypt(byte[] cipherData, String privateKeyPEM) {
            return decryptRsa(cipherData, privateKeyPEM);
        }

        @Override
        public byte[] signData(byte[] messageData, String privateKeyPEM) {
            return signDataRsa(messageData, privateKeyPEM);
        }

        @Override
        public boolean verifySignedData(byte[] signedData, byte[] messageData,
                                        String publicKeyPEM) {
            return verifySignedDataRsa(signedData, messageData, publicKeyPEM);
        }

    };

    private static final AsymmetricCrypto ELLIPTIC_CRYPTO = new AsymmetricCrypto() {

        @Override
        public String[] createKeys() {
            return createEllipticKeys();
        }

        @Override
        public byte[] encrypt(byte[] messageData, String publicKeyPEM) {
            return encryptElliptic(messageData, publicKeyPEM);
        }

        @Override
        public byte[] decrypt(byte[] cipherData, String privateKeyPEM) {
            return decryptElliptic(cipherData, privateKeyPEM);
        }

        @Override
        public byte[] signData(byte[] messageData, String privateKeyPEM) {
            return signDataElliptic(messageData, privateKeyPEM);
        }

        @Override
        public boolean verifySignedData(byte[] signedData, byte[] messageData,
                                        String publicKeyPEM) {
            return verifySignedDataElliptic(signedData, messageData, publicKeyPEM);
        }

    };

    /**
     * It is private and assigned only here, so every wrapper below calls the RSA natives.
     */
    private static AsymmetricCrypto currentAssymmetricCrypto = RSA_CRYPTO;

    protected static CryptoKeyPair createKeyPair() {
        String[] keyPair = currentAssymmetricCrypto.createKeys();
        // Index 0 of the native result is taken as the public key and index 1 as the private key.
        return new CryptoKeyPair(keyPair[0], keyPair[1]);
    }

    protected static byte[] encrypt(byte[] messageData, String publicKeyPEM) {
        return currentAssymmetricCrypto.encrypt(messageData, publicKeyPEM);
    }

    protected static byte[] decrypt(byte[] cipherData, String privateKeyPEM) {
        return currentAssymmetricCrypto.decrypt(cipherData, privateKeyPEM);
    }

    protected static byte[] signData(byte[] messageData, String privateKeyPEM) {
        return currentAssymmetricCrypto.signData(messageData, privateKeyPEM);
    }

    protected static boolean verifySignedData(byte[] signedData, byte[] messageData,
                                              String publicKeyPEM) {
        return currentAssymmetricCrypto.verifySignedData(signedData, messageData,
                publicKeyPEM);
    }

    /**
     * Each generator returns fresh native random bytes: 32 for a key, 16 for an IV, 32 for an ID
     * and 32 for a salt.
     */
    protected static byte[] getRandomSymmetricKey() {
        return randomDataOfLength(SYMMETRIC_KEY_SIZE);
    }

    protected static byte[] getRandomSymmetricIv() {
        return randomDataOfLength(SYMMETRIC_IV_SIZE);
    }

    protected static byte[] getRandomID() {
        return randomDataOfLength(RANDOM_ID_SIZE);
    }

    protected static byte[] getRandomPassphraseSalt() {
        return randomDataOfLength(PASSPHRASE_SALT_SIZE);
    }

    /**
     * First totals the lengths, then copies each array at a running offset. For lengths 3 and 5
     * the result has 8 bytes, and the second array starts at index 3. With no arguments it returns
     * an empty array, and a null element throws NullPointerException.
     */
    protected static byte[] concatenateArrays(byte[]... arrays) {
        int fullLength = 0;
        for (byte[] array : arrays) {
            fullLength += array.length;
        }
        byte[] ret = new byte[fullLength];
        int startIndex = 0;
        for (byte[] array : arrays) {
            System.arraycopy(array, 0, ret, startIndex, array.length);
            startIndex += array.length;
        }
        return ret;
    }

    /**
     * The array bytes come first and the ByteString is copied right after them, starting at
     * array.length.
     */
    protected static byte[] concatenateArrayAndByteString(byte[] array, ByteString bstring) {
        int fullLength = array.length + bstring.size();
        byte[] ret = new byte[fullLength];
        System.arraycopy(array, 0, ret, 0, array.length);
        bstring.copyTo(ret, array.length);
        return ret;
    }

    /**
     * Sizes are written in bits and divided by 8 to get bytes: 256 bits is 32 bytes and 128 bits
     * is 16 bytes.
     */
    private static final int SYMMETRIC_KEY_SIZE = 256 / 8;
    private static final int SYMMETRIC_IV_SIZE = 128 / 8;
    private static final int RANDOM_ID_SIZE = 256 / 8;
    private static final int PASSPHRASE_SALT_SIZE = 256 / 8;

    /**
     * Sends a GET request whose headers are named "username" and "password", unlike the X-GF
     * headers of httpsOperation. One timeout covers both connecting and reading. A 200 body comes
     * back with its lines joined and the line breaks removed ("a\nb" becomes "ab"). Any other
     * status, or an IOException, gives null.
     */
    protected String sendSimpleHttpRequest(final String fullApiPath, final int timeoutMillis) {
        List<NameValuePair> headerParams = this.getAuthHttpHeaders();
        String responseInfo = null;
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(fullApiPath);
            urlConnection = (HttpURLConnection) url.openConnection();
            if (headerParams != null && headerParams.size() > 0) {
                for (final NameValuePair nv : headerParams) {
                    urlConnection.addRequestProperty(nv.getName(), nv.getValue());
                }
            }

            urlConnection.setReadTimeout(timeoutMillis);
            urlConnection.setConnectTimeout(timeoutMillis);
            urlConnection.setRequestMethod(GET);
            urlConnection.connect();
            final int httpStatusCode = urlConnection.getResponseCode();
            GFLog.log("GFOp", "simpleHttpRequest status code:" + httpStatusCode);
            if (httpStatusCode == HttpURLConnection.HTTP_OK) {
                final BufferedReader br = new BufferedReader(
                        new InputStreamReader((urlConnection.getInputStream())));
                final StringBuilder result = new StringBuilder();
                String input;
                while((input = br.readLine()) != null){
                    result.append(input);
                }
                br.close();
                responseInfo = result.toString();
            }
        } catch (final IOException e) {
            e.printStackTrace();
        } finally {
            if (urlConnection != null) {
                // Runs on every path, including after an exception, once a connection object
                // exists.
                urlConnection.disconnect();
            }
        }
        return responseInfo;
    }

    /**
     * Builds the two credential pairs from the current user of the application controller.
     */
    public List<NameValuePair> getAuthHttpHeaders() {
        List<NameValuePair> authenticationHttpHeaders = new ArrayList<NameValuePair>();
        final User user = User.getCurrentUser(GFApplication.getInstance().getController());
        authenticationHttpHeaders.add(new BasicNameValuePair("username", user.getUserName()));
        authenticationHttpHeaders.add(new BasicNameValuePair("password", user.getPassword()));
        return authenticationHttpHeaders;
    }

    /**
     * Hashes the UTF-8 bytes of the input and returns 64 lowercase hex characters, or null if the
     * digest or the encoding throws.
     */
    protected static String sha256(final String input) {
        String sha256 = null;
        try {
            final MessageDigest digester = MessageDigest.getInstance("SHA-256");

            digester.reset();
            final byte[] byteData = digester.digest(input.getBytes("UTF-8"));
            sha256 = bytesToHex(byteData);
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return sha256;
    }

    private static final char[] hexArray = "0123456789abcdef".toCharArray();
    /**
     * Writes each byte as two characters, high nibble first: 0x0A becomes "0a" and -1 becomes
     * "ff". The & 0xFF keeps negative bytes from becoming negative indexes.
     */
    private static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
}
