/*
 * Lists pushed documents and opens one when tapped. onCreate starts a worker thread that queries
 * the documents through DocumentService. Once the list is stored in pushDocList, a message makes
 * the handler, running on the main thread, build the adapter. Taps route by URL: .xml goes to
 * DocumentDetailActivity, .html, .htm or a path without a file extension to DocWebViewActivity,
 * and other file URLs to FileDocActivity.
 */
package com.calbedor.cssn.czb;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.calbedor.cssn.adapter.PushListAdapter;
import com.calbedor.persistent.Document;
import com.calbedor.service.DocumentService;
import com.calbedor.util.StringHelper;

import java.util.List;

public class PushListActivity extends BaseActivity{
	
	private DocumentService mDocumentService;
	private ListView mListView;
	/**
	 * Written by the worker thread and read on the main thread; the message is sent only after the
	 * write, so the handler sees the loaded list.
	 */
	private List<Document> pushDocList;
	private PushListAdapter adapter;

	/**
	 * Created during construction on the main thread, so handleMessage runs there, where setting
	 * the adapter is allowed.
	 */
	private Handler handle = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			adapter = new PushListAdapter(PushListActivity.this, pushDocList);
			mListView.setAdapter(adapter);
		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.push_list_activity_layout);
		mDocumentService = new DocumentService(getApplicationContext());
		mListView = (ListView) findViewById(R.id.push_listview);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					pushDocList = mDocumentService.queryPushDocuments();
					Message msg = handle.obtainMessage();
					msg.sendToTarget();
				} catch (Exception e) {
					// If the query throws, no message is sent and the list stays without an
					// adapter.
					e.printStackTrace();
				}
			}
		}).start();
	    mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> _parent, View _view, int _position, long _id) {
				// Rows exist only after the handler has set the adapter, by which time pushDocList
				// is loaded.
				openDocDetailPage(pushDocList.get(_position));
			}
		});
	    View backView = findViewById(R.id.back_view);
	    backView.setOnClickListener(new View.OnClickListener()
	    {

	    	@Override
	    	public void onClick(View v)
	    	{
	    		finish();
	    	}
	    });
	}
	
	private void openDocDetailPage(Document _doc)
    {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        String sDocUrl = _doc.getUrl();
        // Only http or https URLs go further; an empty URL and any other scheme each get a toast.
        if (StringHelper.isEmpty(sDocUrl))
        {
            Toast.makeText(getApplicationContext(), R.string.open_error_doc_empty, Toast.LENGTH_SHORT).show();
        } else  if (!sDocUrl.startsWith("http://") && !sDocUrl.startsWith("https://")){
        	Toast.makeText(getApplicationContext(), R.string.open_error_must_http_front, Toast.LENGTH_SHORT).show();
        }
        else
        {
        	 if (sDocUrl.endsWith(".xml"))
        	{
        		intent.setClass(PushListActivity.this, DocumentDetailActivity.class);
        		bundle.putBoolean("ispush", true );
        	}
        	else if (sDocUrl.startsWith("http://") || sDocUrl.startsWith("https://")){
        		// Example: a path ending "/news/123" has no dot in its last segment and goes to
        		// the web view, while "/files/report.pdf" goes to FileDocActivity.
        		if (sDocUrl.endsWith(".html") || sDocUrl.endsWith(".htm") || !isFileUrl(sDocUrl)){
        			intent.setClass(PushListActivity.this, DocWebViewActivity.class);
        		}
        		else{
        			intent.setClass(PushListActivity.this, FileDocActivity.class);
        		}
        	}
            else{
            	 intent.setAction(android.content.Intent.ACTION_VIEW);
            	 Uri url = Uri.parse(sDocUrl);
            	 intent.setData(url);
            	 startActivity(intent);
            	 return;
            }
        	bundle.putSerializable("doc", _doc);
        	intent.putExtras(bundle);
        	startActivityForResult(intent, 0);
        }
        
    }
	
	 /**
	  * Returns true when the last path segment contains a dot: "/docs/a.pdf" gives "/a.pdf", so
	  * true; "/docs/list" and "/docs/" give false, and an empty URL gives false.
	  */
	 private boolean isFileUrl(String sUrl)
	    {
	        boolean bRet = false;
	        if (!StringHelper.isEmpty(sUrl))
	        {
	            sUrl = Uri.parse(sUrl).getPath(); // host and query hold no file name
	            int nIndex = sUrl.lastIndexOf("/");
	            if (nIndex != -1)
	            {
	                bRet = sUrl.substring(nIndex).indexOf(".") < 0 ? false : true;
	            }
	        }
	        return bRet;
	    }
	
}
