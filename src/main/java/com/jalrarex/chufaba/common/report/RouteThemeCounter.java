/*
 * Keeps per-resource share, copy and fav counts in RouteThemeCounter objects on the AVOS cloud
 * backend. Each method queries for the object whose resId matches. In the asynchronous callback it
 * either adjusts one field on the first match or, when there is no match, creates an object with
 * all three fields. Writes are queued with saveEventually. A failed query is dropped silently, so
 * callers get no feedback.
 */
package com.jalrarex.chufaba.common.report;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;

import java.util.List;

public class RouteThemeCounter {

	public static void incrementShare(final String resId) {
		// The try covers only building and starting the query; the callback runs after this method
		// returns, so exceptions thrown inside it are not caught here.
		try {
			AVQuery<AVObject> query = new AVQuery<AVObject>("RouteThemeCounter");
			query.whereEqualTo("resId", resId);
			query.findInBackground(new FindCallback<AVObject>() {
				@Override
				public void done(List<AVObject> counterObjList, AVException e) {
					// A failed query changes nothing, as a matching row may still exist.
					if (e != null) {
						return;
					}
					if (counterObjList != null && counterObjList.size() > 0) {
						// Only the first match is updated; if several objects share a resId, the
						// others keep their counts.
						AVObject counterObj = counterObjList.get(0);
						counterObj.increment("share", 1);
						counterObj.saveEventually();
					} else {
						// A new object starts with share at 1 and copy and fav at 0, so later
						// increments find all three fields present.
						AVObject newCounterObj = new AVObject("RouteThemeCounter");
						newCounterObj.put("share", 1);
						newCounterObj.put("copy", 0);
						newCounterObj.put("fav", 0);
						newCounterObj.put("resId", resId);
						newCounterObj.saveEventually();
					}
				}
			});
		} catch (Exception e) {
			// ignored
		}
	}

	/**
	 * Same lookup-or-create flow as incrementShare, applied to the copy field.
	 */
	public static void incrementCopy(final String resId) {
		try {
			AVQuery<AVObject> query = new AVQuery<AVObject>("RouteThemeCounter");
			query.whereEqualTo("resId", resId);
			query.findInBackground(new FindCallback<AVObject>() {
				@Override
				public void done(List<AVObject> counterObjList, AVException e) {
					if (e != null) {
						return;
					}
					if (counterObjList != null && counterObjList.size() > 0) {
						AVObject counterObj = counterObjList.get(0);
						counterObj.increment("copy", 1);
						counterObj.saveEventually();
					} else {
						AVObject newCounterObj = new AVObject("RouteThemeCounter");
						newCounterObj.put("copy", 1);
						newCounterObj.put("resId", resId);
						newCounterObj.put("share", 0);
						newCounterObj.put("fav", 0);
						newCounterObj.saveEventually();
					}
				}
			});
		} catch (Exception e) {
			// ignored
		}
	}

	/**
	 * Same lookup-or-create flow as incrementShare, applied to the fav field.
	 */
	public static void incrementFav(final String resId) {
		try {
			AVQuery<AVObject> query = new AVQuery<AVObject>("RouteThemeCounter");
			query.whereEqualTo("resId", resId);
			query.findInBackground(new FindCallback<AVObject>() {
				@Override
				public void done(List<AVObject> counterObjList, AVException e) {
					if (e != null) {
						return;
					}
					if (counterObjList != null && counterObjList.size() > 0) {
						AVObject counterObj = counterObjList.get(0);
						counterObj.increment("fav", 1);
						counterObj.saveEventually();
					} else {
						AVObject newCounterObj = new AVObject("RouteThemeCounter");
						newCounterObj.put("fav", 1);
						newCounterObj.put("resId", resId);
						newCounterObj.put("share", 0);
						newCounterObj.put("copy", 0);
						newCounterObj.saveEventually();
					}
				}
			});
		} catch (Exception e) {
			// ignored
		}
	}

	public static void decrementFav(final String resId) {
		try {
			AVQuery<AVObject> query = new AVQuery<AVObject>("RouteThemeCounter");
			query.whereEqualTo("resId", resId);
			query.findInBackground(new FindCallback<AVObject>() {
				@Override
				public void done(List<AVObject> counterObjList, AVException e) {
					if (e != null) {
						return;
					}
					if (counterObjList != null && counterObjList.size() > 0) {
						AVObject counterObj = counterObjList.get(0);
						// Subtracts one by passing a negative increment to the same fav field.
						counterObj.increment("fav", -1);
						counterObj.saveEventually();
					} else {
						// With no existing object there is nothing to subtract from, so a new one
						// is created with all three counts at 0.
						AVObject newCounterObj = new AVObject("RouteThemeCounter");
						newCounterObj.put("resId", resId);
						newCounterObj.put("share", 0);
						newCounterObj.put("copy", 0);
						newCounterObj.put("fav", 0);
						newCounterObj.saveEventually();
					}
				}
			});
		} catch (Exception e) {
			// ignored
		}
	}
}
