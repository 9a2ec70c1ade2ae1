package com.mellatec.dafan.core.data;

/**
 * Binds BaseListData's element type to RelationInfo and adds no members.
 */
public class MessageUserInfoListResult extends BaseListData<RelationInfo>
{

}
