package wechatapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.UUID;

/**
 * Stand-in for the WeChat app in the Robolectric world, where the real app (a host program, a
 * sign-in and a billing service) can't run. install() makes the WeChat Open SDK find it installed;
 * answer() takes the request that the SDK started WeChat with, reads it with the SDK's own
 * fromBundle and answers as WeChat does, through MMessageActV2, by launching the entry activity that
 * the answer names. A login gets a code made for that request, a share succeeds, and a pay request
 * is answered unpaid.
 */
public class WechatApp
{
    public static final String PACKAGE = "com.tencent.mm";

    /** Set by test code only: WeChat answers pay requests paid, or every request with this error code. */
    public static boolean paid;
    public static int errCode;

    /** What WeChat last received, and its answer. */
    public static BaseReq request;
    public static BaseResp response;

    public static void install() throws ReflectiveOperationException
    {
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.signatures = new Signature[] {new Signature((String) signature.get(null))};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", PACKAGE + ".pay.PayEntryActivity");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /**
     * Answers the request that WeChat was last started with; returns it, or null when none came.
     */
    public static BaseReq answer() throws ClassNotFoundException
    {
        Application app = RuntimeEnvironment.getApplication();
        Intent sent = shadowOf(app).getNextStartedActivity();
        if (sent == null || !PACKAGE.equals(sent.getComponent().getPackageName()))
        {
            return null;
        }

        Bundle extras = sent.getExtras();
        String entry = ".wxapi.WXEntryActivity";
        switch (extras.getInt("_wxapi_command_type"))
        {
            case ConstantsAPI.COMMAND_SENDAUTH:
                SendAuth.Req auth = new SendAuth.Req();
                auth.fromBundle(extras);
                SendAuth.Resp authResp = new SendAuth.Resp();
                // Made locally from a random UUID, where real WeChat returns a code issued by its
                // servers.
                authResp.code = "code_" + UUID.randomUUID();
                authResp.state = auth.state;
                request = auth;
                response = authResp;
                break;
            case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX:
                request = new SendMessageToWX.Req();
                request.fromBundle(extras);
                response = new SendMessageToWX.Resp();
                break;
            case ConstantsAPI.COMMAND_PAY_BY_WX:
                PayReq pay = new PayReq();
                pay.fromBundle(extras);
                PayResp payResp = new PayResp();
                payResp.prepayId = pay.prepayId;
                payResp.extData = pay.extData;
                // No payment is taken. Unless a test sets paid, every pay request gets ERR_COMM
                // and errStr "unpaid", where the real app would first let the user pay.
                if (!paid)
                {
                    payResp.errCode = BaseResp.ErrCode.ERR_COMM;
                    payResp.errStr = "unpaid";
                }
                request = pay;
                response = payResp;
                entry = ".wxapi.WXPayEntryActivity";
                break;
            default:
                return null;
        }
        response.transaction = request.transaction;
        // An errCode set by a test overrides the result of every request type, with no user
        // cancelling or refusing in the app.
        if (errCode != BaseResp.ErrCode.ERR_OK)
        {
            response.errCode = errCode;
        }

        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = extras.getString("_mmessage_appPackage");
        args.targetClassName = args.targetPkgName + entry;
        args.content = extras.getString("_mmessage_content");
        args.bundle = new Bundle();
        response.toBundle(args.bundle);
        args.bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.send(new ContextWrapper(app)
        {
            @Override
            public String getPackageName()
            {
                return PACKAGE;
            }
        }, args);

        Intent answer = shadowOf(app).getNextStartedActivity();
        Robolectric.buildActivity(Class.forName(answer.getComponent().getClassName()).asSubclass(Activity.class), answer).setup();
        return request;
    }
}
