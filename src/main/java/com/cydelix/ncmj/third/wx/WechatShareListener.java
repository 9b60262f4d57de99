/*
 * Callback contract for login and share results; onComplete receives the login code.
 */
package com.cydelix.ncmj.third.wx;

public interface WechatShareListener
{
    void onComplete(String code);

    void onError(String errMsg);

    void onCancel();
}
