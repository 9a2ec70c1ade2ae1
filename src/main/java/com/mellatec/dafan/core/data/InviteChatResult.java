/*
 * Wraps the InviteChatInfo parsed from the "info" key on top of BaseData's fields.
 */
package com.mellatec.dafan.core.data;

import com.google.gson.annotations.SerializedName;

public class InviteChatResult extends BaseData
{
	@SerializedName("info")
	private InviteChatInfo mInviteChatInfo;

	public InviteChatInfo getInviteChatInfo()
	{
		return mInviteChatInfo;
	}
}
