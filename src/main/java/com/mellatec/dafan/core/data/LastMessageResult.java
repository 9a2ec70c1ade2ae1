/*
 * Binds BaseListData's element type to PrivateMessageInfo and adds no members.
 */
package com.mellatec.dafan.core.data;

public class LastMessageResult extends BaseListData<PrivateMessageInfo>
{
}
