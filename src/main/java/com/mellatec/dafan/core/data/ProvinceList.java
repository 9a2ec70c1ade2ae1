/*
 * Names an ArrayList whose element type is fixed to ProvinceData, so Gson can read a JSON array
 * straight into this class.
 */
package com.mellatec.dafan.core.data;

import java.util.ArrayList;

public class ProvinceList extends ArrayList<ProvinceData>
{
}
