// Stand-in for the Umeng social SDK (com.umeng.socialize.bean.SocializeEntity).
package com.umeng.socialize.bean;

/**
 * The entity of a social service, handed to its listeners; the stand-in keeps nothing on it.
 */
public class SocializeEntity {
}
