/*
 * Runs a server search for the entered text and lists the matching documents. runSearch checks the
 * input and the offline setting, shows the loading view and starts a worker thread. The thread
 * reads the search URL from server config, posts the encoded query, saves the response to a local
 * file, parses it into documents and sends exactly one message with what 0 to m_oHandler. On the
 * main thread, the handler hides the loading view and shows a toast for a null result or an empty
 * list, or shows the list and stores it in the static documents field. Tapping a result opens its
 * detail screen according to its file extension.
 */
package com.calbedor.cssn.czb;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calbedor.cssn.adapter.SearchAdapter;
import com.calbedor.cssn.manage.ServerConfigInfoHelper;
import com.calbedor.cssn.manage.SysSettingHelper;
import com.calbedor.persistent.Document;
import com.calbedor.service.DocumentService;
import com.calbedor.util.FilePathHelper;
import com.calbedor.util.HttpClient;
import com.calbedor.util.StringHelper;
import com.calbedor.util.Tool;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

/**
 * 检索页面
 * 
 */
public class SearchActivity extends BaseActivity
{
	/**
	 * Every search writes its response to this one file under the root path, replacing the
	 * previous one.
	 */
	private static String LOCAL_SEARCH_FILE_NAME = "searchresult.xml";

	/**
	 * Static, so the last URL read from config survives across instances; getSearchURL falls back
	 * to it when the config read throws.
	 */
	private static String m_sServerSearchUrl;

	private Handler m_oHandler;

	private ListView m_oListView;

	private EditText m_oEditView;

	private InputMethodManager inputMethodManager;
	
	protected RelativeLayout loading_layout;
	
	/**
	 * Replaced only when a search returns at least one document; otherwise the previous results
	 * stay.
	 */
	public static List<Document> documents;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.search_layout);

		initHandler();
		initView();
	}

	private void initHandler()
	{
		m_oHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				switch (msg.what)
				{
					case 0:
					{
						loading_layout.setVisibility(View.GONE);
						Object resultObject = msg.obj;
						if (resultObject == null)
						{
							// 没有检索到任何信息，可能是网络错误
							m_sServerSearchUrl = "";
							Toast.makeText(getApplication(), "网络连接错误，检索未正常完成！",
									Toast.LENGTH_SHORT).show();
						}
						else
						{
							// An empty list means the request worked but matched nothing, unlike
							// null, which covers every failure.
							if (((List) resultObject).size() == 0)
							{
								Toast.makeText(getApplication(), "没有找到任何相关信息",
										Toast.LENGTH_SHORT).show();
							}
							else
							{
								m_oListView.setVisibility(View.VISIBLE);
								documents = (List<Document>) resultObject;
								SearchAdapter adapter = new SearchAdapter(
										getApplication(),
										(List<Document>) resultObject);
								m_oListView.setAdapter(adapter);
							}
						}
						break;
					}
				}
				
			}
		};
	}

	private void initView()
	{
		
		View backView = findViewById(R.id.back_iv);
		backView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		
		loading_layout = (RelativeLayout) findViewById(R.id.loading_layout);
		
		// 结果ListView
		m_oListView = (ListView) findViewById(R.id.searchList);
		m_oEditView = (EditText) findViewById(R.id.search_value);
		// 搜索按钮
		ImageView searchView = (ImageView) findViewById(R.id.search);
		searchView.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// 开始检索
				runSearch();
			}
		});

		inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		
		m_oEditView.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// 页面获得焦点时，弹出输入法时点击搜索按钮时执行检索
				if (actionId == EditorInfo.IME_ACTION_SEARCH)
				{
					runSearch();
				}
				// Returning false leaves the editor's default handling of the action in place.
				return false;
			}
		});

		// 检索结果列表中点击后事件
		m_oListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// 检索结果列表跳转到document界面
				Document doc = (Document) parent.getAdapter().getItem(position);

				openDocDetailPage(doc, position);

			}
		});

	}

	/*
	 * 执行检索
	 */
	private void runSearch()
	{
		String sSearchValue = m_oEditView.getText().toString();
		if (StringHelper.isEmpty(sSearchValue))
		{
			Toast.makeText(getApplication(), R.string.search_content_empty,
					Toast.LENGTH_SHORT).show();
		}
		else
		{
			// 关闭输入法
			inputMethodManager.hideSoftInputFromWindow(
					m_oEditView.getWindowToken(), 0);
			// 判断是否离线模式，为离线模式弹出提示
			if (SysSettingHelper.isOffline(getApplicationContext())
					|| !Tool.checkNetWork(getApplicationContext()))
			{
				// 当前为离线模式或网络不可用，Toast提示
				Toast.makeText(getApplication(), R.string.net_error_set_offline,
						Toast.LENGTH_SHORT).show();
			}
			else
			{
				// 进行在线检索，首先隐藏之前的结果，然后显示正在加载提示，开始执行检索
				// 显示加载提示
				loading_layout.setVisibility(View.VISIBLE);
				// 设置检索结果列表不可见
				m_oListView.setVisibility(View.GONE);
				// 在线检索开始
				final String sCurrSearchValue = sSearchValue;
				// The loading view is shown and old results hidden before the thread starts; the
				// handler hides the loading view again and shows the list only for a non-empty
				// result.
				new Thread(new Runnable()
				{
					public void run()
					{

						String sSearchUrl = getSearchURL();
						Message msg = m_oHandler.obtainMessage();
						msg.what = 0;
						// No configured URL takes the same null path as a network failure.
						if (StringHelper.isEmpty(sSearchUrl))
						{
							msg.obj = null;
							m_oHandler.sendMessage(msg);
						}
						else
						{
							// 下载文件后，将内容解析为文档列表，返回
							String sLocalFilePath = FilePathHelper
									.getRootFilePath();
							String sLocalResultFilePath = StringHelper
									.setStrEndWith(sLocalFilePath, "/")
									+ SearchActivity.LOCAL_SEARCH_FILE_NAME;

							try
							{
								// The text is URL-encoded as UTF-8 after "?SearchValue=", e.g. "a
								// b&c" becomes "a+b%26c".
								sSearchUrl = sSearchUrl
										+ "?SearchValue="
										+ URLEncoder.encode(sCurrSearchValue,
												"utf-8");
							}
							catch (UnsupportedEncodingException e1)
							{
								e1.printStackTrace();
							}

							// 提交检索
							boolean bRet = false;
							try
							{
								// A false return and an exception both send null, so the handler
								// shows the network error.
								bRet = HttpClient.post(sSearchUrl,
										sLocalResultFilePath);
							}
							catch (Exception e)
							{
								msg.obj = null;
								m_oHandler.sendMessage(msg);
								return;
							}
							if (!bRet)
							{
								msg.obj = null;
								m_oHandler.sendMessage(msg);
							}
							else
							{
								// 获取到xml数据之后进行解析处理
								DocumentService oDocumentService = new DocumentService(
										getApplicationContext());

								List<Document> documents;
								try
								{
									// Parsing reads the file just saved; a parse error is reported
									// like a network failure.
									documents = oDocumentService
											.transSearchDocuments(sLocalResultFilePath);
								}
								catch (Exception e)
								{
									msg.obj = null;
									m_oHandler.sendMessage(msg);
									return;
								}

								// An empty parsed list reaches the handler as such and gives the
								// "nothing found" toast.
								msg.obj = documents;
								m_oHandler.sendMessage(msg);
							}
						}
					}
				}).start();
			}
		}
	}

	/**
	 * Routes by URL ending: .html or .htm goes to DocWebViewActivity with ispush false, .xml to
	 * DocumentDetailActivity with showotherinfo true, and anything else gets an unsupported toast;
	 * an empty URL gets its own toast.
	 */
	public void openDocDetailPage(Document _doc, int position)
	{

		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		String sDocUrl = _doc.getUrl();
		if (StringHelper.isEmpty(sDocUrl))
		{
			Toast.makeText(getApplicationContext(),
					R.string.open_error_doc_empty, Toast.LENGTH_SHORT).show();
		}
		else
		{
			if (sDocUrl.endsWith(".html") || sDocUrl.endsWith(".htm"))
			{
				intent.setClass(this, DocWebViewActivity.class);
				bundle.putBoolean("ispush", false);
			}
			else if (sDocUrl.endsWith(".xml"))
			{
				intent.setClass(this, DocumentDetailActivity.class);
				bundle.putBoolean("showotherinfo", true);
			}
			else
			{
				Toast.makeText(getApplicationContext(),
						R.string.open_error_doc_unsupport, Toast.LENGTH_SHORT)
						.show();
				return;
			}
			// The channel id comes from the document's "cid" parameter before the document is
			// passed on.
			_doc.setChannelId((String)_doc.getParams().get("cid"));
			bundle.putSerializable("doc", _doc);
			bundle.putBoolean("isFromSearch", true);
			// position is the row index in the result list, sent along with isFromSearch.
			bundle.putInt("index", position);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}

	/*
	 * 获取检索url
	 */
	private String getSearchURL()
	{
		// The config is read on every call and cached in the static field; if the read throws, the
		// previously cached URL is returned.
		try
		{
			m_sServerSearchUrl = ServerConfigInfoHelper.getConfigInfo(
					getApplicationContext(), "searchurl");
		}
		catch (Exception e)
		{
			return SearchActivity.m_sServerSearchUrl;
		}
		return SearchActivity.m_sServerSearchUrl;
	}

}
