/*
 * Callback contract that pay sets before sending a payment request.
 */
package com.cydelix.ncmj.third.wx;

public interface WechatPayListener
{
    void onSuccess();

    void onError(String errMsg);

    void onCancel();
}
