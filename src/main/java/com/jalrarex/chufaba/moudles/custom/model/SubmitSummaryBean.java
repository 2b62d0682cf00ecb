/*
 * Response model whose data reuses StudioDetailBean.SummaryBean, so it has the same fields as that
 * summary.
 */
package com.jalrarex.chufaba.moudles.custom.model;

import com.jalrarex.chufaba.moudles.custom.protocol.BaseProtocolBean;

/**
 * @description: 提交品牌简介实体类
 */

public class SubmitSummaryBean extends BaseProtocolBean {

    public StudioDetailBean.SummaryBean data;
}
