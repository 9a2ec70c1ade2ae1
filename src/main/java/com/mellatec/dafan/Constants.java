/*
 * Groups string constants; the nested class holds a push service permission name.
 */
package com.mellatec.dafan;

public final class Constants {

    public static final class Permissions {
        public static final String GETUI_SERVICE_PERMISSION = "getui.permission.GetuiService";
    }
}
