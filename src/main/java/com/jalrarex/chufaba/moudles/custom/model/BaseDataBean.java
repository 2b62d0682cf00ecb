package com.jalrarex.chufaba.moudles.custom.model;

import com.jalrarex.chufaba.moudles.custom.protocol.BaseBean;

import java.io.Serializable;

/**
 * 接口数据模型基类
 */

public class BaseDataBean extends BaseBean implements Serializable {
}
