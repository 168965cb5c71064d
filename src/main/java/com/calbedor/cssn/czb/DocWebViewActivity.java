/*
 * Shows one Document in a WebView. onCreate reads the serialized "doc" and the "ispush" flag from
 * the extras and asks DocumentService whether the document is collected. It then runs
 * findViewsById before setViews, because setViews uses the views the first method looks up. The
 * title bar shows a fixed push string, or a channel name that the inintChannelName thread looks up
 * and posts to m_oHandler. The collect button keeps the collections_tb table and DocumentService's
 * in-memory list in step.
 */
package com.calbedor.cssn.czb;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.calbedor.persistent.Channel;
import com.calbedor.persistent.Document;
import com.calbedor.service.ChannelService;
import com.calbedor.service.DocumentService;
import com.calbedor.util.CMyLog;
import com.calbedor.util.DatabaseHelper;
import com.calbedor.util.StringHelper;
import com.calbedor.view.CMyTextView;

public class DocWebViewActivity extends Activity {
	
	private String TAG = "DocWebViewActivity";
	
	private boolean isPush;
	
	private ImageView mRefresh;
	private ImageView mReturn;
	private ImageView mCollection;
	private CMyTextView mChannelName;
	
	private WebView webView;
	private Document document;
	private DatabaseHelper databaseHelper;
	
	private int channelId;
	private int docId;
	private String docUrl;
	private String docTitle;
	private boolean isCollected;
	
	/**
	 * The handler is created with the activity, so handleMessage runs on the main thread. Message
	 * 1 carries a channel name, which is cut down by filterString to the view's max length before
	 * it is shown.
	 */
	private Handler m_oHandler = new Handler()
	{
		public void handleMessage(Message _msg)
		{
			switch (_msg.what)
			{
				case 1:
					Object objText = _msg.obj;
					if (null != objText && null != mChannelName)
					{
						int maxlength = mChannelName.getMaxLength();
						mChannelName.setText(CMyTextView.filterString(objText.toString(),maxlength));
					}
					break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CMyLog.i(TAG,TAG + "is starting.");
		setContentView(R.layout.docwebview_layout);
		
		databaseHelper = new DatabaseHelper(DocWebViewActivity.this);
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		document = (Document) bundle.getSerializable("doc");
		// The extras must hold "doc". Pushed documents carry no channel id and keep channel 0.
		if (document.getChannelId() != null)
			channelId = Integer.parseInt(document.getChannelId());
		docId = document.getId();
		docUrl = document.getUrl();
		docTitle = document.getTitle();
		isPush = bundle.getBoolean("ispush");
		// This is only the starting value; the collect listener updates it after each toggle.
		isCollected = DocumentService.isInCollections(docId);
		
		findViewsById();
		setViews();
	}
	
	private void findViewsById(){
		mRefresh =  (ImageView) findViewById(R.id.refresh);
		// ImageButton is a subclass of ImageView, so the ImageView field can hold it.
		mReturn = (ImageButton) findViewById(R.id.doc_detail_return_btn);
		mCollection = (ImageView) findViewById(R.id.collection_btn);
		mChannelName = (CMyTextView) findViewById(R.id.doc_channel_title);
		if(isCollected){
			mCollection.setImageResource(R.drawable.collection_yellow);
		}
	}
	
	private void setViews() {
		findViewById(R.id.share_btn).setVisibility(View.GONE);
		if(isPush){
			if (null != mChannelName) {
				mChannelName.setText(getResources().getString(R.string.message_push));
			}
		}else{			
			// Non-push documents look up their channel name off the main thread. Only a non-empty
			// name reaches the handler, so otherwise the title stays unchanged.
			new inintChannelName(channelId).start();
		}
		mRefresh.setVisibility(View.GONE);
		mReturn.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				// Result 1 goes back to the starting activity. FavouriteListActivity refreshes its
				// list in onActivityResult whatever the code is.
				DocWebViewActivity.this.setResult(1);
				DocWebViewActivity.this.finish();
			}
		});
		
		initWebView(docUrl);
		
		mCollection.setOnClickListener(new OnClickListener() {
			SQLiteDatabase database = databaseHelper
			.getWritableDatabase();

			public void onClick(View _v) {
				// 上次点击后数据库已关闭，重新打开
				database = databaseHelper.getWritableDatabase();

				// Each branch writes once, closes the database, and updates DocumentService as
				// well. That way the shared collections list, which FavouriteListActivity
				// displays, matches the table.
				if (isCollected) {// 取消收藏
					database.delete("collections_tb",
							"document_id = ?",
							new String[] { String.valueOf(docId) });
					database.close();

					isCollected = false;
					
					DocumentService.unCollectionDoc(document);

					mCollection
							.setImageResource(R.drawable.collection_dark);
				} else {// 添加收藏
					ContentValues cv = new ContentValues();
					cv.put("document_id", docId);
					cv.put("url", docUrl);
					cv.put("name", docTitle);
					cv.put("channel_id", channelId);
					// channel_id is 0 for pushed documents, since no channel id was parsed for
					// them.
					cv.put("time", document.getCrTime());

					database.insert("collections_tb",
							null, cv);

					database.close();
					
					isCollected = true;
					
					DocumentService.collectionDoc(document);

					mCollection
							.setImageResource(R.drawable.collection_yellow);

				}
			}
		});
	}

	private void initWebView(String url){
		webView = (WebView)findViewById(R.id.webview);
		// Passing true also clears the disk cache, so each opening loads the page afresh.
		webView.clearCache(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(true);
		// A plain WebViewClient makes link navigation stay inside this WebView instead of handing
		// it to a browser.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(url);
		webView.requestFocus();
	}

	@Override
	public void onBackPressed() {
		DocWebViewActivity.this.setResult(1);
		// The result is set before super.onBackPressed finishes the activity, so the caller
		// receives it.
		super.onBackPressed();
	}
	
	/**
	 * Runs once per start. It looks up the channel by id and sends message 1 only when the name is
	 * non-empty. Any exception is printed and nothing is sent.
	 */
	class inintChannelName extends Thread{
    	
    	private int channelId;
    	
    	public void run(){
    		ChannelService chnlSv = new ChannelService(getApplicationContext());
    		String channelName = null;
    		
    		
    		try {
				Channel channel = chnlSv.findById(channelId);
				if(channel!=null)
					channelName = channel.getName();
				if(!StringHelper.isEmpty(channelName)){
					Message msg = Message.obtain(m_oHandler);
					msg.what = 1;
					msg.obj = channelName;
					m_oHandler.sendMessage(msg);
				}

			} catch (Exception e) { 
				e.printStackTrace();
			}
    	}
    	
    	public inintChannelName(int _channelId) {
    		channelId = _channelId;
		}
    	
    }
	
}
