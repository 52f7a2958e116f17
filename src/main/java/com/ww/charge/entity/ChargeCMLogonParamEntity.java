package com.ww.charge.entity;

/**
 * 移动基地登录参数（由计费菜单回调 OnChargeMenuListener 传递）
 */
public class ChargeCMLogonParamEntity {
}
