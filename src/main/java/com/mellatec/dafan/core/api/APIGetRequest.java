/*
 * Sends the request as an HTTP GET on its URL, passing the accumulated query parameters to
 * HttpClient.get.
 */
package com.mellatec.dafan.core.api;

import http.HttpClient;

public class APIGetRequest extends APIRequest
{
    public APIGetRequest(String url, String path)
    {
        super(url, path);
    }
    
    @Override
    public HttpClient.Response request()
    {
        return HttpClient.get(getUrl(), null, getQueryParams());
    }
}
