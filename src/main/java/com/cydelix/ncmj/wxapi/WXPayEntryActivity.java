/*
 * Receives WeChat payment results and passes them to the listener held in
 * WechatUtil.mWechatPayListener. onCreate builds the IWXAPI and hands it the launching intent, and
 * onNewIntent does the same for later intents. The SDK then calls onResp, which maps the error
 * code to success, cancel or error and closes the activity.
 */
package com.cydelix.ncmj.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.cydelix.ncmj.third.wx.WechatPayListener;
import com.cydelix.ncmj.third.wx.WechatUtil;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI mIWXAPI;
    private WechatPayListener mWechatPayListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout and the app id are found by name at runtime, so both resources must exist in
        // the host package.
        int activity_wx_pay_result = getResources().getIdentifier(
                "activity_wx_pay_result", "layout", getPackageName());
        setContentView(activity_wx_pay_result);
        int wx_app_id = getResources().getIdentifier(
                "wx_app_id", "string", getPackageName());
        String wxAppId = getResources().getString(wx_app_id);
        mIWXAPI = WXAPIFactory.createWXAPI(this, wxAppId);
        mIWXAPI.handleIntent(this.getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Storing the new intent makes getIntent return it, so the SDK reads the latest result
        // instead of the launching one.
        setIntent(intent);
        mIWXAPI.handleIntent(this.getIntent(), this);
    }

    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp baseResp) {
        mWechatPayListener = WechatUtil.mWechatPayListener;
        // If no listener is set, the result is dropped and the activity only closes.
        if (null == mWechatPayListener) {
            finish();
            return;
        }
        PayResp resp = (PayResp) baseResp;
        int errCode = resp.errCode;
        switch (errCode) {
            case BaseResp.ErrCode.ERR_OK:
                mWechatPayListener.onSuccess();
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                mWechatPayListener.onCancel();
                break;
            default:
                // Appending an empty string turns a null errStr into the text "null".
                mWechatPayListener.onError(resp.errStr+"");
                break;
        }
        finish();
    }
}
