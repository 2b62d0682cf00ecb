/*
 * Gives helper objects typed access to an activity and that activity's view cache.
 */
package com.jalrarex.common.base;

public class ActivityHolder<A extends BaseActivity> {
    protected A activity;
    protected ViewCache viewCache;
    public ActivityHolder(A activity) {
        this.activity = activity;
        this.viewCache = activity.viewCache;
    }


}
