/*
 * Splash screen that starts the push service, then runs four background loaders: list types,
 * server config and channels, saved collections, and CSS/JS refresh. A delayed timer runs
 * alongside them. Each loader and the timer post one message to a shared handler, which counts
 * them. On the fifth message the app either goes straight to the main screen or, if the config
 * names a launch advert image, waits for that image to be cached and then opens the cover page.
 */
package com.calbedor.cssn.czb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.calbedor.cssn.asyncimage.AsyncImageLoader;
import com.calbedor.cssn.manage.ServerConfigInfoHelper;
import com.calbedor.cssn.manage.SysSettingHelper;
import com.calbedor.cssn.manage.UpdateTimeManage;
import com.calbedor.listtype.BaseListTypeHandler;
import com.calbedor.listtype.ListTypeHelper;
import com.calbedor.push_info.PushService;
import com.calbedor.service.ChannelService;
import com.calbedor.service.DocumentService;
import com.calbedor.util.FileHelper;
import com.calbedor.util.FilePathHelper;
import com.calbedor.util.HttpClient;

import java.io.File;

/**
 * 应用程序的欢迎界面
 */
public class SplashActivity extends BaseActivity{
	
	private final String TAG = getClass().getName(); 
	/**
	 * Milliseconds before the timer message (what = 3) is sent, so the splash stays up at least
	 * this long even if all loaders finish sooner.
	 */
	private static final long DELAY_SHOW_TIME = 2000;
	private Context m_oContext = null;
	protected DocumentService m_documentService = new DocumentService(this);
	protected BaseListTypeHandler m_oListTypeHandler = null;
    protected ServerConfigInfoHelper m_serverconfiginfohelper;
	private ChannelService channelService = new ChannelService(this);
	private String mAdvImageUrl;
	private StartCoverActivityReceiver mStartCoverActivityReceiver;
	private Intent mIntent;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		
		m_oContext = this.getApplicationContext();

		 //启动推送service
		Intent intent = new Intent(this,PushService.class);
		startService(intent);
		
		// The flag is written only when the key is absent, so a value stored later elsewhere is
		// never reset to true here.
		SharedPreferences sp = getSharedPreferences("load_subscribe", MODE_PRIVATE);
		if(!sp.contains("is_first_start")){
				SharedPreferences.Editor editor = sp.edit();
				editor.putBoolean("is_first_start", true);
				editor.commit();
		}
		
		//初始化.nomedia文件,用于提示系统不扫描不相关的图片
	
		initNomediaFile();
		
		// Each of these four runnables posts exactly one message (0, 1, 2 or 4) when it ends;
		// together with the timer message that makes the five the handler waits for.
		new Thread(new LoadListTypeThread()).start();
		new Thread(new LoadDataThread()).start();
		new Thread(new LoadCollections()).start();
		new Thread(new LoadCssJs()).start();
		handler.sendEmptyMessageDelayed(3, DELAY_SHOW_TIME);
	}
	private void startMainActivity() {
		Intent intent = new Intent(SplashActivity.this,WCMMainActivity.class);
		startActivity(intent);
		finish();
	}	
	
	/**
	 * Only prepares the intent and starts caching the image; the cover page is opened later by the
	 * receiver when the image loader broadcasts success.
	 */
	private void startCoverActivity() {
		mIntent = new Intent(SplashActivity.this, CoverActivity.class);
		mIntent.putExtra("image_url", mAdvImageUrl);
		new AsyncImageLoader(getApplicationContext()).cacheImage(mAdvImageUrl, 9999);
	}	
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	// 五个启动步骤都完成后进入主界面
	Handler handler=new Handler(){
		// Touched only inside handleMessage, which runs on the handler's own thread, so the
		// background loaders never change it directly. Message codes outside 0 to 4 do not count.
		int count = 0;
		
		@Override
		public void handleMessage(Message _msg){
			switch(_msg.what){
				case 0:	//栏目类型加载完成
					count ++;
					break;
				case 1: //服务器配置和栏目加载完成
					count ++;
					break;
				case 2: //收藏加载完成
					count ++;
					break;
			    case 3: //延迟时间已到
			    	count ++;
					break;
				case 4: //CSS/JS更新完成
					count ++;
					break;
				default:
					break;
			}
			// Reached once, on the fifth counted message, whatever order the messages arrive in.
			if(count==5){
				// 配置了启动广告时，图片缓存好后由StartCoverActivityReceiver打开封面页，否则直接进入主界面
				if(mAdvImageUrl != null){
					mStartCoverActivityReceiver = new StartCoverActivityReceiver();
					// Registered before the caching starts, so the success broadcast cannot come
					// before anyone is listening.
					registerReceiver(mStartCoverActivityReceiver, new IntentFilter(AsyncImageLoader.LOAD_IMAGE_SUCCESS_ACTION));
					startCoverActivity();
				}else{
					startMainActivity();
				}
			}
		}
	};
	
	
	/**
	 * Creates an empty .nomedia file in the project folder if it is missing, then asks the media
	 * scanner to rescan that path; any failure is only logged.
	 */
	private void initNomediaFile(){ 
	    String sNoMediaFilePath = FilePathHelper.getProjectFilePath() + File.separator + ".nomedia";
   	    File f = new File(sNoMediaFilePath);
   	   
   	    if(!f.exists()){
		   try {
				FileHelper.writeFile(sNoMediaFilePath,"","UTF-8");
				
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + sNoMediaFilePath)));
			}catch (Exception e) {
				e.printStackTrace();
			}
	     }
   }  
	
	 class LoadCollections implements  Runnable{
		 
		public void run() {
			m_documentService.queryDocumentsFromDB();
			handler.sendEmptyMessage(2);	//收藏加载完成
		} 
	 }
	
	 
	 
	 class LoadCssJs implements Runnable{
			 
 		public void run() {
 			String sServerUpdateTime = UpdateTimeManage.getWebSiteServerUpdateTime(getApplicationContext());
				
 			String sLocalTimePath = FilePathHelper.getRootFilePath() + File.separator + "lmt.txt";
			String sLocalTime = UpdateTimeManage.getLocalUpdateTime(sLocalTimePath);
					
			// Compares the time stored in lmt.txt with the server's update time; when no update is
			// needed nothing is downloaded.
			boolean bDownLoadCssJs = UpdateTimeManage.isNeedUpdate(sLocalTime, sServerUpdateTime);
			if(bDownLoadCssJs) {
				String sCSSLocal = FilePathHelper.getRootFilePath() + File.separator + "default.css";
				String sJsLocal = FilePathHelper.getRootFilePath() + File.separator + "default.js";
				String sWCMChannelsFilePath = SysSettingHelper.getWCMAddress(m_oContext);
				String sCSSURL = sWCMChannelsFilePath + "images/default.css";
				String sJsURL = sWCMChannelsFilePath + "images/default.js";
				try {
					HttpClient.post(sCSSURL, sCSSLocal);
					HttpClient.post(sJsURL, sJsLocal);	
							
					// The downloaded script holds a {#rootpath} placeholder, which is replaced
					// with the app's asset URL and saved back. The new update time is written only
					// after both downloads and this rewrite succeed, so a failed run is tried
					// again on the next launch.
					String sJsValue = FileHelper.readFile(sJsLocal, "utf-8");
					sJsValue = sJsValue.replace("{#rootpath}", "file:///android_asset");
					FileHelper.writeFile(sJsLocal, sJsValue, "utf-8");
							
					//将更新时间写入到本地(这个放在下载CSS/JS的文件之后,也就是说下载成功之后就记录这个 东西)
				    FileHelper.writeFile(sLocalTimePath, sServerUpdateTime, "utf-8");
				}catch (Exception e) {
					e.printStackTrace();
				}
				
			}
				// Sent whether or not an update ran or failed, so the startup count still reaches
				// five.
				handler.sendEmptyMessage(4);
 		}
	}
	
	 class LoadDataThread implements Runnable{
			 
		public void run() {
			try {
				ServerConfigInfoHelper.loadConfigInfo(SplashActivity.this);	//加载服务器配置文件
				channelService.loadChannelsInfo();	 //加载栏目文件
				//获取启动广告相对应的地址
				String[] advImageUrlArray = ServerConfigInfoHelper.getConfigInfo(getApplicationContext(), "advertisement").split(";");
				// The advert setting is split on ";" and only the second part is used, e.g.
				// "x;img.jpg" gives img.jpg; with no ";" the URL stays null and the main screen
				// opens directly.
				if(advImageUrlArray.length > 1){
					mAdvImageUrl = advImageUrlArray[1];
				}else{
					String sWCMAdd = SysSettingHelper.getWCMAddress(SplashActivity.this);
					String sServerConfigPath = sWCMAdd + ServerConfigInfoHelper.CONFIG_FILENAME;
					Log.i(TAG, "advertisement no config !!  这个配置是在cs.xml文件中,目前的cs.xml文件地址是(请确认地址和文件中的内容是正确的) ： " + sServerConfigPath);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} 
			// Posted even after an exception, so a config or channel load failure still lets
			// startup go on.
			handler.sendEmptyMessage(1);
		} 
	 }
	 
	 class LoadListTypeThread implements Runnable{
			 
		public void run() {
			try { 
				ListTypeHelper.loadListTypeInfo(m_oContext); // 加载栏目类型文件
			 }catch (Exception e) {
				e.printStackTrace();
			 }
			// Like the other loaders, it reports completion even when loading failed.
			handler.sendEmptyMessage(0);
		}
	 }
	 
	 private class StartCoverActivityReceiver extends BroadcastReceiver {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Unregisters itself first so that a later success broadcast cannot start the
				// cover page again.
				unregisterReceiver(this);
				startActivity(mIntent);
				finish();
			}
	 }
}
