/*
 * Lists the favourite documents held in DocumentService.collectionsList, the same list object that
 * the detail activities add to and remove from. Tapping an item opens a detail activity chosen
 * from the document URL. When that activity returns, onActivityResult calls notifyDataSetChanged
 * so the list shows any changes made there.
 */
package com.calbedor.cssn.czb;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.Toast;

import com.calbedor.cssn.adapter.FavouriteListAdapter;
import com.calbedor.persistent.Document;
import com.calbedor.service.DocumentService;
import com.calbedor.util.StringHelper;

import java.util.List;

public class FavouriteListActivity extends BaseActivity {
	
	private final String TAG = getClass().getName();
	
	private View returnView;
	private ListView listView;
	private List<Document> collections = null;
	private FavouriteListAdapter adapter = null;
	
	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		
		setContentView(R.layout.favourite_list_layout);
		
		// This is a reference to the service's list, not a copy, so changes made by the detail
		// screens show up here.
		collections = DocumentService.collectionsList;
		initView();
	}
	
	private void initView(){
		returnView = findViewById(R.id.back_view);
		returnView.setOnClickListener(new OnClickListener() {
			
			public void onClick(View _v) {
				finish();
			}
		});
		listView = (ListView) findViewById(R.id.collections_listview);
		listView.setVisibility(View.VISIBLE);
		listView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> _parent, View _view, int _pos,
					long _id) {
				// The position indexes collections directly, which is valid because the adapter is
				// built on the same list in the same order.
				openDocDetailPage(collections.get(_pos));
			}
		});
		adapter = new FavouriteListAdapter(this, collections);
		listView.setAdapter(adapter);
	}
	
	public void openDocDetailPage(Document _doc) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		String sDocUrl = _doc.getUrl();
		if (StringHelper.isEmpty(sDocUrl)) {
			Toast.makeText(getApplicationContext(), R.string.open_error_doc_link_empty, Toast.LENGTH_SHORT).show();
		} else if (sDocUrl.startsWith("http://") || sDocUrl.startsWith("https://")) {//xml、shtml、shtm走cms渲染
			if(sDocUrl.endsWith(".xml") || sDocUrl.endsWith(".shtml") || sDocUrl.endsWith(".shtm")){
				intent.setClass(this, DocumentDetailActivity.class);
				bundle.putBoolean("showotherinfo", true);
			}else{
				if (!sDocUrl.startsWith("http://") && !sDocUrl.startsWith("https://")) {
					intent.setAction(Intent.ACTION_VIEW);
					Uri url = Uri.parse(sDocUrl);
					intent.setData(url);
					startActivity(intent);
					return;
				}
				if(sDocUrl.endsWith(".html") || sDocUrl.endsWith(".htm") || !isFileUrl(sDocUrl)) {
					intent.setClass(this, DocWebViewActivity.class);
				} else {
					intent.setClass(this, FileDocActivity.class);
				}
			}
			bundle.putSerializable("doc", _doc);
			intent.putExtras(bundle);
			// Request code 0; onActivityResult refreshes whatever the request or result code.
			startActivityForResult(intent, 0);
		} else {
			Toast.makeText(getApplicationContext(), R.string.open_error_must_http_front, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Returns true when the path's last segment, counted from the last slash, contains a dot. For
	 * example, "/a/b.pdf" gives "/b.pdf", which is true, and "/a/b" gives "/b", which is false. A
	 * path with no slash, or an empty URL, gives false.
	 */
	private boolean isFileUrl(String sUrl) {
		boolean isFileUrl = false;
		if (!StringHelper.isEmpty(sUrl)) {
			sUrl = Uri.parse(sUrl).getPath(); // host and query hold no file name
			int sub = sUrl.lastIndexOf("/");
			if (sub != -1) {
				isFileUrl = sUrl.substring(sub).indexOf(".") >= 0;
			}
		}
		return isFileUrl;
	}
	
	@Override
	protected void onActivityResult(int _requestCode, int _resultCode,
			Intent _data) {
		// Redraws the rows from the shared list, which may have shrunk or grown while the detail
		// screen was open.
		adapter.notifyDataSetChanged();
		// Logs the list size after the refresh.
		Log.d(TAG, "\u02e2\ufffd\ufffd\ufffd\u0572\ufffd\ufffd\u0431\ufffd---->" + collections.size());
	}
	
}
