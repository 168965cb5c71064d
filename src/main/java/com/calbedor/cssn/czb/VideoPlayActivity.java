/*
 * Plays the video named by the "url" intent extra in a title-less full-screen window with a media
 * controller, showing a progress dialog until the player is prepared. For non-local sources, a
 * timer thread re-checks buffering every second and posts show or hide messages to a main-thread
 * handler, which toggles that same dialog. A double tap switches between a view stretched to the
 * screen and an aspect-fitted size. Completion or an error sets bPlayOver, which stops the
 * buffering check from ever asking for the dialog; an error also shows an alert whose button
 * finishes the activity.
 */
package com.calbedor.cssn.czb;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import com.calbedor.util.CMyLog;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 视频播放
 */
public class VideoPlayActivity extends Activity {

    private static final String TAG = "VideoPlayActivity";
    
	/**
	 * Records which sizing the last double tap applied; it starts false, so the first double tap
	 * stretches the view to the full screen size.
	 */
	private boolean isFullScreen = false;
	private static final int SCREEN_FULL = 0;
	private static final int SCREEN_DEFAULT = 1;
	private int screenWidth = 0; // 屏幕宽度
	private int screenHeight = 0; // 屏幕高度

	private GestureDetector mGestureDetector;
	
	private VideoView videoView;
	private ProgressDialog progressDialog;
	/**
	 * Set by the completion and error listeners; once true, needShowProgressDialog returns false
	 * on every poll.
	 */
	private boolean bPlayOver = false;

	/**
	 * Read from the "local" extra, defaulting to false; only when it is false does initVideoView
	 * start the buffering timer.
	 */
	private boolean bLocal = false;
	
	// 非本地视频播放时，使用定时器判断缓冲是否完成
	private Timer mTimer;
	private TimerTask mTimerTask;
	private Handler mDialogHandler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 无title
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
				WindowManager.LayoutParams.FLAG_FULLSCREEN);// 全屏
		setContentView(R.layout.vedio_play_layout);
		getScreenSize();
		initVideoView();		
		mGestureDetector = new GestureDetector(
				new GestureDetector.SimpleOnGestureListener() {
					@Override
					public boolean onDoubleTap(MotionEvent e) {
						if (isFullScreen) {
							setVideoScale(SCREEN_DEFAULT);
						} else {
							setVideoScale(SCREEN_FULL);
						}
						isFullScreen = !isFullScreen ? true : false;
						return true;
					}

					@Override
					public boolean onSingleTapConfirmed(MotionEvent e) {
						return true;
					}

					@Override
					public void onLongPress(MotionEvent e) {
					}
				});
		
		
	}

	/**
	 * Runs after progressDialog exists, since the handler shows and dismisses it. The handler is
	 * created on the main thread, so handleMessage runs there, while the TimerTask runs on the
	 * Timer's own thread and only posts messages.
	 */
	private void initTimer(){
		mTimer = new Timer();
		mDialogHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) { // The UI Thread can use this switch statement to determine
					// what it is being told to do
					case SHOW_DIALOG: {
						// Skips dialog changes once the activity is finishing.
						if(!VideoPlayActivity.this.isFinishing()){
							progressDialog.show();// 显示或更新Dialog
						}
						break;
					}
					case HIDE_DIALOG:{
						if(!VideoPlayActivity.this.isFinishing()){
							progressDialog.dismiss();// 关闭ProgressDialog
						}
						break;

					}
					default:
						// do nothing
						break;
				}
			}
		};
		
		// Initialize our timer so we can delayed checks!
		mTimerTask = new TimerTask() {
			@Override
			public void run() {
				if (needShowProgressDialog()) {
					Message msg = mDialogHandler.obtainMessage();
					msg.what = SHOW_DIALOG;
					mDialogHandler.sendMessage(msg);
				} else {
					Message msg = mDialogHandler.obtainMessage();
					msg.what = HIDE_DIALOG;
					mDialogHandler.sendMessage(msg);
				}
			}		
		};
		// First check runs at once, then every 1000 ms until onDestroy cancels the timer.
		mTimer.schedule(mTimerTask, 0, 1000);
	}
	
	/**
	 * Shows the dialog when buffering leads playback by less than 3 percent. Example: position
	 * 30000 of duration 60000 gives nCurrent 50; a buffer of 52 differs by 2, so it shows, and a
	 * buffer of 60 hides it. Any exception, such as division by a zero duration, yields false.
	 */
	private boolean needShowProgressDialog(){
		boolean bNeedShow = false;
		
		try{
			// Checks only while the view has focus and playback has not ended or failed.
			if(videoView.isFocused() && !bPlayOver){				
				int nBufferPercent = videoView.getBufferPercentage();
				if(nBufferPercent != 100){					
				
					int position = videoView.getCurrentPosition();
					int duration = videoView.getDuration();
					int nCurrent = position * 100 / duration;
					if(nCurrent != 100 && (nBufferPercent - nCurrent) < 3){						
						bNeedShow = true;
					}
				}
			}
		}
		catch(Exception e){
		}
		return bNeedShow;
	}
	
	
	private static final int SHOW_DIALOG = 1;
	private static final int HIDE_DIALOG = 0;
	
	/**
	 * 获取屏幕的宽和高
	 */
	private void getScreenSize() {
		// Captured once in onCreate and reused by both scale modes.
		Display display = getWindowManager().getDefaultDisplay();
		screenHeight = display.getHeight();
		screenWidth = display.getWidth();
	}

	/**
	 * 初始化视频播放器
	 */
	private void initVideoView() {
		
		progressDialog = new ProgressDialog(this);	    
	    progressDialog.setMessage(getResources().getString(R.string.now_loading));
	    progressDialog.setIndeterminate(false);
	    progressDialog.setCancelable(true);
	    	    
		videoView = (VideoView) findViewById(R.id.videoview);
		
		Intent intent = getIntent();
		String sUrl = intent.getStringExtra("url");
		bLocal = intent.getBooleanExtra("local", false);

		// 设置播放有进度控制条
		videoView.setMediaController(new MediaController(this));		
		
		// Shown before the URI is set so it covers preparation; onPrepared dismisses it and starts
		// playback.
		progressDialog.show();
		
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {					
			public void onPrepared(MediaPlayer mp) {

				progressDialog.dismiss();
				mp.start();
			}
		});
				
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				// Rewinds and pauses so the view rests on the start of the video instead of
				// ending.
				mp.seekTo(0);
				mp.pause();
				
				bPlayOver = true;
			}
		});

		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {
				if(progressDialog.isShowing()){
					progressDialog.dismiss();
				}
				bPlayOver = true;
				String sError = getResources().getString(R.string.bet_error_play_stop);
			    new AlertDialog.Builder(VideoPlayActivity.this)
	            .setTitle(R.string.sorry)
	            .setMessage(sError)
	            .setPositiveButton(R.string.sure_alert, new DialogInterface.OnClickListener() { // 按钮
	                public void onClick(DialogInterface dialog, int whichButton) {
	                    finish();
	                }
	            })
	            .setCancelable(false)
	            .show();
				
				// Returning true marks the error as handled, so MediaPlayer does not go on to call
				// the completion listener.
				return true;
			}
		});
			
        videoView.setVideoURI(Uri.parse(sUrl));	
		
		// For local playback mTimer stays null, which is why onDestroy checks it.
		if(!bLocal){
			initTimer();
		}
	}


	private void setVideoScale(int flag) {
		@SuppressWarnings("unused")
		ViewGroup.LayoutParams lp = videoView.getLayoutParams();
		switch (flag) {
		case SCREEN_FULL:
			CMyLog.d(TAG, "screenWidth: " + screenWidth + " screenHeight: " + screenHeight);
			setVideoScale(screenWidth, screenHeight); // 实现全屏
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			break;

		case SCREEN_DEFAULT:
			// Fits the view's current aspect ratio inside the screen. Example: view 640x360 on an
			// 800x480 screen gives 640*480 = 307200 > 800*360 = 288000, so height becomes
			// 800*360/640 = 450, giving 800x450. Equal ratios or a zero view size keep the full
			// screen size.
			int videoWidth = videoView.getWidth();
			int videoHeight = videoView.getHeight();
			int width = screenWidth;
			int height = screenHeight;
			if (videoWidth > 0 && videoHeight > 0) {
				if ( videoWidth * height > width * videoHeight ) {
					height = width * videoHeight / videoWidth;
				} else if ( videoWidth * height < width * videoHeight ) {
					width = height * videoWidth / videoHeight;
				}
			}
			setVideoScale(width, height);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			break;

		default:
			break;
		}
	}

	/**
	 * 设置VideoView的显示大小，从而实现全屏与否
	 *
	 * @param width
	 * @param height
	 */
	public void setVideoScale(int width, int height) {
		// Changes the view's existing params in place, then sets them again so the new size gets
		// laid out.
		ViewGroup.LayoutParams lp = videoView.getLayoutParams();		
		lp.height = height;
		lp.width = width;
		videoView.setLayoutParams(lp);	
		
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The gesture detector sees each touch first; only touches it does not consume fall
		// through to the default handling.
		boolean result = mGestureDetector.onTouchEvent(event);
		if (!result) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				;
			}
			result = super.onTouchEvent(event);    
		}
		return result;
	}

	@Override
	protected void onResume() {
		videoView.start();
		super.onResume();
	}

	@Override
	protected void onPause() {
		videoView.pause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Stops the polling so no further dialog messages are posted after destruction.
		if (mTimer != null) {
			mTimer.cancel();
		}
		super.onDestroy();
	}
	
}
