/*
 * Runs once at process start: hands the application context to HttpClient, records the default
 * display's width, height and density in static fields of ScreenArgumentsHepler, and starts the
 * image loader service with the value 50.
 */
package com.calbedor.cssn.czb;

import android.app.Application;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.calbedor.listtype.ImageLoaderService;
import com.calbedor.util.HttpClient;
import com.calbedor.util.ScreenArgumentsHepler;

/**
 * 全局变量管理
 * 
 */
public class MyApplication extends Application
{
    @Override
    public void onCreate()
    {
        super.onCreate();
        
        HttpClient.mContext = getApplicationContext();
        initScreenArguments();
    }
    
    private void initScreenArguments() {
    	DisplayMetrics dm = new DisplayMetrics();
    	Context context = getApplicationContext();
    	WindowManager manager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
    	// getMetrics fills dm in pixels for the display as it is oriented at startup.
    	manager.getDefaultDisplay().getMetrics(dm);
    	ScreenArgumentsHepler.mScreenWidth = dm.widthPixels;
		ScreenArgumentsHepler.mScreenHeight = dm.heightPixels; 
		ScreenArgumentsHepler.mDensity = dm.density;
		ImageLoaderService.InitService initservice = new ImageLoaderService.InitService();
		initservice.init(context, 50);
    }
}
