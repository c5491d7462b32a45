/*
 * Fetches an image from a URL off the main thread, keeps a copy in a qhyb folder on external
 * storage, and shows the result in the ImageView or ImageSwitcher passed to the constructor.
 * loadImage creates a Handler, picks the cache file and starts a thread that runs saveOrGet.
 * saveOrGet decodes the cached file when it exists; otherwise it decodes the network stream and
 * then fills the cache. It sends the bitmap back to the Handler for display. flag, returnObj,
 * width, height, angle and SampleSize are read only in those later steps, so set them before
 * calling loadImage.
 */
package com.cj.qhyb.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;
import android.widget.ImageSwitcher;
import android.widget.ImageView;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class AsyncImageLoadbak{
    private ImageView imageView;
    Bitmap bm;
    Context context;
    ImageSwitcher imageswitch;
    ViewGroup container;
    /**
     * Display mode read by the Handler: "square", "usual", or any other value for the third
     * branch.
     */
    String flag = "usual";
    /**
     * Only consulted in "usual" mode: "false" or "scanpic" fill imageView, "scanpic2" fills
     * imageswitch.
     */
    String returnObj = "false";
    /**
     * Target size in pixels; 0 means that side is not forced, see the sizing branch in
     * handleMessage.
     */
    int width = 0;
    int height = 0;
    /**
     * Passed to Common.toRoundCorner in "usual" mode; 0 shows the bitmap as decoded.
     */
    int angle = 0;
    String cache = "";
    public String getReturnObj() {
        return returnObj;
    }
    public void setReturnObj(String returnObj) {
        this.returnObj = returnObj;
    }
    public String getFlag() {
        return flag;
    }
    public void setFlag(String flag) {
        this.flag = flag;
    }
    public AsyncImageLoadbak(Context context,ImageSwitcher iswitch){
    	this.context=context;
    	this.imageswitch=iswitch;
    }
    public AsyncImageLoadbak(Context context,ImageView iv){
    	this.context=context;
    	this.imageView=iv;
    }
    public AsyncImageLoadbak(Context context,ImageView iv,int angle){
    	this.context=context;
    	this.imageView=iv;
    	this.angle=angle;
    }
    public AsyncImageLoadbak(Context context,ImageView iv,int w,int h){
    	this.context=context;
    	this.imageView=iv;
    	this.width=w;
    	this.height=h;
    }
    public AsyncImageLoadbak(Context context,ImageView iv,int w,int h,int angle){
    	this.context=context;
    	this.imageView=iv;
    	this.width=w;
    	this.height=h;
    	this.angle=angle;
    }
    public AsyncImageLoadbak(Context context,ImageView iv,int w,int h,int angle,String cache){
    	this.context=context;
    	this.imageView=iv;
    	this.width=w;
    	this.height=h;
    	this.angle=angle;
    	this.cache = cache;
    }
    public AsyncImageLoadbak(ImageView iv){
    	this.imageView = iv;
    }
    /**
     * Values above 1 become inSampleSize when decoding a cached file; images decoded from the
     * network stream ignore it.
     */
    int SampleSize = 1;
    public void setSampleSize(int n){
    	SampleSize = n;
    }
    public Bitmap loadImage(final String stringURL) {
		// A Handler built with no Looper binds to the calling thread, so loadImage must run on a
		// thread with a Looper, normally the UI thread, where these view updates are allowed.
		final Handler myHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				bm = (Bitmap) msg.obj;
				if(bm !=null){
					if(flag == "square"){
						imageView.setImageBitmap(Common.toRoundCorner(bm, 5));
					}
					else if(flag == "usual"){
						if(returnObj == "false" || returnObj == "scanpic"){								
							if(angle!= 0){
								imageView.setImageBitmap(Common.toRoundCorner(bm, angle));
							}else{								
								imageView.setImageBitmap(bm);
							}
							// Setting both sides forces the exact size. Setting one side keeps the
							// aspect ratio, e.g. width 300 on a 600x400 bitmap gives height
							// 300*(400/600)=200, and height 100 gives width 150. Both 0 leaves the
							// layout params alone.
							if(width>0&&height>0){							
								imageView.getLayoutParams().width = width;
								imageView.getLayoutParams().height = height;
							}
							else if(width>0&&height==0){
								float s_width = bm.getWidth();
								float s_height = bm.getHeight();
								imageView.getLayoutParams().width = width;
								float c_height = width*(s_height/s_width);
								imageView.getLayoutParams().height = (int) c_height;
							}else if(height>0&&width==0){
								float s_width = bm.getWidth();
								float s_height = bm.getHeight();
								imageView.getLayoutParams().height = height;
								float c_width = height*(s_width/s_height);
								imageView.getLayoutParams().width = (int) c_width;
							}
						}
						// imageswitch is set only by the ImageSwitcher constructor, so "scanpic2"
						// pairs with that one.
						if(returnObj == "scanpic2"){
						   imageswitch.setImageDrawable(new BitmapDrawable(bm)); 
						}					
					}else{
						imageView.setImageBitmap(Common.toRoundCorner(bm, 100));	
					}
				}
				super.handleMessage(msg);
			}
		};
	
		File cacheDir = new File(Environment.getExternalStorageDirectory(),"qhyb");
		if (!cacheDir.exists()){cacheDir.mkdirs();}
		// The cache name is MyMD5.getMD5 of the URL, so the same URL maps to the same file and a
		// later load reads it instead of the network.
		final File f = new File(Environment.getExternalStorageDirectory().getPath() + "/qhyb/" + MyMD5.getMD5(stringURL));
		
		Thread thread = new Thread(new Runnable() {
			public void run() {
					saveOrGet(myHandler,f, stringURL);
			}
		});	
		// An empty URL or Sys_Config.web_root alone starts nothing and returns null. Otherwise the
		// value returned is bm as it stands now, set by an earlier delivery to this instance or
		// null; the new bitmap only reaches the view through the Handler.
		if(!stringURL.equals("") && ! stringURL.equals(Sys_Config.web_root)){
			thread.start();
			return bm;
		}else{
			return null;
		}
	}

	private void saveOrGet(Handler myHandler, File f, String stringURL) {
		// Runs on the worker thread; a directory at this path means no message is sent at all.
		if (!f.isDirectory()) {
	    	Bitmap bitmap	= null;
	    	if (f.exists()) {
	    		BitmapFactory.Options bitmapOptions = new BitmapFactory.Options(); 
	    		// The bounds-only pass leaves inSampleSize and ARGB_8888 in the options for the
	    		// real decode below, e.g. SampleSize 4 decodes a 1600x1200 file as 400x300.
	    		if(SampleSize>1){
		    		bitmapOptions.inJustDecodeBounds = true;  
		    		bitmapOptions.inSampleSize = SampleSize;  
		    		bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;  
		    		BitmapFactory.decodeFile(f.getPath(),bitmapOptions);  
	    		}
	    		bitmapOptions.inJustDecodeBounds = false;  
	    		
	    		bitmap = BitmapFactory.decodeFile(f.getPath(), bitmapOptions);
	    	}else{
	    		InputStream in = loadImageFromURL(stringURL);
	    		bitmap = BitmapFactory.decodeStream(in);
	    		try {
	    			if (in != null) in.close();
	    		} catch (IOException e) {
	    			e.printStackTrace();
	    		}
	    		
	    		// writeToSd opens its own connection and downloads the URL a second time to fill
	    		// the cache; the bitmap sent comes from the first stream.
	    		writeToSd(stringURL, f);
	    	}
	    	// Message what is 0 and obj may be null when decoding failed; the Handler then skips
	    	// display.
	    	myHandler.sendMessage(myHandler.obtainMessage(0, bitmap));	  
	    }
	}
    
    /**
     * Image Saving Method
     */
    private void writeToSd (String stringURL,File f)
    {
        // FileNotFoundException is a subclass of IOException and is caught first, so when f cannot
        // be opened nothing is deleted.
        try {
        	URL url = new URL(stringURL);
            InputStream in = (InputStream)url.getContent();
        	DataInputStream dis = new DataInputStream(in);
        	
        	FileOutputStream fos = new FileOutputStream(f);
        	byte[] bufferbyte = new byte[1024];
            int readcount;
            while((readcount = dis.read(bufferbyte))!= -1)
               fos.write(bufferbyte ,0, readcount);
           fos.close();
           dis.close();
           f.exists();
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
         }

        catch (IOException e) {
            e.printStackTrace();
            // 下载中断时删除不完整的缓存文件,下次重新下载
            f.delete();
        }
    }
    /**
     * Opens a stream to the image at the given URL
     */
    private InputStream loadImageFromURL(String stringURL)
    {
        try {            
            return new URL(stringURL).openStream();
        }
        catch (MalformedURLException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }
    
    /**
     * Truncates w and h to int and scales by newWidth/width and newHeight/height, e.g. 200x100 to
     * 100x100 uses 0.5 and 1.0; filtering is on.
     */
    public Drawable resizeImage(Bitmap bitmap,float w,float h) {           
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int newWidth = (int)w;
        int newHeight = (int)h;
        
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        
        Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0,width, height, matrix, true);          
        return new BitmapDrawable(resizedBitmap);
     }
}
