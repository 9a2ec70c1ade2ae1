/*
 * Lets the user buy chat time. It loads the remaining chat time and the price options, adds one
 * buy row per option, and runs an Alipay payment when a row's buy button is tapped. loadChatPrices
 * fetches the list with up to five attempts and hands it to showPriceList. A buy tap asks
 * P2pChatAPI.payForTime for order parameters, stores outTradeNo and calls AliPay.pay on a
 * background thread; a successful client result posts MSG_QUERY_PAY to payHandler, which
 * repeatedly asks the server for the order status. Once a payment is confirmed for a logged-in
 * user, it refreshes the account, sets RESULT_OK with apply_result true, and finishes.
 */
package com.mellatec.dafan.app.plaza;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import account.AccountManager;
import com.alipay.android.app.sdk.AliPay;
import com.mellatec.common.activity.StickActionBarActivity;
import com.mellatec.common.lib.utils.ToastUtils;
import com.mellatec.dafan.R;
import com.mellatec.dafan.core.api.AliPayAPI;
import com.mellatec.dafan.core.api.BaseAPI;
import com.mellatec.dafan.core.api.P2pChatAPI;
import com.mellatec.dafan.core.data.AliPayInfoResult;
import com.mellatec.dafan.core.data.AliPayResultResult;
import com.mellatec.dafan.core.data.ChatPriceListResult;
import com.mellatec.dafan.core.data.CoachPriceInfo;

import java.util.List;

import ui.dialog.WaitingDialog;
import payment.PayResult;

public class BuyChatTimeActivity extends StickActionBarActivity {

	/**
	 * The only message payHandler handles; each one leads to at most one status query.
	 */
	private static final int MSG_QUERY_PAY = 1;
	private TextView remainTimeView;
	private LinearLayout buyItemGroup;
	/**
	 * Order number of the payment in progress, set from payForTime's response and used by every
	 * status query; no query is sent while it is empty.
	 */
	private String outTradeNo;
	private WaitingDialog loadingDialog;
	/**
	 * Number of MSG_QUERY_PAY messages handled since the last reset; it is reset to 0 when a
	 * client payment succeeds and after a confirmed server result.
	 */
	private int payQueryCount = 0;

	// Polls the server for the payment result, up to five times
	private Handler payHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_QUERY_PAY:
				// Trace from a reset to 0: messages seen at counts 0 through 4 each send a query,
				// and the increment below runs right after sending, not after the reply. The sixth
				// message, seen at count 5, shows the failure toast and schedules nothing more,
				// which ends the polling.
				if (payQueryCount < 5 && !TextUtils.isEmpty(outTradeNo)) {
					AliPayAPI.getPayResult(outTradeNo,
							new BaseAPI.APIRequestListener() {

								@Override
								public void onAPIRequestFail(
										Object errorResponse,
										String message) {
									handleFailure((AliPayResultResult) errorResponse, message);
								}

								@Override
								public void onAPIRequestSuccess(
										Object response) {
									handleSuccess((AliPayResultResult) response);
								}

								public void handleSuccess(
										AliPayResultResult response) {
									AliPayResultResult.AliPayResult result = response
											.getAliPayResult();
									// Requires both a successful result and a logged-in account. A
									// success while logged out neither finishes nor retries,
									// because the retry below only covers a missing or
									// unsuccessful result.
									if (result != null
											&& result.getIsSuccess()
											&& AccountManager.getInstance()
													.isLoggedIn()) {
										AccountManager.getInstance()
												.notifyUserChanged();
										payQueryCount = 0;
										ToastUtils.showToast("购买成功");
										setResult(
												RESULT_OK,
												new Intent().putExtra(
														"apply_result", true));
										// finish() waits until the user info refresh calls back.
										AccountManager.getInstance()
												.requestUserInfo(
														new AccountManager.RefreshCallback() {

															@Override
															public void onFinished() {
																finish();
															}
														});
									}

									if (result == null
											|| !result.getIsSuccess()) {
										payHandler.sendEmptyMessageDelayed(
												MSG_QUERY_PAY, 2 * 1000);
									}
								}

								public void handleFailure(
										AliPayResultResult errorResponse,
										String message) {
									// A failed status request is retried after 2 seconds, subject
									// to the same count limit.
									payHandler.sendEmptyMessageDelayed(
											MSG_QUERY_PAY, 2 * 1000);
								}
							});
				} else {
					ToastUtils.showToast("购买失败");
				}
				payQueryCount++;
				break;
			}
		};
	};

	/**
	 * Starts the screen without asking for a result, as does startFromFragment; the RESULT_OK set
	 * on success reaches only callers that used startActivityForResult.
	 */
	public static void start(Context context) {
		context.startActivity(new Intent(context, BuyChatTimeActivity.class));
	}

	public static void startFromFragment(Fragment fragment) {
		fragment.startActivity(new Intent(fragment.getActivity(),
				BuyChatTimeActivity.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("购买陪练时间");
		setContentView(R.layout.buy_chat_time_layout);
		remainTimeView = (TextView) findViewById(R.id.remain_time);
		buyItemGroup = (LinearLayout) findViewById(R.id.buy_item_group);
		loadingDialog = new WaitingDialog(this);
		loadingDialog.setMessage("请稍后...");
		loadChatPrices();
	}

	/**
	 * Counts consecutive attempts to load the price list; reset to 0 on success or after giving
	 * up.
	 */
	private int priceRetryCount = 0;

	private void loadChatPrices() {
		loadingDialog.show();
		// Incremented before the request, so failures at counts 1 through 4 retry and the failure
		// at count 5 gives up: at most five requests, after which the dialog is dismissed and the
		// server message is shown as a toast.
		priceRetryCount++;
		P2pChatAPI.requestChatPriceList(
				new BaseAPI.APIRequestListener() {
					@Override
					public void onAPIRequestFail(Object errorResult,
							String errorMsg) {
						handleFailure((ChatPriceListResult) errorResult, errorMsg);
					}

					@Override
					public void onAPIRequestSuccess(Object response) {
						handleSuccess((ChatPriceListResult) response);
					}

					public void handleSuccess(ChatPriceListResult response) {
						loadingDialog.dismiss();
						priceRetryCount = 0;
						showPriceList(response.getChatTime(),
								response.getCoachPriceInfoList());
					}

					public void handleFailure(ChatPriceListResult errorResult,
							String errorMsg) {
						if (priceRetryCount < 5) {
							loadChatPrices();
						} else {
							loadingDialog.dismiss();
							priceRetryCount = 0;
							ToastUtils.showToast(errorResult.getMessage());
						}
					}
				});
	}

	private void showPriceList(int chatTime, List<CoachPriceInfo> infos) {
		if (remainTimeView != null) {
			remainTimeView.setText(String.format("您当前剩余的陪练时间为%d分钟", chatTime));
			if (infos != null && !infos.isEmpty()) {
				int count = 0;
				for (final CoachPriceInfo info : infos) {
					View itemView = getLayoutInflater().inflate(
							R.layout.chat_time_item, null, false);
					TextView label = (TextView) itemView
							.findViewById(R.id.chat_time);
					final TextView buy = (TextView) itemView
							.findViewById(R.id.chat_time_buy);
					TextView price = (TextView) itemView
							.findViewById(R.id.time_price);
					View divider = itemView.findViewById(R.id.bottom_line);
					// Hides the divider of the last row only; with three prices the rows see count
					// 0, 1 and 2, and the divider is hidden when count is 2.
					if (count == infos.size() - 1) {
						divider.setVisibility(View.GONE);
					}
					count++;

					label.setText(String.format("%d分钟", info.getChatTime()));
					price.setText(String.format("￥%d元", info.getPrice()));
					buy.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Each row's handler captures its own CoachPriceInfo, whose type
							// selects the order that supplies the Alipay parameters.
							P2pChatAPI
									.payForTime(
											info.getType(),
											new BaseAPI.APIRequestListener() {

												@Override
												public void onAPIRequestFail(
														Object errorResponse,
														String message) {
													handleFailure(
															(AliPayInfoResult) errorResponse,
															message);
												}

												@Override
												public void onAPIRequestSuccess(
														Object response) {
													handleSuccess((AliPayInfoResult) response);

												}

												public void handleSuccess(
														AliPayInfoResult response) {
													final AliPayInfoResult.AliPayInfo result = response
															.getAliPayInfo();
													if (result != null) {
														outTradeNo = result
																.getOutTradeNo();
														// AliPay.pay returns its result string
														// synchronously, so it runs on a separate thread
														// instead of the UI thread.
														new Thread() {
															@Override
															public void run() {
																AliPay alipay = new AliPay(
																		BuyChatTimeActivity.this,
																		payHandler);
																String strRet = alipay
																		.pay(result
																				.getParams());
																PayResult payResult = new PayResult(
																		strRet);
																// Only a successful client-side result starts server
																// polling, one second later, with the counter reset
																// so all five queries are available.
																if (payResult
																		.isSuccess()) {
																	payQueryCount = 0;
																	payHandler
																			.sendEmptyMessageDelayed(
																					MSG_QUERY_PAY,
																					1000);
																}
															};
														}.start();
													}
												};

												public void handleFailure(
														AliPayInfoResult errorResponse,
														String message) {
												};
											});
						}
					});
					// Rows are appended to buyItemGroup in list order.
					buyItemGroup.addView(itemView);
				}
			}
		}

	}
}
