/*
 * Keeps two static lists of BaseActivity instances, a general one and one for closable screens.
 * finish and finishClose call finish on every entry but leave the lists unchanged. Entries are
 * dropped here through remove and removeClose, one occurrence per call.
 */
package com.jalrarex.common.utils;

import android.app.Activity;

import com.jalrarex.common.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class AcUtils {
	public static List<BaseActivity> list = new ArrayList<BaseActivity>();
	public static List<BaseActivity> closebleAc = new ArrayList<BaseActivity>();
	public static void add(BaseActivity ac) {
		list.add(ac);
	}
	public static void remove(BaseActivity ac) {
		if(list.contains(ac))
		list.remove(ac);
	}
	public static void finish() {
		for (Activity ac : list) {
			ac.finish();
		}
	}
	
	public static void addClose(BaseActivity ac) {
		closebleAc.add(ac);
	}
	public static void removeClose(BaseActivity ac) {
		if(closebleAc.contains(ac))
			closebleAc.remove(ac);
	}
	public static void finishClose() {
		for (Activity ac : closebleAc) {
			ac.finish();
		}
	}
}
