/*
 * Shows one document's detail page. onCreate reads a serialized Document from the intent extras. A
 * worker thread then resolves the channel title and fetches the content, and posts results back
 * through m_oHandler as integer message codes, so every view change runs on the main thread. Pages
 * ending in shtml or shtm load straight into the WebView. Responses carrying a "wpage" template
 * are written to a local HTML file and loaded. All others fill native views with title, text,
 * video, one image or an image gallery. A 3D flip swaps between the article and comment panes, and
 * previous/next, share, collect and swipe-to-close actions surround the page.
 */
package com.calbedor.cssn.czb;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.calbedor.cssn.adapter.CommentsAdapter;
import com.calbedor.cssn.adapter.ImageSwitcherAdapter;
import com.calbedor.cssn.asyncimage.AsyncImageLoader;
import com.calbedor.cssn.asyncimage.ImageCallback;
import com.calbedor.cssn.imagezoom.ImageViewZoomActivity;
import com.calbedor.cssn.manage.ServerConfigInfoHelper;
import com.calbedor.cssn.manage.SysSettingHelper;
import com.calbedor.oauth.OAuth2Util;
import com.calbedor.persistent.Appendix;
import com.calbedor.persistent.Channel;
import com.calbedor.persistent.Comment;
import com.calbedor.persistent.DetailDocument;
import com.calbedor.persistent.Document;
import com.calbedor.service.ChannelService;
import com.calbedor.service.CommentService;
import com.calbedor.service.DocumentService;
import com.calbedor.util.AppConstants;
import com.calbedor.util.CMyLog;
import com.calbedor.util.DatabaseHelper;
import com.calbedor.util.DensityUtil;
import com.calbedor.util.FileHelper;
import com.calbedor.util.FilePathHelper;
import com.calbedor.util.HttpClient;
import com.calbedor.util.JavaScriptInterfaceBase;
import com.calbedor.util.Rotate3dAnimation;
import com.calbedor.util.StringHelper;
import com.calbedor.util.TextViewUtil;
import com.calbedor.util.Tool;
import com.calbedor.view.MyScrollView;
import com.calbedor.widget.GuideGallery;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity listens for gestures itself so that the GestureDetector handed to MyScrollView can
 * route flings and taps back into onFling and onSingleTapUp; the suppression covers the WebView
 * bridge added in initWebView.
 */
@SuppressLint("JavascriptInterface")
public class DocumentDetailActivity extends BaseActivity implements GestureDetector.OnGestureListener
{

    private TextView mDocChannelTitle;
    private LinearLayout mHeaderLayout;
    private LinearLayout mOtherinfoLayout;
    private FrameLayout mBottomframelayout;
    private ImageView mRefresh;
    private ProgressBar mProgressbar;
    private ImageView mBackHome;
    private ImageView mRefreshActivity;
    private ImageView mGoBackBtn;
    private ImageView mNextBtn;
    private TextView mDocTitle;
    private TextView mReleaseTime;
    private TextView mSource;
    private ImageView mImage;
    private GuideGallery mImagesGallery;
    private RelativeLayout mImagesGalleryHolder;
    private TextView mDocContent;
    private ImageView mCollection;

    private InputMethodManager inputMethodManager;
    /**
     * Assembled in initCommentUrl from the cmturl server setting; it stays null if that lookup
     * throws, and it is passed with every comment-list request.
     */
    private String mCommentUrl;//评论url
    /**
     * Written only by locationListener; SaveCommentThread.getLocalInfo reads it to look up a city
     * name when none is stored in preferences.
     */
    private Location mLocation;// 定位位置
    private LocationManager locationManager;
    private String docTitle;
    private ImageView m_oShareButton;
    private RelativeLayout loadingLayout;

    private ListView m_oCommentsListView;
    private EditText m_oCommentsPageReplyEditText;

    private ImageButton m_oCommentsPageReplyImgButton;
    private LinearLayout m_oCommentsPageReply_img_layout;
    private LinearLayout m_oCommentsPageReply_edittext_layout;

    private LinearLayout m_oCommentContainer;
    private RelativeLayout m_oCommentsShareTab;
    private ViewGroup m_oContainer;
    private RelativeLayout m_oShow_original;
    private RelativeLayout m_oPlaybtnbg;

    private EditText m_oReplyEditText;
    private ImageButton m_oReplyImgButton;
    private LinearLayout m_oReply_img_layout;
    private LinearLayout m_oReply_edittext_layout;
    private String m_sChannelName;
    private RelativeLayout m_oShareTab;

    /**
     * Extensions isImage accepts; the comparison ignores case, so "PNG" and "Jpg" also count as
     * images.
     */
    private String[] m_oImageFileExt = { "gif", "png", "bmp", "jpeg", "jpg" };

    /**
     * One-based number of the last comment page merged into the list; the first load asks for this
     * page, the more button asks for the next one, and handler case 5 advances it only when that
     * page brought items.
     */
    private int mCommentCurrPageIndex = 1;
    private View m_oBottomMoreLayout = null;
    private Button listMoreBtn = null;
    private View loadMoreView = null;

    private ImageButton m_oReplyButton;
    private ImageButton m_oCommentsPageReplyButton;

    /**
     * Starts at 0 because handler case 7 marks the first dot as current; changePointView moves the
     * highlight from this index to the newly shown page.
     */
    protected int m_nSwitcherPicPosition = 0; // 便于取消原来被选中的点

    private AsyncImageLoader asyncImageLoader;

    /**
     * Becomes true after the first web-rendered load has configured the WebView and loaded the
     * local HTML file; later loads only rewrite the file and call reload.
     */
    private boolean bWebViewInited = false;

    // 获取传递的值
    private int m_nChannelId;
    /**
     * Id of the shown document, used to name the local HTML file, key the collections row and
     * address comments and previous/next lookups.
     */
    private int m_nDocId;
    private String m_sDocUrl;
    /**
     * True when the page was opened from a push; like a false showotherinfo it hides the bottom
     * bar and comments pane, and it also disables previous/next and swipe-to-close.
     */
    private boolean isPush;
    /**
     * False hides the header, release time, source line, bottom bar and comments pane in setData;
     * true enables previous/next buttons and the right-swipe close unless isPush is set.
     */
    private boolean m_bShowOtherInfo = false;
    /**
     * Guards the first comment fetch in the show-comments tab, so flipping back and forth does not
     * reload page one; the worker thread sets it after posting its result.
     */
    private boolean m_bHasLoadComments = false;
    /**
     * Tracks whether m_oBottomMoreLayout is currently attached to the comment list, so
     * setListFooterView adds or removes it at most once.
     */
    protected boolean m_bFooterViewAdded;

    private MyScrollView m_oContent;
    private WebView m_oWebView;
    private RelativeLayout m_oDetailPageComments;
    private LinearLayout m_oDetailPageOriginal;
    private TextView m_oAttachments;
    private RelativeLayout m_oShowCommentTab;

    // 用于显示无消息
    private TextView m_oNoInfo;

    private Handler m_oHandler;
    /**
     * Backing list of the comment adapter, replaced whole by handler case 0; setListFooterView
     * reads its size to decide whether a more button is needed.
     */
    private List m_oCommentDataList;
    private CommentsAdapter m_oCommentsAdapter;

    /**
     * Appendix list of the last web-rendered document, set in handData4WebView and read by the
     * JavaScript bridge to map a tapped image to a gallery position.
     */
    private List m_oAppendixs;

    private GestureDetector detector;

    private String sTitle;
    private String sAbstract;
    /**
     * Sent as the data parameter both when listing comments and when posting one.
     */
    private String sData;
    private String sPcUrl;

    /**
     * Read once in onCreate from DocumentService and then flipped by the collect button, which
     * chooses between the insert and delete branches from it.
     */
    private boolean isCollected;

    private Document document;

    private DatabaseHelper databaseHelper;
    /**
     * When true, previous/next walk SearchActivity.documents by index instead of asking
     * DocumentService for neighbours.
     */
    private boolean isFromSearch=false;
    /**
     * Position of this document in SearchActivity.documents; read from the extras only when
     * isFromSearch is set, and forwarded to the next instance by gotoTargetDocument.
     */
    private int index;

    /**
     * Keeps only the first fix: onLocationChanged stores it and unregisters the listener, so
     * mLocation never changes again for this activity.
     */
    private LocationListener locationListener = new LocationListener()
    {
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras)
        {
        }

        @Override
        public void onProviderEnabled(String provider)
        {
        }

        @Override
        public void onProviderDisabled(String provider)
        {
        }

        @Override
        public void onLocationChanged(Location location)
        {
            mLocation = location;
            // Removing updates inside the callback stops further fixes arriving, so the first
            // reported location is the one used for the commenter's city.
            locationManager.removeUpdates(locationListener);
        }
    };

    /**
     * Order matters here: isCollected must be known before findViewsById picks the collect icon,
     * the views must exist before the handler and setData touch them, and the handler must exist
     * before setData's worker thread posts to it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.doc_detail_layout);
        databaseHelper = new DatabaseHelper(DocumentDetailActivity.this);
        asyncImageLoader = new AsyncImageLoader(this);

        detector = new GestureDetector(this);

        // 获取传递的值
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();

        // The extras must carry a serialized Document under "doc"; every later field comes from
        // it, so a missing entry fails here.
        document = (Document) bundle.getSerializable("doc");
        String sChannelId = document.getChannelId();

        if (sChannelId != null)
        {
            // Channel ids arrive as strings; a non-numeric value throws from parseInt, and a null
            // value leaves the channel id at its default of 0.
            this.m_nChannelId = Integer.parseInt(sChannelId);
        }

        m_nDocId = document.getId();
        m_sDocUrl = document.getUrl();
        docTitle = document.getTitle();
        isPush = bundle.getBoolean("ispush");
        m_bShowOtherInfo = bundle.getBoolean("showotherinfo");
        isFromSearch=false;
        // The flag is read straight from the extras; the index is only meaningful for search
        // navigation, so it is read only in that case.
        isFromSearch = bundle.getBoolean("isFromSearch");
        if (isFromSearch) {
            index=bundle.getInt("index");
        }
        // Collection state is looked up by document id before the views are bound, so the collect
        // icon starts in the right state.
        isCollected = DocumentService.isInCollections(m_nDocId);
        findViewsById();

        // MyScrollView receives the detector so that flings over the article reach onFling and
        // taps reach onSingleTapUp.
        m_oContent.setGestureDetector(detector);

        initHandler();
        setData();
        setOnClickListener();
        initLocation();
        initCommentUrl();

        // 保存该activity
        ActivityManager.getInstance().addActivity(this);
    }

    /**
     * Decides whether the comment list needs a more footer from the size of the current data list.
     * With a page size of 10, a first page of 10 comments attaches the footer and a page of 7
     * removes it, since a short page means nothing more is expected; the flag keeps the footer
     * from being added twice.
     */
    private void setListFooterView()
    {
        if (m_oCommentDataList.size() >= AppConstants.COMMENT_PAGE_SIZE)
        {
            if (!m_bFooterViewAdded)
            {
                CMyLog.i("lb", "add bottom more");
                m_oCommentsListView.addFooterView(m_oBottomMoreLayout);
                m_bFooterViewAdded = true;
            }

        }
        else
        {
            if (m_bFooterViewAdded)
            {
                CMyLog.i("lb", "remove bottom more");
                m_oCommentsListView.removeFooterView(m_oBottomMoreLayout);
                m_bFooterViewAdded = false;
            }

        }
    }

    /**
     * Builds the footer once: more_layout holding the show-more button is nested inside
     * bottom_more_layout, and the outer view gets AbsListView layout params because it will live
     * as a ListView footer row.
     */
    private void initBottomMoreLayout()
    {
        m_oBottomMoreLayout = getLayoutInflater().inflate(R.layout.bottom_more_layout, null);
        loadMoreView = getLayoutInflater().inflate(R.layout.more_layout, null);
        listMoreBtn = (Button) loadMoreView.findViewById(R.id.show_more_button);
        listMoreBtn.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                listMoreBtnOnClick(v);
            }

        });
        LinearLayout bottomMore = (LinearLayout) m_oBottomMoreLayout.findViewById(R.id.bottom_more);
        bottomMore.addView(loadMoreView);

        m_oBottomMoreLayout.setVisibility(View.VISIBLE);
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT);
        m_oBottomMoreLayout.setLayoutParams(params);

    }

    /**
     * Handles the footer's show-more button. The button text switches to loading right away, then
     * a worker thread waits two seconds, fetches the next page and posts code 5 with the new
     * comments followed by code 6, whose arg1 tells the handler whether to offer more or say there
     * are none.
     */
    public void listMoreBtnOnClick(View v)
    {
        Button showMoreBtn = null;
        if (v.getId() == R.id.show_more_button)
        {
            Button tempBtn = (Button) v;
            tempBtn.setText(R.string.loading);
            showMoreBtn = tempBtn;
        }
        // A final copy of the button is needed so the anonymous thread can hand it back to the
        // handler for relabelling.
        final Button btn = showMoreBtn;
        new Thread(new Runnable()
        {
            private List loadCommentsData()
            {
                List oCommentList = null;
                int nCurrSize = m_oCommentsAdapter.getCount();

                // If the adapter holds fewer items than full pages so far, the last page was short
                // and no request is made. For example, on page 2 with a page size of 10 and 15
                // items, 20 exceeds 15, null is returned and the button reads no more comments.
                if (mCommentCurrPageIndex * AppConstants.COMMENT_PAGE_SIZE > nCurrSize)
                {
                    return null;
                }

                CommentService commentService = new CommentService();
                // Requests the page after the current one; the index itself is advanced only by
                // handler case 5 once items arrive, so a failed fetch can be retried for the same
                // page.
                oCommentList = commentService.getCommentList(m_nDocId, mCommentCurrPageIndex + 1,
                        AppConstants.COMMENT_PAGE_SIZE, sData, mCommentUrl);

                return oCommentList;
            }

            @Override
            public void run()
            {
                try
                {
                    // The fixed two-second pause runs on this worker thread, so the loading text
                    // stays visible meanwhile without blocking the UI.
                    Thread.sleep(2000);
                    List commentList = loadCommentsData();
                    if (commentList != null && commentList.size() > 0)
                    {
                        // The what code given to obtainMessage is replaced by 5 before sending, so
                        // the handler runs its append branch with this list.
                        Message message = m_oHandler.obtainMessage(102);
                        message.obj = commentList;
                        message.what = 5;
                        m_oHandler.sendMessage(message);

                        // Sent after the append message on the same handler, so the button is
                        // relabelled only after the new comments are in the adapter.
                        Message msg = m_oHandler.obtainMessage(6);
                        msg.obj = btn;
                        msg.arg1 = 1;
                        m_oHandler.sendMessage(msg);

                    }
                    else
                    {
                        Message msg = m_oHandler.obtainMessage(6);
                        msg.obj = btn;
                        msg.arg1 = 0;
                        m_oHandler.sendMessage(msg);
                    }

                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }

            }
        }).start();

    }

    /**
     * Builds the comment endpoint from the cmturl server setting: a slash is ensured at the end
     * and "comment" appended, so "host/api" and "host/api/" both become "host/api/comment". Any
     * exception is only printed and leaves mCommentUrl unset.
     */
    private void initCommentUrl()
    {
        try
        {
            String url = ServerConfigInfoHelper.getConfigInfo(this, "cmturl");
            url = StringHelper.setStrEndWith(url, "/");
            mCommentUrl = url + "comment";
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void initLocation()
    {
    }

    /**
     * Binds every view and sets the initial visibility of the gallery holder and collect icon.
     */
    private void findViewsById()
    {
        mDocChannelTitle = (TextView) findViewById(R.id.doc_channel_title);
        if (m_sChannelName != null)
        {
            mDocChannelTitle.setText(m_sChannelName);
        }
        mHeaderLayout = (LinearLayout) findViewById(R.id.doc_detail_bottom);
        mOtherinfoLayout = (LinearLayout) findViewById(R.id.otherinfo);
        mBottomframelayout = (FrameLayout) findViewById(R.id.bottom_framelayout);
        mRefresh = (ImageView) findViewById(R.id.refresh);
        mProgressbar = (ProgressBar) findViewById(R.id.top_progressbar);
        mBackHome = (ImageView) findViewById(R.id.back_home);
        mRefreshActivity = (ImageView) findViewById(R.id.refresh_activity);
        mGoBackBtn = (ImageView) findViewById(R.id.go_back_btn);
        mNextBtn = (ImageView) findViewById(R.id.next_btn);
        mDocTitle = (TextView) findViewById(R.id.doc_title);
        mReleaseTime = (TextView) findViewById(R.id.release_time);
        mSource = (TextView) findViewById(R.id.doc_source);
        mImage = (ImageView) findViewById(R.id.doc_at_img);
        mImagesGalleryHolder = (RelativeLayout) findViewById(R.id.doc_at_imgs);
        // The multi-image gallery stays hidden until handler case 7 reports that its first image
        // is ready.
        mImagesGalleryHolder.setVisibility(View.GONE);
        mImagesGallery = (GuideGallery) findViewById(R.id.image_wall_gallery);
        mDocContent = (TextView) findViewById(R.id.doc_content);
        m_oShareTab = (RelativeLayout) findViewById(R.id.share_tab);
        m_oReplyImgButton = (ImageButton) findViewById(R.id.reply_img_button);
        m_oReplyEditText = (EditText) findViewById(R.id.reply_edittext);
        m_oReply_img_layout = (LinearLayout) findViewById(R.id.bottom_buttonlayout);
        m_oReply_edittext_layout = (LinearLayout) findViewById(R.id.reply_edittext_layout);
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        m_oReplyButton = (ImageButton) findViewById(R.id.reply_button);
        m_oShowCommentTab = (RelativeLayout) findViewById(R.id.toogle_tab);
        m_oContainer = (ViewGroup) findViewById(R.id.container);

        m_oDetailPageOriginal = (LinearLayout) findViewById(R.id.detail_page_original);
        m_oDetailPageComments = (RelativeLayout) findViewById(R.id.detail_page_comments);
        // The comments pane reuses the same layout ids as the article pane for its share tab,
        // toggle tab and reply bar, so these lookups are scoped to m_oDetailPageComments to get
        // the comment pane's own copies.
        m_oCommentsShareTab = (RelativeLayout) m_oDetailPageComments.findViewById(R.id.share_tab);
        m_oCommentsShareTab.setVisibility(View.GONE);
        m_oShow_original = (RelativeLayout) m_oDetailPageComments.findViewById(R.id.toogle_tab);
        // The comment pane's toggle tab is relabelled so that it reads as the way back to the
        // original article.
        TextView textView = (TextView) m_oShow_original.findViewById(R.id.show_comment_title);
        textView.setText(R.string.original_tab_text);

        m_oCommentsPageReplyButton = (ImageButton) m_oDetailPageComments.findViewById(R.id.reply_button);
        m_oCommentsPageReplyImgButton = (ImageButton) m_oDetailPageComments.findViewById(R.id.reply_img_button);
        m_oCommentsPageReplyEditText = (EditText) m_oDetailPageComments.findViewById(R.id.reply_edittext);
        m_oCommentsPageReply_img_layout = (LinearLayout) m_oDetailPageComments.findViewById(R.id.bottom_buttonlayout);
        m_oCommentsPageReply_edittext_layout = (LinearLayout) m_oDetailPageComments
                .findViewById(R.id.reply_edittext_layout);

        m_oCommentsListView = (ListView) m_oDetailPageComments.findViewById(R.id.show_comments_list);
        m_oCommentContainer = (LinearLayout) m_oDetailPageComments.findViewById(R.id.comment_container);
        m_oContent = (MyScrollView) findViewById(R.id.content);

        loadingLayout = (RelativeLayout) findViewById(R.id.loading_layout);
        m_oNoInfo = (TextView) findViewById(R.id.no_info);
        m_oPlaybtnbg = (RelativeLayout) findViewById(R.id.playvideoBtnBg);
        initBottomMoreLayout();
        m_oAttachments = (TextView) findViewById(R.id.attachments);
        m_oWebView = (WebView) findViewById(R.id.webview);
        m_oShareButton = (ImageView) findViewById(R.id.share_btn);
        mCollection = (ImageView) findViewById(R.id.collection_btn);
        // Only the collected state changes the icon here; otherwise the layout's default image is
        // kept.
        if (isCollected == true) {
            // 已被收藏
            mCollection.setImageResource(R.drawable.collect_iv_yes);
        }

    }

    /**
     * Creates the handler that all worker threads post to. Codes: 0 first comment page, 1 document
     * loaded, 2 load failed, 3 channel title, 4 comment post result, 5 more comments, 6
     * more-button label, 7 gallery ready. Being created in onCreate, it runs on the main thread,
     * so every branch may touch views.
     */
    private void initHandler()
    {
        m_oHandler = new Handler()
        {
            @SuppressWarnings("unchecked")
            @Override
            public void handleMessage(Message msg)
            {
                switch (msg.what)
                {
                    case 0:
                        // The first page replaces the list and adapter outright; later pages go
                        // through case 5 and are appended to this adapter instead.
                        m_oCommentDataList = (List) msg.obj;
                        setListFooterView();
                        m_oCommentsAdapter = new CommentsAdapter(getApplicationContext(), m_oCommentDataList);
                        m_oCommentsListView.setAdapter(m_oCommentsAdapter);
                        m_oCommentsListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
                        {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                            {
                                // Tapping a comment moves focus to the container, which makes the
                                // comment reply field lose focus and fold back to its button row.
                                m_oCommentContainer.requestFocus();
                            }
                        });

                        break;
                    case 1:

                        // 请求成功，获取到文档的内容，传给主页面
                        DetailDocument dd = (DetailDocument) msg.obj;
                        // A "wpage" entry selects web rendering; setDocument always sets it for
                        // shtml and shtm pages, and a server response may carry it as an HTML
                        // template.
                        if (dd.getParams().get("wpage") != null)
                        {
                            handData4WebView(dd);
                            m_oWebView.setVisibility(View.VISIBLE);
                            loadingLayout.setVisibility(View.GONE);
                            m_oNoInfo.setVisibility(View.GONE);

                        }
                        else
                        {
                            handData(dd);
                            loadingLayout.setVisibility(View.GONE);
                            m_oContent.setVisibility(View.VISIBLE);
                            m_oNoInfo.setVisibility(View.GONE);
                        }

                        // Loading is over either way, so the top spinner gives way to the refresh
                        // icon again.
                        mRefresh.setVisibility(View.VISIBLE);
                        mProgressbar.setVisibility(View.GONE);
                        if (m_bShowOtherInfo && !isPush)
                        {
                            // In full mode without a push, the bottom bar hidden during the
                            // failure path is shown again.
                            mBottomframelayout.setVisibility(View.VISIBLE);

                            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

                            params.bottomMargin = DensityUtil.dip2px(getApplicationContext(), 50);
                        }

                        break;
                    case 2:

                        // 请求返回错误信息，传给主页面
                        loadingLayout.setVisibility(View.GONE);
                        // On failure the native content is hidden and the no-info text shown, and
                        // the bottom bar is removed too.
                        m_oContent.setVisibility(View.GONE);

                        m_oNoInfo.setVisibility(View.VISIBLE);

                        mRefresh.setVisibility(View.VISIBLE);
                        mProgressbar.setVisibility(View.GONE);
                        mBottomframelayout.setVisibility(View.GONE);
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

                        // With the bottom bar gone, the article pane's bottom margin is set to 0
                        // so it fills the frame.
                        params.bottomMargin = 0;
                        m_oDetailPageOriginal.setLayoutParams(params);

                        Toast.makeText(getApplicationContext(), "获取内容失败", Toast.LENGTH_SHORT).show();

                        break;
                    case 3:
                        mDocChannelTitle.setText((String) msg.obj);
                        break;

                    case 4:
                        String relt = (String) msg.obj;
                        // The server answers "1" for an accepted comment; any other text,
                        // including the network-error string SaveCommentThread substitutes on an
                        // exception, is appended to the failure message.
                        if ("1".equals(relt))
                        {
                            Toast.makeText(DocumentDetailActivity.this, "评论成功", Toast.LENGTH_SHORT).show();
                        }
                        else
                        {
                            Toast.makeText(DocumentDetailActivity.this, "评论失败:" + relt, Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case 5:
                        // 获取成功
                        List oCommentList = (List) msg.obj;

                        // The page index advances only when the page brought items, so the next
                        // more request asks for the following page.
                        if (oCommentList.size() > 0)
                        {
                            mCommentCurrPageIndex++;
                        }

                        for (int i = 0; i < oCommentList.size(); i++)
                        {
                            Object comment = oCommentList.get(i);
                            m_oCommentsAdapter.addItem(comment);
                        }
                        // The adapter is refreshed once after all items are added, rather than
                        // once per comment.
                        m_oCommentsAdapter.notifyDataSetChanged();
                        break;
                    case 6:
                        Button button = (Button) msg.obj;
                        // arg1 1 means comments arrived and more may follow; 0 means the fetch
                        // returned nothing, so the button says there are no more.
                        switch (msg.arg1)
                        {
                            case 0:
                                button.setText(R.string.no_more_comment);
                                break;
                            case 1:
                                button.setText(R.string.get_more);
                                break;
                        }
                        break;
                    case 7:
                        // Switches from single image or video to the gallery: the adapter gets up
                        // to five image appendixes, and the dot row is rebuilt with one dot per
                        // image and the first marked current.
                        List images = (List) msg.obj;
                        m_oPlaybtnbg.setVisibility(View.GONE);
                        mImage.setVisibility(View.GONE);
                        mImagesGalleryHolder.setVisibility(View.VISIBLE);
                        mImagesGallery.setAdapter(new MyImageSwitcherAdapter(images, DocumentDetailActivity.this,
                                m_nChannelId));
                        LinearLayout pointLinear = (LinearLayout) DocumentDetailActivity.this
                                .findViewById(R.id.gallery_point_linear);
                        // Old dots are removed first so repeated loads do not stack extra
                        // indicators.
                        pointLinear.removeAllViews();
                        int size = images.size();
                        for (int i = 0; i < size; i++)
                        {
                            ImageView pointView = new ImageView(DocumentDetailActivity.this);
                            if (i == 0)
                                pointView.setBackgroundResource(R.drawable.feature_point_cur);
                            else
                                pointView.setBackgroundResource(R.drawable.feature_point);
                            pointLinear.addView(pointView);
                        }
                        break;
                }
            }
        };
    }

    /**
     * Validates the document URL, adjusts the layout for reduced or push mode, then starts the
     * load on a worker thread. Only .xml, .shtml and .shtm URLs pass; anything else shows an
     * unsupported-format toast and closes the activity.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private void setData()
    {
        if (StringHelper.isEmpty(m_sDocUrl)
                || !(m_sDocUrl.endsWith(".xml") || m_sDocUrl.endsWith(".shtml") || m_sDocUrl.endsWith(".shtm")))
        {
            Toast.makeText(getApplicationContext(), "文档格式暂不支持", Toast.LENGTH_SHORT).show();
            finish();
            // finish only schedules the close, so the return is what keeps the rest of this method
            // from starting a load for an unsupported URL.
            return;
        }

        // In reduced mode the header, release time, source line, bottom bar and comments pane are
        // hidden, and the article pane's bottom margin is set to 0 so it fills the frame.
        if (!m_bShowOtherInfo)
        {
            mReleaseTime.setVisibility(View.GONE);
            mOtherinfoLayout.setVisibility(View.GONE);
            mHeaderLayout.setVisibility(View.GONE);
            mBottomframelayout.setVisibility(View.GONE);
            m_oDetailPageComments.setVisibility(View.GONE);

            // 动态改变布局
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);

            params.bottomMargin = 0;
            m_oDetailPageOriginal.setLayoutParams(params);
        }

        // A push shows the same article-only layout, regardless of showotherinfo.
        if (isPush)
        {
            mBottomframelayout.setVisibility(View.GONE);

            m_oDetailPageComments.setVisibility(View.GONE);

            // 动态改变布局
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);

            params.bottomMargin = 0;
            m_oDetailPageOriginal.setLayoutParams(params);

        }

        // The spinner replaces the refresh icon until handler case 1 or 2 reports the outcome.
        mRefresh.setVisibility(View.GONE);
        mProgressbar.setVisibility(View.VISIBLE);

        new Thread()
        {

            @Override
            public void run()
            {

                ChannelService chnlSv = new ChannelService(getApplicationContext());
                try
                {
                    // Looks up the channel name locally; if there is no channel or its name is
                    // empty, the app name from the server settings is used as the title instead.
                    Channel channel = chnlSv.findById(m_nChannelId);
                    String channelName = null;

                    if (channel != null)
                    {
                        channelName = channel.getName();
                    }

                    if (StringHelper.isEmpty(channelName))
                    {
                        channelName = ServerConfigInfoHelper.getConfigInfo(getApplicationContext(), "appname");
                    }
                    // Posting code 3 before fetching the document lets the title appear while the
                    // content is still loading.
                    Message msg = Message.obtain(m_oHandler);
                    msg.what = 3;
                    msg.obj = channelName;
                    m_oHandler.sendMessage(msg);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                // Called outside the try block, so the document still loads when the channel
                // lookup throws.
                setDocument(false);
            }

        }.start();

    }

    /**
     * Runs on a worker thread and always ends by posting code 1 or 2. Static web pages (URL ending
     * in shtml or shtm) skip the service entirely: a DetailDocument whose only parameter is wpage
     * holding the URL is posted, and case 1 routes it to the WebView. Other URLs go to
     * DocumentService, where _bRefresh true is what the refresh button passes.
     */
    private void setDocument(boolean _bRefresh)
    {
        if (m_sDocUrl.endsWith("shtml")||m_sDocUrl.endsWith("shtm"))
        {
            DetailDocument dd = new DetailDocument();
            Map params = new HashMap();
            params.put("wpage", m_sDocUrl);
            dd.setParams(params);
            Message msg = Message.obtain(m_oHandler);
            msg.what = 1;
            msg.obj = dd;
            m_oHandler.sendMessage(msg);
        }
        else
        {
            DocumentService docSv = new DocumentService(getApplicationContext());

            try
            {

                DetailDocument detailDoc = docSv.getDetailDocument(m_nChannelId, m_nDocId, m_sDocUrl, _bRefresh);

                // A null result and an exception are handled alike, as code 2, which shows the
                // no-info text and a failure toast.
                if (detailDoc == null)
                {

                    Message msg = Message.obtain(m_oHandler);
                    msg.what = 2;
                    m_oHandler.sendMessage(msg);
                }
                else
                {

                    Message msg = Message.obtain(m_oHandler);
                    msg.what = 1;
                    msg.obj = detailDoc;
                    m_oHandler.sendMessage(msg);
                }
            }
            catch (Exception e)
            {
                // 异常处理
                e.printStackTrace();

                Message msg = Message.obtain(m_oHandler);
                msg.what = 2;
                m_oHandler.sendMessage(msg);
            }

        }
    }

    private String getRootpath()
    {
        String sRootpath = FilePathHelper.getRootFilePath();
        String sFullRootpath = "file:///" + sRootpath;

        if (!FileHelper.fileExists(sRootpath + "/default.css") || !FileHelper.fileExists(sRootpath + "/default.js"))
        {
            sFullRootpath = "file:///android_asset";
        }

        CMyLog.i("DocumentDetail", "rootpath:" + sFullRootpath);
        return sFullRootpath;
    }

    private void handData4WebView(DetailDocument detailDoc)
    {
        if (m_sDocUrl.endsWith("shtml")||m_sDocUrl.endsWith("shtm"))
        {
            m_oWebView.loadUrl(m_sDocUrl);
        }
        else if (m_sDocUrl.endsWith("pdf")) 
        {
            m_oWebView.loadUrl(m_sDocUrl);
            
        }
        else
        {
            // Share fields are filled from this document before rendering so the share button has
            // a title and abstract.
            pre4Share(detailDoc);
            Map data = detailDoc.getParams();
            String sWpageValue = (String) data.get("wpage");

            if (!StringHelper.isEmpty(sWpageValue))
            {

                // Every {#rootpath} occurrence is replaced, pointing stylesheet and script
                // references at the downloaded or bundled copies.
                sWpageValue = sWpageValue.replace("{#rootpath}", getRootpath());

                ChannelService cs = new ChannelService(this);
                try
                {
                    String sChannelPath = cs.getLocalChannelPath(m_nChannelId);
                    String sHtmlPath = sChannelPath + File.separator + m_nDocId + ".html";
                    
                    // 将flash视频脚本替换为video标签
                    int position = sWpageValue.indexOf("var flashvars");
                    // Looks for the closing script tag that follows the flashvars declaration; the
                    // search starts at that declaration, so an earlier script block is not
                    // matched.
                    int position2 = sWpageValue.indexOf("</script>", position);
                    String htmlStr = null;
                    // Without a flashvars declaration the template is written unchanged.
                    if (position == -1){
                    	htmlStr = sWpageValue;
                    } else {
                    	System.out.println(position+"**111**");
                    	System.out.println(position2+"**222**");
                    	// The block to remove starts at the last <script before flashvars and ends
                    	// just past the first </script> after it, so the whole player script is
                    	// cut out.
                    	int start = sWpageValue.substring(0, position).lastIndexOf("<script");
                    	int end = sWpageValue.indexOf("</script>", position2)+"</script>".length();
                    	System.out.println(start+"**start**");
                    	System.out.println(end+"**end**");
                    	String videoOld = sWpageValue.substring(start, end);
                    	System.out.println(videoOld+"&&&&&&");
                    	String video = sWpageValue.substring(position, position2);
                		// The video source runs from just after "videoSource :" to the end of
                		// ".mp4" plus one more character. For videoSource : "v/a.mp4", the
                		// captured text is the space and quoted path with its closing quote, so
                		// the tag reads src= "v/a.mp4".
                		int position3 = video.indexOf("videoSource :")+"videoSource :".length();
                		int position4 = video.indexOf(".mp4", position3)+".mp4".length();
                		String videoUrl = video.substring(position3, position4+1);
                		String videoNew ="<video width=\"95%\" height=\"300\" controls=\"controls\" autoplay=\"autoplay\" src="+videoUrl+" ></video>"; 
                		System.out.println(video+"*********");
                    	String str1 = sWpageValue.substring(0, start);
                    	String str2 = sWpageValue.substring(end, sWpageValue.length());
                    	
                    	// The page is reassembled as the text before the script block, the new
                    	// video tag and the text after it.
                    	htmlStr = str1+videoNew+str2;
                    	System.out.println(htmlStr+"%%%%%%%%");
                    }
                    // The file is rewritten on every load, so reload in the else branch picks up
                    // fresh content from the same path.
                    FileHelper.writeFile(sHtmlPath, htmlStr, "utf-8");
                    // initWebView runs once; repeating it would add the JavaScript bridge and the
                    // clients again.
                    if (!bWebViewInited)
                    {
                    	System.out.println("sHtmlPath=="+sHtmlPath);
                        initWebView();

                        m_oWebView.loadUrl("file:///" + sHtmlPath);

                        bWebViewInited = true;
                    }
                    else
                    {

                        CMyLog.i("DocumentDetail", "webview.reload()");
                        m_oWebView.reload();

                    }

                    // The appendix list is kept for the JavaScript bridge before the background
                    // prefetch starts on a separate thread.
                    List<Appendix> appendixList = detailDoc.getAppendix();
                    m_oAppendixs = appendixList;
                    new Thread(new MyRunnable(appendixList)).start();

                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Configures the WebView once. It enables JavaScript and exposes MyJavaScriptObject to page
     * scripts as "imagestool". File URLs may be loaded, but scripts in them cannot reach other
     * file or web origins. Links to the listed attachment and media extensions are handed to other
     * apps instead of being opened in the page.
     */
    @SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled" })
    private void initWebView()
    {
        // Matching is case-sensitive, which is why both "jpg" and "JPG" appear.
        String[] exts = { "txt", "docx", "asf", "da_", "jsp", "rmvb", "xml", "JPG", "doc", "sep", "pptx", "fpr", "wps",
                "bmp", "rtf", "mpg", "gif", "xls", "wmv", "tif", "pdf", "htm", "jpg", "ppt", "zip", "jio", "swf",
                "avi", "exe", "rar", "xlsx", "flv", "dot" };
        final List<String> list = new ArrayList<String>();
        for (String ext : exts)
        {
            list.add(ext);
        }
        WebSettings webSettings = m_oWebView.getSettings();
        webSettings.setLightTouchEnabled(true);

        // 设置android 与 javascript交互
        webSettings.setJavaScriptEnabled(true);
        m_oWebView.addJavascriptInterface(new MyJavaScriptObject(), "imagestool");

        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setLoadWithOverviewMode(true);

        // Pages start at half scale; together with overview mode this makes wide templates fit the
        // screen, and zoom stays available without on-screen controls.
        m_oWebView.setInitialScale(50);
        m_oWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        m_oWebView.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // The extension is whatever follows the last dot anywhere in the URL. For
                // "files/report.pdf" it is "pdf", which is listed, so another app opens it; for
                // "host.com/page" it is "com/page", which matches nothing, so the WebView loads
                // it.
                int post = url.lastIndexOf(".");
                if (post == -1)
                {
                    return super.shouldOverrideUrlLoading(view, url);
                }
                else
                {
                    // A URL ending in a dot has no extension, so it falls through to default
                    // loading.
                    if (post + 1 >= url.length())
                    {
                        return super.shouldOverrideUrlLoading(view, url);

                    }
                    else
                    {
                        String ext = url.substring(post + 1);

                        if (ext == null || "".equals(ext))
                        {
                            return super.shouldOverrideUrlLoading(view, url);
                        }
                        else
                        {
                            // 附件类链接交给外部应用打开
                            if (list.contains(ext))
                            {
                                // ACTION_VIEW with the link lets the system pick an app for the
                                // attachment; returning true stops the WebView from also loading
                                // it.
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(url));
                                startActivity(intent);
                                return true;
                            }
                            return super.shouldOverrideUrlLoading(view, url);
                        }
                    }
                }
            }

        });
        m_oWebView.setWebChromeClient(new WebChromeClient());
    }

    /**
     * Copies title and PC URL for sharing. The abstract comes from docabstract, or else from the
     * trimmed dochtmlcon text cut to 100 characters: a 250-character body gives characters 0 to
     * 99, and a 60-character body is used whole. Markup in the body is not stripped.
     */
    private void pre4Share(DetailDocument detailDoc)
    {
        Map data = detailDoc.getParams();
        Object content = data.get("dochtmlcon");

        sTitle = detailDoc.getTitle();
        sPcUrl = detailDoc.getPCUrl();
        sAbstract = (String) data.get("docabstract");

        if (sAbstract == null && content != null)
        {
            String sContent = content.toString().trim();
            int length = sContent.length();
            if (length > 100)
            {
                sAbstract = sContent.substring(0, 100);
            }
            else
            {
                sAbstract = sContent;
            }
        }
    }

    /**
     * Opens the zoom viewer for one image, passing its URL and the channel id; an empty URL does
     * nothing.
     */
    private void doOnClick4Imag(String imageUrl)
    {
        if (!StringHelper.isEmpty(imageUrl))
        {
            Intent intent = new Intent();
            intent.setClass(this, ImageViewZoomActivity.class);

            Bundle bundle = new Bundle();
            bundle.putString("imageurl", imageUrl);
            bundle.putInt("channelid", m_nChannelId);

            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    /**
     * Renders a document natively. Title, body, release time and source fill their views.
     * Appendixes are sorted into the first video, images and type "10" attachments. A video takes
     * priority and uses the first image as its preview. Otherwise one image is shown inline and
     * several start the gallery download. Attachments are listed only when there is no video.
     */
    @SuppressWarnings("unchecked")
    private void handData(DetailDocument detailDoc)
    {

        pre4Share(detailDoc);

        Map data = detailDoc.getParams();
        String title = detailDoc.getTitle();
        Object rltime = data.get("crtime");
        Object source = data.get("docsourcename");
        Object content = data.get("dochtmlcon");

        if (title != null)
        {
            mDocTitle.setText(title.toString());
        }

        if (content != null)
        {
            // The body is HTML, so it is converted to styled text rather than shown raw.
            mDocContent.setText(Html.fromHtml(content.toString()));
        }

        if (rltime != null)
        {
            mReleaseTime.setText(rltime.toString());
            mReleaseTime.setVisibility(View.VISIBLE);
        }

        // 显示来源
        if (source != null)
        {
            mSource.setText(source.toString());
            // The source row is shown only when a source name exists; otherwise the whole row is
            // hidden.
            mOtherinfoLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            mOtherinfoLayout.setVisibility(View.GONE);
        }

        List<Appendix> appendixList = detailDoc.getAppendix();

        List imageAppendixes = new ArrayList();
        Appendix videoAppendix = null;
        List attachments = new ArrayList();

        for (int i = 0; i < appendixList.size(); i++)
        {
            Appendix appendix = appendixList.get(i);

            String sApdUrl = appendix.getURL();
            if (!StringHelper.isEmpty(sApdUrl))
            {
                // Only the first video is kept; a later video URL falls through to the image check
                // and then to the type "10" check.
                if (isVideo(sApdUrl) && videoAppendix == null)
                {
                    videoAppendix = appendix;
                }
                else if (isImage(sApdUrl))
                {
                    imageAppendixes.add(appendix);
                }
                else if (!StringHelper.isEmpty(appendix.getType()) && "10".equals(appendix.getType()))
                {
                    attachments.add(appendix);

                }
            }

        }

        System.out.println(videoAppendix + "videoAppendix");
        boolean bHasVideoFile = false;
        if (videoAppendix != null)
        {
            String videoUrl = videoAppendix.getURL();
            String imageUrl = null;
            if (imageAppendixes.size() > 0)
            {
                Appendix ap = (Appendix) imageAppendixes.get(0);
                imageUrl = ap.getURL();
            }

            // The video preview uses the first image appendix if there is one; bHasVideoFile then
            // suppresses the inline image, gallery and attachment list.
            if (videoUrl != null)
            {
                setVideo(imageUrl, videoUrl);
                bHasVideoFile = true;
            }
        }

        if (!bHasVideoFile)
        {
            if (imageAppendixes.size() == 1)
            {
                Appendix appendix = (Appendix) imageAppendixes.get(0);
                final String imageUrl = appendix.getURL();
                // All three media holders start hidden; setImageView makes mImage visible once a
                // bitmap exists.
                m_oPlaybtnbg.setVisibility(View.GONE);
                mImagesGalleryHolder.setVisibility(View.GONE);
                mImage.setVisibility(View.GONE);

                String sImageUrl = imageUrl;
                if (!StringHelper.isEmpty(sImageUrl))
                {
                    // loadBitmap returns a cached bitmap right away or null, in which case the
                    // callback delivers it later. The callback compares the URL with the view's
                    // tag so that a bitmap arriving for an older request is not applied.
                    Bitmap image = asyncImageLoader.loadBitmap(sImageUrl, m_nChannelId, mImage, new ImageCallback()
                    {
                        @Override
                        public void imageLoaded(Bitmap imageBitmap, View imageView, String imageUrl)
                        {
                            if (imageBitmap != null && imageUrl.equals(imageView.getTag().toString()))
                            {
                                setImageView((ImageView) imageView, imageBitmap);
                            }

                        }
                    });
                    if (image != null)
                    {
                        setImageView(mImage, image);
                    }
                }
                // Tapping the inline image opens the zoom viewer with the original URL, not a
                // resized variant.
                mImage.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        doOnClick4Imag(imageUrl);
                    }
                });

            }
            else if (imageAppendixes.size() > 1)
            {
                List images;
                // At most five images go to the gallery: eight image appendixes give the first
                // five.
                if (imageAppendixes.size() > 5)
                {
                    images = imageAppendixes.subList(0, 5);
                }
                else
                {
                    images = imageAppendixes;
                }

                String sImageUrl = ((Appendix) images.get(0)).getURL();
                // The "_300" variant of the first image is what gets downloaded before the gallery
                // is shown.
                sImageUrl = Tool.getSpecialImageUrl(sImageUrl, "_300");

                // The variant URL is checked again, so the gallery is started only when it still
                // has an image extension.
                if (isImage(sImageUrl))
                {
                    String localPath = FilePathHelper.getLocalPath(sImageUrl, m_nChannelId, this);
                    // The gallery appears only after this thread posts code 7, so the first page
                    // has a local file to show.
                    new DownloadImage(sImageUrl, localPath, images).start();
                }
            }

            if (attachments.size() > 0)
            {
                // Attachments become clickable spans; LinkMovementMethod is what makes the links
                // in the text view respond to taps.
                m_oAttachments.setText(TextViewUtil.getSpannaleStringBuilder(attachments));
                m_oAttachments.setVisibility(View.VISIBLE);
                m_oAttachments.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }

    }

    /**
     * Sizes an image to the screen width minus 20 dp and keeps its aspect ratio with integer
     * arithmetic. On a 1080-pixel screen where 20 dp is 60 pixels, the view is 1020 wide, and an
     * 800 by 600 bitmap gets a height of 600*1020/800 = 765. The bitmap is scaled to that size and
     * the view made visible.
     */
    private void setImageView(ImageView imageView, Bitmap bitmap)
    {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        int viewMarginRight = DensityUtil.dip2px(this, 20);
        int viewWidth = dm.widthPixels - viewMarginRight;

        int imageH = bitmap.getHeight();
        int imageW = bitmap.getWidth();

        int viewHeight = (imageH * viewWidth) / imageW;
        ViewGroup.LayoutParams params = mImage.getLayoutParams();

        params.width = viewWidth;
        params.height = viewHeight;
        imageView.setLayoutParams(params);
        imageView.setScaleType(ImageView.ScaleType.FIT_START);
        imageView.setImageBitmap(Tool.getScaleBitmap(bitmap, viewWidth, viewHeight));

        imageView.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the video block in place of the image views. A placeholder appears first, then the
     * "_300" preview variant is loaded asynchronously, and the play button opens
     * VideoPlayActivity.
     */
    private void setVideo(String _imageUrl, final String _videoUrl)
    {
        final ImageView videoPreview = (ImageView) findViewById(R.id.videopreview);
        final ImageButton playbtn = (ImageButton) findViewById(R.id.playvideoBtn);
        m_oPlaybtnbg.setVisibility(View.VISIBLE);
        mImage.setVisibility(View.GONE);
        mImagesGalleryHolder.setVisibility(View.GONE);

        videoPreview.setImageResource(R.drawable.piclist_default);

        String sImageUrl = Tool.getSpecialImageUrl(_imageUrl, "_300");
        if (!StringHelper.isEmpty(sImageUrl))
        {
            // A cached preview is set at once; otherwise MyImageCallback is left to apply it when
            // loading finishes.
            Bitmap image = asyncImageLoader.loadBitmap(sImageUrl, m_nChannelId, videoPreview,
                    new com.calbedor.cssn.asyncimage.MyImageCallback());
            if (image != null)
            {
                videoPreview.setImageBitmap(image);
            }

        }

        playbtn.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                String sUrl = _videoUrl;
                boolean bLocal = false;
                String localUrl = FilePathHelper.getLocalPath(_videoUrl, m_nChannelId, getApplicationContext());

                // A downloaded copy is preferred, and the local flag tells the player which kind
                // of source it received.
                if (FileHelper.fileExists(localUrl))
                {
                    sUrl = localUrl;
                    bLocal = true;
                }

                // Playback is refused only when there is no local copy and the app is in offline
                // mode or has no network; a local file plays even offline.
                if (!FileHelper.fileExists(localUrl)
                        && (SysSettingHelper.isOffline(getApplicationContext()) || !Tool
                                .checkNetWork(getApplicationContext())))
                {
                    Toast.makeText(getApplicationContext(), "应用处于离线模式，或者网络不可用。", Toast.LENGTH_SHORT).show();
                }
                else
                {

                    Intent i = new Intent();
                    i.setClass(DocumentDetailActivity.this, VideoPlayActivity.class);
                    i.putExtra("url", sUrl);
                    i.putExtra("local", bLocal);
                    startActivity(i);
                }
            }
        });
    }

    /**
     * Takes everything from the last dot, dot included, and compares it without case, so
     * "clip.MP4" and "clip.3gp" are videos and "clip.mov" is not.
     */
    private boolean isVideo(String _url)
    {
        boolean result = false;
        if (!StringHelper.isEmpty(_url))
        {
            int start = _url.lastIndexOf(".");
            String end = _url.substring(start);

            if (end.equalsIgnoreCase(".mp4") || end.equalsIgnoreCase(".3gp"))
            {
                result = true;
            }
        }
        return result;
    }

    /**
     * Uses FileHelper's extension extraction and accepts it if it matches any entry of
     * m_oImageFileExt regardless of case; an empty URL is never an image.
     */
    private boolean isImage(String _url)
    {
        boolean result = false;
        if (!StringHelper.isEmpty(_url))
        {
            String sExt = FileHelper.extractFileExt(_url);

            for (int i = 0; i < m_oImageFileExt.length; i++)
            {
                if (sExt.equalsIgnoreCase(m_oImageFileExt[i]))
                {
                    result = true;
                    break;
                }

            }
        }
        return result;
    }

    /**
     * Prefetches appendix files that are not yet stored locally, using a pool of three download
     * threads.
     */
    private class MyRunnable implements Runnable
    {
        private List mAppendixes;

        @Override
        public void run()
        {
            if (mAppendixes == null || mAppendixes.size() == 0)
            {
                return;
            }
            else
            {

                Random random = new Random();
                ExecutorService pool = Executors.newFixedThreadPool(3);

                // The wait grows by a random 0 to 999 milliseconds for each queued download on top
                // of 500. With two missing files drawing 300 and 700, it reaches 1500; the thread
                // sleeps that long, then waits up to the same again for the pool to finish.
                int waitTime = 500;

                int len = mAppendixes.size();
                for (int i = 0; i < len; i++)
                {
                    Appendix apd = (Appendix) mAppendixes.get(i);
                    final String sUrl = apd.getURL();
                    final String sLocalPath = FilePathHelper.getLocalPath(sUrl, m_nChannelId, DocumentDetailActivity.this);

                    // Files already on disk are skipped, so reopening a document downloads only
                    // what is missing.
                    if (!FileHelper.fileExists(sLocalPath))
                    {
                        int time = random.nextInt(1000);
                        waitTime = waitTime + time;
                        pool.execute(new Runnable()
                        {

                            @Override
                            public void run()
                            {
                                try
                                {
                                    HttpClient.post(sUrl, sLocalPath);
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }

                            }

                        });

                    }

                }

                try
                {
                    Thread.sleep(waitTime);
                    // shutdown only stops new submissions; downloads still running when
                    // awaitTermination times out are not cancelled.
                    pool.shutdown();
                    pool.awaitTermination(waitTime, TimeUnit.MILLISECONDS);
                }
                catch (InterruptedException e)
                {
                }

            }

        }

        public MyRunnable(List _appendixes)
        {
            mAppendixes = _appendixes;
        }
    }

    /**
     * Bridge that page scripts reach as imagestool; showimages receives the file name of a tapped
     * image and opens either the zoom viewer or the gallery at that image.
     */
    public class MyJavaScriptObject extends JavaScriptInterfaceBase
    {
        @JavascriptInterface
        public void showimages(String _imageFileName)
        {
            // Nothing happens when the document has no appendixes.
            if (m_oAppendixs == null || m_oAppendixs.size() == 0)
            {
                return;
            }
            if (m_oAppendixs.size() == 1)
            {
                // With a single appendix, the name passed from the page goes straight to the zoom
                // viewer.
                doOnClick4Imag(_imageFileName);
                return;
            }

            int index = 0;
            int nImage = 0;
            int len = m_oAppendixs.size();
            // The position is the count of type "20" appendixes that come before the first URL
            // ending in the tapped name. For [a.jpg type 20, f.doc type 10, b.jpg type 20],
            // tapping b.jpg gives 1; an unmatched name keeps position 0.
            for (int i = 0; i < len; i++)
            {
                Appendix apd = (Appendix) m_oAppendixs.get(i);
                String _url = apd.getURL();

                if (!StringHelper.isEmpty(_url) && _url.endsWith(_imageFileName))
                {
                    index = nImage;
                    break;
                }
                // 图集只列出图片(type "20")，位置只数图片
                if ("20".equals(apd.getType()) && !StringHelper.isEmpty(_url))
                {
                    nImage++;
                }
            }

            doOnClick4ImageSwitcher(index);

        }
    }

    /**
     * Maps a URL to a file named after it in the channel folder. The file is downloaded first when
     * it is missing, the app is online and the network works. The Uri of that path is returned
     * even when no download happened; an empty URL gives null.
     */
    public Uri getUri(String _url) throws Exception
    {
        if (StringHelper.isEmpty(_url))
        {
            return null;
        }
        else
        {
            ChannelService chnlSv = new ChannelService(getApplicationContext());
            String sFileName = FileHelper.extractFileName(_url);
            String sChannelPath = chnlSv.getLocalChannelPath(m_nChannelId);
            String sLocalIconPath = sChannelPath + File.separator + sFileName;

            // 本地不存在获取最新的
            if (!FileHelper.fileExists(sLocalIconPath) && !SysSettingHelper.isOffline(getApplicationContext())
                    && Tool.checkNetWork(getApplicationContext()))
            {
                HttpClient.post(_url, sLocalIconPath);
            }
            return Uri.parse(sLocalIconPath);
        }
    }

    /**
     * Finds the previous document and opens it, or shows a first-document toast.
     */
    private void gotoPreDoc()
    {
        Document document = null;
        if (isFromSearch) {
            // Search navigation steps the index back; from index 0 it becomes -1, is reset to 0
            // and leaves document null, so the toast appears.
            index--;
            if (index >= 0) {
                document = SearchActivity.documents.get(index);
            } else {
                index = 0;
            }
            Log.i("index", "  "+index);

        } else {
            DocumentService documentService = new DocumentService(getApplicationContext());
            try
            {
                // If the service returns null, the setChannelId call throws, the catch leaves
                // document null, and the same toast is shown.
                document = documentService.getPreDoc(m_nDocId,m_nChannelId);
                document.setChannelId(String.valueOf(m_nChannelId));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        if (document == null)
        {
            Toast.makeText(getApplicationContext(), "当前已经是第一篇文档", Toast.LENGTH_SHORT).show();
        }
        else
        {
            gotoTargetDocument(document);
        }



    }

    /**
     * Mirror of gotoPreDoc: in search mode the index moves forward, and stepping past the end
     * resets it to the last position with no document, so the last-document toast appears.
     */
    private void gotoNextDoc()
    {
        Document document = null;
        if (isFromSearch) {
            index++;
            if (index < SearchActivity.documents.size()) {
                document = SearchActivity.documents.get(index);
                Log.i("index", "  "+index);
            } else {
                index = SearchActivity.documents.size()-1;
            }
        } else {
            DocumentService documentService = new DocumentService(getApplicationContext());
            try
            {
                document = documentService.getNextDoc(m_nDocId, m_nChannelId);
                document.setChannelId(String.valueOf(m_nChannelId));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        if (document == null)
        {
            Toast.makeText(getApplicationContext(), "当前已经是最后一篇文档", Toast.LENGTH_SHORT).show();
        }
        else
        {
            gotoTargetDocument(document);
        }
    }


    /**
     * Opens the ShareSDK one-key share panel with the given title; the shared text is the title
     * and address on separate lines.
     */
    private void showShare(String title, String content, String address)
    {
        ShareSDK.initSDK(this);
        OnekeyShare oks = new OnekeyShare();

        oks.setTitle(title);
        
        // 分享文本：标题加链接
         oks.setText(title + "\n" + address);
       
        // 启动分享GUI
        oks.show(this);
    }

    private void setOnClickListener()
    {

        // Reloads the document with refresh off. An offline state only produces a toast; the
        // reload still starts, and setDocument then reports code 1 or 2.
        mRefreshActivity.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                if (SysSettingHelper.isOffline(getApplicationContext())
                        || !Tool.checkNetWork(getApplicationContext()))
                {
                    Toast.makeText(getApplicationContext(), "网络连接错误", Toast.LENGTH_SHORT).show();
                }

                // The WebView is hidden while loading; handler case 1 shows it again only for
                // web-rendered documents.
                m_oWebView.setVisibility(View.GONE);
                mProgressbar.setVisibility(View.VISIBLE);
                loadingLayout.setVisibility(View.VISIBLE);
                new Thread(new Runnable()

                {

                    @Override
                    public void run()
                    {
                        setDocument(false);
                    }

                }).start();

            }
        });

        mBackHome.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // Result 1 is what this page hands back, both here and in onBackPressed.
                setResult(1);
                finish();
            }
        });

        mGoBackBtn.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // Previous and next work only in full mode and never for push documents; otherwise
                // the buttons do nothing.
                if (m_bShowOtherInfo && !isPush)
                {
                    gotoPreDoc();
                }

            }
        });

        mNextBtn.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                if (m_bShowOtherInfo && !isPush)
                {
                    gotoNextDoc();
                }

            }
        });
        m_oShareButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Without a PC URL the document's own URL is shared, with the original title.
                if (sPcUrl == null) {
                    showShare(docTitle, sAbstract, m_sDocUrl);
                    return;
                }
                // Otherwise the share address is the document URL's folder plus the PC URL, with a
                // leading dot dropped. For folder ".../c/t/doc.xml" and PC URL "./a.html", the
                // result is ".../c/t" + "/a.html".
                int post = m_sDocUrl.lastIndexOf("/");
                String shareAddress = null;
                if (post != -1) {
                    shareAddress = m_sDocUrl.substring(0, post);
                }
                if (sPcUrl.startsWith(".")) {
                    shareAddress += sPcUrl.substring(1);
                } else {
                    shareAddress += sPcUrl;
                }
                System.out.println("title = " + sTitle);
                System.out.println("sAbstract = " + sAbstract);
                System.out.println("shareAddress = " + shareAddress);
                showShare(sTitle, sAbstract, shareAddress);
            }
        });

        mCollection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View _v) {

                // Toggles the collection: the collections_tb row keyed by document_id is deleted
                // or inserted, DocumentService's in-memory list is kept in step, and the icon and
                // toast follow. The database is closed after each write.
                if (isCollected == true) {

                    SQLiteDatabase database = databaseHelper.getWritableDatabase();
                    database.delete("collections_tb", "document_id = ?", new String[] { String.valueOf(m_nDocId) });
                    database.close();
                    isCollected = false;
                    DocumentService.unCollectionDoc(document);
                    mCollection.setImageResource(R.drawable.collect_iv_no);
                    Toast.makeText(DocumentDetailActivity.this, R.string.collect_no, Toast.LENGTH_SHORT).show();

                } else {

                    SQLiteDatabase database = databaseHelper.getWritableDatabase();
                    ContentValues values = new ContentValues();
                    values.put("document_id", m_nDocId);
                    values.put("url", m_sDocUrl);
                    values.put("name", docTitle);
                    values.put("channel_id", m_nChannelId);
                    // The icon and creation time come from the Document passed in the extras, not
                    // from the loaded detail.
                    values.put("icon",document.getIcon());
                    values.put("time", document.getCrTime());
                    database.insert("collections_tb", null, values);
                    database.close();
                    isCollected = true;
                    DocumentService.collectionDoc(document);
                    mCollection.setImageResource(R.drawable.collect_iv_yes);
                    Toast.makeText(DocumentDetailActivity.this, R.string.collect_yes, Toast.LENGTH_SHORT).show();

                }

            }
        });

        // 点击原文时获取焦点
        m_oDetailPageOriginal.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // Clicking the article pane takes focus, which makes the reply field lose focus
                // and fold back to its button row.
                v.requestFocus();
            }
        });
        // 隐藏输入栏,使其失去焦点

        m_oCommentContainer.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                v.requestFocus();

            }
        });

        // Reloads with refresh true, which setDocument passes to DocumentService so cached content
        // is refetched; as with the other refresh control, being offline only adds a toast.
        mRefresh.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                if (SysSettingHelper.isOffline(getApplicationContext())
                        || !Tool.checkNetWork(getApplicationContext()))
                {
                    Toast.makeText(getApplicationContext(), "网络连接错误", Toast.LENGTH_SHORT).show();
                }
                mRefresh.setVisibility(View.GONE);
                mProgressbar.setVisibility(View.VISIBLE);
                loadingLayout.setVisibility(View.VISIBLE);
                new Thread()
                {
                    @Override
                    public void run()
                    {
                        setDocument(true);
                    }
                }.start();

            }
        });

        // Offers two share targets; the chosen one is stored in the OAuth2Util singleton before
        // ShareActivity starts, together with the shown title, the abstract and the PC URL when
        // present.
        m_oShareTab.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(DocumentDetailActivity.this).setTitle("分享");
                String[] items = { getResources().getString(R.string.share_to_sina),
                        getResources().getString(R.string.share_to_qq) };
                builder.setItems(items, new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // "sina" is the default, so any index other than 1 shares there.
                        String shareType = "sina";
                        switch (which)
                        {
                            case 0:
                                shareType = "sina";
                                break;
                            case 1:
                                shareType = "qq";
                                break;
                        }
                        Intent intent = new Intent();
                        Bundle bundle = new Bundle();
                        OAuth2Util.getInstance().setCurWeibo(shareType);
                        bundle.putString("title", mDocTitle.getText().toString());
                        if (sAbstract != null)
                        {
                            bundle.putString("abstract", sAbstract);
                        }
                        if (sPcUrl != null)
                        {
                            bundle.putString("url", sPcUrl);
                        }
                        intent.setClass(DocumentDetailActivity.this, ShareActivity.class);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }

                }).show();

            }
        });

        // Swaps the button row for the edit row and opens the keyboard on the article pane's reply
        // field.
        m_oReplyImgButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                m_oReplyEditText.requestFocus();
                if (inputMethodManager != null)
                {
                    inputMethodManager.showSoftInput(m_oReplyEditText, 0);
                }
                m_oReply_img_layout.setVisibility(View.GONE);
                m_oReply_edittext_layout.setVisibility(View.VISIBLE);

            }
        });

        // When the field loses focus, by tap or otherwise, the button row returns and the keyboard
        // closes.
        m_oReplyEditText.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (!hasFocus)
                {
                    m_oReply_img_layout.setVisibility(View.VISIBLE);
                    m_oReply_edittext_layout.setVisibility(View.GONE);
                    if (inputMethodManager != null)
                    {
                        inputMethodManager.hideSoftInputFromWindow(m_oReplyEditText.getWindowToken(), 0);
                    }

                }
            }
        });
        // Same swap for the comment pane's reply bar.
        m_oCommentsPageReplyImgButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                m_oCommentsPageReplyEditText.requestFocus();
                if (inputMethodManager != null)
                {
                    inputMethodManager.showSoftInput(m_oCommentsPageReplyEditText, 0);
                }
                m_oCommentsPageReply_img_layout.setVisibility(View.GONE);
                m_oCommentsPageReply_edittext_layout.setVisibility(View.VISIBLE);

            }
        });
        // Blank or whitespace-only text is ignored. Otherwise the comment is sent in the
        // background, the field cleared and the bar folded up; the result arrives later as handler
        // code 4.
        m_oReplyButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String sContent = m_oReplyEditText.getText().toString().trim();
                if (!StringHelper.isEmpty(sContent))
                {
                    saveComment(sContent);

                    m_oReplyEditText.setText("");
                    m_oReply_img_layout.setVisibility(View.VISIBLE);
                    m_oReply_edittext_layout.setVisibility(View.GONE);

                    if (inputMethodManager != null)
                    {
                        inputMethodManager.hideSoftInputFromWindow(m_oReplyEditText.getWindowToken(), 0);
                    }
                }
            }
        });
        m_oCommentsPageReplyButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String sContent = m_oCommentsPageReplyEditText.getText().toString().trim();
                if (!StringHelper.isEmpty(sContent))
                {
                    saveComment(sContent);

                    m_oCommentsPageReplyEditText.setText("");
                    m_oCommentsPageReply_img_layout.setVisibility(View.VISIBLE);
                    m_oCommentsPageReply_edittext_layout.setVisibility(View.GONE);
                    if (inputMethodManager != null)
                    {
                        // The article field's window token is used here; both reply fields live in
                        // this activity's window, so either token identifies it to the input
                        // method.
                        inputMethodManager.hideSoftInputFromWindow(m_oReplyEditText.getWindowToken(), 0);
                    }
                }
            }
        });

        m_oCommentsPageReplyEditText.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (!hasFocus)
                {
                    m_oCommentsPageReply_img_layout.setVisibility(View.VISIBLE);
                    m_oCommentsPageReply_edittext_layout.setVisibility(View.GONE);
                    if (inputMethodManager != null)
                    {
                        inputMethodManager.hideSoftInputFromWindow(m_oReplyEditText.getWindowToken(), 0);
                    }

                }
            }
        });
        // 显示评论
        m_oShowCommentTab.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // 如果当前点击之后，之前仅仅显示了原文，没有显示评论
                if (!m_bHasLoadComments)
                {
                    // The first page is fetched only once per activity; it arrives as code 0,
                    // which builds the adapter and decides on the more footer.
                    new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            CommentService commentService = new CommentService();
                            List dataList = commentService.getCommentList(m_nDocId, mCommentCurrPageIndex,
                                    AppConstants.COMMENT_PAGE_SIZE, sData, mCommentUrl);
                            Message message = m_oHandler.obtainMessage(102);
                            message.obj = dataList;
                            message.what = 0;
                            m_oHandler.sendMessage(message);
                            m_bHasLoadComments = true;
                        }
                    }).start();
                }
                // The article reply bar is folded before the flip so the keyboard does not stay
                // open over the comments.
                m_oReply_img_layout.setVisibility(View.VISIBLE);
                m_oReply_edittext_layout.setVisibility(View.GONE);
                if (inputMethodManager != null)
                {
                    inputMethodManager.hideSoftInputFromWindow(m_oReplyEditText.getWindowToken(), 0);
                }
                // Position 0 makes SwapViews show the comments pane halfway through the flip.
                applyRotation(0, 0f, 90f);
            }

        });

        // 显示原文
        m_oShow_original.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The comment reply bar is folded before flipping back.
                m_oCommentsPageReply_img_layout.setVisibility(View.VISIBLE);
                m_oCommentsPageReply_edittext_layout.setVisibility(View.GONE);
                if (inputMethodManager != null)
                {
                    inputMethodManager.hideSoftInputFromWindow(m_oCommentsPageReplyEditText.getWindowToken(), 0);
                }

                // Position -1 makes SwapViews show the article pane instead.
                applyRotation(-1, 0f, 90f);
            }
        });
    }
    
    /**
     * Opens the target in a new instance of this activity in full mode and finishes the current
     * one, so back does not step through every document visited. The search flag and index are
     * forwarded so search navigation can continue; no push flag is passed, so the new instance
     * behaves as a non-push page.
     */
    private void gotoTargetDocument(Document doc) {
        if(doc != null)
        {
            Intent intent = new Intent();

            Bundle bundle = new Bundle();

            intent.setClass(DocumentDetailActivity.this, DocumentDetailActivity.class);
            bundle.putSerializable("doc", doc);
            bundle.putInt("channelid",m_nChannelId);
            bundle.putInt("docid",doc.getId());
            bundle.putString("docurl", doc.getUrl());
            bundle.putBoolean("showotherinfo", true);
            bundle.putBoolean("isFromSearch", isFromSearch);
            bundle.putInt("index", index);
            intent.putExtras(bundle);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Starts the post on a worker thread and returns null at once; the outcome is reported only
     * through handler code 4.
     */
    private Comment saveComment(final String _content)
    {

        new Thread(new SaveCommentThread(_content)).start();
        return null;
    }

    /**
     * Second half of the flip. Once the first half leaves the container edge-on at 90 degrees,
     * this swaps which pane is visible and rotates the container from -90 back to 0, so the new
     * pane turns into view.
     */
    private final class SwapViews implements Runnable
    {
        private final int mPosition;

        public SwapViews(int position)
        {
            mPosition = position;
        }

        @Override
        public void run()
        {
            final float centerX = m_oContainer.getWidth() / 2.0f;
            final float centerY = m_oContainer.getHeight() / 2.0f;

            // Negative positions show the article pane; 0 and above show the comments pane. The
            // shown pane takes focus so that open reply fields lose it.
            if (mPosition <= -1)
            {
                m_oDetailPageComments.setVisibility(View.GONE);
                m_oDetailPageOriginal.setVisibility(View.VISIBLE);
                m_oDetailPageOriginal.requestFocus();
            }
            else
            {
                m_oDetailPageOriginal.setVisibility(View.GONE);
                m_oDetailPageComments.setVisibility(View.VISIBLE);
                m_oDetailPageComments.requestFocus();
            }
            Rotate3dAnimation animation = new Rotate3dAnimation(-90, 0, centerX, centerY, 0.0f, true);
            animation.setDuration(250);
            animation.setFillAfter(true);
            animation.setInterpolator(new DecelerateInterpolator());
            m_oContainer.startAnimation(animation);

            if (mPosition > -1)
            {
            }

        }
    }

    /**
     * Waits for the first half of the flip to end and then queues SwapViews on the container, so
     * the swap runs on the main thread after the animation callback returns.
     */
    private final class DisplayNextView implements Animation.AnimationListener
    {
        private final int mPosition;

        private DisplayNextView(int position)
        {
            mPosition = position;
        }

        @Override
        public void onAnimationStart(Animation animation)
        {

        }

        @Override
        public void onAnimationEnd(Animation animation)
        {
            m_oContainer.post(new SwapViews(mPosition));
        }

        @Override
        public void onAnimationRepeat(Animation animation)
        {
        }
    }

    /**
     * Starts the first half of the flip: a 250 ms accelerating rotation about the container's
     * centre. position selects which pane DisplayNextView reveals afterwards.
     */
    private void applyRotation(int position, float fromDegrees, float toDegrees)
    {
        final float centerX = m_oContainer.getWidth() / 2.0f;
        final float centerY = m_oContainer.getHeight() / 2.0f;

        Rotate3dAnimation animation = new Rotate3dAnimation(fromDegrees, toDegrees, centerX, centerY, 0.0f, true);
        animation.setDuration(250);
        animation.setFillAfter(true);
        animation.setInterpolator(new AccelerateInterpolator());
        animation.setAnimationListener(new DisplayNextView(position));
        m_oContainer.startAnimation(animation);
    }

    /**
     * Posts one comment on its own thread. The author name is R.string.come, then a city from
     * getLocalInfo, then R.string.is_user. The request goes to the cmturl endpoint with the
     * document id, the sData value, the text and a mobile flag, and the reply or an error string
     * is sent as code 4.
     */
    class SaveCommentThread implements Runnable
    {

        private String sUserName;
        private String sContent;
        private String sUrl;

        @Override
        public void run()
        {

            try
            {
                sUrl = ServerConfigInfoHelper.getConfigInfo(DocumentDetailActivity.this, "cmturl");
                sUserName = getResources().getString(R.string.come) + getLocalInfo()
                        + getResources().getString(R.string.is_user);
                CMyLog.i("City", sUserName);
            }
            catch (Exception e)
            {
                e.printStackTrace();

            }

            // If the setting is missing, or the lookup above threw, no request is made and no
            // message is sent, so the user sees no outcome.
            if (!StringHelper.isEmpty(sUrl))
            {

                sUrl = StringHelper.setStrEndWith(sUrl, "/");
                sUrl = sUrl + "comment";

                // 处理传送的信息
                Map<String, String> params = new HashMap<String, String>();
                params.put("newsid", Integer.toString(m_nDocId));
                params.put("data", sData);
                params.put("content", sContent);
                params.put("username", sUserName);
                params.put("FromMobile", "1");
                params.put("referer", "");
                Message msg = m_oHandler.obtainMessage(4);

                try
                {
                    // On success the server's reply text becomes the message; case 4 treats "1" as
                    // accepted.
                    String rel = HttpClient.post(sUrl, params);
                    CMyLog.i("DDA", getResources().getString(R.string.comment_result) + rel);
                    msg.obj = rel;

                }
                catch (Exception e)
                {

                    e.printStackTrace();
                    // On any exception the network-error string is sent instead, so case 4 reports
                    // it as a failure reason.
                    msg.obj = getResources().getString(R.string.network_error_new);

                }

                m_oHandler.sendMessage(msg);
            }

        }

        /**
         * Returns the cached city from the localinfo preferences. If none is stored and a location
         * fix exists, it requests reverse geocoding for the coordinates in Chinese, takes the
         * long_name of the fourth address component of the first result, and caches it. An empty
         * result list or a JSON error leaves the value empty.
         */
        private String getLocalInfo()
        {
            SharedPreferences localInfo = getSharedPreferences("localinfo", MODE_PRIVATE);
            String sLocalInfo = localInfo.getString("city", "");
            if (StringHelper.isEmpty(sLocalInfo) && mLocation != null)
            {

                double lat = mLocation.getLatitude();
                double lng = mLocation.getLongitude();

                String url = "http://maps.google.com/maps/api/geocode/json?latlng=" + lat + "," + lng
                        + "&language=zh_CN&sensor=false";

                org.apache.http.client.HttpClient client = new DefaultHttpClient();

                HttpGet request = new HttpGet(url);

                StringBuilder sb = new StringBuilder();
                org.apache.http.HttpResponse response = null;

                try
                {
                    response = client.execute(request);
                    HttpEntity entity = response.getEntity();
                    BufferedReader br = new BufferedReader(new InputStreamReader(entity.getContent()));

                    String str;
                    // The whole response is joined into one string before parsing; lines are
                    // appended without separators.
                    while ((str = br.readLine()) != null)
                    {
                        sb.append(str);
                    }

                }
                catch (ClientProtocolException e)
                {
                    e.printStackTrace();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }

                try
                {
                    JSONObject json = new JSONObject(sb.toString());

                    JSONArray results = json.getJSONArray("results");

                    if (results.length() < 1)
                    {
                        sLocalInfo = "";
                    }
                    else
                    {
                        JSONObject LocationInfo = (JSONObject) results.get(0);
                        JSONObject city = (JSONObject) LocationInfo.getJSONArray("address_components").get(3);
                        String sCity = city.getString("long_name");

                        // commit writes synchronously, which is acceptable here because this runs
                        // on the comment thread.
                        localInfo.edit().putString("city", sCity).commit();
                        sLocalInfo = sCity;
                    }
                }
                catch (JSONException e)
                {

                }
            }
            return sLocalInfo;
        }

        public SaveCommentThread(String _content)
        {
            sContent = _content;
        }
    }

    /**
     * Late-arrival callback for gallery images: the bitmap is scaled to the cell size given at
     * creation and applied only if the view's tag still matches the URL.
     */
    private class MyImageCallback4ImageSwitcher implements ImageCallback
    {
        private int width;
        private int height;

        @Override
        public void imageLoaded(Bitmap imageBitmap, View imageView, String imageUrl)
        {
            if (imageBitmap != null && imageUrl.equals(imageView.getTag().toString()))
            {
                Bitmap scaleBitmap = Tool.getScaleBitmap(imageBitmap, width, height);
                ((ImageView) imageView).setImageBitmap(scaleBitmap);
            }

        }

        public MyImageCallback4ImageSwitcher(int _width, int _height)
        {
            width = _width;
            height = _height;
        }
    }

    /**
     * Gallery adapter over image appendixes. Clicks open ImageGalleryActivity at the tapped
     * position, and each newly built page moves the dot highlight.
     */
    public class MyImageSwitcherAdapter extends ImageSwitcherAdapter
    {

        public MyImageSwitcherAdapter(List _docList, Activity _context, int _currChannelId)
        {
            super(_docList, _context, _currChannelId, null);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {

            // Views are built only when none is passed in; a recycled view is returned as it is,
            // without rebinding or moving the dots.
            if (null == convertView)
            {
                Appendix apd = (Appendix) _docList.get(position);
                convertView = LayoutInflater.from(context).inflate(R.layout.top_image_text, null);
                TextView tv = (TextView) convertView.findViewById(R.id.top_text);
                tv.setText(apd.getDesc());
                ImageView imageView = (ImageView) convertView.findViewById(R.id.top_image);

                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);

                // Cells are the screen width minus 16 pixels wide and two thirds of that high: on
                // a 1080-pixel screen, 1064 by 709.
                int width = (dm.widthPixels - 16);
                int height = (width * 2) / 3;
                ViewGroup.LayoutParams params = imageView.getLayoutParams();
                params.width = width;
                params.height = height;
                imageView.setLayoutParams(params);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setImageResource(R.drawable.imageswitcher_default);

                String sImageUrl = apd.getURL();
                sImageUrl = Tool.getSpecialImageUrl(sImageUrl, "_300");
                if (!StringHelper.isEmpty(sImageUrl))
                {
                    Bitmap image = asyncImageLoader.loadBitmap(sImageUrl, channelId, imageView,
                            new MyImageCallback4ImageSwitcher(width, height));
                    if (image != null)
                    {
                        image = Tool.getScaleBitmap(image, width, height);
                        imageView.setImageBitmap(image);
                    }
                }
                // The modulo keeps the dot index inside the image count for positions past the
                // last item.
                changePointView(position % _docList.size());

            }
            return convertView;
        }

        @Override
        public void onClickListener(final int itemPosition)
        {
            doOnClick4ImageSwitcher(itemPosition);
        }
    }

    /**
     * Moves the highlight from the stored dot to the dot at currPosition. The stored index changes
     * only when both dots exist, so a missing child leaves the previous highlight recorded.
     */
    private void changePointView(int currPosition)
    {
        LinearLayout pointLinear = (LinearLayout) findViewById(R.id.gallery_point_linear);
        View view = pointLinear.getChildAt(m_nSwitcherPicPosition);
        View curView = pointLinear.getChildAt(currPosition);
        if (view != null && curView != null)
        {
            ImageView pointView = (ImageView) view;
            ImageView curPointView = (ImageView) curView;
            pointView.setBackgroundResource(R.drawable.lunb_ico2);
            curPointView.setBackgroundResource(R.drawable.lunb_ico1);
            m_nSwitcherPicPosition = currPosition;
        }

    }

    /**
     * Opens the full-screen gallery for this document at the given image position, passing the
     * channel, document id and URL so it can load the same appendixes.
     */
    private void doOnClick4ImageSwitcher(int itemPosition)
    {
        Intent intent = new Intent();

        Bundle bundle = new Bundle();

        intent.setClass(this, ImageGalleryActivity.class);
        bundle.putInt("channelid", m_nChannelId);
        bundle.putInt("docid", m_nDocId);
        bundle.putString("docurl", m_sDocUrl);
        bundle.putInt("position", itemPosition);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Downloads the first gallery image's local copy, if missing, before handler code 7 builds the
     * gallery.
     */
    private class DownloadImage extends Thread
    {
        private String sUrl;
        private String sLocalPath;
        private List oImages;

        @Override
        public void run()
        {

            // A download failure is ignored here; the gallery is still posted when the file
            // remains missing.
            if (!FileHelper.fileExists(sLocalPath))
            {
                try
                {
                    HttpClient.post(sUrl, sLocalPath);
                }
                catch (Exception e)
                {
                }

            }

            // A file that exists but does not decode stops this thread without posting, so the
            // gallery stays hidden.
            if (FileHelper.fileExists(sLocalPath))
            {
                Bitmap bm = BitmapFactory.decodeFile(sLocalPath);
                if (bm == null)
                {
                    Log.i("DD", "image bitmap is null for imageswitcher");
                    return;
                }
            }

            Message msg = m_oHandler.obtainMessage(7);
            msg.obj = oImages;
            m_oHandler.sendMessage(msg);

        }

        public DownloadImage(String _url, String _path, List _images)
        {
            sUrl = _url;
            sLocalPath = _path;
            oImages = _images;
        }
    }

    @Override
    public boolean onDown(MotionEvent e)
    {
        return false;
    }

    /**
     * Closes the page on a right swipe, only in full mode and never for push documents. The fling
     * must be horizontal, faster than 200 pixels per second and move more than 120 pixels right:
     * from x 100 to x 300 with a 30-pixel vertical drift, it closes.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
        boolean result = false;
        if (m_bShowOtherInfo && !isPush)
        {
            float bounds = 120;
            // 向右滑动关闭当前页面
            if (isHorizontalFling(e1, e2) && (Math.abs(velocityX) > 200) && (e2.getX() - e1.getX() > bounds))
            {
                finish();
                result = true;
            }
        }
        return result;
    }

    /**
     * Counts a gesture as horizontal when horizontal travel exceeds vertical travel and vertical
     * travel stays under 120 pixels; a missing event never counts.
     */
    public boolean isHorizontalFling(MotionEvent e1, MotionEvent e2)
    {
        boolean result = false;
        if (e1 != null && e2 != null)
        {
            float h = Math.abs(e1.getX() - e2.getX());
            float v = Math.abs(e1.getY() - e2.getY());

            if (h > v && v < 120)
            {
                result = true;
            }
        }
        return result;
    }

    @Override
    public void onLongPress(MotionEvent e)
    {

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
    {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e)
    {

    }

    /**
     * A tap on the content takes focus away from the reply fields, whose focus listeners then fold
     * their bars; returning false leaves the tap to other handlers.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e)
    {
        m_oContent.requestFocus();
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                // Back while either reply edit row is showing folds both bars and closes the
                // keyboard. This press skips super.onKeyDown, so the default back handling there
                // does not run for it.
                if (m_oReply_edittext_layout.isShown() || m_oCommentsPageReply_edittext_layout.isShown())
                {
                    m_oReply_img_layout.setVisibility(View.VISIBLE);
                    m_oReply_edittext_layout.setVisibility(View.GONE);
                    m_oCommentsPageReply_img_layout.setVisibility(View.VISIBLE);
                    m_oCommentsPageReply_edittext_layout.setVisibility(View.GONE);
                    if (inputMethodManager != null)
                    {
                        inputMethodManager.hideSoftInputFromWindow(m_oReplyEditText.getWindowToken(), 0);
                        inputMethodManager.hideSoftInputFromWindow(m_oCommentsPageReplyEditText.getWindowToken(), 0);
                    }
                    return false;
                }
                else
                {
                    return super.onKeyDown(keyCode, event);
                }
        }

        // Keys other than back also skip super.onKeyDown and report that they were not handled.
        return false;

    }

    @Override
    public void onBackPressed()
    {
        // Back returns result 1, the same as the back-home button, before the default handling
        // closes the page.
        setResult(1);
        super.onBackPressed();
    }

}
