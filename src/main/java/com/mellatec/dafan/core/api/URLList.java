/*
 * Holds the fixed endpoint addresses used by the API classes: the main API base, upload targets
 * and payment pages.
 */
package com.mellatec.dafan.core.api;

public class URLList {

	/** 接口请求 */
	public static final String MAIN_API_URL = "http://m.service.example";
	
	public static final String TEST_URL = "http://t.service.example";
	
	/** 上传文件请求 */
	public static final String UPLOAD_URL = "http://up.service.example";
	
	/**
	 * Built from MAIN_API_URL, so changing the base also moves the WAP pay and WAP fail endpoints.
	 */
	public static final String ALI_WAP_PAY_URL = MAIN_API_URL + "?action=wapalipay";
	
	public static final String EPAY_URL = "http://m.service.example/pay.php";
	
	public static final String UPLOAD_VOICE_URL = "http://m.service.example/uploadfile.php";
	
	/** 支付成功回调页面 */
	public static final String EPAY_SUCCESS_URL = "http://successpay.service.example/";
	
	/**支付宝WAP支付失败回调页面*/
	public static final String ALI_WAP_PAY_FAIL = MAIN_API_URL + "/wapfail.php";
	
	public static final String ALI_WAP_PAY_SUCCESS = "http://successpay.service.example";
}
