/*
 * Sends a statistics event to the "userapi/track" endpoint from a started service. Callers use
 * enter to wrap a StatisticsBean in an Intent. onStartCommand serializes that bean into the "data"
 * field of a POST, which reuses one ZnmHttpQuery built in onCreate. On success, the listener
 * clears the bean and the stored "key_article_statistics" preference.
 */
package com.jalrarex.chufaba.moudles.custom.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.jalrarex.chufaba.moudles.custom.model.StatisticsBean;
import com.jalrarex.chufaba.moudles.custom.protocol.BaseHttpQuery;
import com.jalrarex.chufaba.moudles.custom.protocol.ServerConfig;
import com.jalrarex.chufaba.moudles.custom.protocol.ZnmHttpQuery;
import com.jalrarex.chufaba.moudles.custom.utils.PreferencesUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 统计模块
 */

public class StatisticsService extends Service {

    /**
     * Created once in onCreate, so it must exist before onStartCommand posts through it.
     */
    private ZnmHttpQuery<StatisticsBean> statisticsQuery;
    /**
     * Replaced on every start command, so onFinish clears whichever bean arrived most recently.
     */
    private StatisticsBean eventInfo;
    private Map<String, String> paramsMap;

    @Override
    public void onCreate() {
        super.onCreate();
        statisticsQuery = new ZnmHttpQuery<>(StatisticsService.this, StatisticsBean.class, new BaseHttpQuery.OnQueryFinishListener<StatisticsBean>() {
            @Override
            public void onFinish(StatisticsBean result) {
                // Only a successful answer clears the bean and empties the saved statistics
                // string. onError does nothing, so the stored statistics string is not cleared on
                // failure.
                eventInfo.clear();
                PreferencesUtils.putString("key_article_statistics", "");
            }

            @Override
            public void onError(int errCode, String errMsg) {
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started through enter or startService, not
        // bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            eventInfo = (StatisticsBean) intent.getSerializableExtra("eventInfo");
            // An Intent without a StatisticsBean sends nothing.
            if (eventInfo == null) return super.onStartCommand(intent, flags, startId);
            // The map is created lazily and reused. Each call overwrites the single "data" entry,
            // so only the current event is posted.
            if (paramsMap == null) {
                paramsMap = new HashMap<>();
            }
            paramsMap.put("data", eventInfo.toJson());
            statisticsQuery.doPostQuery(ServerConfig.urlWithSuffix("userapi/track"), paramsMap);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * 进入统计服务
     *
     * @param context
     * @param eventInfo
     */
    public static void enter(Context context, StatisticsBean eventInfo) {
        Intent intent = new Intent(context, StatisticsService.class);
        intent.putExtra("eventInfo", eventInfo);
        // startService delivers the Intent to onStartCommand, creating the service first if it is
        // not running.
        context.startService(intent);
    }
}
