/*
 * Declares a Serializable type with no fields or methods of its own.
 */
package com.mellatec.dafan.core.data;

import java.io.Serializable;

public class DailyLearnSegment implements Serializable {

}
