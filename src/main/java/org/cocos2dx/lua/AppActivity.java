/*
 * Hosts the game's GL surface and links it to Lua callbacks for network changes, an embedded web
 * view, and photo capture, gallery pick and crop. Lua registers integer callback ids through the
 * setters, and every result goes back through Cocos2dxLuaJavaBridge on the GL thread. The web view
 * is built lazily, placed over the content frame, and destroyed and rebuilt on each load. The
 * photo flows start another activity, and onActivityResult chains them by request code. Those
 * steps share tmpSavePath and the crop size fields, so each flow rewrites those fields before it
 * starts.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.ixvenia.game.cocos2dx.GameServerManager;
import com.ixvenia.game.cocos2dx.Lua_SDK;
import com.ixvenia.game.cocos2dx.MyApplication;
import com.ixvenia.utils.CFileUtil;
import com.ixvenia.utils.ImageUtil;
import com.xiaomi.gamecenter.sdk.MiCommplatform;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;


public class AppActivity extends Cocos2dxActivity {

	/**
	 * Static and set in onCreate before super.onCreate, so it holds the latest created instance.
	 */
	public static Activity mContext; // 给library 用于获取 context
	public Cocos2dxGLSurfaceView mCocos2dxGLSurfaceView = null;
	/**
	 * Lua function id for network changes; 0 means none is registered and no status is sent.
	 */
	public int mNetWorkCallBack = 0; // lua层网络状态监听
	/**
	 * Lua function id that gets the full URL of a "webtolua" navigation; 0 means none.
	 */
	public int webViewCallBack = 0; // 网页监听
	public String webRefererUrl = null; // 网页来源
	/**
	 * Set by openCamera or OpenGallaryForSmall, then clamped and squared in place by cropImageUri,
	 * which also uses them as the crop output size.
	 */
	private int mCropWidth = 0; // 裁剪的宽度
	private int mCropHeight = 0; // 裁剪的高度
	// 用于监听网络状态
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		// Maps the connection to a string for Lua: "3" when there is no active network, "0" when
		// Wi-Fi is available, and "1" when mobile data is available. Nothing is sent when a
		// network is active but neither type reports available.
		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals(
					ConnectivityManager.CONNECTIVITY_ACTION)) {
				ConnectivityManager connectivityManager = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				if (connectivityManager == null)
					return;
				NetworkInfo activeInfo = connectivityManager
						.getActiveNetworkInfo();
				// Each branch posts the Lua call to the GL thread instead of making it in the
				// receiver, and checks the id only when the call runs.
				if (activeInfo == null) {
					AppActivity.this.runOnGLThread(new Runnable() {

						@Override
						public void run() {
							if (mNetWorkCallBack != 0) {
								Cocos2dxLuaJavaBridge.callLuaFunctionWithString(
										mNetWorkCallBack, "3");
							}
						}
					});
				} else {
					// Wi-Fi is tested first, so a device that has both Wi-Fi and mobile available
					// reports "0".
					NetworkInfo wifiInfo = connectivityManager
							.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
					if (wifiInfo != null && wifiInfo.isAvailable()) {
						AppActivity.this.runOnGLThread(new Runnable() {

							@Override
							public void run() {
								if (mNetWorkCallBack != 0) {
									Cocos2dxLuaJavaBridge
											.callLuaFunctionWithString(
													mNetWorkCallBack, "0");
								}
							}
						});
					} else {
						NetworkInfo mobileInfo = connectivityManager
								.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
						if (mobileInfo != null && mobileInfo.isAvailable()) {
							AppActivity.this.runOnGLThread(new Runnable() {

								@Override
								public void run() {
									if (mNetWorkCallBack != 0) {
										Cocos2dxLuaJavaBridge
												.callLuaFunctionWithString(
														mNetWorkCallBack, "1");
									}
								}
							});
						}
					}
				}
			}
		}
	};
	private WebView mWebView = null;

	public void setNetWorkCallBack(int id) {
		mNetWorkCallBack = id;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// If any step in the try throws, the trace is printed and the later steps are skipped,
		// including the web view setup and the receiver registration.
		mContext = this;
		try {
			Lua_SDK.setContext(this);
			super.onCreate(savedInstanceState);
			WindowManager.LayoutParams layoutParams = getWindow()
					.getAttributes();
			// Cutout mode only exists from API 28; short-edges mode lets the window draw into the
			// display cutout area.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
				layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
				getWindow().setAttributes(layoutParams);
			}
			MiCommplatform.getInstance().onMainActivityCreate(this);
			MyApplication.getInstance().addActivity(this);
			getWebView();
			// Registered here and unregistered in onDestroy, which nulls mReceiver so a second
			// unregister is not attempted.
			IntentFilter filter = new IntentFilter();
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			registerReceiver(mReceiver, filter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the web view only when mWebView is null, so calls that follow return the same
	 * instance. A new view starts hidden (GONE), with JavaScript on, zoom and scroll bars off and
	 * a transparent background, and it is added to the content frame only if one exists.
	 */
	public WebView getWebView() {
		if (mWebView == null) {
			mWebView = new WebView(this);
			mWebView.getSettings().setSavePassword(false);
			mWebView.getSettings().setJavaScriptEnabled(true);
			mWebView.getSettings().setLayoutAlgorithm(
					WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
			mWebView.getSettings().setBuiltInZoomControls(false);
			mWebView.getSettings().setSupportZoom(false); // 禁用放大缩小按钮
			mWebView.setOverScrollMode(View.OVER_SCROLL_NEVER);
			mWebView.setWebViewClient(new LxWebViewClient());
			// Key events on the web view are passed to the GL surface view, split by ACTION_UP
			// versus everything else, so keys such as back still reach the game while the page has
			// focus.
			mWebView.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					System.out.print("back press................");
					if (event.getAction() == KeyEvent.ACTION_UP)
						return mCocos2dxGLSurfaceView.onKeyUp(keyCode, event);
					return mCocos2dxGLSurfaceView.onKeyDown(keyCode, event);
				}
			});

			mWebView.setWebChromeClient(new webChromeClient());
			mWebView.setDownloadListener(new WebViewDownLoadListener());
			mWebView.setVisibility(View.GONE);
			mWebView.setHorizontalScrollBarEnabled(false);// 滚动条水平不显示
			mWebView.setVerticalScrollBarEnabled(false); // Vertical 不显示
			mWebView.setBackgroundColor(Color.TRANSPARENT);
			FrameLayout fl = (FrameLayout) getContentView();
			if (fl != null) {
				fl.addView(mWebView);
			}

		}

		return mWebView;
	}

	public void setWebViewCallBack(int id) {
		webViewCallBack = id;
	}

	public void setWebRefererUrl(String url) {
		webRefererUrl = url;
	}

	/**
	 * The receiver is unregistered after super.onDestroy; the null check also stops a second
	 * unregister.
	 */
	@Override
	protected void onDestroy() {

		super.onDestroy();
		MiCommplatform.getInstance().onMainActivityDestory();
		Lua_SDK.setKeepScreenOn(false); // 设置保持屏幕解锁
		if (mReceiver != null) {
			this.unregisterReceiver(mReceiver);
			mReceiver = null;
		}

	}

	@Override
	public Cocos2dxGLSurfaceView onCreateView() {
		mCocos2dxGLSurfaceView = new Cocos2dxGLSurfaceView(this);

		// Arguments are red, green, blue, alpha, depth and stencil bits: an RGB565 surface with no
		// alpha, a 16-bit depth buffer and an 8-bit stencil.
		mCocos2dxGLSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);

		return mCocos2dxGLSurfaceView;
	}

	class webChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView webView, int progress) {
			super.onProgressChanged(webView, progress);

		}

		public void openFileChooser(ValueCallback<Uri> uploadMsg,
				String acceptType) {
			// Allows only one pending upload: mUploadMessage is cleared in onActivityResult once
			// the chooser returns, and until then later requests are dropped.
			if (mUploadMessage != null)
				return;

			mUploadMessage = uploadMsg;
			startActivityForResult(createDefaultOpenableIntent(),
					FILECHOOSER_RESULTCODE);
		}

		public void openFileChooser(ValueCallback<Uri> uploadMsg) {
			openFileChooser(uploadMsg, "");
		}

		public void openFileChooser(ValueCallback<Uri> uploadMsg,
				String acceptType, String capture) {
			openFileChooser(uploadMsg, acceptType);
		}
	}

	private class WebViewDownLoadListener implements DownloadListener {

		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {

			try {
				String newUrl = url.trim();
				if (newUrl.startsWith("download")
						|| newUrl.startsWith("DOWNLOAD")) {
					newUrl = "http" + newUrl.substring(8);
				}

				if (newUrl != null) {
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(newUrl));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TOP);
					AppActivity.this.startActivity(intent);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private class LxWebViewClient extends WebViewClient {

		/**
		 * Always returns true, so the WebView never follows a link by itself; each case is handled
		 * by hand. The "back_client" check comes first, so a URL that contains both markers only
		 * closes the view.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, final String url) {

			// Substring match: the marker may appear anywhere in the URL, query string included.
			if (url.contains("back_client")) { // 关闭网页
				if (mWebView != null) {
					removeWebView();
				}
			} else if (url.contains("webtolua")) { // 网页跳转消息
				if (mWebView != null) {
					removeWebView();
				}
				// The view is removed before the call is posted; url is final, so the runnable
				// still has the value after the view is gone.
				AppActivity.this.runOnGLThread(new Runnable() {

					@Override
					public void run() {
						if (webViewCallBack != 0) {
							Cocos2dxLuaJavaBridge.callLuaFunctionWithString(
									webViewCallBack, url);
						}
					}
				});
			} else if (url.startsWith("http:") || url.startsWith("https:")) { // 网页
				// http and https pages are loaded again by hand so that a Referer header can be
				// added when webRefererUrl is non-empty.
				try {
					if (webRefererUrl != null && webRefererUrl.length() != 0) {
						Map<String, String> headers = new HashMap<String, String>();
						headers.put("Referer", webRefererUrl);
						mWebView.loadUrl(url, headers);
					} else {
						mWebView.loadUrl(url);
					}
				} catch (Exception ex) {
					System.out.print(ex.getMessage());

				}
			} else { // 其它非正常
				try {
					// Any other scheme is parsed as an intent: URI. BROWSABLE is added, and the
					// component and selector are cleared, so the intent resolves only by action,
					// data and category, never to a named component.
					Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					intent.setComponent(null);
					intent.setSelector(null);
					AppActivity.this.startActivity(intent);
					// Once an external app takes over, the web view is stopped, detached and
					// destroyed; a later getWebView call builds a new one.
					if (mWebView != null) {
						mWebView.stopLoading();
						mWebView.removeAllViews();
						((FrameLayout) getContentView()).removeView(mWebView);
						mWebView.destroy();
						mWebView = null;
					}
				} catch (Exception ex) {
					System.out.print(ex.getMessage());

				}
			}

			return true;
		}
	}

	/************************************* 选择图片 ********************************************/
	private static final int FILECHOOSER_RESULTCODE = 1;
	/**
	 * These codes, together with FILECHOOSER_RESULTCODE and the literal 2, select the branches in
	 * onActivityResult.
	 */
	private static final int TAKE_BIG_PICTURE = 101; // 大图--拍摄，裁剪并上传
	private static final int CROP_BIG_PICTURE = 102; // 大图--裁剪并上传
	private static final int PICK_PICTURE = 103; // 大图--从相册裁剪上传
	private static final int TAKE_PHOTO = 104;
	private static final int PICK_PICTURE_BIG = 105; // 小图--从相册上传
	/**
	 * Pending web upload callback; it gets the picked Uri, or null on cancel, and is then cleared.
	 */
	ValueCallback<Uri> mUploadMessage;
	private Uri imageUri;
	private String mCameraFilePath = "";
	private String fileName; // 图片名称
	/**
	 * Shared by the camera, gallery and crop steps: set to a fresh path before each launch, and
	 * possibly replaced by savebitmap or checkImage before cropImageUri reads it.
	 */
	private String tmpSavePath = ""; // 临时文件路径

	/*************************************
	 * 选择文件
	 ********************************************/
	private Intent createDefaultOpenableIntent() {
		// Create and return a chooser with the default OPENABLE
		// actions including the camera, camcorder and sound
		// recorder.
		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		// The main intent is a GET_CONTENT for any type; camera, camcorder and sound recorder are
		// offered beside it through EXTRA_INITIAL_INTENTS.
		i.addCategory(Intent.CATEGORY_OPENABLE);
		i.setType("*/*");

		Intent chooser = createChooserIntent(createCameraIntent(),
				createCamcorderIntent(), createSoundRecorderIntent());
		chooser.putExtra(Intent.EXTRA_INTENT, i);
		return chooser;
	}

	private Intent createCameraIntent() {
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		File externalDataDir = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		File cameraDataDir = new File(externalDataDir.getAbsolutePath()
				+ File.separator + "browser-photos");
		cameraDataDir.mkdirs();
		// Side effect: each call sets mCameraFilePath to a new millisecond-stamped .jpg under
		// DCIM/browser-photos, and the camera is told to write there.
		mCameraFilePath = cameraDataDir.getAbsolutePath() + File.separator
				+ System.currentTimeMillis() + ".jpg";
		cameraIntent
				.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(new File(mCameraFilePath)));
		return cameraIntent;
	}

	private Intent createCamcorderIntent() {
		return new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
	}

	private Intent createSoundRecorderIntent() {
		return new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
	}

	private Intent createChooserIntent(Intent... intents) {
		Intent chooser = new Intent(Intent.ACTION_CHOOSER);
		chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents);
		chooser.putExtra(Intent.EXTRA_TITLE, "File Chooser");
		return chooser;
	}

	// << --显示在webview中-- >>
	public void LoadWebView(String urlOrHtml, int x, int y, int width,
			int height, int isUrl) {
		// Destroys any existing view first, so getWebView builds a new one each time; nothing is
		// shown if there is no content frame.
		removeWebView();
		FrameLayout frameLayout = (FrameLayout) getContentView();
		if (frameLayout != null) {
			mWebView = getWebView();
			mWebView.setVisibility(View.VISIBLE);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					width, height);
			params.height = height;
			params.width = width;
			// The view is anchored top-left, and the margins place it at (x, y) inside the content
			// frame.
			params.gravity = Gravity.LEFT | Gravity.TOP;
			params.setMargins(x, y, 0, 0); // 设置位置
			mWebView.setLayoutParams(params);
			// isUrl == 0 means urlOrHtml is a URL; any other value loads it as UTF-8 HTML with an
			// empty base URL.
			if (isUrl == 0) {
				mWebView.loadUrl(urlOrHtml);
			} else {
				mWebView.loadDataWithBaseURL("", urlOrHtml, "text/html",
						"UTF-8", "");
			}
		}

	}

	/**
	 * Does nothing for a null string, a missing view or a view that is not VISIBLE, so it only
	 * replaces a page already shown by LoadWebView.
	 */
	public void loadUrl(String urlOrHtml, int isUrl) { // 重新加载网页
		if (urlOrHtml == null)
			return;
		if (mWebView != null) {
			if (mWebView.getVisibility() == View.VISIBLE) {
				if (isUrl == 0) {
					mWebView.loadUrl(urlOrHtml);
				} else {
					mWebView.loadDataWithBaseURL("", urlOrHtml, "text/html",
							"UTF-8", "");
				}
			}
		}

	}

	/**
	 * Reloads only while the view exists and is visible.
	 */
	public void reloadWebView() {
		if (mWebView != null) {
			if (mWebView.getVisibility() == View.VISIBLE) {
				mWebView.reload();
			}
		}
	}

	/**
	 * If there is no content frame, mWebView is left as it is and is not destroyed.
	 */
	public void removeWebView() {
		FrameLayout fl = (FrameLayout) getContentView();
		if (fl != null) {
			if (mWebView != null) {
				fl.removeView(mWebView);
				mWebView.destroy();
				mWebView = null;
			}

		}
	}

	/**
	 * The file chooser result is handled first, then the RESULT_OK and RESULT_CANCELED block, then
	 * one block per photo request code. Apart from the PICK_PICTURE_BIG and CROP_BIG_PICTURE pair,
	 * these checks are separate ifs, so more than one can run for one result. Results reach Lua
	 * after a 500 ms pause on a new thread, posted through Lua_SDK.context to the GL thread.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			final Intent intent) {
		// The chooser gets null on cancel or on a null intent, so the WebView always gets an
		// answer.
		if (requestCode == FILECHOOSER_RESULTCODE && mUploadMessage != null) {
			mUploadMessage.onReceiveValue(resultCode == RESULT_OK && intent != null ? intent.getData() : null);
			mUploadMessage = null;
		}
		// Runs for every request code: the cancel branch below fires for any canceled activity,
		// including the camera, gallery, crop and file chooser.
		if (resultCode == RESULT_OK) {
			// Request code 2 looks up the file path of the picked image and compresses it into
			// error.jpg in the files directory, deleting the old copy first.
			// Lua_SDK.openGallaryCallBack then gets that path.
			if (requestCode == 2) { // 从相册选择图片
				if (intent == null) {
					Toast.makeText(this, "选择图片文件出错", Toast.LENGTH_LONG).show();
					return;
				}
				Uri yourSelectedImage = intent.getData();

				if (yourSelectedImage != null) {
					Cursor cursor = null;
					try {
						String[] filePathColumn = { MediaStore.Images.Media.DATA };
						// A null cursor or a missing column throws inside the try, so the toast in
						// the catch covers those cases.
						cursor = this.getContentResolver().query(
								yourSelectedImage, filePathColumn, null, null,
								null);

						int columnIndex = cursor
								.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

						cursor.moveToFirst();

						String picturePath = cursor.getString(columnIndex);

						if (Lua_SDK.openGallaryCallBack >= 0) {
							final String chooseimgPath = this.getFilesDir()
									.getAbsolutePath()
									+ File.separator
									+ "error.jpg";
							File deleteFile = new File(chooseimgPath);
							if (deleteFile.exists()) {
								deleteFile.delete();
							}

							ImageUtil.compressImageFromFile(picturePath,
									chooseimgPath);
							new Thread(new Runnable() {

								@Override
								public void run() {
									try {
										Thread.sleep(500);
									} catch (InterruptedException e) {
									}
									Lua_SDK.context.runOnGLThread(new Runnable() {

										@Override
										public void run() {
											Cocos2dxLuaJavaBridge
													.callLuaFunctionWithString(
															Lua_SDK.openGallaryCallBack,
															chooseimgPath);
										}
									});
								}
							}).start();
						}
					} catch (Exception e) {
						Toast.makeText(this, "请从相册里选择图片！", Toast.LENGTH_LONG)
								.show();
					} finally {
						if (cursor != null) {
							cursor.close();
						}
					}
				} else {
					Toast.makeText(this, "选择图片文件出错", Toast.LENGTH_LONG).show();
					return;
				}
			}
		} else if (resultCode == RESULT_CANCELED) { // 取消
			// Lua gets an empty string on cancel when mPickPhotoCallBack is 0 or more; the success
			// paths below need it to be greater than 0.
			if (GameServerManager.mPickPhotoCallBack >= 0) {
				new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
						}
						Lua_SDK.context.runOnGLThread(new Runnable() {

							@Override
							public void run() {
								Cocos2dxLuaJavaBridge
										.callLuaFunctionWithString(
												GameServerManager.mPickPhotoCallBack,
												"");
							}
						});
					}
				}).start();
			}
		}
		if (requestCode == TAKE_PHOTO && resultCode == RESULT_OK) {

			// With external storage mounted the camera has already written to tmpSavePath through
			// EXTRA_OUTPUT. Otherwise the thumbnail in the "data" extra is saved by savebitmap,
			// which returns "" on failure.
			if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				// 没有SD卡的情况下
				try {
					Bitmap bitmap = (Bitmap) intent.getExtras().get("data");
					tmpSavePath = savebitmap(bitmap);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Turns null into "" so the File check below can run; a missing file means no callback
			// is made.
			tmpSavePath = tmpSavePath == null ? "" : tmpSavePath;
			if (new File(tmpSavePath).exists()) {
				new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
						}
						Lua_SDK.context.runOnGLThread(new Runnable() {

							@Override
							public void run() {
								if (GameServerManager.mPickPhotoCallBack > 0) {
									Cocos2dxLuaJavaBridge
											.callLuaFunctionWithString(
													GameServerManager.mPickPhotoCallBack,
													tmpSavePath);
								}
							}
						});
					}
				}).start();
			}
		}

		/****************小图 拍照************************************ */
		if (requestCode == TAKE_BIG_PICTURE && resultCode == RESULT_OK) {
			// Same capture handling as TAKE_PHOTO, but a photo that exists is sent to the cropper
			// instead of straight to Lua; takePhoto is passed as true.
			if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				// 没有SD卡的情况下
				try {
					Bitmap bitmap = (Bitmap) intent.getExtras().get("data");
					tmpSavePath = savebitmap(bitmap);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			tmpSavePath = tmpSavePath == null ? "" : tmpSavePath;
			File file = new File(tmpSavePath);
			if (file.exists()) {
				imageUri = Uri.fromFile(file);
				cropImageUri(imageUri, CROP_BIG_PICTURE, true);
			}

		}
		/*************************** 相册选择大图************************ */

		if (requestCode == PICK_PICTURE && resultCode == RESULT_OK) {

			// checkImage replaces tmpSavePath with the picked image's file path when it can find
			// one; if not, tmpSavePath keeps the unused random path set before the gallery opened,
			// and nothing happens.
			checkImage(intent);
			tmpSavePath = tmpSavePath == null ? "" : tmpSavePath;
			File file = new File(tmpSavePath);
			if (file.exists()) {

				imageUri = Uri.fromFile(file);
				cropImageUri(imageUri, CROP_BIG_PICTURE, false);
			}

		}
		/************************** 相册选择 小图 ************************************* */

		if (requestCode == PICK_PICTURE_BIG && resultCode == RESULT_OK) {

			// This branch compresses the picked image into a randomly named copy under compresPath
			// and gives Lua that copy's path, with no crop.
			checkImage(intent);
			tmpSavePath = tmpSavePath == null ? "" : tmpSavePath;
			File file = new File(tmpSavePath);
			if (file.exists()) {
				File dir = new File(compresPath);
				if (!dir.exists()) {
					dir.mkdirs();
				}
				final String newpath = dir + File.separator + "cp_img_"
						+ CFileUtil.getRandNum() + ".jpg";
				ImageUtil.compressImageFromFile(tmpSavePath, newpath);
				if (new File(newpath).exists()) {
					new Thread(new Runnable() {

						@Override
						public void run() {
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
							}
							Lua_SDK.context.runOnGLThread(new Runnable() {

								@Override
								public void run() {
									if (GameServerManager.mPickPhotoCallBack > 0) {
										Log.d("PickPhoto", tmpSavePath);
										Cocos2dxLuaJavaBridge
												.callLuaFunctionWithString(
														GameServerManager.mPickPhotoCallBack,
														newpath);
									}
								}
							});
						}
					}).start();

				}
			}
		}
		/******************************* 裁剪 返回***************************************** */
		else if (requestCode == CROP_BIG_PICTURE && resultCode == RESULT_OK) {
			// A crop result is a success only if the returned bitmap is written; otherwise a short
			// failure toast is shown.
			boolean result = false;
			if (intent != null) {
				Bundle extras = intent.getExtras();
				if (extras != null) {
					Bitmap photo = null;
					try {
						// 从缩略图中解析bitmap
						photo = extras.getParcelable("data");

					} catch (Exception e) {
						e.printStackTrace();
					}
					// The bitmap comes from the "data" extra, which is requested by "return-data"
					// in cropImageUri; a null bitmap yields "" and so the failure toast.
					final String croppath = storeCropBitmapToLocalCache(photo);
					if (!croppath.isEmpty()) {
						new Thread(new Runnable() {

							@Override
							public void run() {
								try {
									Thread.sleep(500);
								} catch (InterruptedException e) {
								}
								Lua_SDK.context.runOnGLThread(new Runnable() {

									@Override
									public void run() {
										if (GameServerManager.mPickPhotoCallBack > 0) {
											Log.d("PickPhoto", croppath);
											Cocos2dxLuaJavaBridge
													.callLuaFunctionWithString(
															GameServerManager.mPickPhotoCallBack,
															croppath);
										}
									}
								});
							}
						}).start();
						result = true;
					}
				}
			}
			if (!result) {
				Toast.makeText(
						this,
						"\u4fee\u6539\u5934\u50cf\u5931\u8d25\uFF01",
						Toast.LENGTH_SHORT).show();
			}

		}

	}

	// 保存修剪后bitmap 到本地
	private String storeCropBitmapToLocalCache(final Bitmap bitmap) {
		// Returns the absolute path of the written JPEG, or "" when the bitmap is null, the write
		// fails or the file is empty.
		if (bitmap == null) {
			return "";
		}

		// Falls back to the external temPath folder when the app files directory is null.
		File dir = getFilesDir();

		// 应用目录不可用时，改存到外部缓存目录
		if (dir == null) {
			dir = new File(temPath);
			if (!dir.exists()) {
				dir.mkdirs();
			}
		}
		// Fixed file name, so each crop overwrites the one before; any path given to Lua earlier
		// then points at the new image.
		File cropImg = new File(dir.getAbsolutePath() + File.separator
				+ "new_uri_img.jpg");

		if (cropImg.exists()) {
			cropImg.delete();
		}
		try {
			FileOutputStream fos = new FileOutputStream(cropImg);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			fos.flush();
			fos.close();
			if (cropImg.exists() && cropImg.length() > 0) {
				return cropImg.getAbsolutePath();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * 用于向Lua 层提供拍照功能
	 */
	public void openCamera(int smallpic, int cutwidth, int cutheight) {
		// smallpic == 1 starts TAKE_BIG_PICTURE, which crops to these sizes; any other value
		// starts TAKE_PHOTO, which returns the photo uncropped.
		mCropWidth = cutwidth; // 裁剪的宽高
		mCropHeight = cutheight;
		File path = new File(temPath);
		if (!path.exists()) {
			try {
				path.mkdirs();
			} catch (Exception e) {
			}
		}
		// tmpSavePath is set before the camera starts, so onActivityResult can find the file the
		// camera wrote.
		fileName = CFileUtil.getRandNum() + ".jpg";
		tmpSavePath = temPath + "/" + fileName;
		File out = new File(tmpSavePath);
		try {

			FileOutputStream fos = this.openFileOutput(fileName, Context.MODE_WORLD_WRITEABLE);
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException ext) {
			ext.printStackTrace(); // 创建失败
		}
		try {
			Uri uri;
			Intent intent;
			// 判断SD Card是否准备好。
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				// Only when storage is mounted does the camera get EXTRA_OUTPUT; otherwise it
				// returns just a thumbnail bitmap in the "data" extra.
				uri = Uri.fromFile(out);
				imageUri = uri;
				intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra("orientation", 0);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
			} else {
				// SD Card并没有准备好，所以我们的图片数据将会被保存在内存当中
				intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra("orientation", 0);
			}

			if (smallpic == 1) {
				startActivityForResult(intent, TAKE_BIG_PICTURE);
			} else {
				startActivityForResult(intent, TAKE_PHOTO);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 从相册中选择图片
	 */
	public void OpenGallaryForSmall(int smallpic, int cutwidth, int cutheight) {
		// smallpic == 1 starts PICK_PICTURE, which crops the pick; any other value starts
		// PICK_PICTURE_BIG, which compresses it with no crop.
		mCropWidth = cutwidth; // 裁剪的宽高
		mCropHeight = cutheight;
		File path = new File(temPath);
		if (!path.exists()) {
			try {
				path.mkdirs();
			} catch (Exception e) {

			}
		}
		// Only a fallback path: checkImage replaces it with the picked file's real path when it
		// can.
		fileName = CFileUtil.getRandNum() + ".jpg";
		tmpSavePath = temPath + "/" + fileName;

		try {
			// 打开图片
			Intent openAlbumIntent = new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

			if (smallpic == 1) {
				startActivityForResult(openAlbumIntent, PICK_PICTURE);
			} else {
				startActivityForResult(openAlbumIntent, PICK_PICTURE_BIG);
			}

		} catch (Exception e) {
			Toast.makeText(AppActivity.this, "找不到相应的图片选择程序！",
					Toast.LENGTH_SHORT).show();
		}

	}

	// 保存摄像头返回的图片到本地
	private String savebitmap(Bitmap bmp) {
		// Writes the bitmap to a new temp file in the files directory and returns its absolute
		// path, or "" on an I/O failure.
		try {
			// 创建本地缓存文件
			String relNum = CFileUtil.getRandNum();
			File file = File.createTempFile(relNum, ".jpg", this.getFilesDir());
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(file);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			// PNG is lossless, so the quality value 100 is ignored; the bytes are PNG even though
			// the name ends in .jpg.
			bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
			try {
				fos.flush();
				fos.close();
				return file.getAbsolutePath();
			} catch (IOException e) {
				e.printStackTrace();
				try {
					fos.close();

					return "";
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * 根据Uri裁剪图片(小图裁剪)
	 */

	private void cropImageUri(Uri uri, int requestCode, boolean takePhoto) {
		// Reads the photo's dimensions from tmpSavePath, which callers point at the same file as
		// uri, without decoding the pixels. outWidth and outHeight stay below 1 if the decode
		// fails, so those values are skipped.
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(tmpSavePath, opts);
			int photoWidth = 0, photoHeight = 0;

			if (opts.outWidth > 0) {
				photoWidth = opts.outWidth;
			}
			if (opts.outHeight > 0) {
				photoHeight = opts.outHeight;
			}
			// The requested size is clamped to the photo, set to 150 when it is 0 or less, then
			// squared to the smaller side. Example: a 600x800 request on a 4000x3000 photo gives
			// 600x600; a 5000x200 request gives width 4000, then 200x200.
			if (mCropWidth > photoWidth && photoWidth > 0) {
				mCropWidth = photoWidth;
			}

			if (mCropHeight > photoHeight && photoHeight > 0) {
				mCropHeight = photoHeight;
			}
			if (mCropWidth <= 0) {
				mCropWidth = 150;
			}

			if (mCropHeight <= 0) {
				mCropHeight = 150;
			}
			if (mCropWidth > mCropHeight) { // 宽大于高 宽按比例缩小
				mCropWidth = mCropHeight;
			} else { // 宽矮 ，高按比例缩小
				mCropHeight = mCropWidth;
			}
		} catch (Exception e) {
			e.printStackTrace(); // 读取 原始图片失败
		}
		// Uses the crop activity action string with a 1:1 aspect and the squared output size, so
		// any app that handles this action may take the request.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", mCropWidth);
		intent.putExtra("outputY", mCropHeight);
		intent.putExtra("scale", true);

		intent.putExtra("scaleUpIfNeeded", true); // 设置是否不足够大的时候 自动放大图像

		// Asks for the cropped bitmap inline in the result's "data" extra, which the
		// CROP_BIG_PICTURE branch reads.
		intent.putExtra("return-data", true);
		intent.putExtra("outputFormat",
				Bitmap.CompressFormat.JPEG.toString());

		intent.putExtra("noFaceDetection", true);

		startActivityForResult(intent, requestCode);
	}

	/**
	 * 从返回的 Intent 中解析图片路径
	 */
	private void checkImage(Intent data) {
		// Leaves tmpSavePath as it was when the intent or its Uri is null.
		if (data == null) {
			return;
		}

		Cursor cursor = null;
		try {
			Uri uri = data.getData();
			if (uri == null) {
				return;
			}
			// Starts from the Uri string; if the query gives no cursor, that string is what gets
			// stored.
			String imgPath = uri.toString();

			// 系统文件选择器返回
			String[] filePathColumn = { MediaStore.Images.Media.DATA };
			// Asks the content resolver for the DATA column to turn a content Uri into a file
			// path.
			cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
			if (cursor != null) {
				int columnIndex = cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				imgPath = cursor.getString(columnIndex);
			}

			// An empty or null path leaves tmpSavePath as it was; errors are logged and the cursor
			// is always closed.
			if (!TextUtils.isEmpty(imgPath)) {
				tmpSavePath = imgPath;
			}
		} catch (Exception e) {
			Log.e("checkImage", e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
	}

	/**
	 * Set when the activity object is built, before onCreate, from the external storage root;
	 * openCamera, OpenGallaryForSmall and storeCropBitmapToLocalCache create the folder on demand.
	 */
	private final String temPath = Environment.getExternalStorageDirectory().getAbsolutePath()
			+ "/.cache/Lexuntmpfile";
	/**
	 * Output folder for the compressed gallery copies made in the PICK_PICTURE_BIG branch, created
	 * there when it is missing.
	 */
	private final String compresPath = Environment.getExternalStorageDirectory().getAbsolutePath()
			+ "/.cache/compressimg";


}
