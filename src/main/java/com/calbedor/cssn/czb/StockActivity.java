/*
 * Shows a quote and a price chart for the stock code attached to a channel. onCreate looks the
 * code up through ChannelService, then worker threads fetch the data: DownloadStockInfo saves
 * quote text in the channel's local folder and loads it into the shared Stock singleton, and
 * DownloadKLines saves a chart image for the period picked by the radio buttons. The threads never
 * touch views; they report to handler with a message code. Every message, success or failure, ends
 * in showData, so the loading state set by showLoading is replaced whatever the outcome.
 */
package com.calbedor.cssn.czb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calbedor.cssn.imagezoom.ImageViewZoomActivity;
import com.calbedor.persistent.Channel;
import com.calbedor.persistent.Stock;
import com.calbedor.service.ChannelService;
import com.calbedor.util.FileHelper;
import com.calbedor.util.HttpClient;
import com.calbedor.util.StringHelper;

import java.io.File;
import java.text.DecimalFormat;

public class StockActivity extends Activity {

	private RelativeLayout loadingLayout;
	private ProgressBar mProgressbar;
	private LinearLayout stockData;
	private ImageView refresh;
	/**
	 * Set once by initChannelInfo and read by both worker threads to build request addresses and
	 * local file names.
	 */
	private String stockCode = "";
	private Channel m_oChannel;
	private int m_nChannelId;

	
	/**
	 * Screen size in pixels, filled by getWidthAndHeight and used only to size the chart bitmap.
	 */
	private int m_nWidth;
	private int m_nHeight;
	
	/**
	 * Message codes: 0 means the quote was loaded into Stock, 1 means the quote file could not be
	 * parsed, 2 means the quote file is missing or the download threw, 3 means a chart was saved
	 * and obj holds its path, 4 means the chart is missing, undecodable or failed. The handler is
	 * created with the activity on the main thread, so handleMessage runs there.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			switch (msg.what) {
				case 0:
					updateStockInfo4UI(); break;
				case 1:
					Toast.makeText(StockActivity.this, 
							"", Toast.LENGTH_SHORT).show(); 
					break;
				case 2:
					Toast.makeText(StockActivity.this, 
					"", Toast.LENGTH_SHORT).show(); 
					break;
				case 3:
					{
						String file = msg.obj.toString();
						ImageView image = (ImageView)findViewById(R.id.min_chart);
						Bitmap bm = BitmapFactory.decodeFile(file);
						
						int imageWidth = m_nWidth;
						// Keeps a 545:300 aspect from the screen width in integer math, e.g. a
						// width of 1080 gives 1080*300/545 = 594, then caps the height at the
						// screen height.
						int imageHeight = imageWidth * 300 / 545;
						
						if(imageHeight > m_nHeight)
						{
							imageHeight = m_nHeight;
						}
						bm = Bitmap.createScaledBitmap(bm, imageWidth, imageHeight, false);
						// The tag carries the local path that the click listener later passes to
						// the zoom screen.
						image.setTag(file);
						image.setImageBitmap(bm);
						setImageViewOnClickListener(image, true);
					}
					break;
				case 4:
					{
						ImageView image = (ImageView)findViewById(R.id.min_chart);
						// Reverts to the placeholder, and taps then show a no-image toast instead
						// of opening the zoom screen.
						image.setImageResource(R.drawable.piclistview_default);
						setImageViewOnClickListener(image, false);
						
						Toast.makeText(StockActivity.this, 
								"", Toast.LENGTH_SHORT).show();
					}
				default:
					break;
				}
			// Runs after every code, so a failed download also clears the loading view.
			showData();
		}
		
	};
	
	private RadioButton minKBtn;
	
	/**
	 * The views must be looked up before setOnclickListener uses refresh. initChannelInfo must
	 * finish before any thread starts, because the threads read stockCode and m_nChannelId.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stock_layout);
		
		findViewsById();
		getWidthAndHeight();
		setOnclickListener();
		
		Intent i = getIntent();
		// getExtras() is used without a check, so the launching intent must carry a ChannelId
		// extra.
		m_nChannelId = i.getExtras().getInt("ChannelId");
			
		initChannelInfo(m_nChannelId);
		
		new DownloadStockInfo().start();
		
		minKBtn.performClick();
	}
	
	private void getWidthAndHeight(){
		 WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		 m_nWidth = wm.getDefaultDisplay().getWidth();
		 m_nHeight = wm.getDefaultDisplay().getHeight();
	}
	
	private void findViewsById(){
		loadingLayout = (RelativeLayout)findViewById(R.id.loading_layout);
		stockData = (LinearLayout)findViewById(R.id.stock_data);
		refresh = (ImageView)findViewById(R.id.refresh);
		mProgressbar = (ProgressBar)findViewById(R.id.top_progressbar);
		loadingLayout.setVisibility(View.VISIBLE);
		stockData.setVisibility(View.GONE);
		
		minKBtn = (RadioButton)findViewById(R.id.min_k);
		
		showLoading();
	}
	
	private void setOnclickListener(){
		
		ImageButton returnBtn = (ImageButton)findViewById(R.id.doc_detail_return_btn);
		returnBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				StockActivity.this.finish();
			}
			
		});
		
		refresh.setOnClickListener(new View.OnClickListener() {
					
			public void onClick(View v) {
						showLoading();
						new DownloadStockInfo().start();
						minKBtn.performClick();
					}
				});
	}
	
	/**
	 * Id of the last period button handled. It starts at 0, so the first click always proceeds.
	 */
	private int preClick;
	
	/**
	 * Maps the chosen period button to its own local file name and remote chart image, so one
	 * period's chart never overwrites another's. A repeat click on the selected period returns at
	 * once and refetches neither the quote nor the chart.
	 */
	public void onRadioButtonClicked(View v){
		RadioButton radio = (RadioButton)v;
		
		if(radio.getId() == preClick) return ;
		preClick = radio.getId();
		
		new DownloadStockInfo().start();
		
		// Calling this after the threads start still works, because results reach the views only
		// through handler messages, which the main thread handles after this method returns.
		showLoading();
		
		switch (radio.getId()) {
		case R.id.min_k:
			new DownloadKLines(stockCode + "_min.png", "http://image.sinajs.cn/newchart/min/n/" + stockCode + ".gif").start();
			break;
		case R.id.dailay_k:
			new DownloadKLines(stockCode + "_daily.png", "http://image.sinajs.cn/newchart/daily/n/" + stockCode + ".gif").start();
			break;
		case R.id.weekly_k:
			new DownloadKLines(stockCode + "_weekly.png", "http://image.sinajs.cn/newchart/weekly/n/" + stockCode + ".gif").start();
			break;
		case R.id.monthly_k:
			new DownloadKLines(stockCode + "_monthly.png", "http://image.sinajs.cn/newchart/monthly/n/" + stockCode + ".gif").start();
			break;
		default:
			break;
		}
	}

	/**
	 * If the lookup throws, or returns null so that getSt() throws, the exception is only printed
	 * and stockCode keeps its initial value.
	 */
	private void initChannelInfo(int channelId) {
		ChannelService channelService = new ChannelService(getApplicationContext());
		try {
			m_oChannel = channelService.findById(channelId);
			stockCode = m_oChannel.getSt();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void showData(){
		refresh.setVisibility(View.VISIBLE);
		mProgressbar.setVisibility(View.GONE);
		loadingLayout.setVisibility(View.GONE);
		stockData.setVisibility(View.VISIBLE);
	}
	
	private void showLoading(){
		refresh.setVisibility(View.GONE);
		mProgressbar.setVisibility(View.VISIBLE);
		loadingLayout.setVisibility(View.VISIBLE);
		stockData.setVisibility(View.GONE);
	}
	
	/**
	 * canDisplay is fixed when the listener is set, so each chart result installs a new listener
	 * that matches it.
	 */
	private void setImageViewOnClickListener(ImageView image, final boolean canDisplay) {

		image.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if (canDisplay) {
					String url = v.getTag().toString();
					Intent intent = new Intent();
					intent.setClass(StockActivity.this, ImageViewZoomActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("imageurl", url);
					bundle.putInt("channelid", m_nChannelId);
					bundle.putInt("background", R.color.white);
					intent.putExtras(bundle);
					startActivity(intent);
				} else {
					Toast.makeText(getApplicationContext(), R.string.no_image,
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	/**
	 * Reads the Stock singleton filled by DownloadStockInfo and colors the prices against
	 * yesterday's close.
	 */
	private void updateStockInfo4UI(){
		Stock stock = Stock.getInstance();
		String sCompareTo;
		
		sCompareTo = stock.getYesterday_close();
		setText4View(R.id.stock_name, stock.getName(), sCompareTo, false);
		setText4View(R.id.current_price, stock.getCurrent(), sCompareTo, true);
		setText4View(R.id.stock_datetime, stock.getDate() + " " + stock.getTime(), null, false);
		
		setText4View(R.id.today_open, stock.getToday_open(), sCompareTo, true);
		setText4View(R.id.yesterday_close, sCompareTo, null, false);
		
		setText4View(R.id.today_max, stock.getToday_max(), sCompareTo, true);
		setText4View(R.id.today_min, stock.getToday_min(), sCompareTo, true);
		
		String sTradeSum = stock.getTrade_sum();
		
		if(!StringHelper.isEmpty(sTradeSum)){
			// Integer division drops the remainder, e.g. 123456 becomes 1234.
			long lTradeSum = Long.parseLong(sTradeSum) / 100;
			sTradeSum = Long.toString(lTradeSum) + "\ufffd\ufffd";
		}
		setText4View(R.id.trade_sum, sTradeSum, null, false);
		
		String sTradeMoney = stock.getTrade_money();
		if(!StringHelper.isEmpty(sTradeMoney)){
			// e.g. 12345678 becomes 1234.5678 and is shown as 1234.57.
			double dTradeMoney = Double.parseDouble(sTradeMoney) / 10000;
			DecimalFormat df = new DecimalFormat("0.00");
				
			sTradeMoney = df.format(dTradeMoney) + "\ufffd\ufffd";
		}
		setText4View(R.id.trade_mone, sTradeMoney, null, false);
	}
	
	/**
	 * An empty value leaves the view unchanged. The current price is always routed to
	 * setText4CurrentPrice, which colors it regardless of isSetColor. Other views are colored only
	 * when isSetColor is true and a comparison value exists.
	 */
	private void setText4View(int viewId, String value, String compareTo,
			boolean isSetColor) {
		if(!StringHelper.isEmpty(value))
		{
			if(viewId == R.id.current_price) {
				setText4CurrentPrice(value, compareTo);
			} else {
				TextView tv = (TextView)findViewById(viewId);
				tv.setText(value);
				
				if(isSetColor && !StringHelper.isEmpty(value) && !StringHelper.isEmpty(compareTo))
				{
					setTextColor4TextView(tv, value, compareTo);
				}
			}
		}
	}
	
	private void setText4CurrentPrice(String value, String compareTo) {
		TextView curr = (TextView)findViewById(R.id.current_price);
		curr.setText(value);
		if(!StringHelper.isEmpty(compareTo)){
			float fValue = Float.parseFloat(value);
			float fCompareTo = Float.parseFloat(compareTo);
			// e.g. 10.50 against 10.00 gives a change of 0.50 and 5.00%. Because the division is
			// on floats, a zero close gives Infinity or NaN instead of an exception.
			float fChangeValue = fValue - fCompareTo;
			float fChangePercentage = fChangeValue / fCompareTo * 100;
			
			TextView changeValue = (TextView)findViewById(R.id.change_value);
			TextView changePercentage = (TextView)findViewById(R.id.change_percentage);
			ImageView flag = (ImageView)findViewById(R.id.trend_flag);
			
			DecimalFormat df = new DecimalFormat("0.00");
			
			changeValue.setText(df.format(fChangeValue));
			String s = String.valueOf(df.format(fChangePercentage));
			changePercentage.setText(s + "%");
			
			ColorStateList colors ;
			// A rise shows in red with the rise flag, no change shows in black with the flag
			// hidden, and a fall shows in green with the down flag.
			if(fChangeValue > 0.00)
			{
				colors = getResources().getColorStateList(R.color.red);
				flag.setImageResource(R.drawable.rise_flag);
				flag.setVisibility(View.VISIBLE);
			}
			else if(fChangeValue == 0.00)
			{
				colors = getResources().getColorStateList(R.color.black);
				flag.setVisibility(View.GONE);
			}
			else
			{
				colors = getResources().getColorStateList(R.color.green);
				flag.setImageResource(R.drawable.down_flg);
				flag.setVisibility(View.VISIBLE);
			}
			if(null != colors)
			{
				curr.setTextColor(colors);
				changeValue.setTextColor(colors);
				changePercentage.setTextColor(colors);
			}
		}
	}
	
	/**
	 * Uses the same red, black and green rule as the current price, comparing value with
	 * compareTo.
	 */
	private void setTextColor4TextView(TextView tv, String value, String compareTo){
			float fValue = Float.parseFloat(value);
			float fCompareTo = Float.parseFloat(compareTo);
			
			ColorStateList colors ;
			if(fValue > fCompareTo)
			{
				colors = getResources().getColorStateList(R.color.red);
			}
			else if(fValue == fCompareTo)
			{
				colors = getResources().getColorStateList(R.color.black);
			}
			else
			{
				colors = getResources().getColorStateList(R.color.green);
			}
			if(null != colors)
			{
				tv.setTextColor(colors);
			}
	}
	
	/**
	 * Success is judged by whether stockinfo.txt exists after the post and whether Stock.initStock
	 * accepts it. Any exception reports code 2, the same code as a missing file.
	 */
	class DownloadStockInfo extends Thread
	{
		public void run()
		{
			ChannelService channelService = new ChannelService(StockActivity.this);
			String sChannelPath;
			try {
				sChannelPath = channelService.getLocalChannelPath(m_nChannelId);
				
				String sLocalFile = sChannelPath + File.separator + "stockinfo.txt";
				
				HttpClient.post("http://hq.sinajs.cn/list=" + stockCode, sLocalFile);
				
				if(FileHelper.fileExists(sLocalFile))
				{
					Stock stock = Stock.getInstance();
					if(stock.initStock(sLocalFile)){
						handler.sendEmptyMessage(0);
					}
					else {
						handler.sendEmptyMessage(1);
					}
				}
				else
				{
					handler.sendEmptyMessage(2);
				}
			}
			catch(Exception e){
				e.printStackTrace();
				handler.sendEmptyMessage(2);
			}
		}
	}
	
	/**
	 * Decoding here checks that the saved file is a readable image before code 3 lets the handler
	 * decode and scale it on the main thread. Any failed check or exception sends code 4.
	 */
	class DownloadKLines extends Thread
	{
		private String fileName;
		private String fileUrl;
		
		public void run()
		{
			ChannelService channelService = new ChannelService(StockActivity.this);
			String sChannelPath;
			try {
				sChannelPath = channelService.getLocalChannelPath(m_nChannelId);
				
				String sLocalMiniChart = sChannelPath + File.separator + fileName;
				
				HttpClient.post(fileUrl, sLocalMiniChart);
				
				if(FileHelper.fileExists(sLocalMiniChart) && BitmapFactory.decodeFile(sLocalMiniChart) != null)
				{
					Message msg = handler.obtainMessage();
					msg.what = 3;
					msg.obj = sLocalMiniChart;
					handler.sendMessage(msg);
				}
				else
				{
					handler.sendEmptyMessage(4);
				}
			}
			catch(Exception e){
				e.printStackTrace();
				handler.sendEmptyMessage(4);
			}
		}
		

		/**
		 * _fileName is relative to the channel's local folder, and _fileUrl is the remote image
		 * that gets saved there.
		 */
		public DownloadKLines(String _fileName, String _fileUrl){
			this.fileName = _fileName;
			this.fileUrl = _fileUrl;
		}
	}
}
