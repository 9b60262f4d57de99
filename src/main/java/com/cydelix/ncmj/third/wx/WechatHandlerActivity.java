/*
 * Receives the result WeChat sends back after a login or share request started from WechatUtil,
 * and passes it to the listener WechatUtil stored in its static field. onCreate and onNewIntent
 * both hand the incoming intent to an API object built from the wx_app_id string resource, which
 * calls onReq or onResp. The activity then closes, so it never stays on screen and results reach
 * the game only through the listener.
 */
package com.cydelix.ncmj.third.wx;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

// 登录和分享回调返回的Activity需实现IWXAPIEventHandler
public class WechatHandlerActivity extends Activity implements IWXAPIEventHandler
{
    /**
     * Both response types pick the same static listener, so login and share share one callback
     * slot and whichever request was sent last receives the result.
     */
    private static final int TYPE_LOGIN = ConstantsAPI.COMMAND_SENDAUTH;
    private static final int TYPE_SHARE = ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX;

    private IWXAPI mIWXAPI;
    private WechatShareListener wechatShareListener;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The app id resource is looked up by name at runtime; if it is absent getIdentifier
        // yields 0 and getString throws.
        int wx_app_id = getResources().getIdentifier("wx_app_id", "string", getPackageName());
        String wxAppId = getResources().getString(wx_app_id);
        mIWXAPI = WXAPIFactory.createWXAPI(this, wxAppId, true);

        mIWXAPI.handleIntent(getIntent(), this);

        // The activity closes right after dispatching, because results are delivered through the
        // listener rather than shown here.
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        // The intent is only dispatched once onCreate has built the API object; either way the
        // activity closes.
        if (null != mIWXAPI)
        {
            // 在新的intent中接收微信请求
            setIntent(intent);
            mIWXAPI.handleIntent(intent, this);
        }

        finish();
    }

    @Override
    public void onReq(BaseReq baseReq)
    {
        finish();
    }

    @Override
    public void onResp(BaseResp baseResp)
    {
        int type = baseResp.getType();
        if (TYPE_LOGIN == type)
        {
            wechatShareListener = WechatUtil.mWechatShareListener;
        }
        else if (TYPE_SHARE == type)
        {
            wechatShareListener = WechatUtil.mWechatShareListener;
        }

        // With no listener set (another type, or a process restarted since the request), the screen
        // just closes.
        if (null == wechatShareListener)
        {
            finish();
            return;
        }

        switch (baseResp.errCode)
        {
            case BaseResp.ErrCode.ERR_OK:
                // Share responses carry no code, so the listener gets an empty string; only a
                // login response is cast to SendAuth.Resp to read the authorization code.
                String code = "";
                if (TYPE_LOGIN == type)
                {
                    SendAuth.Resp authResp = (SendAuth.Resp) baseResp;
                    code = authResp.code;
                }

                wechatShareListener.onComplete(code);
                break;

            case BaseResp.ErrCode.ERR_USER_CANCEL:
                // 分享取消
                wechatShareListener.onCancel();
                break;

            // Send failures and every other error code are forwarded as the code in text form, for
            // example an error code of -4 becomes the string "-4".
            case BaseResp.ErrCode.ERR_SENT_FAILED:
            default:
                wechatShareListener.onError("" + baseResp.errCode);
                break;
        }

        finish();
    }
}
