/*
 * Bridges Unity to the WeChat SDK for login, webpage and screenshot sharing, and payment. Each
 * public entry reads wx_app_id from the current Unity activity, checks that WeChat is installed,
 * stores a new listener in a static field, registers the app and sends the request; failures found
 * before sending are reported at once. WechatHandlerActivity later reads mWechatShareListener and
 * calls it. Each listener turns the outcome into a UnitySendMessage call to the GlobalMono object,
 * and a new request replaces the listener of any request still pending.
 */
package com.cydelix.ncmj.third.wx;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.unity3d.player.UnityPlayer;

import java.io.File;

public class WechatUtil
{
    /**
     * Edge in pixels of the square webpage thumbnail; the app icon is scaled to 110 by 110.
     */
    private static final int THUMB_SIZE = 110;

    /**
     * Assigned by login and both share paths just before sending, and read by
     * WechatHandlerActivity when the response arrives; only the latest assignment is kept.
     */
    public static WechatShareListener mWechatShareListener;
    /**
     * Assigned by pay before sending; its callbacks go to the GlobalMono pay handlers.
     */
    public static WechatPayListener mWechatPayListener;

    public static void login()
    {
        final Activity context = UnityPlayer.currentActivity;
        // With no current Unity activity the call returns without notifying Unity at all.
        if (context == null)
        {
            return;
        }

        int wx_app_id = context.getResources().getIdentifier("wx_app_id", "string", context.getPackageName());
        String wxAppId = context.getResources().getString(wx_app_id);
        if (TextUtils.isEmpty(wxAppId))
        {
            loginFailure("appid 不能为空");
            return;
        }

        final IWXAPI api = WXAPIFactory.createWXAPI(context, wxAppId, true);
        // The installation check runs before the listener is replaced, so a failed precondition
        // leaves any earlier listener in place.
        if (!api.isWXAppInstalled())
        {
            loginFailure("请先安装微信");
            return;
        }

        mWechatShareListener = new WechatShareListener()
        {

            @Override
            public void onComplete(String code)
            {
                loginSuccess(code);
            }

            @Override
            public void onError(String errMsg)
            {
                loginFailure(errMsg);
            }

            @Override
            public void onCancel()
            {
                loginFailure("登录取消");
            }

        };

        api.registerApp(wxAppId);
        SendAuth.Req req = new SendAuth.Req();
        // The snsapi_userinfo scope asks for authorization to read the user's profile; the code
        // WeChat returns reaches loginSuccess through the listener.
        req.scope = "snsapi_userinfo";
        req.state = "cydelix_wechat_login";
        api.sendReq(req);
    }

    /**
     * Session targets a single chat, while TimeLine posts to the user's timeline.
     */
    public static void ShareWechatSession(String title, String desc, String urlStr)
    {
        shareWebpageWechat(title, desc, urlStr, SendMessageToWX.Req.WXSceneSession);
    }

    public static void ShareWechatTimeLine(String title, String desc, String urlStr)
    {
        shareWebpageWechat(title, desc, urlStr, SendMessageToWX.Req.WXSceneTimeline);
    }

    /**
     * Shares the ShareView.png screenshot expected in the app's external files directory.
     */
    public static void ShareScreenshotToWechatSession()
    {
        shareImageWechat(SendMessageToWX.Req.WXSceneSession);
    }

    public static void ShareScreenshotToWechatTimeLine()
    {
        shareImageWechat(SendMessageToWX.Req.WXSceneTimeline);
    }

    private static void shareWebpageWechat(String title, String desc, String urlStr, int targetScene)
    {
        // Arguments are checked before the activity, so an empty title, description or URL reports
        // failure even when no activity is current.
        if (TextUtils.isEmpty(title) || TextUtils.isEmpty(desc) || TextUtils.isEmpty(urlStr))
        {
            shareFailure("title desc urlStr不能为空");
            return;
        }

        final Activity context = UnityPlayer.currentActivity;
        if (context == null)
        {
            return;
        }

        int wx_app_id = context.getResources().getIdentifier("wx_app_id", "string", context.getPackageName());
        String wxAppId = context.getResources().getString(wx_app_id);
        if (TextUtils.isEmpty(wxAppId))
        {
            shareFailure("appid 不能为空");
            return;
        }

        final IWXAPI api = WXAPIFactory.createWXAPI(context, wxAppId, true);
        if (!api.isWXAppInstalled())
        {
            shareFailure("请先安装微信");
            return;
        }

        mWechatShareListener = new WechatShareListener()
        {

            @Override
            public void onComplete(String code)
            {
                // The code argument is ignored because share responses always arrive with an empty
                // code.
                shareSuccess();
            }

            @Override
            public void onError(String errMsg)
            {
                shareFailure(errMsg);
            }

            @Override
            public void onCancel()
            {
                shareFailure("分享取消");
            }

        };

        api.registerApp(wxAppId);

        shareWebPage(api, title, desc, urlStr, targetScene);
    }

    private static void shareWebPage(IWXAPI api, String title, String desc, String urlStr, int targetScene)
    {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = urlStr;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;// 设置分享页面网页图标下的标题
        msg.description = desc;// 设置图标下简介
        // 生成缩略图
        int app_icon = UnityPlayer.currentActivity.getResources().getIdentifier("app_icon", "drawable", UnityPlayer.currentActivity.getPackageName());
        // The icon is decoded at full size, scaled to THUMB_SIZE square, and the original recycled
        // because only the scaled copy is sent.
        Bitmap bmp = BitmapFactory.decodeResource(UnityPlayer.currentActivity.getResources(), app_icon);
        Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
        bmp.recycle();
        msg.thumbData = ImageUtil.bmpToByteArray(thumbBmp, true); // 图片赋值
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction tag is the type followed by the current milliseconds, so "webpage" at
        // 1234 ms gives "webpage1234".
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        req.scene = targetScene;// 设置分享场景
        api.sendReq(req);
    }

    private static void shareImageWechat(int targetScene)
    {
        final Activity context = UnityPlayer.currentActivity;
        if (context == null)
        {
            return;
        }

        int wx_app_id = context.getResources().getIdentifier("wx_app_id", "string", context.getPackageName());
        String wxAppId = context.getResources().getString(wx_app_id);
        if (TextUtils.isEmpty(wxAppId))
        {
            shareFailure("appid 不能为空");
            return;
        }

        final IWXAPI api = WXAPIFactory.createWXAPI(context, wxAppId, true);
        if (!api.isWXAppInstalled())
        {
            shareFailure("请先安装微信");
            return;
        }

        mWechatShareListener = new WechatShareListener()
        {

            @Override
            public void onComplete(String code)
            {
                shareSuccess();
            }

            @Override
            public void onError(String errMsg)
            {
                shareFailure(errMsg);
            }

            @Override
            public void onCancel()
            {
                shareFailure("分享取消");
            }

        };

        api.registerApp(wxAppId);

        shareImage(api, targetScene);
    }

    private static void shareImage(IWXAPI api, int targetScene)
    {
        // The path is fixed to this package's external files directory; if the file is missing,
        // failure is reported and nothing is sent, but the caller has already replaced the share
        // listener.
        final String SharePNGPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.cydelix.ncmj/files/ShareView.png";
        File file = new File(SharePNGPath);
        if (!file.exists())
        {
            shareFailure("分享的图片不存在");
            return;
        }

        // The main image is bounded by 720 by 1280 and the thumbnail by 75 by 138; each bitmap is
        // recycled only when non-null.
        Bitmap bmp1 = ImageUtil.extractThumbNail(SharePNGPath, 720, 1280, true);
        WXImageObject imageObj = new WXImageObject(bmp1);
        if (bmp1 != null)
        {
            bmp1.recycle();
        }

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imageObj;

        // 缩略图
        Bitmap bmp2 = ImageUtil.extractThumbNail(SharePNGPath, 75, 138, true);
        msg.thumbData = ImageUtil.bmpToByteArrayJPEG(bmp2, true);
        if (bmp2 != null)
        {
            bmp2.recycle();
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("img");
        req.message = msg;
        req.scene = targetScene;

        // The PNG is deleted before the request goes out, so each screenshot share needs a freshly
        // written file; the thumbnail bytes are already stored in msg.
        FileUtil.deleteSharePNGFile();
        api.sendReq(req);
    }

    /**
     * Returns the bitmap's memory in bytes using the best API the device offers: allocation size
     * from API 19, byte count from API 12, otherwise row bytes times height, so 110 rows of 440
     * bytes give 48400.
     */
    public static int getBitmapSize(Bitmap bitmap)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        { // API 19
            return bitmap.getAllocationByteCount();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
        { // API 12
            return bitmap.getByteCount();
        }

        // Pre HC-MR1
        return bitmap.getRowBytes() * bitmap.getHeight();
    }

    public static void pay(String appId, String partnerId, String prepayId, String packageValue, String nonceStr, String timeStamp, String sign)
    {
        final Activity context = UnityPlayer.currentActivity;
        if (context == null)
        {
            return;
        }

        int wx_app_id = context.getResources().getIdentifier("wx_app_id", "string", context.getPackageName());
        String wxAppId = context.getResources().getString(wx_app_id);
        if (TextUtils.isEmpty(wxAppId))
        {
            payFailure("appid 不能为空");
            return;
        }

        // The installation check uses the wx_app_id resource, whereas the request itself carries
        // the appId passed in by the caller.
        final IWXAPI api = WXAPIFactory.createWXAPI(context, wxAppId, true);
        if (!api.isWXAppInstalled())
        {
            payFailure("请先安装微信");
            return;
        }

        mWechatPayListener = new WechatPayListener()
        {

            @Override
            public void onSuccess()
            {
                paySuccess();
            }

            @Override
            public void onError(String errMsg)
            {
                payFailure(errMsg);
            }

            @Override
            public void onCancel()
            {
                payFailure("支付取消");
            }

        };

        api.registerApp(wxAppId);
        PayReq request = new PayReq();
        // The signed order fields are copied into the request exactly as the caller supplied them.
        request.appId = appId;
        request.partnerId = partnerId;
        request.prepayId = prepayId;
        request.packageValue = packageValue;
        request.nonceStr = nonceStr;
        request.timeStamp = timeStamp;
        request.sign = sign;
        api.sendReq(request);
    }

    private static String buildTransaction(final String type)
    {
        // A null type gives the bare millisecond count as the tag.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * Each helper calls the named method on the GlobalMono object in Unity; failures pass their
     * message, and success sends an empty string except for login, which sends the authorization
     * code.
     */
    private static void payFailure(String errorMsg)
    {
        UnityPlayer.UnitySendMessage("GlobalMono", "HandleWechatPayFailed", errorMsg);
    }

    private static void paySuccess()
    {
        UnityPlayer.UnitySendMessage("GlobalMono", "HandleWechatPaySuccess", "");
    }

    private static void shareFailure(String errorMsg)
    {
        UnityPlayer.UnitySendMessage("GlobalMono", "HandleWechatShareFailed", errorMsg);
    }

    private static void shareSuccess()
    {
        UnityPlayer.UnitySendMessage("GlobalMono", "HandleWechatShareSuccess", "");
    }

    private static void loginFailure(String errorMsg)
    {
        UnityPlayer.UnitySendMessage("GlobalMono", "HandleWechatLoginFailed", errorMsg);
    }

    private static void loginSuccess(String code)
    {
        UnityPlayer.UnitySendMessage("GlobalMono", "HandleWechatLoginSuccess", code);
    }
}
