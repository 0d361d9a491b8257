/*
 * Appends campaign-tracking query parameters to outbound links. The utm_source value combines
 * platform, app name and the installed version read from the PackageManager. Each campaign is
 * named by a UtmCampaignType slug.
 */
package com.rallerex.cyphr.manager;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.rallerex.cyphr.comm.util.MainControllerInterface;

public class UriMgMt implements UriMgMtComm {
    MainControllerInterface mController;

    public static String UTM_MEDIUM = "utm_medium";
    public static String UTM_SOURCE = "utm_source";
    public static String UTM_CAMPAIGN = "utm_campaign";
    public static String UTM_CONTENT = "utm_content";

    public static String APPLICATION = "application";
    public static String APPLICATION_LINKS = "-application-links";

    public static String SOURCE_CYPHR = "cyphr";
    public static String SOURCE_APP = "android";
    public static String URI_COMUNITY = "http://community.vendor.example/category/app/14-category";

    //social
    public static String URI_CYPHR_FACEBOOK ="https://www.facebook.com/example-messenger";
    public static String URI_CYPHR_TWITTER ="https://twitter.com/example_messenger";
    public static String URI_CYPHR_GOOGLE_PLUS ="https://plus.google.com/u/0/000000000000000000000/posts";

    public static String URI_RALLEREX_FACEBOOK ="https://www.facebook.com/example-vendor";
    public static String URI_RALLEREX_TWITTER ="https://twitter.com/example_vendor";
    public static String URI_RALLEREX_GOOGLE_PLUS ="https://plus.google.com/+ExampleVendor/posts";

    /**
     * Each constant carries the lowercase slug sent as utm_campaign.
     */
    public enum UtmCampaignType {
        HELP("help"),
        UPGRADE("upgrade"),
        FEEDBACK("feedback"),
        COMUNITY("comunity"),
        SPREAD_THE_WORD("spread-the-word"),
        MORE_PRODUCTS("more-products"),
        TAKE_BACK_INTERNET("take-back-the-internet"),
        IMPROVE_CYPHR("improve-cyphr"),
        CYPHR_APPS("cyphr-apps");
        private final String name;
        private UtmCampaignType(String s) {
            name = s;
        }

        /**
         * Null-safe: a null name gives false rather than an exception.
         */
        public boolean equalsName(String otherName){
            return (otherName == null)? false:name.equals(otherName);
        }

        public String toString(){
            return this.name;
        }
    }

    public UriMgMt(MainControllerInterface controller){
        this.mController = controller;
    }

    @Override
    public String getUriWithGA(String uri, String content, UtmCampaignType cType) {
        StringBuilder builder = new StringBuilder(uri);
        builder.append("?");
        builder.append(UTM_SOURCE).append("=").append(SOURCE_APP).append("-").append(SOURCE_CYPHR).append("-")
                .append(getAppVersion(mController.getContext())).append("&");
        builder.append(UTM_MEDIUM).append("=").append(APPLICATION).append("&");
        builder.append(UTM_CONTENT).append("=").append(content).append("&");
        builder.append(UTM_CAMPAIGN).append("=").append(cType.toString());

        return builder.toString();
    }

    /**
     * Builds versionName, a dot, versionCode and a trailing dot: name "1.2" and code 5 give
     * "1.2.5.".
     */
    static String getAppVersion(Context context) {
        PackageInfo pInfo = null;
        String version = "";
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package leaves the version "", so the source ends in "android-cyphr-".
            pInfo = null;
        }
        if (pInfo != null) {
            version = pInfo.versionName + "." + pInfo.versionCode + ".";
        }
        return version;
    }
}
