/*
 * Downloads every channel's documents for offline reading on a background thread, while an ongoing
 * notification shows the progress. A caller gets the shared instance, calls initDownloadArgs to
 * bind a context, a label and a channel snapshot, then calls download() to start the worker. The
 * worker caches each document's icon and each attachment of an XML detail not yet on disk. It
 * posts numbered messages to a Handler, which updates the notification and the label.
 * isDownloading is the shared stop flag: cancel() clears it, and the worker checks it between
 * channels, documents and attachments.
 */
package com.calbedor.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.calbedor.cssn.asyncimage.AsyncImageLoader;
import com.calbedor.cssn.czb.R;
import com.calbedor.cssn.czb.WCMMainActivity;
import com.calbedor.persistent.Appendix;
import com.calbedor.persistent.Channel;
import com.calbedor.persistent.DetailDocument;
import com.calbedor.persistent.Document;
import com.calbedor.push_info.util.HttpClient;
import com.calbedor.service.ChannelService;
import com.calbedor.service.DocumentService;
import com.calbedor.util.FileHelper;
import com.calbedor.util.FilePathHelper;

import java.util.ArrayList;
import java.util.List;

public class OfflineDownload {

	private final String TAG=getClass().getName();
	
	private final int NOTIFICATION_DOWNLOAD_ID=101;
	private static OfflineDownload mDownload;
	private Context mContext;
	private ChannelService channelService;
	private DocumentService documentService;
	private NotificationManager mNotificationManager;
    private Notification mNotification;
	private List<Channel> mChannels;
	private AsyncImageLoader mImageLoader;
	private double process=0;
	/**
	 * Set by download() and cleared by cancel(), or by the handler when progress reaches 100; the
	 * worker polls it to know when to stop.
	 */
	private boolean isDownloading=false;
	private boolean isFinished=false;
	private TextView textview;
	private Thread mWorker;
	
	
	/**
	 * Lazily creates the one shared instance under a class lock, so the handler field is bound to
	 * the thread of the first caller.
	 */
	public static OfflineDownload getInstance(){
		if (mDownload==null) {
			synchronized (OfflineDownload.class) {
				if (mDownload==null) {
					mDownload = new OfflineDownload();
				}
			}
		}
		return mDownload;
	}
	
	private OfflineDownload() {}

	/**
	 * Must run before download(). It rebinds the context and label, builds new services, and
	 * copies the channel list so the worker walks a fixed snapshot.
	 */
	public void initDownloadArgs(Context mContext,TextView v) {
		this.mContext = mContext;
		this.textview=v;
		channelService=new ChannelService(mContext);
		documentService=new DocumentService(mContext);
		mImageLoader=new AsyncImageLoader(mContext);
		mChannels=new ArrayList<Channel>(channelService.getChannelList());
	}
	
	
	/**
	 * While a run is active, or the worker of a cancelled run still finishes its request, this
	 * only shows a toast. isDownloading is set before the thread starts, so a second tap lands here.
	 */
	public void download(){
		if (isDownloading || (mWorker!=null && mWorker.isAlive())) { 
			Toast.makeText(mContext, R.string.offline_downloading, Toast.LENGTH_LONG).show();
		} else {
			process=0;
			// The notification is only built here; it first appears when the handler processes
			// message 1 or 0.
			mNotificationManager = (NotificationManager) mContext.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
			mNotification = new Notification(android.R.drawable.stat_sys_download, "\ufffd\ufffd\u02bc\ufffd\ufffd\ufffd\ufffd", System.currentTimeMillis());
			RemoteViews contentView = new RemoteViews(mContext.getPackageName(), R.layout.download_notification_layout);
			contentView.setProgressBar(R.id.loading_pb, 100, 0, false);
			contentView.setTextViewText(R.id.text, "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
			PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0,
					new Intent(mContext, WCMMainActivity.class), 0);
			mNotification.contentView=contentView;
			mNotification.flags=Notification.FLAG_ONGOING_EVENT; 
			mNotification.contentIntent=pendingIntent;
			isDownloading=true;
			mWorker=new Thread(new DownloadThread());
			mWorker.start();
		} 
	}
	
	public boolean isDownloading() {
		return isDownloading;
	}

	
	public boolean isFinished() {
		return isFinished;
	}

	/**
	 * Only clears flags. The worker notices at its next check, so a request already in progress
	 * still completes before it stops.
	 */
	public void cancel() {
	   isDownloading=false;
	   isFinished=false;
	}
	
	
	 /**
	  * Created during construction, so it runs on the thread that first called getInstance.
	  * Message 0 carries a percent, 1 a channel index, 2 drops the notification and 5 resets the
	  * label.
	  */
	 Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			
			case 0:
				// A percent of exactly 100 ends the run: the ongoing notification is replaced
				// under the same id with an auto-cancelling one that reopens WCMMainActivity.
				if (msg.arg1!=100) {
					mNotification.contentView.setTextViewText(R.id.process, msg.arg1+"%");
					mNotification.contentView.setProgressBar(R.id.loading_pb, 100, msg.arg1,false);
					mNotificationManager.notify(NOTIFICATION_DOWNLOAD_ID,mNotification);
				} else {
					isDownloading=false;
					mNotificationManager.cancel(NOTIFICATION_DOWNLOAD_ID);
					Notification notification = new Notification(
							android.R.drawable.stat_sys_download_done, "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd",
							System.currentTimeMillis());
					PendingIntent pendingIntent = PendingIntent.getActivity(
							mContext, 0, new Intent(mContext,
									WCMMainActivity.class), 0);
					notification.flags = Notification.FLAG_AUTO_CANCEL;
					notification = new Notification.Builder(mContext).setSmallIcon(notification.icon).setTicker(notification.tickerText).setAutoCancel(true)
							.setContentTitle("\ufffd\u0439\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd").setContentText("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd").setContentIntent(pendingIntent).build();
					mNotificationManager.notify(NOTIFICATION_DOWNLOAD_ID, notification);
				}
				break;
			case 1:
				mNotification.contentView.setTextViewText(R.id.text, mChannels.get(msg.arg1).getName());
				mNotificationManager.notify(NOTIFICATION_DOWNLOAD_ID,mNotification);
				break;
			case 2:
				mNotificationManager.cancel(NOTIFICATION_DOWNLOAD_ID);
				break;
			case 5:
				if(textview!=null)
					textview.setText(R.string.offline_download);
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Progress example with 4 channels of 5 documents each: every finished document adds 100/4/5 =
	 * 5, and the end of each channel sets 25*(i+1), so the fourth channel ends at 100.
	 */
	class DownloadThread implements Runnable{
		@Override
		public void run() {
			for (int i = 0; i < mChannels.size(); i++) {
				if (isDownloading) {
					Channel channel=mChannels.get(i);
					Message msg=handler.obtainMessage(1);
					msg.arg1=i;
					msg.sendToTarget();
					try {
						// An exception anywhere in this channel skips its remaining documents, but
						// the channel still counts as done below.
						List<Document> documents=documentService.queryDocuments(channel, 0);
						for (int j=0; j < documents.size()&&isDownloading; j++) {
							Document document=documents.get(j);
							String icon=document.getIcon();
							mImageLoader.cacheImage(icon, channel.getId());
							//xml详情需要缓存其附件
							if (document.getUrl().endsWith(".xml")) {
								DetailDocument detailDocument=documentService.getDetailDocument(channel.getId(),document.getId(),document.getUrl(), false);
								if (detailDocument!=null) {
									List<Appendix> appendixList=detailDocument.getAppendix();
									for (int l = 0; l < appendixList.size()&&isDownloading; l++) {
										Appendix appendix=appendixList.get(l);
										String url = appendix.getURL();
										String cachePath=FilePathHelper.getLocalPath(url, channel.getId(), mContext);
										if (FileHelper.fileExists(cachePath)) {//如果已经有了，就不再下载
											continue;
										}
										HttpClient.post(url, cachePath);
									}
								} else {
									Log.d(TAG,"detailDocument == null channel id = "+channel.getId()+"  channel name =  "+channel.getName());
									// A missing detail skips the progress step for this document;
									// the channel-end update below makes up the difference.
									continue;
								}
							}
							process=process+100.0/mChannels.size()/(1.0*documents.size());
							Log.d(TAG, "process:"+process);
							Message progressMsg=handler.obtainMessage(0);
							progressMsg.arg1=(int)process;
							progressMsg.sendToTarget();
						}
					} catch (Exception e) {
						e.printStackTrace();
						Log.d(TAG, String.valueOf(e.getMessage()));
					}
					// Sets rather than adds, so skipped documents or a caught exception cannot
					// leave the bar short at the end of this channel.
					process=100.0/mChannels.size()*(i+1);
					Message progressMsg=handler.obtainMessage(0);
					progressMsg.arg1=(int)process;
					progressMsg.sendToTarget();

				} else {
					// On cancel, pending progress and channel-name messages are dropped so that
					// none of them re-posts the notification after message 2 removes it.
					handler.removeMessages(0);
					handler.removeMessages(1);
					handler.sendEmptyMessage(2);
					break;
				}
			}
			// Runs after a full pass and after a cancel alike, restoring the label and marking the
			// worker finished.
			Message msg=handler.obtainMessage(5);
			msg.sendToTarget();
			isFinished=true;//下载完成
		}
	}
	
}
