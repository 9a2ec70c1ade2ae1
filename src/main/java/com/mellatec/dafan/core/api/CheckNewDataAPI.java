/*
 * Sends one GET carrying only the newinfo action and the parameters BaseAPI.execute adds, and
 * parses the reply as NewDataInfoResult.
 */
package com.mellatec.dafan.core.api;

import com.mellatec.dafan.core.data.NewDataInfoResult;

public class CheckNewDataAPI extends BaseAPI
{
    private static final String VALUE_ACTION = "newinfo";
    
    public static void checkNewData(final APIRequestListener<NewDataInfoResult> listener)
    {
        execute(new APIGetRequest("http://api.example", null).addQueryParam(PARAM_ACTION, VALUE_ACTION),
                NewDataInfoResult.class,
                listener);
    }
}
