/*
 * A BaseListData typed to UserClassInfo items, with no members of its own.
 */
package com.mellatec.dafan.core.data;

public class UserClassResult extends BaseListData<UserClassInfo> {
}
