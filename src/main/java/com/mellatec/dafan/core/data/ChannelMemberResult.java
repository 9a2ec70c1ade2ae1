/*
 * List response whose "info" array is parsed by BaseListData into ChannelMemberInfo entries.
 */
package com.mellatec.dafan.core.data;

public class ChannelMemberResult extends BaseListData<ChannelMemberInfo> {
}
