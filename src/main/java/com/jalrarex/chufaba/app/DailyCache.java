/*
 * Caches daily POI comment items in memory, filled page by page from PoiCommentApi and looked up
 * by date strings in yyyy.MM.dd form. init stores the Context and loads the first page. Later
 * pages start from the date of the last cached item. They load on demand when a lookup misses, or
 * ahead of time when a caller nears the end of the list. mIsLoadingData lets only one request run
 * at a time, and each page is appended to the shared list.
 */
package com.jalrarex.chufaba.app;

import android.content.Context;

import com.jalrarex.chufaba.connection.PoiCommentApi;
import com.jalrarex.chufaba.connection.callback.ResultCallback;
import com.jalrarex.chufaba.model.VO.DailyPoiCommentsListItemVO;
import com.jalrarex.chufaba.util.CommonUtils;
import com.jalrarex.chufaba.util.NetworkUtils;
import com.jalrarex.chufaba.util.StringUtils2;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DailyCache {
    private List<DailyPoiCommentsListItemVO> mDailyList = new ArrayList<DailyPoiCommentsListItemVO>();
    /**
     * Set while a request is in flight and cleared in both callbacks, so a getData call made
     * during a load starts nothing.
     */
    private boolean mIsLoadingData = false;
    /**
     * Turns false once the server returns an empty page; only contains reads it, to stop loading
     * more pages.
     */
    private boolean mHasMoreData = true;
    private Context mContext;

    public void init(Context context) {
        mContext = context;
        // Loads only when nothing is cached, so calling init again after data has arrived just
        // replaces the Context.
        if (mDailyList != null && mDailyList.size() == 0) {
            getData();
        }
    }

    private void getData() {
        getData(null);
    }

    private void getData(final ResultCallback<List<DailyPoiCommentsListItemVO>> responseHandler) {
        if (NetworkUtils.isNetworkConnected() && mContext != null && !mIsLoadingData) {
            mIsLoadingData = true;
            String startDate;
            // An empty cache starts from the day after today; otherwise paging continues from the
            // date of the last cached item.
            if (mDailyList != null && mDailyList.size() == 0) {
                startDate = CommonUtils.formatDate(CommonUtils.getNextDay(new Date()), "yyyy-MM-dd");
            } else {
                startDate = getLastDate();
            }
            PoiCommentApi.getDailyPoiComments(mContext, startDate, new ResultCallback<List<DailyPoiCommentsListItemVO>>() {

                @Override
                public void onFailure(int statusCode, Throwable error) {
                    mIsLoadingData = false;
                    if (responseHandler != null) {
                        responseHandler.onFailure(statusCode, error);
                    }
                }

                @Override
                public void onSuccess(int statusCode, List<DailyPoiCommentsListItemVO> result) {
                    mIsLoadingData = false;
                    if (result != null) {
                        mDailyList.addAll(result);
                        if (result.size() == 0) {
                            mHasMoreData = false;
                        }
                    }
                    if (responseHandler != null) {
                        responseHandler.onSuccess(statusCode, result);
                    }
                }
            });
        } else if (responseHandler != null) {
            // When offline, without a Context or while a load is running, a caller that passed a
            // handler gets status 0 and this exception rather than no answer.
            responseHandler.onFailure(0, new IllegalStateException("Request not started"));
        }
    }

    public void getPoiCommentList(String reqData, final ResultCallback<List<DailyPoiCommentsListItemVO>> responseHandler) {
        DailyPoiCommentsListItemVO mItem = getPoiCommentItem(reqData);
        // A hit answers at once with the items after the match: a match at index 2 of 6 gives
        // indices 3 to 5. The handler must not be null on this path, and the sublist is a view
        // that appending to the cache later invalidates.
        if (mDailyList != null && mItem != null && mDailyList.contains(mItem)) {
            int index = mDailyList.indexOf(mItem);
            responseHandler.onSuccess(200, mDailyList.subList(index + 1, mDailyList.size()));
        } else {
            getData(responseHandler);
        }
    }

    public void add(DailyPoiCommentsListItemVO mItem) {
        if (mItem != null) {
            mDailyList.add(mItem);
        }
    }

    public void add(DailyPoiCommentsListItemVO mItem, int location) {
        if (mItem != null) {
            mDailyList.add(location, mItem);
        }
    }

    public List<String> getUrls(String reqData) {
        int index = -1;
        if (!StringUtils2.isBlank(reqData)) {
            DailyPoiCommentsListItemVO mItem = getPoiCommentItem(reqData);
            index = mDailyList.indexOf(mItem);
        }
        if (index > -1) {
            // Prefetches when the item is among the last three: with 10 cached items, indices 7, 8
            // and 9 start a load.
            if (index >= mDailyList.size() - 3) {
                getData();
            }
            DailyPoiCommentsListItemVO item = mDailyList.get(index);
            if (item != null && item.urls != null && item.urls.length > 0) {
                List<String> result = new ArrayList<String>();
                for (int i = 0; i < item.urls.length; i++) {
                    result.add(item.urls[i]);
                }
                return result;
            }
        }
        return null;
    }

    private DailyPoiCommentsListItemVO getPoiCommentItem(String reqData) {
        DailyPoiCommentsListItemVO item = null;
        if (!StringUtils2.isBlank(reqData)) {
            Date date = CommonUtils.parseDate(reqData, "yyyy.MM.dd");
            if (date != null) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(date.getTime());
                // Builds a probe item holding only year, month and day; lookups find cached items
                // through the item type's equals.
                item = new DailyPoiCommentsListItemVO();
                item.year = calendar.get(Calendar.YEAR);
                // Calendar months are zero-based, so adding 1 gives the one-based month that
                // getLastDate formats directly.
                item.month = calendar.get(Calendar.MONTH) + 1;
                item.day = calendar.get(Calendar.DAY_OF_MONTH);
            }
        }
        return item;
    }

    public String getLastDate() {
        if (mDailyList != null && mDailyList.size() > 0) {
            DailyPoiCommentsListItemVO item = mDailyList.get(mDailyList.size() - 1);
            if (item != null) {
                // Pads month and day to two digits, so month 3 and day 7 end the string with
                // -03-07, the yyyy-MM-dd form the first request also uses.
                return item.year + "-" + String.format("%02d", item.month) + "-" + String.format("%02d", item.day);
            }
        }
        return null;
    }

    public boolean contains(String reqDate) {
        boolean result = false;
        if (!StringUtils2.isBlank(reqDate)) {
            DailyPoiCommentsListItemVO mItem = getPoiCommentItem(reqDate);
            result = mDailyList.contains(mItem);
            // A miss on a past date with more pages available starts a load but still returns
            // false; callers see the new data only by asking again.
            if (!result && mHasMoreData) {
                Date date = CommonUtils.parseDate(reqDate, "yyyy.MM.dd");
                if (date != null && date.before(new Date())) {
                    getData();
                }
            }
        }
        return result;
    }

    public void destroy() {
        // With mContext null, later getData calls start nothing until init runs again.
        mDailyList.clear();
        mContext = null;
    }
}
