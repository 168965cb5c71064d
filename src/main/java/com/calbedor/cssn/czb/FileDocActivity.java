/*
 * Shows a Document whose URL points to a file as a single link, with the same collect button and
 * channel title as the web view screen. onCreate reads "doc" from the extras and the collected
 * state from DocumentService, then findViewsById and setViews run in that order. The channel name
 * arrives through m_oHandler from a background thread. Each collect toggle writes collections_tb
 * and DocumentService together.
 */
package com.calbedor.cssn.czb;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.calbedor.persistent.Channel;
import com.calbedor.persistent.Document;
import com.calbedor.service.ChannelService;
import com.calbedor.service.DocumentService;
import com.calbedor.util.DatabaseHelper;
import com.calbedor.util.StringHelper;
import com.calbedor.view.CMyTextView;

/**
 * 显示文档名称（文档标题为空时显示文件地址）的链接
 * 文件链接可点，点击后作相应打开处理
 */
public class FileDocActivity extends Activity {
	
	private ImageView mRefresh;
	private ImageView mReturn;
	private ImageView mCollection;
	
	private CMyTextView mChannelName;
	private TextView fileAddress;
	
	private Document document;
	
	private DatabaseHelper databaseHelper;
	
	private int channelId;
	private int docId;
	private String docUrl;
	private String docTitle;
	private boolean isCollected;
	
	/**
	 * Runs on the UI thread. what == 1 carries the channel name from inintChannelName.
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
		setContentView(R.layout.filedoc_layout);
		

		// The helper is kept so each collect click can reopen a writable database after the
		// previous click closed it.
		databaseHelper = new DatabaseHelper(FileDocActivity.this);

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		document = (Document) bundle.getSerializable("doc");
		// The extras must hold "doc". Pushed documents carry no channel id and keep channel 0.
		if (document.getChannelId() != null)
			channelId = Integer.parseInt(document.getChannelId());
		docId = document.getId();
		docUrl = document.getUrl();
		docTitle = document.getTitle();
		
		// This is only the starting value; the collect listener flips it after each write.
		isCollected = DocumentService.isInCollections(docId);
		
		findViewsById();
		setViews();
	}

	private void findViewsById() {
		mRefresh = (ImageView) findViewById(R.id.refresh);
		mReturn = (ImageButton) findViewById(R.id.doc_detail_return_btn);
		fileAddress = (TextView)findViewById(R.id.filedoc);
		
		mCollection = (ImageView) findViewById(R.id.collection_btn);
		mChannelName = (CMyTextView) findViewById(R.id.doc_channel_title);
		if (isCollected) {// 收藏变为黄色
			mCollection.setImageResource(R.drawable.collection_yellow);
		}
	}

	private void setViews() {
		findViewById(R.id.share_btn).setVisibility(View.GONE);

		// Unlike the web view screen there is no push check, so the lookup always runs. For a
		// pushed document it uses channel 0.
		new inintChannelName(channelId).start();
		
		mRefresh.setVisibility(View.GONE);
		mReturn.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				FileDocActivity.this.setResult(1);
				FileDocActivity.this.finish();
			}
		});
		
		// The span covers the whole text: the title when one exists, otherwise the URL itself. For
		// example, the title "Report" gives a span from 0 to 6, and that span targets docUrl
		// either way.
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		int end;
		if(StringHelper.isEmpty(docTitle)) {
			ssb.append(docUrl);
			end = docUrl.length();
		} else {
			ssb.append(docTitle);
			end = docTitle.length();
		}
		// SPAN_INCLUSIVE_INCLUSIVE means text inserted at either edge also becomes part of the
		// link.
		ssb.setSpan(new URLSpan(docUrl), 0, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		fileAddress.setText(ssb);
		fileAddress.setVisibility(View.VISIBLE);
		// Without LinkMovementMethod, taps on the text would not reach the URLSpan, so the link
		// would not open.
		fileAddress.setMovementMethod(LinkMovementMethod.getInstance());
		
		mCollection.setOnClickListener(new OnClickListener() {
			SQLiteDatabase database = databaseHelper
					.getWritableDatabase();

			public void onClick(View _v) {
				// 上次点击后数据库已关闭，重新打开
				database = databaseHelper.getWritableDatabase();

				// Removing the row and calling unCollectionDoc together keep the table and the
				// shared list that FavouriteListActivity displays in step.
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
					cv.put("name", docTitle);
					cv.put("url", docUrl);
					cv.put("channel_id", channelId);
					// channel_id stores 0 when the document had no channel id.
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
	
	@Override
	public void onBackPressed() {
		// Result 1 is set before super.onBackPressed finishes the activity, as with the return
		// button, so the caller refreshes.
		FileDocActivity.this.setResult(1);
		super.onBackPressed();
	}
	
	/**
	 * Looks up the channel by id off the main thread and sends message 1 only for a non-empty
	 * name. Exceptions are printed and nothing is sent.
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
