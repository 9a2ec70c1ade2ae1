/*
 * Runs every API request: execute stamps shared identity and token query parameters onto the
 * request and sends it on a shared thread pool. It then parses the JSON reply into the given
 * result class and posts the outcome to the listener on the main thread. A reply counts as success
 * only when it parses and its code is 200. A null response, read or parse exceptions, and other
 * codes all lead to onAPIRequestFail.
 */
package com.mellatec.dafan.core.api;

import async.ThreadPool;

import account.AccountManager;

import android.os.Handler;
import android.os.Looper;

import com.mellatec.common.AppInfo;
import com.mellatec.common.lib.utils.JsonUtils;
import com.mellatec.common.lib.utils.LogUtils;
import com.mellatec.common.lib.utils.StreamUtils;
import com.mellatec.dafan.core.data.BaseData;

import http.HttpClient;

public class BaseAPI
{
    public static final boolean IS_MOCK_DATA = false;
    public static final String PARAM_ACTION = "action";
    public static final String PARAM_CHANNEL = "source";
    public static final String PARAM_APP_VERSION = "version";
    public static final String PARAM_DEVICE_ID = "device_id";
    public static final String PARAM_MAC = "mac";
    public static final String PARAM_OFFSET_ID = "offsetid";
    
    public static final String PARAM_MQQ_TOKEN = "SY_token";
    public static final String PARAM_MQQ_VERSION = "SY_version";
    
    /**
     * One pool shared by all subclasses, so requests from every API class run through the same
     * workers.
     */
    protected static ThreadPool mAPIRequestPool = new ThreadPool("api_request_pool");
    /**
     * Bound to the main looper, so listener callbacks run on the UI thread whatever thread called
     * execute.
     */
    protected static Handler mMainHandler = new Handler(Looper.getMainLooper());
    
    public static interface APIRequestListener<Data>
    {
        public void onAPIRequestSuccess(Data data);
        
        /**
         * data may be null when no result object could be created; description is a fixed message,
         * while server-side detail travels in data.
         */
        public void onAPIRequestFail(Data data, String description);
    }
    
    /**
     * Mutates apiRequest by adding shared parameters; both mac and device_id carry AppInfo.appId,
     * and reusing a request simply overwrites these keys.
     */
    protected static <D extends BaseData> void execute(final APIRequest apiRequest, final Class<D> resultDataType,
            final APIRequestListener<D> listener)
    {
        // add param
        apiRequest.addQueryParam(PARAM_MAC, AppInfo.appId)
                .addQueryParam(PARAM_DEVICE_ID, AppInfo.appId)
                .addQueryParam(PARAM_MQQ_VERSION, AppInfo.appName);
        
        // Logged-in users send their stored token; otherwise the fixed literal "123" goes under
        // the same key.
        if (AccountManager.getInstance().isLoggedIn())
        {
            apiRequest.addQueryParam(PARAM_MQQ_TOKEN, AccountManager.getInstance().getUserInfo().getToken());
        }
        else
        {
            apiRequest.addQueryParam(PARAM_MQQ_TOKEN, "123");
        }
        mAPIRequestPool.execute(new Runnable()
        {
            public void run()
            {
                HttpClient.Response response = apiRequest.request();
                // A null response is reported with the network failure message, without touching
                // any stream.
                if (null == response)
                {
                    postFailure(resultDataType, listener, "连接网络失败");
                }
                else
                {
                    try
                    {
                        String responseString = StreamUtils.readToString(response.getStream());
                        
                        LogUtils.debug("API", responseString);
                        
                        // Parsing runs on the worker thread; a null result is treated as failure
                        // below, and a thrown exception goes to the catch.
                        final D data = JsonUtils.fromJson(responseString, resultDataType);
                        
                        mMainHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (null != listener)
                                {
                                    // Success needs both a parsed object and code 200; for
                                    // example, a reply with code 500 takes the failure branch with
                                    // its own data.
                                    if (null != data && 200 == data.getCode())
                                    {
                                        listener.onAPIRequestSuccess(data);
                                    }
                                    else
                                    {
                                        if (null != data && data.isLoginAtSomewhereElse())
                                        {
                                            // 处理异地登录错误
                                            AccountManager.getInstance().logout();
                                        }
                                        
                                        // When parsing gave null, a fresh instance carries the
                                        // message; if reflection fails, temp stays null and the
                                        // listener receives null.
                                        D temp = data;
                                        if (temp == null)
                                        {
                                            try
                                            {
                                                // newInstance needs an accessible no-argument
                                                // constructor on the result class.
                                                temp = resultDataType.newInstance();
                                                temp.setMessage("请求数据失败");
                                            }
                                            catch (Exception e)
                                            {
                                                e.printStackTrace();
                                            }
                                        }
                                        
                                        listener.onAPIRequestFail(temp, "请求数据失败");
                                    }
                                }
                            }
                        });
                        
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        // Read or parse errors end here before any callback has been queued, so
                        // the listener gets a failure instead.
                        postFailure(resultDataType, listener, "请求数据失败");
                    }
                    finally
                    {
                        // Runs on the worker thread whatever the outcome; the main-thread callback
                        // uses only the data that was already parsed.
                        try
                        {
                            response.getStream().close();
                            response.release();
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }
    
    /**
     * Reports a failure on the main thread with a new result carrying the message, or null when
     * none can be made.
     */
    private static <D extends BaseData> void postFailure(final Class<D> resultDataType,
            final APIRequestListener<D> listener, final String message)
    {
        if (null != listener)
        {
            mMainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    D data = null;
                    try
                    {
                        data = resultDataType.newInstance();
                        data.setMessage(message);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    listener.onAPIRequestFail(data, message);
                }
            });
        }
    }
    
}
