/*
 * getAllAdvInfos returns a new, empty LinkedList whatever string it receives.
 */
package com.dormerel.android.utils.adv_download;

import java.util.LinkedList;
import java.util.List;

public class AdvJsonUtil {
	public static List<AdvInfo> getAllAdvInfos(String jsonString){
		return new LinkedList<AdvInfo>();
	}
}
