/*
 * Sends feedback text to the server as a POST request, with the action in the query string and the
 * content in the request body.
 */
package com.mellatec.dafan.core.api;

import com.mellatec.dafan.core.data.BaseData;

public class FeedbackAPI extends BaseAPI {

    private static final String VALUE_ACTION = "feedback";
    private static final String PARAM_CONTENT = "content";

    public static void feedback(String content, APIRequestListener<BaseData> listener) {

        // The result of addQueryParam is cast back to APIPostRequest so that addPostParam can be
        // chained, which keeps the content out of the URL.
        APIPostRequest request = ((APIPostRequest) new APIPostRequest("http://m.app.example", null)
                .addQueryParam("action", VALUE_ACTION))
                .addPostParam(PARAM_CONTENT, content);
        execute(request, BaseData.class, listener);
    }
}
