/*
 * Base for one API call: it fixes the URL at construction, gathers query parameters through
 * chained addQueryParam calls, and leaves the sending to each subclass's request method.
 */
package com.mellatec.dafan.core.api;

import android.text.TextUtils;

import com.mellatec.common.lib.utils.StreamUtils;

import java.util.HashMap;

import http.HttpClient;

public abstract class APIRequest
{
    public static final String URL_DELIMITER = "/";
    private String mUrl;
    /**
     * Shared by getQueryParams and addQueryParam; a repeated key keeps only the last value.
     */
    private HashMap<String, Object> mQueryParams = new HashMap<String, Object>();
    
    public APIRequest(String url, String path)
    {
        if (null == url)
        {
            throw new IllegalArgumentException("url should not be null");
        }
        
        mUrl = url;
        
        if (!TextUtils.isEmpty(path))
        {
            mUrl = StreamUtils.join(URL_DELIMITER, mUrl, path);
        }
    }
    
    public abstract HttpClient.Response request();
    
    public String getUrl()
    {
        return mUrl;
    }
    
    public HashMap<String, Object> getQueryParams()
    {
        return mQueryParams;
    }
    
    /**
     * Returns this, cast to whatever type the call site expects, so chains keep the subclass type.
     */
    @SuppressWarnings("unchecked")
    public <T extends APIRequest> T addQueryParam(String key, Object value)
    {
        mQueryParams.put(key, value);
        return (T) this;
    }
}
