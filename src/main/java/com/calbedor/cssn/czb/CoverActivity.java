/*
 * Splash screen that shows an image whose URL comes from the "image_url" extra, loaded through
 * AsyncImageLoader. After 2000 ms it opens WCMMainActivity and finishes itself.
 */
package com.calbedor.cssn.czb;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import com.calbedor.cssn.asyncimage.AsyncImageLoader;
import com.calbedor.cssn.asyncimage.MyImageCallback;

public class CoverActivity extends BaseActivity {
	protected AsyncImageLoader asyncImageLoader = new AsyncImageLoader(this); 

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cover_activity);
        
        ImageView iv = (ImageView)findViewById(R.id.imageView);
        // 读取图片
    	AsyncImageLoader asyncImageLoader = new AsyncImageLoader(getApplicationContext());
    	String imageUrl = getIntent().getStringExtra("image_url");
    	iv.setTag(imageUrl);
    	// Whatever loadBitmap returns at once is shown at once; the view's tag is set to the URL
    	// just before the call.
    	Bitmap bitmap = asyncImageLoader.loadBitmap(imageUrl, 9999, iv, new MyImageCallback());
    	
        iv.setImageBitmap(bitmap);
        
        //停留2秒，开始主程序
        Handler handler = new Handler();     
        // The Handler is created in onCreate on the main thread, so the delayed Runnable also runs
        // on the main thread.
        handler.postDelayed(new Runnable() {     
             public void run() {     
                  // Back within the 2 seconds has closed the cover: the main screen stays unopened.
                  if (!isFinishing()) startMainActivity();
             }     
        }, 2000);     
      }
    
    private void startMainActivity() {
        Intent mainIntent = new Intent(CoverActivity.this,WCMMainActivity.class);
        CoverActivity.this.startActivity(mainIntent);
        // Finishing removes the cover from the back stack, so pressing Back on the main screen
        // does not return here.
        CoverActivity.this.finish();
  }

}
