/*
 * Shows one channel's items as a pull-to-refresh list or a grid, loading pages on worker threads
 * and applying the results through a Handler created in onCreateView. setData fetches the first
 * page with the list-type handler chosen for the channel type and posts message 0; handleMessage
 * then picks list or grid, builds the header and footer, and installs a fresh CommonAdapter. The
 * "more" view runs listMoreBtnOnClick, which loads the next page through loadDocData and posts
 * messages 1 and then 2 or 3 to append items and update the button or grid. Item clicks open a
 * child channel page or a document page and record opened documents in ArticleService history.
 * m_nCurrPageIndex, m_oDataList, m_oAdapter and m_oListTypeHandler are written by both the worker
 * threads and the handler.
 */
package com.calbedor.fragment;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calbedor.cssn.adapter.CommonAdapter;
import com.calbedor.cssn.czb.DocWebViewActivity;
import com.calbedor.cssn.czb.DocumentDetailActivity;
import com.calbedor.cssn.czb.FileDocActivity;
import com.calbedor.cssn.czb.R;
import com.calbedor.cssn.czb.WCMMainActivity;
import com.calbedor.cssn.db.ArticleService;
import com.calbedor.listtype.BaseListTypeHandler;
import com.calbedor.listtype.ChannelGridViewBigIcon;
import com.calbedor.listtype.ListTypeHelper;
import com.calbedor.persistent.Channel;
import com.calbedor.persistent.Document;
import com.calbedor.util.AppConstants;
import com.calbedor.util.CMyLog;
import com.calbedor.util.FileHelper;
import com.calbedor.util.FilePathHelper;
import com.calbedor.util.HttpClient;
import com.calbedor.util.StringHelper;
import com.calbedor.util.Tool;
import com.calbedor.widget.CMyListView;
import com.calbedor.widget.CMyRefreshListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * 列表fragment
 */
public class ListBaseFragment extends Fragment implements CMyRefreshListView.OnRefreshListener
{
	/**
	 * Channel id, list type and name come from the fragment arguments and choose the list-type
	 * handler, the data request and the title passed to the document page.
	 */
	protected int m_nCurrChannelID = 0;
	protected String m_sCurrChnlListType = "";
	protected String m_sCurrChnlName = "";
	
	/**
	 * Adapter数据源
	 */
	protected List m_oDataList = null;
	
	/**
	 * 滚动广告
	 */
	protected View m_oTopHeadLayout = null;
	
	/**
	 * 底部加载更多布局
	 */
	protected View m_oBottomMoreLayout = null;
	
	/**
	 * 列表类型处理器
	 */
	protected BaseListTypeHandler m_oListTypeHandler = null;

	/**
	 * 下拉刷新列表视图
	 */
	protected CMyRefreshListView m_oPullRefreshListView;
	
	/**
	 * 用ListView展现的列表
	 */
	protected ListView m_oItemlist;
	
	/**
	 * 列表Adapter
	 */
	protected Adapter m_oAdapter;
	
	/**
	 * 用GridView展现的列表
	 */
	protected GridView m_oGridViewlist;
	
	/**
	 * 是否已添加footer视图
	 */
	protected boolean m_bFooterViewAdded;
	
	/**
	 * Receives messages 0 to 3 from worker threads; it must exist before setData starts its
	 * thread, which posts to it.
	 */
	protected Handler handler = null;
	
	/**
	 * 分页索引
	 */
	private int m_nCurrPageIndex = 0;
	protected RelativeLayout loading_layout;//正在加载时提示的布局
	protected RelativeLayout m_oGridViewLoading;//给Gridview用的加载时的布局文件
	
	/**
	 * Index of the highlighted dot in gallery_point_linear; changePointView moves it.
	 */
	protected int m_nSwitcherPicPosition = 0;
	/**
	 * Number of first-page items the top head view took; setListHeader removes them from
	 * m_oDataList, so the paging checks add this back.
	 */
	private int mTopImages = 0;
	private View loadMoreView;//list视图最下端加载更多视图
	private Button listMoreBtn;//list中移动到最下端加载更多按钮
	public static List<Channel> channels;
	private View mBaseView;
	
	public static int index = 0;
	
	/**
	 * 屏幕宽度
	 */
	public int screenwidth = 320;
	
	public int m_nDataMode = 1;
	
	
	@Override
	public View onCreateView(LayoutInflater _inflater,
			ViewGroup _container,
			Bundle _savedInstanceState) 
	{
		// A newly inflated view has a list with no footer yet, so the flag starts false.
		m_bFooterViewAdded = false;
		mBaseView = _inflater.inflate(R.layout.base_list_fragment, null);
		// The tag lets of() find this fragment from any view below this root.
		mBaseView.setTag(this);
		/* ====== 设置控件 ------ */
		findViewsById(mBaseView);
		/* ====== 获取当前频道数据 ---- */
		initCurrTabData();
		
		/* ====== 实例化handler ---- */
		initHandler();
		/* ====== 加载数据 begin */
		setData(2);
		/* ====== 加载数据 end */
		m_oAdapter = new CommonAdapter(getActivity(), 
				m_oDataList, m_sCurrChnlListType, m_nCurrChannelID);
		
		// This adapter is temporary: message 0, handled only after onCreateView returns, replaces
		// it through setAdapter.
		if(m_oItemlist instanceof CMyListView){
			((CMyListView)m_oItemlist).setAdapter((BaseAdapter)m_oAdapter);
		}else{
			m_oItemlist.setAdapter((BaseAdapter)m_oAdapter);
		}
		
		return mBaseView;
	}
	
	/**
	 * 获取当前频道数据
	 * 通过传入的参数来加载
	 */
	private void initCurrTabData(){
		// Arguments must be set with ChannelId, ChannelType and ChannelName; a missing int key
		// reads as 0 and a missing string as null.
		Bundle _bundle = getArguments();
		m_nCurrChannelID = _bundle.getInt("ChannelId");
		m_sCurrChnlListType = _bundle.getString("ChannelType");
		m_sCurrChnlName = _bundle.getString("ChannelName");
	}
	
	private void initCurrTabDataByStaticData(){
		int length = channels.size();
		if(index < length){
			Channel tempChannel = channels.get(index);
			String name = tempChannel.getName();
			String type = tempChannel.getType();
			m_nCurrChannelID = tempChannel.getId();
			m_sCurrChnlListType = type;
			m_sCurrChnlName = name;
			index++;
		}
	}
	
	/**
	 * 创建handler
	 */
	protected void initHandler()
	{
		// 负责接收异步线程数据的handler
		handler = new Handler(){
			public void handleMessage(Message msg){
				// Codes: 0 first page or reload (arg1 is the mode from setData), 1 extra page
				// items, 2 more-button text, 3 grid loading end with an optional toast.
				switch(msg.what){
				
				case 0: // 设置列表
				{	
					//从要加载的msg中获取要加载的list
					m_oDataList = (List)msg.obj;
					//判断获取数据是否匹配
					if(Tool.isDataMatchListType(m_oListTypeHandler, m_oDataList)){
						//获取到相应的数据后关闭加载数据视图
						loading_layout.setVisibility(View.GONE);
						// true means the handler wants the ListView; false routes to the grid, or
						// to the icon download first for the big-icon grid.
						boolean bRefreshListView = m_oListTypeHandler.showList();
						if(bRefreshListView){
							
							// The view is prepared before the header, footer and adapter are set
							// on it.
							m_oListTypeHandler.preparedView(getActivity(), m_oItemlist);
							CMyLog.i("handler", "after preparedView");
							
							// show top head view
							setListHeader();
							// show footer view
							setListFooterView();
							//为View填充数据，添加adapter
							setAdapter(m_oItemlist);
							// The grid is hidden because the pull-refresh list is in use.
							m_oGridViewlist.setVisibility(View.GONE);
							m_oPullRefreshListView.setVisibility(View.VISIBLE);
							m_oItemlist.setVisibility(View.VISIBLE);
							//从msg中获取加载模式
							int dataMode = msg.arg1;
							// Mode 2 comes from a pull refresh and must end the pull animation;
							// modes 1 and 2 both reset the more-button text.
							if(dataMode == 2){
								//下拉刷新
								m_oPullRefreshListView.refreshDone();
								listMoreBtn.setText(R.string.get_more);
							}else if(dataMode == 1){
								//初始化
								listMoreBtn.setText(R.string.get_more);
							}
						}else{
							//对于不显示列表的处理
							if(m_oListTypeHandler instanceof ChannelGridViewBigIcon){
								//获得频道图标并进行缓存
								new Thread(new DownLoadIcon4ChannelGridViewBigIcon()).start();
								
							}else{
								// Grid path: the whole pull-refresh view is hidden, so pull
								// refresh is not reachable here.
								m_oListTypeHandler.preparedView(getActivity(), m_oGridViewlist);
								//为View填充数据，添加adapter
								setAdapter(m_oGridViewlist);
								m_oPullRefreshListView.setVisibility(View.GONE);
								m_oGridViewlist.setVisibility(View.VISIBLE);
							}			
						}
					}
					break;
				}
				
				case 1: // 加载更多后刷新列表数据.
				{
					// Items are appended to the current adapter instead of replacing it, so rows
					// already shown stay in place.
					List list = (List)msg.obj;
					int size = list.size();
					if(size > 0){
						// The page index advances only when items arrived; loadDocData asked for
						// m_nCurrPageIndex+1, so after page 1 loads the index goes from 0 to 1.
						m_nCurrPageIndex = m_nCurrPageIndex + 1;
					}					
					Object oDoc;
					for(int i=0; i<list.size(); i++){
						oDoc = list.get(i);
						//这里不分ListView和GridView都用一个Adapter，在Adapter中分情况填充数据
						((CommonAdapter)m_oAdapter).addItem(oDoc);
					}
					
					((BaseAdapter)m_oAdapter).notifyDataSetChanged();  
					break;
				}
				
				case 2: // 显示"已加载完毕"
				{
					// arg1 0 means no more data; 1 means the button is ready for another load.
					Button btn = (Button)msg.obj;
					int nLoadCompleted = msg.arg1;
					
					switch(nLoadCompleted){
					case 0:  // 显示"没有数据." 或其它提示.
					{
						btn.setText(R.string.no_more_data);
						break;
					}

					case 1:
					{
						btn.setText(R.string.get_more);
						break;
					}
					
					}
					break;
				}
				// Grid path has no button; the loading view is always hidden, and only arg1 0
				// shows a toast.
				case 3: // 显示提示.
				{
					m_oGridViewLoading.setVisibility(View.GONE);
					int nLoadCompleted = msg.arg1;
					switch(nLoadCompleted){
					case 0:  // 显示"没有数据." 或其它提示.
					{
						// With network up an empty result means the end of the list; otherwise the
						// toast reports a connection error.
						if (Tool.checkNetWork(getActivity())){
							Toast.makeText(getActivity(), "没有更多新闻", Toast.LENGTH_SHORT).show();
						}
						else{
							Toast.makeText(getActivity(), "网络连接出错", Toast.LENGTH_SHORT).show();
						}
						
						break;
					}
					}
				}
				}// end switch
			}
		};
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	
	/**
	 * @param _nInit  1=初始化，2=刷新.
	 */
	protected void setData(final int _nInit)
	{
		// Pull refresh is enabled and reset before every full load.
		m_oPullRefreshListView.forbidPull(false);
		m_oPullRefreshListView.reset();
		
		// Only mode 1 covers the list with the loading view; message 0 hides it again.
		if(1==_nInit){
			// 打开数据加载view
			loading_layout.setVisibility(View.VISIBLE);
			m_oItemlist.setVisibility(View.GONE);
		}

		
		// 启动线程
		new Thread(new Runnable(){
			@Override
			public void run() 
			{
				// Every full load starts over from page 0.
				m_nCurrPageIndex = 0;
				
				try {
					// The handler is looked up again on each load; if lookup throws, the field
					// keeps its earlier value, which may be null.
					m_oListTypeHandler = ListTypeHelper.getListItemHandler(getActivity(), m_sCurrChnlListType);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				
				// _nInit goes back to the handler in arg1, so it can tell a pull refresh (2) from
				// an initial load (1). With no handler, no list is loaded.
				List dataList = m_oListTypeHandler == null ? null : m_oListTypeHandler.getDataList(m_nCurrChannelID, m_nCurrPageIndex, _nInit);
				
				// 更新UI
				Message msg = handler.obtainMessage();  
				// The mode goes back in arg1 so message 0 can tell a pull refresh from an initial
				// load.
				msg.obj = dataList;
				msg.what = 0; 
				msg.arg1 = _nInit;
				handler.sendMessage(msg); 
			}
		}).start();		
	}

	/**
	 * Called with the show_more_button (text turns to loading, then message 2) or another view
	 * (grid loading view shown, then message 3).
	 */
	public void listMoreBtnOnClick(final View _oView){
		Button tempBtn = null;
		
		if(_oView.getId() == R.id.show_more_button){
			tempBtn = (Button)_oView;
			tempBtn.setText(R.string.loading);
		}
		else{
			m_oGridViewLoading.setVisibility(View.VISIBLE);
		}
		
		final Button showMoreBtn = tempBtn;
		
		new Thread(new Runnable(){
			@Override
			public void run() 
			{
				try {
					// Waits 200 ms before loading the next page.
					Thread.sleep(200);
					
					List list = loadDocData();
					
					// A null or empty page sends arg1 0, the no-more state.
					if(list != null && list.size() > 0){
						// 更新UI
						Message msg = handler.obtainMessage(1);  
						msg.obj = list;
						handler.sendMessage(msg); 
						
						if(showMoreBtn != null){
							msg = handler.obtainMessage(2);
							msg.obj = showMoreBtn;
							msg.arg1 = 1;
							handler.sendMessage(msg);
						}
						else{
							msg = handler.obtainMessage(3);
							msg.obj = _oView;
							msg.arg1 = 1;
							handler.sendMessage(msg);
						}
						
					}
					else{
						if(showMoreBtn != null){
							Message msg = handler.obtainMessage(2);
							msg.obj = showMoreBtn;
							msg.arg1 = 0;
							handler.sendMessage(msg);
						}
						else{
							Message msg = handler.obtainMessage(3);
							msg.obj = _oView;
							msg.arg1 = 0;
							handler.sendMessage(msg);
						}
					}
				} 
				catch (InterruptedException e) {
					
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	private List loadDocData()
	{
		List oResultList = null;
		
		// Counts the items now held by the adapter, which loadDocData compares with the expected
		// page total.
		int nCurrSize = ((CommonAdapter)m_oAdapter).getRealCount();

		//当前是否已加载完毕.
		if( (m_nCurrPageIndex+1) * AppConstants.DOC_PAGE_SIZE > nCurrSize + mTopImages){
			return oResultList;
		}
		
		// The handler may still be null if setData's lookup failed or has not run yet.
		if(null == m_oListTypeHandler){
			try {
				m_oListTypeHandler = ListTypeHelper.getListItemHandler(getActivity(), m_sCurrChnlListType);
			} catch (Exception e) {
				e.printStackTrace();
				
				return oResultList;
			}
		}
		// Requests the next page with mode 2; the page index itself is advanced only by message 1.
		oResultList = m_oListTypeHandler.getDataList(m_nCurrChannelID, m_nCurrPageIndex+1, 2);
		
		return oResultList;
	}
	
	protected void setOnListItemClickListener(AbsListView absListView){
		absListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id)
			{
				// Clicks do nothing unless the list-type handler binds them; m_oListTypeHandler
				// must be set by then.
				if (m_oListTypeHandler.isBindItemClick())
				{
					//列表数据类型
				    int nListDataType = m_oListTypeHandler.getListDataType();
				    
					// ListView positions count header rows, and the parent's adapter takes them
					// into account, so this adapter, not m_oAdapter, is asked for the item.
					Adapter adapter = parent.getAdapter();
					Object oItem = adapter.getItem(position);
					
					// Data type 101 holds Channel items and 605 holds Document items; other types
					// ignore the click.
					if(nListDataType == 101){// 父频道.
						Channel oChannel = (Channel)oItem;
						openDocListPage(oChannel);
					} 
					else if (nListDataType == 605) 
					{
						Document doc = (Document)oItem;
						//打开文章详细页面.
						openDocDetailPage(doc);
					}

				}
			}
		});
	}
	
	private void openDocListPage(Channel oChannel)
	{
	
		Class pageClass = null;
		
		try {
			String sListType = oChannel.getType();
			// Type "0" is looked up as "-1".
			if(sListType.equals("0")){
				sListType = "-1";
			}
			
			pageClass = ListTypeHelper.getActivityClass(getActivity(), sListType);
		} catch (Exception e) {
			// A list type the app does not know has no page to open.
			e.printStackTrace();
			return;
		}
		
		Intent oIntent = new Intent();
		Bundle oBundle = new Bundle();
	
		// Only the channel id goes to the child page.
		oBundle.putInt("ChannelId", oChannel.getId());
		oIntent.setClass(getActivity(), pageClass);
		oIntent.putExtras(oBundle); 
		startActivityForResult(oIntent, 1);
		

	}

	public void openDocDetailPage(Document oDoc) {
		String sDocUrl = null;
		Intent oIntent = new Intent();
		Bundle oBundle = new Bundle();
		sDocUrl = oDoc.getUrl();
		
		// An empty url shows a toast and opens nothing.
		if (StringHelper.isEmpty(sDocUrl)) {
			Toast.makeText(getActivity()
					, "打开失败，文档链接为空。"
					,Toast.LENGTH_SHORT).show();

			return;
		} else {
			// Routing rules: .xml, .shtml and .shtm open DocumentDetailActivity. .html, .htm and
			// URLs whose last segment has no dot open DocWebViewActivity. Any other dotted last
			// segment is treated as a file and sent to FileDocActivity with its url.
			if (sDocUrl.startsWith("http://") || sDocUrl.startsWith("https://")) {

				// These pages get the showotherinfo flag.
				if(sDocUrl.endsWith(".xml") || 
					sDocUrl.endsWith(".shtml") ||
					sDocUrl.endsWith(".shtm")){
					oIntent.setClass(getActivity(), DocumentDetailActivity.class);
					oBundle.putBoolean("showotherinfo", true);
				} else {
					
					if (sDocUrl.startsWith("http://") || sDocUrl.startsWith("https://")){
						
						if (sDocUrl.endsWith(".html")||sDocUrl.endsWith(".htm")
								||!isFileUrl(sDocUrl)){
							Toast.makeText(getActivity(), "DocWebViewActivity", Toast.LENGTH_LONG).show();
							oIntent.setClass(getActivity(), DocWebViewActivity.class);
						}else{
							// Only the file page gets the url as its own extra.
							oIntent.setClass(getActivity(), FileDocActivity.class);
							oBundle.putString("url", sDocUrl);
							oIntent.putExtras(oBundle);
						}
						
					} else {						
						oIntent.setAction(Intent.ACTION_VIEW);
					    Uri url = Uri.parse(sDocUrl);
					    oIntent.setData(url);
					    startActivity(oIntent);
					    return;
					               
					}
				}
				
				/*---begin--- -- 添加可以查看历史记录的数据库--*/
				boolean isExist = false;//判断是否已经存在
				// The document is added to history only when no saved row has a docId equal to the
				// string form of its id.
				ArrayList<HashMap<String, Object>> histroyList = ArticleService.getAll(getActivity());
				for(int i = 0; i<histroyList.size();i++){
					HashMap<String, Object> tempMap = histroyList.get(i);
					String tempDocID =  (String) tempMap.get("docId");
					if((new StringBuilder().append(oDoc.getId()).toString()).equals(tempDocID)){
						isExist = true;
					}
				}
				
				if(!isExist){
					HashMap<String, Object> tempHashMap = new HashMap<String, Object>();
					tempHashMap.put("docId", oDoc.getId());
					tempHashMap.put("docTitle", oDoc.getTitle());
					// Saved date is formatted as yyyy-MM-dd.
					String time = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINESE).format(Calendar.getInstance().getTime());
					tempHashMap.put("saveDate", time);
					ArticleService.add(getActivity(), tempHashMap);
				}

				/*---end--- -- 添加可以查看历史记录的数据库--*/
				
				oDoc.setChannelId(new StringBuilder().append(m_nCurrChannelID).toString());
				// The document goes with the current channel id and channel name.
				oBundle.putSerializable("doc", oDoc);
				oBundle.putString("doc_channel_title", this.m_sCurrChnlName);
				oIntent.putExtras(oBundle); // 传递数据
				startActivity(oIntent);
			} else {
				
				Toast.makeText(getActivity()
						, "打开失败，文档链接不是http或https开头的。"
						,Toast.LENGTH_SHORT).show();				
			}		
		}		
	}
	
	/**
	 * 是否有效的文件url
	 * @param _url
	 * @return
	 */
	private boolean isFileUrl(String _url){
		boolean result = false;
		if(!StringHelper.isEmpty(_url)){
			_url = Uri.parse(_url).getPath(); // host and query hold no file name
			int index = _url.lastIndexOf("/");
			if(index != -1){
				String subStr = _url.substring(index);
				int lastIndex = subStr.indexOf(".");
				if(lastIndex >= 0){
					result = true;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * 创建自定义适配器.
	 */
	private void setAdapter(AbsListView _listView)
	{
		// A new adapter is built each time from the current m_oDataList, which setListHeader may
		// already have trimmed.
		m_oAdapter = new CommonAdapter(getActivity(), 
				m_oDataList , 
				m_sCurrChnlListType,
				m_nCurrChannelID);
		
		if(_listView instanceof CMyListView){
			((CMyListView)_listView).setAdapter((BaseAdapter)m_oAdapter);
		}else{
			_listView.setAdapter((BaseAdapter)m_oAdapter);
		}
	}
	
	private void setListFooterView()
	{
		// The footer appears only if the handler wants one and the first page was full: with first
		// page size 20, 17 remaining items plus 3 head images give 20, so it is added; the flag
		// keeps it from being added or removed twice.
		if(m_oListTypeHandler.isAddMoreViewInFoot()
				&& (m_oDataList.size()+mTopImages >= m_oListTypeHandler.getFirstPageSize())){
			if(!m_bFooterViewAdded){
				CMyLog.i("lb", "add bottom more");
				((CMyListView)m_oItemlist).addFooterView(m_oBottomMoreLayout);
				m_bFooterViewAdded = true;
			}
		} else {
			if(m_bFooterViewAdded){
				CMyLog.i("lb", "remove bottom more");
				((CMyListView)m_oItemlist).removeFooterView(m_oBottomMoreLayout);
				m_bFooterViewAdded = false;
			}
		}
	}
	
	protected void initBottomMoreLayout(){
		// The footer wraps more_layout, whose show_more_button loads the next page.
		m_oBottomMoreLayout = getActivity().getLayoutInflater().inflate(R.layout.bottom_more_layout, null);
		
		loadMoreView = getActivity().getLayoutInflater().inflate(R.layout.more_layout, null);
		listMoreBtn = (Button) loadMoreView.findViewById(R.id.show_more_button);
		listMoreBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				listMoreBtnOnClick(view);
			}
		});
		LinearLayout bottomMore = (LinearLayout)m_oBottomMoreLayout.findViewById(R.id.bottom_more);
		bottomMore.addView(loadMoreView);
		m_oBottomMoreLayout.setVisibility(View.VISIBLE);
		// AbsListView layout params are set because the layout is added as a list footer.
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
		m_oBottomMoreLayout.setLayoutParams(params);
	}
	
	/**
	 * 为listview添加头部布局
	 */
	private void setListHeader(){

		// The head data is {count of items used, head View}; the head is cleared and hidden first
		// and shown again only when the count is above zero.
		Object[] headData = m_oListTypeHandler.getTopHeadView(m_oDataList, getActivity(), m_nCurrChannelID, this);
		LinearLayout headView = (LinearLayout)m_oTopHeadLayout.findViewById(R.id.top_head);
		headView.removeAllViewsInLayout();
		m_oTopHeadLayout.setVisibility(View.GONE);
		if(headData != null && headData.length == 2 && (Integer)headData[0]>0){
			m_oTopHeadLayout.setVisibility(View.VISIBLE);
			headView.addView((View)headData[1]);
			int usedSize = (Integer)headData[0];
			mTopImages = usedSize;
			// Used items are removed from the front only if more remain: 3 used of 20 leaves 17;
			// with 3 or fewer items none are removed, though mTopImages is still set.
			if(m_oDataList.size() > usedSize){
				for(int i=0;i<usedSize;i++){
					m_oDataList.remove(0);
				}
			}
		}
	}
	
	/**
	 * 包含该视图的列表fragment（其根视图的tag），供主页页签中宫格单元格的点击使用
	 */
	public static ListBaseFragment of(View _view){
		// Walks up the parents until a view tagged with a fragment is found, so the view must sit
		// inside such a fragment's root view.
		while(!(_view.getTag() instanceof ListBaseFragment)){
			_view = (View)_view.getParent();
		}
		return (ListBaseFragment)_view.getTag();
	}
	
	/**
	 * Changes only when both dots exist: the old one gets lunb_ico2, the new one lunb_ico1, and
	 * the position is saved.
	 */
	public void changePointView(int currPosition){
		LinearLayout pointLinear = (LinearLayout) mBaseView.findViewById(R.id.gallery_point_linear);
		View view = pointLinear.getChildAt(m_nSwitcherPicPosition);
		View curView = pointLinear.getChildAt(currPosition);
		if(view != null && curView != null){
			ImageView iv = (ImageView) view;
			iv.setBackgroundResource(R.drawable.lunb_ico2);
			ImageView currIv = (ImageView) curView;
			currIv.setBackgroundResource(R.drawable.lunb_ico1);
			m_nSwitcherPicPosition = currPosition;
		}
	}
	
	/**
	 * 创建Views对象.
	 */
	protected void findViewsById(View _view)
	{
		// The header is added here, before any adapter is set on the list.
		m_oPullRefreshListView = (CMyRefreshListView)_view.findViewById(R.id.pulllistview);
		m_oItemlist = m_oPullRefreshListView.getListView();
		m_oPullRefreshListView.setRefreshView(R.layout.pull_to_refresh_header);
		
		// 在初始化时即添加顶部布局
		m_oTopHeadLayout = getActivity().getLayoutInflater().inflate(R.layout.top_head_layout, null);
		((CMyListView)m_oItemlist).addHeaderView(m_oTopHeadLayout,null,false);
		
		// The footer layout must exist before message 0 calls setListFooterView.
		initBottomMoreLayout();
		// "NEWSLIST" is the box id passed back to the refresh callbacks.
		m_oPullRefreshListView.setOnRefreshListener("NEWSLIST", this);
		
		// grid view
		m_oGridViewlist = (GridView)_view.findViewById(R.id.gridview);
		setOnListItemClickListener(m_oItemlist);
		setOnListItemClickListener(m_oGridViewlist);
		
		m_oItemlist.setOnScrollListener(new AbsListView.OnScrollListener(){

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) 
			{
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) 
			{
				// Any scroll of the list hides WCMMainActivity.list_content.
				WCMMainActivity.list_content.setVisibility(View.INVISIBLE);
			}
		});
		
		// The loading views are used by setData, listMoreBtnOnClick and the handler.
		loading_layout = (RelativeLayout)_view.findViewById(R.id.loading_layout);
		
		m_oGridViewLoading = (RelativeLayout)_view.findViewById(R.id.gridview_loading);
	}
	
	/**
	 * 准备刷新，相当于下拉完成以后，准备刷新. 
	 * 
	 * @param _sBoxId ： 消息盒子名称，目前为 NEWSLIST 新闻列表
	 */
	@Override
	public boolean onPrepareRefresh(String _sBoxId)
	{		
		// A refresh starts only when the network check passes; otherwise a toast is shown and
		// false returned.
		boolean ret = false;
				
		boolean blRet = Tool.checkNetWork(getActivity());
		if (blRet) {
			ret = true;
		} else {
			Toast.makeText(getActivity()
					, "网络连接错误"
					,Toast.LENGTH_SHORT).show();
		}
		
		return ret;
					
	}	
	
	
	/**
	 * @param _sBoxId
	 * @param _pullHeader
	 * @param _nLastPullDown
	 * @param _nPullDown
	 */
	@Override
	public void updateRefreshView(String _sBoxId, View _pullHeader, int _nLastPullDown,
			int _nPullDown) 
	{

			// Arrow, progress and text are reset before the state-specific settings below.
			TextView tipsTextview = (TextView)_pullHeader.findViewById(R.id.pull_to_refresh_text);
			View arrowImageView =_pullHeader.findViewById(R.id.pull_to_refresh_image);
			View progressBar = _pullHeader.findViewById(R.id.pull_to_refresh_progress);

			arrowImageView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.INVISIBLE);
			tipsTextview.setEnabled(true);
			
			arrowImageView.clearAnimation();
			
			// States: 0 can pull, 1 pulling, 2 release to refresh, 3 refreshing.
			switch (_nPullDown) {
			case 0:  //可以下拉
			{
				((ImageView)arrowImageView).setImageResource(R.drawable.goicon);
				tipsTextview.setText("下拉可以刷新");
				break;
			}
				
			case 1: //下拉刷新开始 
			{
				
				// The reverse arrow animation runs only when the pull moves back from state 2.
				if (_nLastPullDown == 2) {
					arrowImageView.startAnimation(m_oPullRefreshListView.m_oReverseAnimation);
				}
				
				tipsTextview.setText(R.string.pull_to_refresh_pull_label);
				tipsTextview.setEnabled(true);
				
				break;
			}
			
			case 2: //下拉刷新
			{
				arrowImageView.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.INVISIBLE);
				tipsTextview.setEnabled(false);
				arrowImageView.startAnimation(m_oPullRefreshListView.m_oAnimation);
				tipsTextview.setText(R.string.pull_to_refresh_release_label);
				break;
			}
			
			case 3: // 下拉完成
			{
				arrowImageView.setVisibility(View.INVISIBLE);
				progressBar.setVisibility(View.VISIBLE);
				tipsTextview.setText(R.string.pull_to_refresh_refreshing_label);
				
				break;
			}
			}
	}
	

	/**
	 * 下拉刷新时重新加载数据.
	 */
	@Override
	public void doRefresh(String _sBoxId) 
	{
		// A pull refresh reloads from page 0 in mode 2, so message 0 ends the refresh.
		setData(2);				
	}
	
	/**
	 * Fetches the first channel's icon if it is not cached, reads only its size, and sets the grid
	 * column width: a 400 px wide icon with screenwidth 320 gives 300, a 200 px one stays 200.
	 */
	private class DownLoadIcon4ChannelGridViewBigIcon implements Runnable
	{

		@Override
		public void run() 
		{
			Channel oChannel = null;
			if(m_oDataList != null && m_oDataList.size() > 0)
			{
				oChannel = (Channel)m_oDataList.get(0);
			}
			
			if(oChannel != null)
			{
				try {
					String	sIconPath = FilePathHelper.getLocalPath(oChannel.getIcon(), m_nCurrChannelID, getActivity());
					if(!FileHelper.fileExists(sIconPath)){
						HttpClient.post(oChannel.getIcon(), sIconPath);
					}
					if(FileHelper.fileExists(sIconPath))
					{
						BitmapFactory.Options	opts = new BitmapFactory.Options();
						opts.inJustDecodeBounds = true;
						
						BitmapFactory.decodeFile(sIconPath, opts);
						int iWidth = opts.outWidth;
						
						if(iWidth > screenwidth){
							iWidth = screenwidth - 20;
						}
						((ChannelGridViewBigIcon)m_oListTypeHandler).setColumnWidth(iWidth);
					}
				} catch (Exception e) {
					e.printStackTrace();

				}
			}
			
			// Sent even when there is no channel or the download fails, so the grid is still
			// shown.
			handler4IconDownload.sendEmptyMessage(0);
		}
		
	}
	
	/**
	 * Created when the fragment is constructed; it builds and shows the grid after the icon work.
	 */
	Handler	handler4IconDownload = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			m_oListTypeHandler.preparedView(getActivity(), m_oGridViewlist);
			//为View填充数据，添加adapter
			setAdapter(m_oGridViewlist);
			
			m_oPullRefreshListView.setVisibility(View.GONE);
			m_oGridViewlist.setVisibility(View.VISIBLE);

		}
		
	};	
	
	

}
