package com.lorlabex.obterex.usercenter;

/**
 * 账号中心面板状态回调
 */
public interface KGUserCenterCallback {
    /**
     * 账号中心面板初始化结果回调
     * @param data
     */
    void onInitResult(String data);

    /**
     * 账号绑定关系修改回调 + 绑定回调
     * @param data
     */
    void onBindResult(String data);

    /**
     * 账号切换回调
     * @param data
     */
    void onSwitchResult(String data);

    /**
     * 验证账号登录
     * @param data
     */
    void onVerifyResult(String data);

    /**
     * 检查账号状态
     * @param data
     */
    void onVerifyCurrentAccountResult(String data);

    /**
     * 静默登录回调，
     * @param data
     */
    void onAuthResult(String data);
}
