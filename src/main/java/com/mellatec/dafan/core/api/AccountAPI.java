/*
 * Builds the account calls: login, registration, third-party login, profile, passwords,
 * verification codes, nicknames and income. Each one is a request whose action query parameter
 * names the server operation, and each is handed to BaseAPI.execute together with the result class
 * to parse into. Five calls are POSTs whose fields go in the body; the others put every field in
 * the query string. Each call returns at once, and its result reaches the listener later on the
 * main thread.
 */
package com.mellatec.dafan.core.api;

import com.mellatec.dafan.core.data.BaseData;
import com.mellatec.dafan.core.data.FindPasswordResult;
import com.mellatec.dafan.core.data.LoginResult;
import com.mellatec.dafan.core.data.ModifyPasswordResult;
import com.mellatec.dafan.core.data.RandomNickNameResult;
import com.mellatec.dafan.core.data.UserIncomeResult;

public class AccountAPI extends BaseAPI
{
    // action
    private static final String VALUE_ACTION_LOGIN = "login";
    /**
     * Action values are sent under BaseAPI.PARAM_ACTION; some constant names differ from their
     * wire values, for example MODIFY_USERINFO sends "full".
     */
    private static final String VALUE_ACTION_LOGIN_SNS = "loginbysns";
    private static final String VALUE_ACTION_REGISTER = "register";
    private static final String VALUE_ACTION_USERINFO = "getuserinfo";
    private static final String VALUE_ACTION_FIND_PASSWORD = "subnewpassword";
    private static final String VALUE_ACTION_MODIFY_PASSWORD = "changepassword";
    private static final String VALUE_ACTION_AUTHCODE = "getauthcode";
    private static final String VALUE_ACTION_RANDOM_NICKNAME = "randnickname";
    private static final String VALUE_ACTION_MODIFY_USERINFO = "full";
    private static final String VALUE_ACTION_INCOME = "userbalance";
    
    // params
    private static final String PARAM_USERID = "userid";
    /**
     * The mobileno key is shared by login, register, findPassword and requestAuthCode.
     */
    private static final String PARAM_MOBILE_NO = "mobileno";
    private static final String PARAM_NICKNAME = "nickname";
    private static final String PARAM_PASSWORD = "password";
    private static final String PARAM_GENDER = "gender";
    private static final String PARAM_AUTH_CODE = "authcode";
    private static final String PARAM_SNS_ID = "snsid";
    private static final String PARAM_SNS_TYPE = "snstype";
    private static final String PARAM_AVATAR = "avatar";
    private static final String PARAM_OLD_PASSWORD = "oldpassword";
    private static final String PARAM_NEW_PASSWORD = "newpassword";
    /**
     * The wire key is "signature", although the constant and the modifyUserInfo argument call it
     * label.
     */
    private static final String PARAM_LABEL = "signature";
    private static final String PARAM_BIRTHDAY = "birthday";
    private static final String PARAM_JOB = "job";
    private static final String PARAM_CITY_ID = "city_id";
    private static final String PARAM_PROV_ID = "prov_id";
    private static final String PARAM_TOKEN = "apnstoken";
    private static final String PARAM_IMG1 = "img1";
    private static final String PARAM_IMG2 = "img2";
    private static final String PARAM_IMG3 = "img3";
    private static final String PARAM_IMG4 = "img4";
    private static final String PARAM_START_TIME = "starttime";
    private static final String PARAM_END_TIME = "endtime";
    
    /**
     * These are the values for the snsType argument of loginBySNS, which is sent as the snstype
     * query parameter.
     */
    public static final int SNS_TYPE_SINA = 1;
    public static final int SNS_TYPE_QQ = 6;
    public static final int SNS_TYPE_WEIXIN = 7;
    
    /**
     * The cast is needed because addQueryParam, used as a receiver, infers plain APIRequest;
     * casting back exposes addPostParam. The action goes in the query and the credentials go in
     * the POST body.
     */
    public static void login(String mobileNo, String password, final APIRequestListener<LoginResult> listener)
    {
        execute(((APIPostRequest) new APIPostRequest("http://api.example", null).addQueryParam(PARAM_ACTION, VALUE_ACTION_LOGIN))
                .addPostParam(PARAM_MOBILE_NO, mobileNo).addPostParam(PARAM_PASSWORD, password),
                LoginResult.class,
                listener);
    }
    
    /**
     * Same shape as login, adding the nickname, the integer sex under the gender key, and the
     * authCode; it uses the same mobileno key that requestAuthCode sends.
     */
    public static void register(String mobileNo, String password, String authCode, String nickName, int sex,
            final APIRequestListener<LoginResult> listener)
    {
        execute(((APIPostRequest) new APIPostRequest("http://api.example", null).addQueryParam(PARAM_ACTION, VALUE_ACTION_REGISTER))
                .addPostParam(PARAM_MOBILE_NO, mobileNo)
                .addPostParam(PARAM_PASSWORD, password)
                .addPostParam(PARAM_NICKNAME, nickName)
                .addPostParam(PARAM_GENDER, sex)
                .addPostParam(PARAM_AUTH_CODE, authCode),
                
                LoginResult.class,
                listener);
    }
    
    /**
     * Sent as a GET, so every field lands in the query string, including the third-party id and
     * the push token under apnstoken; snsType takes one of the SNS_TYPE constants.
     */
    public static void loginBySNS(String snsId, int snsType, int gender, String avatar, String nickName, String token,
            final APIRequestListener<LoginResult> listener)
    {
        execute(new APIGetRequest("http://api.example", null).addQueryParam(PARAM_ACTION, VALUE_ACTION_LOGIN_SNS)
                .addQueryParam(PARAM_SNS_ID, snsId)
                .addQueryParam(PARAM_SNS_TYPE, snsType)
                .addQueryParam(PARAM_GENDER, gender)
                .addQueryParam(PARAM_AVATAR, avatar)
                .addQueryParam(PARAM_NICKNAME, nickName)
                .addQueryParam(PARAM_TOKEN, token),
                LoginResult.class,
                listener);
    }
    
    /**
     * Parses the reply as LoginResult, the same type login uses, and sends the user id in the POST
     * body.
     */
    public static void requestUserInfo(String userId, final APIRequestListener<LoginResult> listener)
    {
        execute(((APIPostRequest) new APIPostRequest("http://api.example", null).addQueryParam(PARAM_ACTION, VALUE_ACTION_USERINFO))
                .addPostParam(PARAM_USERID, userId),
                LoginResult.class,
                listener);
    }
    
    /**
     * Submits the new password together with the verification code for the mobile number; no old
     * password is sent.
     */
    public static void findPassword(String mobileNo, String password, String authCode,
            final APIRequestListener<FindPasswordResult> listener)
    {
        execute(((APIPostRequest) new APIPostRequest("http://api.example", null).addQueryParam(PARAM_ACTION, VALUE_ACTION_FIND_PASSWORD))
                .addPostParam(PARAM_MOBILE_NO, mobileNo)
                .addPostParam(PARAM_PASSWORD, password)
                .addPostParam(PARAM_AUTH_CODE, authCode),
                FindPasswordResult.class,
                listener);
    }
    
    /**
     * No user id is sent; besides the two passwords, the request carries only the token and device
     * parameters that execute adds.
     */
    public static void modifyPassword(String oldPassword, String newPassword,
            final APIRequestListener<ModifyPasswordResult> listener)
    {
        execute(((APIPostRequest) new APIPostRequest("http://api.example", null).addQueryParam(PARAM_ACTION, VALUE_ACTION_MODIFY_PASSWORD))
                .addPostParam(PARAM_OLD_PASSWORD, oldPassword)
                .addPostParam(PARAM_NEW_PASSWORD, newPassword),
                ModifyPasswordResult.class,
                listener);
    }
    
    /**
     * The result is parsed as bare BaseData, so the listener learns only whether the code check in
     * execute passed, plus any message.
     */
    public static void requestAuthCode(String mobile, final APIRequestListener<BaseData> listener)
    {
        execute(new APIGetRequest("http://api.example", null).addQueryParam(PARAM_ACTION, VALUE_ACTION_AUTHCODE)
                .addQueryParam(PARAM_MOBILE_NO, mobile),
                BaseData.class,
                listener);
    }
    
    /**
     * Takes no arguments beyond the listener; only the action and the shared parameters are sent.
     */
    public static void randomNickName(final APIRequestListener<RandomNickNameResult> listener)
    {
        execute(new APIGetRequest("http://api.example", null).addQueryParam(PARAM_ACTION, VALUE_ACTION_RANDOM_NICKNAME),
                RandomNickNameResult.class,
                listener);
    }
    
    /**
     * All nine profile fields go as query parameters of a GET, with integers for gender, city and
     * province.
     */
    public static void modifyUserInfo(String userId, String nickName, int gender, String birthday, String avatar,
            String job, String label, int cityId, int provId, final APIRequestListener<BaseData> listener)
    {
        execute(new APIGetRequest("http://api.example", null).addQueryParam(PARAM_ACTION, VALUE_ACTION_MODIFY_USERINFO)
                .addQueryParam(PARAM_USERID, userId)
                .addQueryParam(PARAM_NICKNAME, nickName)
                .addQueryParam(PARAM_GENDER, gender)
                .addQueryParam(PARAM_BIRTHDAY, birthday)
                .addQueryParam(PARAM_AVATAR, avatar)
                .addQueryParam(PARAM_JOB, job)
                .addQueryParam(PARAM_LABEL, label)
                .addQueryParam(PARAM_CITY_ID, cityId)
                .addQueryParam(PARAM_PROV_ID, provId),
                BaseData.class,
                listener);
    }
    
    /**
     * The two long bounds go out unconverted as the starttime and endtime query parameters.
     */
    public static void requestIncome(long startTime, long endTime, final APIRequestListener<UserIncomeResult> listener)
    {
        execute(new APIGetRequest("http://api.example", null).addQueryParam(PARAM_ACTION, VALUE_ACTION_INCOME)
                .addQueryParam(PARAM_START_TIME, startTime)
                .addQueryParam(PARAM_END_TIME, endTime),
                UserIncomeResult.class,
                listener);
    }
}
