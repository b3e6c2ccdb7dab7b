/*
 * Sends share, login, payment and official-account requests from Lua to WeChat through the
 * OpenSDK, and turns WeChat's results into Lua replies. Each request method runs on the UI thread,
 * records the Lua handle in mLuaCallback and the app id in APP_ID, builds the request and sends it
 * with a newly created, newly registered IWXAPI. Results come back through three public Handlers.
 * loginHandler forwards a string, while payHandler and shareHandler map codes to fixed strings.
 * Each reply calls mLuaCallback on the GL thread and then releases it, so only the latest
 * request's handle is answered.
 */
package com.ixvenia.game.cocos2dx.thirdpart;

import android.annotation.SuppressLint;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.ixvenia.game.cocos2dx.Lua_SDK;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.JumpToBizProfile;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class Wxapi {
	/**
	 * Handle of the Lua function waiting for the latest request. Every handler releases it after
	 * replying, so one request gets at most one reply.
	 */
	static int mLuaCallback;
	/**
	 * Values Lua passes as value to pick the scene: 1 targets the timeline and 2 a chat. Any other
	 * value leaves req.scene at its default.
	 */
	static int TimelineSharing =1;//朋友圈
	static int SessionSharing =2;//聊天界面
	/**
	 * App id of the most recent request, overwritten before each send.
	 */
	public static String APP_ID;
	private static final int THUMB_SIZE = 150; //微信分享缩略图的大小
	public static Handler loginHandler = new Handler() {
		public void handleMessage(Message msg) {
			// msg.obj must be a String, or a ClassCastException follows. A null obj reaches Lua as
			// the text "null", because String.valueOf takes the Object overload. With no context
			// the message is dropped and the handle is not released.
			final String resultCode = (String) msg.obj;
			if(Lua_SDK.context != null) {
				Lua_SDK.context.runOnGLThread(new Runnable() {
					@Override
					public void run() {
						Cocos2dxLuaJavaBridge.callLuaFunctionWithString(mLuaCallback,String.valueOf(resultCode));
						Cocos2dxLuaJavaBridge.releaseLuaFunction(mLuaCallback);
					}
				});
			}
		}
	};
	public static Handler payHandler = new Handler() {

		@SuppressLint("ShowToast")
		public void handleMessage(Message msg) {
			// msg.obj must be an Integer. Code 0 replies "0", -1 shows a toast and replies "-1",
			// and -2 replies "-2". Any other code sends nothing and leaves the handle unreleased.
			final int resultCode = (Integer) msg.obj;
			if(resultCode == 0){
				// 微信支付成功
				if (Lua_SDK.context != null) {
					Lua_SDK.context.runOnGLThread(new Runnable() {
						@Override
						public void run() {
							Cocos2dxLuaJavaBridge.callLuaFunctionWithString(mLuaCallback,"0");
							Cocos2dxLuaJavaBridge.releaseLuaFunction(mLuaCallback);
						}
					});
				}
			}else if (resultCode == -1){
				// 错误
				Toast.makeText(Lua_SDK.context, "支付错误", 0).show();
				if (Lua_SDK.context != null) {
					Lua_SDK.context.runOnGLThread(new Runnable() {
						@Override
						public void run() {
							Cocos2dxLuaJavaBridge.callLuaFunctionWithString(mLuaCallback,"-1");
							Cocos2dxLuaJavaBridge.releaseLuaFunction(mLuaCallback);
						}
					});
				}
			}else if (resultCode == -2){
				// 用户取消
				if (Lua_SDK.context != null) {
					Lua_SDK.context.runOnGLThread(new Runnable() {
						@Override
						public void run() {
							Cocos2dxLuaJavaBridge.callLuaFunctionWithString(mLuaCallback,"-2");
							Cocos2dxLuaJavaBridge.releaseLuaFunction(mLuaCallback);
						}
					});
				}
			}
		}
	};
	//分享结果
	public static Handler shareHandler = new Handler() {

		@SuppressLint("ShowToast")
		public void handleMessage(Message msg) {
			// The code comes from msg.what rather than msg.obj. ERR_OK replies "200",
			// ERR_USER_CANCEL "-1" and ERR_AUTH_DENIED "-2"; any other code sends nothing.
			final int resultCode = msg.what;	//WeChat Error Code
			final String title = (String) msg.obj;
			//分享结果
			if(resultCode == BaseResp.ErrCode.ERR_OK){
				// 分享成功
				if (Lua_SDK.context != null) {
					Lua_SDK.context.runOnGLThread(new Runnable() {
						@Override
						public void run() {
							Cocos2dxLuaJavaBridge.callLuaFunctionWithString(mLuaCallback,"200");
							Cocos2dxLuaJavaBridge.releaseLuaFunction(mLuaCallback);
						}
					});
				}
			}else if (resultCode == BaseResp.ErrCode.ERR_USER_CANCEL){
				if (Lua_SDK.context != null) {
					Lua_SDK.context.runOnGLThread(new Runnable() {
						@Override
						public void run() {
							Cocos2dxLuaJavaBridge.callLuaFunctionWithString(mLuaCallback,"-1");
							Cocos2dxLuaJavaBridge.releaseLuaFunction(mLuaCallback);
						}
					});
				}
			}else if (resultCode == BaseResp.ErrCode.ERR_AUTH_DENIED){
				if (Lua_SDK.context != null) {
					Lua_SDK.context.runOnGLThread(new Runnable() {
						@Override
						public void run() {
							Cocos2dxLuaJavaBridge.callLuaFunctionWithString(mLuaCallback,"-2");
							Cocos2dxLuaJavaBridge.releaseLuaFunction(mLuaCallback);
						}
					});
				}
			}
		}
	};

	//图片分享
	public static void wxSharingImg(final String app_id,final String imgPath,final String thumbPath,final int value,final int luaCallback){
		// An empty imgPath returns before mLuaCallback is set, so Lua gets no reply for that
		// request.
		Lua_SDK.context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(imgPath.equals("")) {
					return;
				}
				APP_ID = app_id;
				mLuaCallback = luaCallback;
				// 初始化一个WXImageObject对象，填写分享的图片
				Bitmap bmp = BitmapFactory.decodeFile(imgPath);
				WXImageObject imgObjSrc = new WXImageObject(bmp);
				WXMediaMessage msg = new WXMediaMessage();

				msg.mediaObject = imgObjSrc;
				// 设置缩略图
				Bitmap thumbBmp = BitmapFactory.decodeFile(thumbPath);
				// The thumbnail is forced to 150x150 whatever its aspect ratio. thumbPath must
				// decode, because a null bitmap makes createScaledBitmap throw. The source is
				// recycled right away unless it is already 150x150 and so is the copy itself.
				Bitmap newBitmap = Bitmap.createScaledBitmap(thumbBmp, THUMB_SIZE, THUMB_SIZE, true);
				if (newBitmap != thumbBmp)
					thumbBmp.recycle();
				// Encoding the thumbnail also recycles newBitmap, so it must not be touched after
				// this line.
				msg.thumbData = bmpToByteArray(newBitmap, true);

				// 构造一个Req
				SendMessageToWX.Req req = new SendMessageToWX.Req();
				// The transaction tag is "img" followed by the current millis, e.g. "img123456".
				req.transaction = buildTransaction("img");

				req.message = msg;
				if(value == TimelineSharing){
					req.scene = SendMessageToWX.Req.WXSceneTimeline;// 发送的目标场景  朋友圈
				}else if(value == SessionSharing) {
					req.scene = SendMessageToWX.Req.WXSceneSession;//聊天界面
				}

				// 调用api接口，发送数据到微信
				IWXAPI wxapi = WXAPIFactory.createWXAPI(Lua_SDK.context, null);
				// Each share builds its own IWXAPI and registers app_id on it before sending.
				wxapi.registerApp(app_id);
				// The boolean from sendReq is ignored. A send that WeChat does not accept leaves
				// mLuaCallback set with no reply.
				wxapi.sendReq(req);
			}
		});
	}
	//链接分享
	public static void wxSharingUrl(final String app_id,final String title,final String share_txt,final String thumbPath,final String share_url,final int value,final int luaCallback){
		// An empty thumbPath sends the link with no thumbnail.
		Lua_SDK.context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				APP_ID = app_id;
				mLuaCallback = luaCallback;
				WXWebpageObject webpage = new WXWebpageObject();
				webpage.webpageUrl = share_url;
				WXMediaMessage msg = new WXMediaMessage(webpage);
				msg.title = title;
				msg.description = share_txt;
				// 设置缩略图
				if(!thumbPath.equals("")) {
					Bitmap bmp = BitmapFactory.decodeFile(thumbPath);
					// A non-empty thumbPath has to decode, because a null bitmap makes
					// createScaledBitmap throw before anything is sent. Only the scaled copy is
					// recycled, inside bmpToByteArray.
					Bitmap newBitmap = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
					msg.thumbData = bmpToByteArray(newBitmap, true);
				}

				SendMessageToWX.Req req = new SendMessageToWX.Req();
				req.transaction = buildTransaction("webpage");
				req.message = msg;
				if(value == TimelineSharing){
					req.scene = SendMessageToWX.Req.WXSceneTimeline;// 发送的目标场景  朋友圈
				}else if(value == SessionSharing) {
					req.scene = SendMessageToWX.Req.WXSceneSession;//聊天界面
				}

				// 调用api接口，发送数据到微信
				IWXAPI wxapi = WXAPIFactory.createWXAPI(Lua_SDK.context, null);
				wxapi.registerApp(app_id);
				wxapi.sendReq(req);
			}
		});
	}
	//文字分享 description:描述
	public static void wxSharingTxt(final String app_id,final String share_txt,final String description,final int value,final int luaCallback){
		Lua_SDK.context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// App id and handle are recorded before the request is built, so the share result
				// goes to this luaCallback unless a later request overwrites it first.
				APP_ID = app_id;
				mLuaCallback = luaCallback;
				WXTextObject textObj = new WXTextObject();
				textObj.text = share_txt;

				WXMediaMessage msg = new WXMediaMessage();
				msg.mediaObject = textObj;
				msg.description = description;
				// 构造一个Req
				SendMessageToWX.Req req = new SendMessageToWX.Req();
				req.transaction = buildTransaction("text");

				req.message = msg;
				if(value == TimelineSharing){
					req.scene = SendMessageToWX.Req.WXSceneTimeline;// 发送的目标场景  朋友圈
				}else if(value == SessionSharing) {
					req.scene = SendMessageToWX.Req.WXSceneSession;//聊天界面
				}

				// 调用api接口，发送数据到微信
				IWXAPI wxapi = WXAPIFactory.createWXAPI(Lua_SDK.context, null);
				wxapi.registerApp(app_id);
				wxapi.sendReq(req);
			}
		});
	}

	public static void callWeChatPay(final String appid, final String parterid, final String prepayid, final String packageValue,final String noncestr, final String timestamp, final String sign,final String extra, int luaCallback){
		Lua_SDK.context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mLuaCallback = luaCallback;
				APP_ID = appid;
				IWXAPI msgApi = WXAPIFactory.createWXAPI(Lua_SDK.context, null);
				msgApi.registerApp(appid);
				// 将该app注册到微信
				if(!msgApi.isWXAppInstalled()) {
					// When WeChat is missing, this returns after mLuaCallback was already
					// replaced, so Lua sees only the toast and gets no reply.
					Toast.makeText(Lua_SDK.context, "没有安装微信，请先安装！", 0).show();
					return;
				}
				Log.d("WxApi", "微信支付 appid="+appid+
						", parterid="+parterid+
						", prepayid="+prepayid+
						", noncestr="+noncestr+
						", timestamp="+timestamp+
						", packageValue="+packageValue+
						", sign="+sign);
				PayReq request = new PayReq();
				request.appId = appid;
				request.partnerId = parterid;
				request.prepayId= prepayid;
				request.nonceStr= noncestr;
				request.timeStamp= timestamp;
				request.packageValue = packageValue;
				request.sign= sign;
				// The Lua handle travels with the request as decimal text; handle 42 becomes "42".
				request.extData = mLuaCallback+"";
				msgApi.sendReq(request);
			}
		});
	}
	/**
	 * Opens an ordinary official-account profile by its original id. No Lua handle is taken, so
	 * nothing is reported back.
	 */
	public static void callWxPublicNo(final String app_id,final String originid,final String extmsg){
		Lua_SDK.context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				JumpToBizProfile.Req req = new JumpToBizProfile.Req();
				req.toUserName = originid; //公众号原始ID
				req.profileType = JumpToBizProfile.JUMP_TO_NORMAL_BIZ_PROFILE; //普通公众号
				req.extMsg = extmsg; //填a=a&b=b格式
				IWXAPI msgApi = WXAPIFactory.createWXAPI(Lua_SDK.context, null);
				msgApi.registerApp(app_id);
				msgApi.sendReq(req);
			}
		});

	}
	/**
	 * Requests authorisation with needScope as the scope and signature as the state value. The
	 * handle is stored for the reply that later reaches loginHandler.
	 */
	public static void callWxlogin(final String app_id,final String needScope,final String signature,final int luaCallback){
		Lua_SDK.context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mLuaCallback = luaCallback;
				APP_ID = app_id;
				SendAuth.Req req = new SendAuth.Req();
				req.scope = needScope; // 作用域
				req.state = signature;
				IWXAPI msgApi = WXAPIFactory.createWXAPI(Lua_SDK.context, null);
				msgApi.registerApp(app_id);
				msgApi.sendReq(req);
			}
		});
	}
	private static String buildTransaction(final String type) {
		// Appends the current millis to type to tag the request, and a null type gives just the
		// millis. Two calls in the same millisecond with the same type produce the same tag.
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}

	/**
	 * Compresses the bitmap to JPEG at quality 100 in memory. Recycling before toByteArray is
	 * allowed because the stream already holds the bytes. Closing a ByteArrayOutputStream has no
	 * effect.
	 */
	private static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, 100, output);
		if (needRecycle) {
			bmp.recycle();
		}

		byte[] result = output.toByteArray();
		try {
			output.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	//是否安装微信客户端  检车是否有安装微信客户端
	public static boolean isWXClientAvailable(){
		// Walks every installed package and accepts any name that contains "com.tencent.mm", so a
		// longer name with that text inside also counts. Returns false when the list is null or
		// empty.
		final PackageManager packageManager = Lua_SDK.context.getPackageManager();
		List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
		if(pinfo != null){
			for(int i=0;i<pinfo.size();i++){
				if(pinfo.get(i).packageName.contains("com.tencent.mm")){
					return true;
				}
			}
		}
		return false;
	}
}
