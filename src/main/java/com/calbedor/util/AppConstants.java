/*
 * Gathers the app's shared constants in one place: string keys naming settings, stored login
 * values, channel ids and addresses (several comments tie them to attributes of app.conf), integer
 * mode and type codes, image size suffixes and paging sizes. The class has no methods; it only
 * declares fields. Most fields are static final, but the channel and page counts are plain static
 * ints, so they form process-wide mutable state that any class may change and every later reader
 * then sees. PUSH_SLEEP_TIME is written as 10 * 1000, giving 10000 milliseconds, that is ten
 * seconds.
 */
package com.calbedor.util;

/**
 * The integer codes overlap across groups: INIT_LIST_DATA and CLEAR_CACHE_LAST_WEEK_MODE are both
 * 1, and REFRESH_LIST_DATA, CLEAR_CACHE_ALL_MODE and CONNECTION_MAX are all 2, so a bare int
 * cannot show which group it belongs to; its meaning comes only from the constant it is compared
 * with.
 */
public class AppConstants {
	
	/**
	 * Being a compile-time constant, its value is fixed into every class that reads it when that
	 * class is compiled, so changing it needs those classes rebuilt; the non-final static ints
	 * further down are read at run time instead and can change while the app runs.
	 */
	public static final boolean ISDEBUG = true;
	
	/** <br>数据库编号*/
	public final static String ACCESS_USERID = "userid";
	/** <br>微博登录标识*/
	public final static String ACCESS_TOKEN = "token";
	/** <br>微博登录标识*/
	public final static String ACCESS_TOKEN_SECRET = "secret";
	/** <br>微博类型*/
	public final static String WEIBO_TYPE = "wbtype";
	/** <br>新浪微博登陆标识*/
	public final static String TOKEN = "wtoken";
	/** <br>新浪微博登陆标识 */
	public final static String TOKEN_SECRET = "wbtokensecret";
	/** <br>过期日期*/
	public final static String EXPIRE = "wexp";
	/** <br>新浪微博loginUId*/
	public final static String UID = "wuid";
	/** <br>新浪微博OfficalUId*/
	public final static String OFFICE_UID = "wouid";
	
	/** <br>顶级栏目Id*/
	public final static String REGULARCHANNELS = "regularchannels";
	/** <br>特殊栏目Id*/
	public final static String SPECIALCHANLBOUND = "specialchnlbound";
	/** <br>专题页面Id*/
	public final static String COVER_ID = "coverChnlId";
	
	
	
	/** <br>新闻列表显示方式*/
	public final static String NEWS_LIST_SHOW_TYPE = "NEWSLIST";
	/** <br>图片列表显示方式*/
	public final static String PICS_LIST_SHOW_TYPE = "PICSLIST";
	
	/** <br>公司信息url*/
	public final static String COMPANY_INFO = "compinfo";
	
	/** <br>版权信息的URL地址*/
	public final static String COPY_RIGTH = "copyright";
	
	/** <br>app.conf文件中有关微博登录APP的APPKEY的属性*/
	public final static String WBAPPKEY = "wbappkey";
	/** <br>app.conf文件中有关微博登录APP的SECRETKEY的属性*/
	public final static String WBAPPSECRET = "wbappsecret";
	/** <br>app.conf文件中有关微博登录的授权成功后回调地址的属性*/
	public final static String WBCALLBACK = "wbcallback";
	
	
	/** <br>推送列表地址*/
	public final static String NOTIFY_LIST_URL = "notifylisturl";
	
	/** <br>推送列表更多地址*/
	public final static String NOTIFY_LIST_LPT_URL = "notifylistlpturl";
	
	/** <br>推送详细地址*/
	public final static String NOTIFY_URL = "notifyurl";
	
	/** <br>推送详细更多请求地址*/
	public final static String NOTIFY_LPT_URL = "notifylpturl";
	
	
	/** <br>更新的地址*/
	public final static String UPDATEURL = "updateurl";
	
	/** <br>更新的APK地址*/
	public final static String APKURL = "apkurl";
	
	/** <br>关联应用名*/
	public final static String APP_NAME = "appname";
	
	/** <br>关联应用安装包名*/
	public final static String APP_PACKAGE_NAME = "com.calbedor.cssn.czb";
	
	/** <br>评论地址*/
	public final static String COMMENT_URL = "cmturl";
	
	/** <br>HttpHelper配置中init_count*/
	public final static int INIT_LIST_DATA = 1;
	/** <br>HttpHelper配置中refresh_count*/
	public final static int REFRESH_LIST_DATA = 2;
	/** <br>HttpHelper配置中ifovertime_count*/
	public final static int IF_OVERTIME_LIST_DATA = 3;
	
	/** <br>缓存清理模式 ： 清除上一数据*/
	public final static int CLEAR_CACHE_LAST_WEEK_MODE = 1;
	/** <br>缓存清理模式 ： 清所有数据*/
	public final static int CLEAR_CACHE_ALL_MODE = 2;
	
	/** <br>默认每次请求连接数量*/
	public final static int CONNECTION_MAX = 2;
	/** <br>连接数量起始值*/
	public final static int CONNECTION_BEGIN = 0;
	
	/** <br>订阅频道*/
	public final static String SUBSCRIBECHANNELS = "subscribechannels";

	

	
	/** <br>默认显示图片的大小*/
	public final static String SIZE_PIC_TITLE_LIST = "_120";
	/** <br>默认显示图片的大小*/
	public final static String SIZE_PIC_LIST = "_200";
	/** <br>默认显示图片的大小*/
	public final static String SIZE_TOP_BIG = "_960";
	/** <br>首页大小*/
	public final static String SIZE_INTERVIEWLIST_BIG = "_480";
	/** <br>默认详细页面展示图片大小*/
	public final static String SIZE_DOC_DETAIL = "_300";
	
	/** <br>首页频道数量*/
	public static int CHANNEL_NAV_SHOW_NUM = 3 ;
	/** <br>文章分页*/
	public static int DOC_PAGE_SIZE = 20;
	/** <br>评论每页显示数量*/
	public static int COMMENT_PAGE_SIZE = 10;
	/** <br>首页轮播数量*/
	public static int MAINPAGE_TOPPIC_SIZE = 3;
	/** <br>首页加载轮播数量*/
	public static int MAINPAGE_TOPPIC_MAX_SIZE = 20;
	
	/** <br>文档类型*/
	public static final int OBJ_TYPE_DOCUMENT = 605;
	/** <br>微博类型*/
	public static final int OBJ_TYPE_WEIBO = 606;
	/** <br>频道*/
	public static final int OBJ_TYPE_CHANNEL = 101;

	/** <br>微网门户访问标识--运行环境生产*/
	public static final String WCMADDRESS_VALUE = "http://portal.example";
	
	/** <br>更多栏目导航类型 */
	public static int MORE_CHANNEL_NAV_TYPE = 5 ;
	
	/** <br>栏目请求id*/
	public static int MORE_CHANNEL_NAV_ID = -1 ;
	/** <br>推送间隔时间毫秒数*/
	public static final long PUSH_SLEEP_TIME = 10 * 1000;

}
