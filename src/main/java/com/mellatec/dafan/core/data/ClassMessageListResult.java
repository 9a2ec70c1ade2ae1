/*
 * Binds BaseListData to ClassMessage so Gson can decode a list of class messages.
 */
package com.mellatec.dafan.core.data;

public class ClassMessageListResult extends BaseListData<ClassMessage> {
}
