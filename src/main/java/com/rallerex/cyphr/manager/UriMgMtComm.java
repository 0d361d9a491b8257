package com.rallerex.cyphr.manager;

/**
 * Contains the interface methods for external classes to build URIs
 * for outbound links.
 */
public interface UriMgMtComm {

    /**
     * Returns uri with the source, medium, content and campaign tracking parameters appended.
     */
    String getUriWithGA(String uri, String content, UriMgMt.UtmCampaignType cType);
}
