/*
 * Sends the request as an HTTP POST that carries a second map of post parameters, filled by
 * chained addPostParam calls.
 */
package com.mellatec.dafan.core.api;

import com.mellatec.common.lib.utils.UrlUtils;

import java.util.HashMap;

import http.HttpClient;

public class APIPostRequest extends APIRequest
{
    private HashMap<String, Object> mPostParams = new HashMap<String, Object>();
    
    public APIPostRequest(String url, String path)
    {
        super(url, path);
    }
    
    public APIPostRequest addPostParam(String key, Object value)
    {
        mPostParams.put(key, value);
        return this;
    }
    
    @Override
    public HttpClient.Response request()
    {
        // Query parameters are built into the URL, while post parameters travel as their own map.
        return HttpClient.post(UrlUtils.buildUrl(getUrl(), getQueryParams()), null, mPostParams);
    }
}
