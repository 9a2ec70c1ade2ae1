/*
 * Wraps the private-message endpoints. Most calls build a GET request whose "action" parameter
 * selects the operation and hand it to the inherited execute with a result class and a listener;
 * sendMessage uses a POST body instead. connectChat makes no HTTP request: it opens a live
 * connection through the given ChatClient and identifies the user through headers. No state is
 * kept between calls.
 */
package com.mellatec.dafan.core.api;

import chat.ChatClient;

import com.mellatec.dafan.core.data.BaseData;
import com.mellatec.dafan.core.data.LastMessageResult;
import com.mellatec.dafan.core.data.MessageUserInfoListResult;
import com.mellatec.dafan.core.data.SendMessageResult;

import java.util.HashMap;

public class MessageAPI extends BaseAPI {
    /**
     * Action values for the message endpoints. VALUE_ACTION_MSG_USER_LIST is used only by the
     * deprecated getMessageUserList.
     */
    private static final String VALUE_ACTION_MSG_USER_LIST = "getmsguser";
    private static final String VALUE_ACTION_SEND_MESSAGE = "sendmessage";
    private static final String VALUE_ACTION_LAST_MESSAGE = "getlastmessage";
    private static final String VALUE_ACTION_DELETE_MESSAGE = "delmessage";
    private static final String VALUE_ACTION_GETMESSAGE = "getmessage";
    private static final String VALUE_ACTION_CLEAR_ALL_MESSAGE = "clearmessage";
    
    /**
     * These keys are public, so code outside this class can use them. PARAM_USERID and
     * PARAM_NICKNAME double as header names in connectChat, and PARAM_MESSAGE_ID is sent as the
     * plain key "id".
     */
    public static final String PARAM_OFFSETID = "offsetid";
    public static final String PARAM_FROMID = "fromid";
    public static final String PARAM_TOID = "toid";
    public static final String PARAM_MSG = "msg";
    public static final String PARAM_USERID = "userid";
    public static final String PARAM_NICKNAME = "nickname";
    public static final String PARAM_VOICE = "voice";
    public static final String PARAM_DURATION = "duration";
    public static final String PARAM_MESSAGE_ID = "id";
    


    /**
     * Pages through the messages between two users. fromId goes under "fromid", toId under "toid",
     * and an "offsetid" value is added before execute.
     */
    public static void getLastMessage(String fromId, String toId, int offsetId,
            APIRequestListener<LastMessageResult> listener) {
        APIGetRequest request = new APIGetRequest("http://m.app.example", null).addQueryParam("action", VALUE_ACTION_LAST_MESSAGE)
                .addQueryParam(PARAM_FROMID, fromId).addQueryParam(PARAM_TOID, toId)
                .addQueryParam(PARAM_OFFSETID, 0)
                .addQueryParam(PARAM_OFFSETID, offsetId);
        execute(request, LastMessageResult.class, listener);
    }

    /**
     * Posts a message in the request body with fields for both text and voice, so one call can
     * carry msg, a voice value and its duration together. The action stays in the query string,
     * and the cast lets addPostParam follow addQueryParam.
     */
    public static void sendMessage(String fromId, String toId, String msg, String voice, int duration,
            APIRequestListener<SendMessageResult> listener) {
        APIPostRequest request = ((APIPostRequest) new APIPostRequest("http://m.app.example", null)
                .addQueryParam("action", VALUE_ACTION_SEND_MESSAGE)).addPostParam(PARAM_FROMID, fromId)
                .addPostParam(PARAM_TOID, toId).addPostParam(PARAM_VOICE, voice).addPostParam(PARAM_DURATION, duration)
                .addPostParam(PARAM_MSG, msg);
        execute(request, SendMessageResult.class, listener);
    }

    /**
     * Puts userId and nickname into a header map under "userid" and "nickname" and lets chatClient
     * connect to url with it. Connection success or failure is handled by ChatClient, not by any
     * listener here.
     */
    public static void connectChat(ChatClient chatClient, String url, final String userId, final String nickname) {
        HashMap<String, String> head = new HashMap<String, String>();
        head.put(PARAM_USERID, userId);
        head.put(PARAM_NICKNAME, nickname);
        chatClient.connect(url, head);
    }
    
    /**
     * The message id is a String here and is sent under "id".
     */
    public static void deleteMessage(String messageId, APIRequestListener<BaseData> listener) {
        APIGetRequest request = new APIGetRequest("http://m.app.example", null).addQueryParam("action", VALUE_ACTION_DELETE_MESSAGE)
                .addQueryParam(PARAM_MESSAGE_ID, messageId);
        execute(request, BaseData.class, listener);
    }
    
    /**
     * Lists messages page by page, using offsetId unchanged as "offsetid" and the same result type
     * as the deprecated user-list call.
     */
    public static void getMessageList(int offsetId, APIRequestListener<MessageUserInfoListResult> listener) {
        APIGetRequest request = new APIGetRequest("http://m.app.example", null).addQueryParam("action", VALUE_ACTION_GETMESSAGE)
                .addQueryParam(PARAM_OFFSETID, offsetId);
        execute(request, MessageUserInfoListResult.class, listener);
    }
    
    /**
     * Clears the messages of the given user, identified by "userid".
     */
    public static void clearAllMessage(String userId, APIRequestListener<BaseData> listener) {
        APIGetRequest request = new APIGetRequest("http://m.app.example", null).addQueryParam("action", VALUE_ACTION_CLEAR_ALL_MESSAGE)
                .addQueryParam(PARAM_USERID, userId);
        execute(request, BaseData.class, listener);
    }

    /**
     * Sends only the "getmsguser" action with no paging, while getMessageList pages with
     * "offsetid".
     */
    @Deprecated
    public static void getMessageUserList(APIRequestListener<MessageUserInfoListResult> listener) {
        APIGetRequest request = new APIGetRequest("http://m.app.example", null).addQueryParam("action", VALUE_ACTION_MSG_USER_LIST);
        execute(request, MessageUserInfoListResult.class, listener);
    }

}
