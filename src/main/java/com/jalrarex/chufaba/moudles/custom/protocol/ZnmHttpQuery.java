/*
 * Parses a query response and gates it on the JSON "code" field. Codes 1 and -2 clear the error
 * state and hand the full JSON to the base parser; any other code records the code and message and
 * yields null.
 */
package com.jalrarex.chufaba.moudles.custom.protocol;

import android.content.Context;

/**
 * 自定义的内容列表http查询类 负责请求和解析响应内容
 */
public class ZnmHttpQuery<T extends BaseBean> extends BaseHttpQuery<T> {
    public ZnmHttpQuery(Context context, Class<T> clazz, OnQueryFinishListener<T> listener) {
        super(context, clazz, listener);
    }

    @Override
    public <T extends BaseBean> T parseData(String json) {
        T data = null;
        // Every response is first read as a BaseProtocolBean just to get code and msg, before any
        // typed parsing.
        BaseProtocolBean protocolBean = (BaseProtocolBean) BaseBean.fromJson(json, BaseProtocolBean.class);

        if (protocolBean.code == 1 || protocolBean.code == -2) { // code正常
            resetErrCode();
            _errMsg = protocolBean.msg;
            data = super.parseData(json);
        } else {
            // The data stays null, so callers can read _errCode and _errMsg to learn why.
            _errCode = protocolBean.code;
            _errMsg = protocolBean.msg;
        }

        return data;
    }

}
