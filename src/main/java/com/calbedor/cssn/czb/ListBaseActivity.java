/*
 * Shows one channel's content as a pull-to-refresh list or a grid, under a bar of sub-channel
 * titles. onCreate reads the tab id from the intent and fetches the child channels on a worker
 * thread; message 4 builds the title bar, selects a title and passes it to channelNavClick.
 * channelNavClick either opens another activity or slides the bar and then calls setData, whose
 * worker thread loads data and posts message 0. On the main thread, message 0 picks list or grid
 * and sets the header, footer and adapter, while listMoreBtnOnClick appends later pages through
 * messages 1 to 3. Worker threads and the main thread share m_oListTypeHandler, m_oDataList,
 * m_nCurrPageIndex and the selected title with no locking.
 */
package com.calbedor.cssn.czb;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calbedor.cssn.adapter.CommonAdapter;
import com.calbedor.listtype.BaseListTypeHandler;
import com.calbedor.listtype.ChannelGridViewBigIcon;
import com.calbedor.listtype.ListTypeHelper;
import com.calbedor.listtype.OfficialweiboList;
import com.calbedor.persistent.Channel;
import com.calbedor.persistent.Document;
import com.calbedor.service.ChannelService;
import com.calbedor.util.AppConstants;
import com.calbedor.util.CMyLog;
import com.calbedor.util.FileHelper;
import com.calbedor.util.FilePathHelper;
import com.calbedor.util.HttpClient;
import com.calbedor.util.StringHelper;
import com.calbedor.util.Tool;
import com.calbedor.widget.CMyListView;
import com.calbedor.widget.CMyRefreshListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 列表
 * 
 */
public class ListBaseActivity extends Activity implements CMyRefreshListView.OnRefreshListener{
  
  // 当前栏目的信息
  protected int m_nCurrChannelID = 0;

  /**
   * List type of the current channel, taken from the chnl_type_tag of the selected title; it picks
   * the handler in ListTypeHelper and is passed to each new CommonAdapter.
   */
  protected String m_sCurrChnlListType = "";

  /**
   * Items of the current list, replaced by every message 0; setListHeader removes from its front
   * the items that the header shows.
   */
  protected List m_oDataList = null;

  /**
   * Created again by each setAdapter call; load-more casts it to CommonAdapter and to BaseAdapter,
   * so it must be the adapter built there.
   */
  protected Adapter m_oAdapter;

  /**
   * Inflated once and added as a non-selectable list header in findViewsById; setListHeader
   * rebuilds its contents on each list load.
   */
  protected View m_oTopHeadLayout = null;

  /**
   * Footer holding the load-more button; setListFooterView attaches or detaches it and records the
   * state in m_bFooterViewAdded.
   */
  protected View m_oBottomMoreLayout = null;

  // 列表View
  protected ListView m_oItemlist;

  /**
   * Pull-to-refresh wrapper; m_oItemlist is the list inside it, and the two are shown and hidden
   * together with the grid.
   */
  protected CMyRefreshListView m_oPullRefreshListView;

  /**
   * Shown instead of the list whenever the list type handler's showList() returns false.
   */
  protected GridView m_oGridViewlist;

  // 列表实现对象
  protected BaseListTypeHandler m_oListTypeHandler = null;

  protected RelativeLayout loading_layout;
  /**
   * True while m_oBottomMoreLayout is attached to m_oItemlist, so the footer is never added twice
   * or removed when it is absent.
   */
  protected boolean m_bFooterViewAdded;
  protected RelativeLayout m_oGridViewLoading; // 加载更多记录的loading界面
  
  /**
   * Main-thread handler from initHandler; worker threads post message codes 0 to 4 to it, so views
   * are changed only on the main thread.
   */
  protected Handler handler = null;
  
  /**
   * Index of the last loaded page: setData sets it to 0, or 100000 for the more tab, and each
   * non-empty load-more result adds one; load-more asks for index + 1.
   */
  private int m_nCurrPageIndex = 0; // 用于加载更多
  private boolean m_bShowPicTop = false;
  /**
   * setListHeader sets it, and the footer and load-more checks add it back to the list size
   * because those items were removed from m_oDataList.
   */
  private int mTopImages = 0; // 列表头部（大图）占用的文档数
  /**
   * Read from the "ChannelId" extra; child channels are fetched only when it is positive, and the
   * more tab carries it as its id tag.
   */
  protected int m_nCurrTabId = 0; // 一级接口id
  /**
   * Index of the dot that changePointView currently highlights.
   */
  protected int m_nSwitcherPicPosition = 0; // 大图新闻图片滚动的位置
  
  // 栏目导航
  private List m_oChildchnlsListData = new ArrayList();
  private FrameLayout m_oChannelNavLayout; // 栏目容器
  private HorizontalScrollView m_oChannelNavScrollView; // 导航栏可滑动layout
  private ImageView m_oChannelSlideBar; // 导航栏滑动条
  private LinearLayout m_oChannelNavTitleLayout; // 导航栏中各个栏目对应的标题
  /**
   * Built again by slideColumnBar on each navigation click; channelNavClick adds a listener to it
   * and starts it.
   */
  private TranslateAnimation slideColumnBarAnimation;
  private Interpolator mDecelerateInterpolater;
  /**
   * Selected navigation title; it stays disabled so it can't be tapped again, and its tags give
   * the channel id and list type.
   */
  private View clicked;
  /**
   * Screen width in pixels, 320 until display metrics are read; it sets the width of the
   * navigation titles and caps the grid icon width.
   */
  public int screenwidth = 320;
  public int m_nDataMode = 1; // 数据模式
  /**
   * Set by channelNavClick when the tapped title equals the fixed text of the more tab; it makes
   * setData request page 100000.
   */
  protected boolean isMoreNav = false; // 点击了更多栏目的tab

  /**
   * Created with the activity, so it handles messages on the main thread; it shows the grid once
   * the icon download has set the column width.
   */
  Handler handler4IconDownload = new Handler() {
    public void handleMessage(Message msg) {
      m_oListTypeHandler.preparedView(getApplicationContext(), m_oGridViewlist);
      setAdapter(m_oGridViewlist);
      m_oPullRefreshListView.setVisibility(View.GONE);
      m_oGridViewlist.setVisibility(View.VISIBLE);
    }
  };

  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    // The layout must be set before findViewsById looks up views. initCurrTabId must run before
    // updateContent, which tests the tab id, and initHandler must run before it because the fetch
    // thread posts to handler.
    this.setContentView(R.layout.tab_content_4_channel);
    
    // 查找控件对象,设置参数等
    findViewsById();
    
    // 获取当前一级接口的ID
    initCurrTabId();

    // Hander对象初始化
    initHandler();

    // 更新当前一级接口的栏目导航信息
    updateContent(); 
    
    // Runs only when a title is already selected at this point; the navigation bar is built later,
    // when message 4 reaches the handler after onCreate returns.
    if (clicked != null) {
      m_nCurrChannelID = Integer.parseInt(clicked.getTag(R.string.chnl_id_tag).toString());
      m_sCurrChnlListType = clicked.getTag(R.string.chnl_type_tag).toString();

      screenwidth = getApplicationContext().getResources().getDisplayMetrics().widthPixels;
      
      // 创建View,填充数据
      setData(1);
    }
    
    // 加入Activity管理
    ActivityManager.getInstance().addActivity(this);
   
  }

  /**
   * Runs Activity.onCreate alone, without the layout, views, handler or navigation that onCreate
   * here sets up.
   */
  protected void activityCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);   
  }

 
  /**
   * 获取当前一级接口的ID
   */
  private void initCurrTabId()
  {
    Intent oIntent = this.getIntent();
    // getExtras() must return a bundle, and Bundle.getInt gives 0 when "ChannelId" is absent, so
    // updateContent then fetches no child channels.
    m_nCurrTabId = oIntent.getExtras().getInt("ChannelId");
  }
  
  /**
   * 初始化Handler
   */
  protected void initHandler() {
    // Message codes: 0 list data with arg1 the data mode, 1 more items, 2 footer button text with
    // arg1 1 or 0, 3 end of a grid load, 4 child channels.
    handler = new Handler() {
      @SuppressWarnings("unchecked")
      @Override
      public void handleMessage(Message msg) {
        switch (msg.what) {
          case 0:// 列表数据显示
            m_oDataList = (List) msg.obj;
            if (m_oDataList != null) {

              // 检查数据是匹配当前的列表类型
              if (Tool.isDataMatchListType(m_oListTypeHandler, m_oDataList)) {
                loading_layout.setVisibility(View.GONE);
                // true means a list with header and footer; false means a grid.
                boolean bRefreshListView = m_oListTypeHandler.showList();
                m_bShowPicTop = false;

                if (bRefreshListView) {
                  // 列表类型
                  m_oListTypeHandler.preparedView(getApplicationContext(), m_oItemlist);
                  CMyLog.i("handler", "after preparedView");
                  // The header goes first: it removes the items it shows from m_oDataList and sets
                  // mTopImages. The footer test reads both values, and the adapter is then built
                  // from the shortened list.
                  setListHeader();
                  setListFooterView();
                  setAdapter(m_oItemlist);

                  m_oGridViewlist.setVisibility(View.GONE);
                  m_oPullRefreshListView.setVisibility(View.VISIBLE);
                  m_oItemlist.setVisibility(View.VISIBLE);

                  // Mode 2 is a pull refresh and mode 3 the follow-up load after mode 1; both end
                  // the refresh animation, and modes 1 to 3 reset the footer button text.
                  int dataMode = msg.arg1;
                  if (dataMode == 2 || dataMode == 3) {
                    m_oPullRefreshListView.refreshDone();
                    listMoreBtn.setText(R.string.get_more);
                  } else if (dataMode == 1) {
                    listMoreBtn.setText(R.string.get_more);
                  }
                } else {
                  // 宫格视图（gridview）
                  if (m_oListTypeHandler instanceof ChannelGridViewBigIcon) {
                    // 类似于专题首页这种宫型视图，需要先下载图标，因为图标长度需要比屏幕窄
                    new Thread(new DownLoadIcon4ChannelGridViewBigIcon()).start();
                  } else {
                    m_oListTypeHandler.preparedView(getApplicationContext(), m_oGridViewlist);
                    setAdapter(m_oGridViewlist);
                    m_oPullRefreshListView.setVisibility(View.GONE);
                    m_oGridViewlist.setVisibility(View.VISIBLE);
                  }
                }
                // 如果数据从本地取，就需要去取下个结果集进行加载
                if (msg.arg1 == 1) {
                  // A mode 1 load shows its data and then loads again with mode 3. A mode 3 result
                  // does not trigger another load, so the chain stops after one extra load.
                  setData(3);
                }
              }
            }
            break;
          case 1: // 加载更多显示
            List docList = (List) msg.obj;
            // The page index moves on only for a non-empty page, so an empty result asks for the
            // same next page again.
            int nDocListSize = docList.size();
            if (nDocListSize > 0) {
              m_nCurrPageIndex++;
            }
            for (int i = 0; i<docList.size(); i++) {
             Object doc = docList.get(i);
             ((CommonAdapter) m_oAdapter).addItem(doc);
            }
            ((BaseAdapter) m_oAdapter).notifyDataSetChanged();
            break;
          case 2:
            // The footer button sent by listMoreBtnOnClick; arg1 0 marks the end of the data and 1
            // restores the load-more text.
            Button btn = (Button) msg.obj;
            int flag = msg.arg1;

            switch (flag) {
              case 0:
                btn.setText(R.string.no_more_data);
                break;
              case 1:
                btn.setText(R.string.get_more);
                break;
              default:
            }
            break;
          case 3:
            // Ends a grid load; when nothing came back, the toast depends on whether the network
            // is up.
            m_oGridViewLoading.setVisibility(View.GONE);
            int flag2 = msg.arg1;
            switch (flag2) {
              case 0:
                if (Tool.checkNetWork(getApplicationContext())) {
                  Toast.makeText(getApplicationContext(), R.string.not_more_news, Toast.LENGTH_SHORT).show();
                } else {
                  Toast.makeText(getApplicationContext(), R.string.not_connect_error, Toast.LENGTH_SHORT).show();
                }
                break;

              default:
            }

            break;
          // 栏目导航
          case 4:
            List oChildChannels = (List) msg.obj;
            // A null list, as when the fetch threw, or an empty list only shows a toast and leaves
            // the navigation bar as it was.
            if (oChildChannels != null && oChildChannels.size() > 0) {
              m_oChildchnlsListData = oChildChannels;
              m_oChannelNavLayout.setVisibility(View.VISIBLE);
              setColumnList();
            } else {
              Toast.makeText(getApplicationContext(), R.string.child_doc_empty, Toast.LENGTH_SHORT).show();
            }

            break;
          default:
        }
      }
    };

  }
  @Override
  public void onRestart() {
    super.onRestart();
    if (m_oListTypeHandler != null) {
      m_oListTypeHandler.showList();
      if(clicked != null) {
        m_nCurrChannelID = Integer.parseInt(clicked.getTag(R.string.chnl_id_tag).toString());
        m_sCurrChnlListType = clicked.getTag(R.string.chnl_type_tag).toString();
      }

    }

  }

  @Override
  public void onResume() {
    super.onResume();
    // Acts only once a handler exists, which setData sets on its worker thread; an
    // OfficialweiboList channel then reloads on every resume.
    if (m_oListTypeHandler != null) {
      m_oListTypeHandler.showList();
      if (m_oListTypeHandler instanceof OfficialweiboList) {
        CMyLog.i("onResume", "check OfficialweiboList type");
        setData(1);
      }

    }
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  /**
   * Fetches the child channels off the main thread; on an exception the list stays null and
   * message 4 is still sent, so the handler shows its toast.
   */
  private void updateContent() {
    // 添加线程获取二级栏目
    if (m_nCurrTabId > 0)
    new Thread(new Runnable() {

      @Override
      public void run() {
        List oClomunNavArray = null;
        ChannelService oChannelService = new ChannelService(ListBaseActivity.this);
        try {
          oClomunNavArray = oChannelService.getChildren(m_nCurrTabId);
        } catch (Exception e) {
          e.printStackTrace();
        }

        Message oMsg = handler.obtainMessage(4);
        oMsg.obj = oClomunNavArray;
        handler.sendMessage(oMsg);
      }
    }).start();

  }

  /**
   * 初始化列表视图,填充数据
   * @param _nInit
   */
   protected void setData(final int _nInit) {
    // Pull is enabled and the refresh header is reset before every load, whatever the mode.
    m_oPullRefreshListView.forbidPull(false);
    m_oPullRefreshListView.reset();
    
    // Only a mode 1 load covers the list with the loading layer; refresh and follow-up loads keep
    // the current list visible.
    if (_nInit == 1) {
      loading_layout.setVisibility(View.VISIBLE);
      m_oItemlist.setVisibility(View.GONE);
    }
    final int nInitData = _nInit;
    new Thread(new Runnable() {
      @Override
      public void run() {
        List oDataList = null;
        // Every load, including a pull refresh, starts from the first page, except for the more
        // tab, which passes page index 100000.
        m_nCurrPageIndex = 0;
        if(isMoreNav) {
          m_nCurrPageIndex = 100000;
        }
        try {
          // The handler is rebuilt on every load from the current list type. If that throws, the
          // previous handler is used; with none, no list is loaded.
          m_oListTypeHandler = ListTypeHelper.getListItemHandler(ListBaseActivity.this, m_sCurrChnlListType);
        } catch (Exception e) {
          e.printStackTrace();
        }
        
        if (m_oListTypeHandler != null) {
          oDataList = m_oListTypeHandler.getDataList(m_nCurrChannelID, m_nCurrPageIndex, nInitData);
        }
          

        // 绑定数据并显示列表
        Message msg = handler.obtainMessage(101);
        msg.obj = oDataList;
        msg.what = 0;
        msg.arg1 = nInitData;
        handler.sendMessage(msg);
      }
    }).start();
    
  }

   /**
    * Load-more button inside the list footer; message 0 resets its text after each list load.
    */
   private Button  listMoreBtn;
   private View loadMoreView;
  /**
   * 加载更多内容
   * @param listMoreBtn
   */
  public void listMoreBtnOnClick(final View listMoreBtn) {
    Button showMoreBtn = null;

    if (listMoreBtn.getId() != R.id.show_more_button) {
      m_oGridViewLoading.setVisibility(View.VISIBLE);
    } else {
      showMoreBtn = (Button) listMoreBtn;
      showMoreBtn.setText(R.string.loading);
    }  

    final View clickedView = listMoreBtn;
    final Button footerBtn = showMoreBtn;
    new Thread(new Runnable() {
      private List loadDocData() {

        List docData = null;
        int nCurrSize = ((CommonAdapter)m_oAdapter).getRealCount();
        // The next page is fetched only while the adapter and the list header together hold at
        // least (index + 1) pages of items. With a page size of 20 and index 1, that needs 40
        // items; fewer means the last page was short, so nothing more is requested.
        if ((m_nCurrPageIndex + 1) * AppConstants.DOC_PAGE_SIZE <= nCurrSize + mTopImages) {
          // The handler is built here when none exists yet; if that throws, null is returned and
          // treated as no more data.
          if (m_oListTypeHandler == null) {
            try {
              m_oListTypeHandler = ListTypeHelper.getListItemHandler(ListBaseActivity.this, m_sCurrChnlListType);
            } catch (Exception e) {
              e.printStackTrace();
              return docData;
            }
          }
          // Load-more requests always use data mode 2.
          docData = m_oListTypeHandler.getDataList(m_nCurrChannelID, m_nCurrPageIndex + 1, 2);
        }
        return docData;
      }

      @Override
      public void run() {
        try {
          // The worker waits two seconds before fetching; an interrupt skips the fetch and posts
          // no message, so the button keeps its loading text.
          Thread.sleep(2000);
          List docData = loadDocData();
          // With data, message 1 appends it and a second message resets the button or hides the
          // grid loader; without data, the button shows no-more-data or a toast appears.
          if (docData != null && docData.size() > 0) {
            Message dataMsg = handler.obtainMessage(1);
            dataMsg.obj = docData;
            handler.sendMessage(dataMsg);

            if (footerBtn != null) {
              Message msg = handler.obtainMessage(2);
              msg.obj = footerBtn;
              msg.arg1 = 1;
              handler.sendMessage(msg);
            } else {
              Message msg = handler.obtainMessage(3);
              msg.obj = clickedView;
              msg.arg1 = 1;
              handler.sendMessage(msg);
            }

          } else {
            if (footerBtn != null) {
              Message msg = handler.obtainMessage(2);
              msg.obj = footerBtn;
              msg.arg1 = 0;
              handler.sendMessage(msg);
            } else {
              Message msg = handler.obtainMessage(3);
              msg.obj = clickedView;
              msg.arg1 = 0;
              handler.sendMessage(msg);
            }
          }
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
    }).start();
  }
  
  /**
   * 列表click事件监听器
   * 
   * @param _listView
   */
  protected void setOnListItemClickListener(AbsListView _listView) {
    // Taps are handled only when the handler binds item clicks: data type 101 opens a channel list
    // and 605 a document, and other types are ignored.
    _listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @SuppressWarnings("unused")
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (m_oListTypeHandler.isBindItemClick()) {
          int nListDataType = m_oListTypeHandler.getListDataType();
          // Items come from the parent's adapter, which for a list with a header view also counts
          // the header, so position maps to the right item.
          Object oListItem = parent.getAdapter().getItem(position);

          if (nListDataType == 101) {
            Channel _channel = (Channel) oListItem;
            openDocListPage(_channel);
          } else if (nListDataType == 605) {
            Document _doc = (Document) oListItem;
            openDocDetailPage(_doc);
          }

        }
      }
    });
  }

  /**
   * 打开列表页
   * 
   * @param _channel
   */
  private void openDocListPage(Channel _channel) {
    // Type "0" is looked up as "-1". If no activity class resolves, the method returns without
    // opening anything; otherwise the child activity starts with request code 1.
    Class oActivity = null;
    try {
      String sType = _channel.getType();
      if (sType.equals("0")) {
        sType = "-1";
      }
      oActivity = ListTypeHelper.getActivityClass(getApplicationContext(), sType);
    } catch (Exception e) {
      e.printStackTrace();
      return;
    }
    
    // 显示新闻列表界面
    Intent intent = new Intent();
    Bundle bundle = new Bundle();
    bundle.putInt("ChannelId", _channel.getId());
    intent.setClass(this, oActivity);
    intent.putExtras(bundle);
    startActivityForResult(intent, 1);
  }

  /**
   * 显示新闻内容
   * 
   * @param _doc
   */
  public void openDocDetailPage(Document _doc) {
    Intent intent = new Intent();
    Bundle bundle = new Bundle();
    String sDocUrl = _doc.getUrl();
    // 根据Url判断打开不同的Activity,1,网页 2,文件 3,泛内容
    if (StringHelper.isEmpty(sDocUrl)) {
      Toast.makeText(getApplicationContext(), R.string.open_error_doc_empty, Toast.LENGTH_SHORT).show();
    } else if (!sDocUrl.startsWith("http://") && !sDocUrl.startsWith("https://")) {
      Toast.makeText(getApplicationContext(), R.string.open_error_must_http_front, Toast.LENGTH_SHORT).show();
    } else {
      if (sDocUrl.endsWith(".xml")) {
        intent.setClass(this, DocumentDetailActivity.class);
        bundle.putBoolean("showotherinfo", true);
      } else if (!sDocUrl.startsWith("http://") && !sDocUrl.startsWith("https://")) {
        intent.setAction(Intent.ACTION_VIEW);
        Uri content_url = Uri.parse(sDocUrl);
        intent.setData(content_url);
        startActivity(intent);
        return;
      } else if (sDocUrl.endsWith(".html") || sDocUrl.endsWith(".htm") || !isFileUrl(sDocUrl)) {
        intent.setClass(this, DocWebViewActivity.class);
      } else {
        // 文件
        intent.setClass(this, FileDocActivity.class);
      }
      // The current channel id is stored on the document as a string before it is passed to the
      // detail activity.
      _doc.setChannelId(m_nCurrChannelID+"");
      bundle.putSerializable("doc", _doc);
      intent.putExtras(bundle);
      startActivity(intent);
    }
  }

  private boolean isFileUrl(String sUrl) {
    boolean bIsFile = false;
    if (!StringHelper.isEmpty(sUrl)) {
      // Only the path part of the URL is tested, without scheme, host or query.
      sUrl = Uri.parse(sUrl).getPath();
      int nIndex = sUrl.lastIndexOf("/");
      // The URL counts as a file when the last segment of its path contains a dot. "/files/a.pdf"
      // is a file and "/news/list" is not, nor is a URL with no path or a dot only in its query.
      if (nIndex != -1 && sUrl.substring(nIndex).indexOf(".") >= 0) {
        bIsFile = true;
      }
    }
    return bIsFile;
  }
  
  /***** 公用方法或模块 *****/
  /**
   * 设置适配器
   * 
   * @param _listView
   */
  private void setAdapter(AbsListView _listView) {

    // A new adapter is built from the current m_oDataList on every call, so later load-more items
    // go into the newest adapter.
    m_oAdapter = new CommonAdapter(this, m_oDataList, m_sCurrChnlListType, m_nCurrChannelID);

    if (_listView instanceof CMyListView) {
      ((CMyListView) _listView).setAdapter((BaseAdapter) m_oAdapter);
    } else {
      _listView.setAdapter((BaseAdapter) m_oAdapter);
    }

  }

  /**
   * 列表底部是否显示加载按钮布局
   */
  private void setListFooterView() {
    // The footer is shown when the handler wants one and the first page came back full. With a
    // first page of 20 and 3 items in the header, a 17-item list gives 17 + 3 >= 20, so the footer
    // is added.
    if (m_oListTypeHandler.isAddMoreViewInFoot() && m_oDataList.size() + mTopImages >= m_oListTypeHandler.getFirstPageSize()) {
      if (!m_bFooterViewAdded) { // 列表中不存在更多按钮的布局
        CMyLog.i("lb", "add bottom more");
        ((CMyListView) m_oItemlist).addFooterView(m_oBottomMoreLayout);
        m_bFooterViewAdded = true;
      }

    } else {
      if (m_bFooterViewAdded) { // 列表中存在更多按钮的布局
        CMyLog.i("lb", "remove bottom more");
        ((CMyListView) m_oItemlist).removeFooterView(m_oBottomMoreLayout);
        m_bFooterViewAdded = false;
      }
    }
  }

  /**
   * 初始化底部的加载按钮布局的控件
   */
  protected void initBottomMoreLayout() {
    // 初始化加载更多按钮
    m_oBottomMoreLayout = getLayoutInflater().inflate(R.layout.bottom_more_layout, null);

    // The button layout is inflated separately and nested inside the bottom_more container of the
    // footer.
    loadMoreView = getLayoutInflater().inflate(R.layout.more_layout, null);
    listMoreBtn = (Button) loadMoreView.findViewById(R.id.show_more_button);

    listMoreBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        listMoreBtnOnClick(v);
      }
    });

    LinearLayout bottomMore = (LinearLayout) m_oBottomMoreLayout.findViewById(R.id.bottom_more);

    bottomMore.addView(loadMoreView);
    m_oBottomMoreLayout.setVisibility(View.VISIBLE);
    // AbsListView.LayoutParams are set because the view is added to the list as a footer.
    AbsListView.LayoutParams thisParams = new AbsListView.LayoutParams( //
        AbsListView.LayoutParams.FILL_PARENT, //
        AbsListView.LayoutParams.WRAP_CONTENT);
    m_oBottomMoreLayout.setLayoutParams(thisParams);
  }

  /**
   * 列表头部布局的初始化（带大图带的布局）
   */
  private void setListHeader() {
    // The result is read as [Integer item count, View]; the header shows only when the array has
    // two entries and the count is above zero.
    Object[] oTopHeadViewInfo = m_oListTypeHandler.getTopHeadView(m_oDataList, this, m_nCurrChannelID, null);
    LinearLayout oHeadView = (LinearLayout) m_oTopHeadLayout.findViewById(R.id.top_head);
    oHeadView.removeAllViewsInLayout();
    m_oTopHeadLayout.setVisibility(View.GONE);
    // The header is cleared, hidden and its count reset on every call, so a list without header
    // items shows no header from an earlier load.
    mTopImages = 0;
    
    if (oTopHeadViewInfo != null && oTopHeadViewInfo.length == 2 && ((Integer) oTopHeadViewInfo[0]) > 0) {
      m_oTopHeadLayout.setVisibility(View.VISIBLE);
      oHeadView.addView((View) oTopHeadViewInfo[1]);
      
      int nUsedSize = ((Integer) oTopHeadViewInfo[0]);
      mTopImages = nUsedSize;
      // Items shown in the header are removed from the front only when the list has more of them.
      // Five items with three in the header leave two, while three items with three in the header
      // are all kept.
      if (m_oDataList.size() > nUsedSize) {
        for (int i = 0; i < nUsedSize; i++) {
          m_oDataList.remove(0);
        }
      }
      m_bShowPicTop = true;
    }
  }
  
  /**
   * 大图片切换时处理的点
   * 
   * @param currPosition
   */
  public void changePointView(int currPosition) {
    // The dot at the old position gets lunb_ico2 and the dot at the new one lunb_ico1; the
    // position is stored only when both dots exist.
    LinearLayout pointLinear = (LinearLayout) findViewById(R.id.gallery_point_linear);
    View view = pointLinear.getChildAt(m_nSwitcherPicPosition);
    View curView = pointLinear.getChildAt(currPosition);
    if (view != null && curView != null) {
      ImageView pointView = (ImageView) view;
      ImageView curPointView = (ImageView) curView;
      pointView.setBackgroundResource(R.drawable.lunb_ico2);
      curPointView.setBackgroundResource(R.drawable.lunb_ico1); // 修改原点背景
      m_nSwitcherPicPosition = currPosition;
    }

  }
  
  /***** 栏目导航栏 *****/

  @SuppressWarnings({
      "unchecked", "deprecation"
  })
  private void setColumnList() {
    // 清除原有的View
    m_oChannelNavTitleLayout.removeAllViews();
    // The selection is cleared, so the loop below selects the first title, or a later title with
    // the same id tag.
    clicked = null;
    if (m_oChildchnlsListData.size() == 0) {
      m_oChannelNavTitleLayout.setVisibility(View.GONE);
    } else {
      m_oChannelNavTitleLayout.setVisibility(View.VISIBLE);
    }

    // Each title gets a quarter of the scroll view's inner width. A 720 px screen with 20 px
    // padding on each side gives (720 - 40) / 4 = 170 px, and the slide bar gets the same width.
    screenwidth = getApplicationContext().getResources().getDisplayMetrics().widthPixels;

    // 单位宽度
    int width = (screenwidth - m_oChannelNavScrollView.getPaddingLeft() - m_oChannelNavScrollView.getPaddingRight())
        / 4;

    ((FrameLayout.LayoutParams) m_oChannelSlideBar.getLayoutParams()).width = width;

    int nTotalSize = m_oChildchnlsListData.size();
    // With more than four children, only CHANNEL_NAV_SHOW_NUM titles are added, followed by the
    // more tab.
    boolean bShowMore = nTotalSize>4;

    for (int i = 0; i <nTotalSize; i++) {
      // 当显示范围不足以显示所有栏目，只显示CHANNEL_NAV_SHOW_NUM个栏目
      if (bShowMore && i == AppConstants.CHANNEL_NAV_SHOW_NUM) {
        break;
      }
      // 新建textView
      TextView titleView = new TextView(this);

      // 新建Channel对象，为栏目对象赋值
      final Channel channel = (Channel) m_oChildchnlsListData.get(i);

      // 绑定文本
      titleView.setText(channel.getName());
      
      // 绑定该view相关数据
      titleView.setTag(R.string.chnl_id_tag, channel.getId());
      // channelNavClick and onRestart read the channel id and type back from these tags.
      titleView.setTag(R.string.chnl_type_tag, channel.getType());

      titleView.setSingleLine();
      titleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);

      // 添加点击事件监听器
      titleView.setOnClickListener(channelNavBtnclickListener);

      // 设置文字居中
      titleView.setGravity(Gravity.CENTER);

      titleView.setTextAppearance(this, R.style.column_item_style);

      // The view id is the slot index; slideColumnBar multiplies it by the unit width while titles
      // are not yet laid out.
      titleView.setId(i);

      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.FILL_PARENT);
      m_oChannelNavTitleLayout.addView(titleView, params);

      // 默认点击第一个栏目
      if (clicked == null && i == 0) {
        clicked = titleView;
      } else if (clicked != null && titleView.getTag(R.string.chnl_id_tag).equals(clicked.getTag(R.string.chnl_id_tag))) {
        clicked = titleView;
      }

    }
    if(bShowMore) {
      addMoreChannelNav(width);
    }
    if (clicked!=null) {
      // The selected title is disabled so it can't be tapped again; channelNavClick then loads it,
      // and with no titles it receives null and does nothing.
      clicked.setEnabled(false);
      clicked.setSelected(true);
    }
    channelNavClick(clicked);
  }
  
  /**
   * 添加更多栏目的tab
   * @param _width
   */
  private void addMoreChannelNav(int _width) {
    // Adds the more tab, using the tab id as its channel id and MORE_CHANNEL_NAV_TYPE as its type
    // and view id. Its text is the fixed string that channelNavClick compares with.
    TextView titleView = new TextView(this);
    titleView.setText("\ufffd\ufffd\ufffd\ufffd");
    
    // 绑定该view相关数据
    titleView.setTag(R.string.chnl_id_tag, m_nCurrTabId);
    titleView.setTag(R.string.chnl_type_tag, AppConstants.MORE_CHANNEL_NAV_TYPE);

    titleView.setSingleLine();
    titleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);

    // 添加点击事件监听器
    titleView.setOnClickListener(channelNavBtnclickListener);
    

    // 设置文字居中
    titleView.setGravity(Gravity.CENTER);

    titleView.setTextAppearance(this, R.style.column_item_style);

    titleView.setId(AppConstants.MORE_CHANNEL_NAV_TYPE);

    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(_width, LinearLayout.LayoutParams.FILL_PARENT);
    m_oChannelNavTitleLayout.addView(titleView, params);
  }

  /**
   * One shared listener sends every title tap, the more tab included, to channelNavClick.
   */
  private TextView.OnClickListener channelNavBtnclickListener =  new TextView.OnClickListener() {
    public void onClick(View v) {
      channelNavClick(v);
    
    }
  };
  
  /**
   * 用户点击栏目导航的某一项时，会触发操作
   * 
   * @param _titleView
   */
  private void channelNavClick(final View _titleView) {
    // 当对象不为空，且标签值不为空时
    if (_titleView != null && _titleView.getTag(R.string.chnl_id_tag) != null && !_titleView.getTag(R.string.chnl_id_tag).toString().equals("")) {

      // 获取用户点击的栏目信息
      m_nCurrChannelID = Integer.parseInt(_titleView.getTag(R.string.chnl_id_tag).toString());
      m_sCurrChnlListType = _titleView.getTag(R.string.chnl_type_tag).toString();
      
      String title = ((TextView) _titleView).getText().toString();
      // A tap on the more tab is recognised by its fixed title text.
      if ("\ufffd\ufffd\ufffd\ufffd".equals(title)) {
        isMoreNav = true;
      }else{
        isMoreNav = false;
      }

      // For these list types, another activity opens with the tapped channel, and the bar and
      // selected title stay as they were. isMoreNav is therefore taken from the title selected
      // before the tap.
      if (isActivity(m_sCurrChnlListType)) { // 重新打开一个栏目页面，当前的栏目
        
        // 获取用户点击前的选择的栏目信息
        String sTitle = ((TextView) clicked).getText().toString();
        if ("\ufffd\ufffd\ufffd\ufffd".equals(sTitle)) {
          isMoreNav = true;
        }else{
          isMoreNav = false;
        }
        
        startAcitivty();
      } else {
        // The animation is built first, and the list loads only when it ends, after the tapped
        // title is marked selected.
        slideColumnBar(_titleView);
        slideColumnBarAnimation.setAnimationListener(new Animation.AnimationListener() {
          @Override
          public void onAnimationStart(Animation animation) {}

          @Override
          public void onAnimationRepeat(Animation animation) {}

          @Override
          public void onAnimationEnd(Animation animation) {
            _titleView.setSelected(true);
            setData(1);
          }
        });
        
        m_oChannelSlideBar.startAnimation(slideColumnBarAnimation);
      }
    }

  }

  /**
   * True for list types "9", "10" and "12", which open their own activity.
   */
  private boolean isActivity(String _currListType){
    return "9".equals(_currListType) || "10".equals(_currListType) || "12".equals(_currListType)
    || "12".equals(_currListType);
  }
  
  /**
   * Starts the activity that ListTypeHelper gives for the current list type and passes the current
   * channel id as "ChannelId".
   */
  private void startAcitivty() {
    Class oActivity = null;
    try {
      oActivity = ListTypeHelper.getActivityClass(getApplicationContext(), m_sCurrChnlListType);
    } catch (Exception e) {
      e.printStackTrace();
    }
    Intent intent = new Intent();
    Bundle bundle = new Bundle();
    bundle.putInt("ChannelId", m_nCurrChannelID);
    intent.setClass(this, oActivity);
    intent.putExtras(bundle);
    startActivity(intent);
  }

  /**
   * 滑动栏目的滑动条
   * 
   * @param _titleView
   */
  private void slideColumnBar(final View _titleView) {
    // Moves the bar from the old title's left edge to the new one's. Before layout, when widths
    // are 0, the positions are view id times unit width, so a 170 px unit moves from id 0 to id 2
    // as 0 to 340 px.
    int id = 0;
    int columnBarOldX = 0;
    int columnBarNewX = 0;

    // 获取原先选中栏目的位置
    if (clicked == null) {
      id = 0;
      columnBarOldX = 0;
    } else {
      
      // 原先选中的栏目恢复可点击
      clicked.setEnabled(true);
      clicked.setSelected(false);
      id = clicked.getId();
      columnBarOldX = clicked.getLeft();
    }

    // 封装新的点击事件对象
    clicked = _titleView;

    // 禁止再次点击
    clicked.setEnabled(false);

    columnBarNewX = clicked.getLeft();

    if (clicked.getWidth() == 0) {
      columnBarNewX = (screenwidth - m_oChannelNavScrollView.getPaddingLeft() - m_oChannelNavScrollView
          .getPaddingRight()) / 4;
      columnBarOldX = columnBarNewX * id;
      columnBarNewX = columnBarNewX * clicked.getId();
    }
    slideColumnBarAnimation = new TranslateAnimation(columnBarOldX, columnBarNewX, 0.0F, 0.0F);
    slideColumnBarAnimation.setDuration(60L);
    slideColumnBarAnimation.setInterpolator(mDecelerateInterpolater);
    // fillAfter keeps the bar at its end position after the 60 ms animation.
    slideColumnBarAnimation.setFillAfter(true);

  }

  /**
   * 查找控件对象,设置参数等
   */
  protected void findViewsById() {    
    // 获取刷新控件ID
    m_oPullRefreshListView = (CMyRefreshListView) findViewById(R.id.pulllistview);
    // 获取列表控件ID
    m_oItemlist = m_oPullRefreshListView.getListView();
    // 设置刷新布局
    m_oPullRefreshListView.setRefreshView(R.layout.pull_to_refresh_header);
    // 初始化一级栏目层中顶部列表框
    m_oTopHeadLayout = getLayoutInflater().inflate(R.layout.top_head_layout, null);// 初始化HeadLayout
    // 将初始后的列表头部布局加入到列表框层中
    ((CMyListView) m_oItemlist).addHeaderView(m_oTopHeadLayout, null, false);
    // 初始化底部的加载按钮布局
    initBottomMoreLayout();
    // 设置CMyListView中的回调设置
    m_oPullRefreshListView.setOnRefreshListener("NEWSLIST", this);

    // 获取gridview控件ID
    m_oGridViewlist = (GridView) findViewById(R.id.gridview);

    // 设置CMyListView与gridview的点击事件
    setOnListItemClickListener(m_oItemlist);
    setOnListItemClickListener(m_oGridViewlist);

    // 获取二级栏目导航控件
    m_oChannelNavLayout = (FrameLayout) findViewById(R.id.column_navi);


    // 获取二级栏目导航控件
    m_oChannelNavScrollView = (HorizontalScrollView) findViewById(R.id.column_scrollview);
    m_oChannelSlideBar = (ImageView) findViewById(R.id.column_slide_bar);
    m_oChannelNavTitleLayout = (LinearLayout) findViewById(R.id.column_title_layout);
    mDecelerateInterpolater = AnimationUtils.loadInterpolator(this, android.R.anim.decelerate_interpolator);

    // 初始化加载层
    loading_layout = (RelativeLayout) findViewById(R.id.loading_layout);
    // 初始化gridView加载栏（底部）
    m_oGridViewLoading = (RelativeLayout) findViewById(R.id.gridview_loading);
    
    // getParent() must return a TabActivity or null, or the cast throws.
    TabActivity parentActivity =  (TabActivity)getParent();

  }
  
  /**
   * 判断是否联网,此方法由CMyRefreshListView调用
   */
  @Override
  public boolean onPrepareRefresh(String _sBoxId) {
    // Lets a pull refresh start only when the network is up; when it is down, a toast is shown and
    // false returned.
    boolean bAllow = false;
    if (!Tool.checkNetWork(this)) {
      Toast.makeText(this, "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u04f4\ufffd\ufffd\ufffd", Toast.LENGTH_SHORT).show();
    } else {
      bAllow = true;
    }
    return bAllow;
  }

  @Override
  public void updateRefreshView(String _sBoxId,View _pullHeader, int _nLastPullDown, int _nPullDown) {
    TextView oTipsTextview = (TextView) _pullHeader.findViewById(R.id.pull_to_refresh_text);
    View oArrowImageView = _pullHeader.findViewById(R.id.pull_to_refresh_image);
    View oProgressBar = _pullHeader.findViewById(R.id.pull_to_refresh_progress);

    oArrowImageView.setVisibility(View.VISIBLE);
    oProgressBar.setVisibility(View.INVISIBLE);
    oTipsTextview.setEnabled(true);
    oArrowImageView.clearAnimation();

    switch (_nPullDown) {
      case 0:
        ((ImageView) oArrowImageView).setImageResource(R.drawable.goicon);
        oTipsTextview.setText(R.string.pull_to_refresh_pull_label);
        break;
      case 1:
        // The arrow's reverse animation plays only when _nLastPullDown is 2.
        if (_nLastPullDown == 2) {
          oArrowImageView.startAnimation(m_oPullRefreshListView.m_oReverseAnimation);
        }
        oTipsTextview.setText(R.string.pull_to_refresh_pull_label);
        oTipsTextview.setEnabled(true);
        break;
      case 2:
        oArrowImageView.setVisibility(View.VISIBLE);
        oProgressBar.setVisibility(View.INVISIBLE);
        oTipsTextview.setEnabled(false);

        oArrowImageView.startAnimation(m_oPullRefreshListView.m_oAnimation);
        oTipsTextview.setText(R.string.pull_to_refresh_release_label);
        break;
      case 3:
        oArrowImageView.setVisibility(View.INVISIBLE);
        oProgressBar.setVisibility(View.VISIBLE);
        oTipsTextview.setText(R.string.pull_to_refresh_refreshing_label);
        break;
      default:
    }
  }

  /**
   * 刷新列表
   */
  @Override
  public void doRefresh(String _sBoxId) {
    // Mode 2 reloads the first page; message 0 then calls refreshDone to close the header.
    setData(2);
  }

  /**
   * override the system back
   */
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Only the first Back press is consumed by Tool.exit4KeyBack; repeats from a held key go to
    // the default handling.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
      Tool.exit4KeyBack(this);
      return true;
    } else {
      return super.onKeyDown(keyCode, event);
    }
  }

  
  /**
   * On a worker thread, fetches the first channel's icon when no local copy exists and reads only
   * its size. It sets the grid column width to the icon width, or to screenwidth - 20 when the
   * icon is wider: on a 720 px screen an 800 px icon gives 700 and a 600 px icon gives 600.
   */
  private class DownLoadIcon4ChannelGridViewBigIcon implements Runnable {
    @Override
    public void run() {
      Channel oChannel = null;

      if (m_oDataList != null && m_oDataList.size() > 0) {
        // The list must hold Channel items; this cast runs outside the try below.
        oChannel = (Channel) m_oDataList.get(0);
      }

      if (oChannel != null) {
        try {
          // The local path depends on the icon URL and the current channel id, so an icon is
          // downloaded once per path.
          String sIconPath = FilePathHelper.getLocalPath(oChannel.getIcon(), m_nCurrChannelID, ListBaseActivity.this);
          if (!FileHelper.fileExists(sIconPath)) {
            HttpClient.post(oChannel.getIcon(), sIconPath);
          }
          if (FileHelper.fileExists(sIconPath)) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // Options中的inJustDecodeBounds设置为true之后，BitmapFactory的decode方法就不会返回bitmap，但是会把图片的长、宽返回个options
            opts.inJustDecodeBounds = true;
            // 获取图片的长、宽
            BitmapFactory.decodeFile(sIconPath, opts);
            int columnWidth = opts.outWidth;
            if (columnWidth > screenwidth) {
              columnWidth = screenwidth - 20;
            }

            ((ChannelGridViewBigIcon) m_oListTypeHandler).setColumnWidth(columnWidth);
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      // Sent after the download attempt, also when there was no channel, no file or an exception
      // inside the try, so the grid still shows without a set width.
      handler4IconDownload.sendEmptyMessage(0);
    }
  }

}
