/*
 * Loads an image from a URL into an ImageView, or into an ImageSwitcher, through a file cache on
 * external storage and the shared soft-reference map Sys_Config.imgCache. loadImage builds a
 * Handler on the calling thread and starts a worker that runs saveOrGet. The worker downloads or
 * decodes the bitmap and posts it back. The handler picks the display mode from flag, returnObj,
 * angle, width and height. Constructors only set which of these fields apply, and the setters may
 * change flag, returnObj and SampleSize before loadImage.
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
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URL;

public class AsyncImageLoad {

	Context context;
	Bitmap bm;
	int width = 0;
	int height = 0;
	int angle = 0;
	private ImageView imageView;
	ImageSwitcher imageswitch;
	ViewGroup container;
	/**
	 * "usual" applies the size and angle rules, "square" rounds corners by 5, and any other value
	 * rounds by 100.
	 */
	String flag = "usual";
	/**
	 * In usual mode, "false" or "scanpic" draws into imageView and "scanpic2" draws into
	 * imageswitch.
	 */
	String returnObj = "false";
	String cache = "";
	/**
	 * A value above 1 only takes effect when a cached file is decoded, not on the first decode
	 * from the network.
	 */
	int SampleSize = 1;

	public AsyncImageLoad(Context context, ImageView imageView, int angle) {
		this.context = context;
		this.imageView = imageView;
		this.angle = angle;
	}

	public AsyncImageLoad(Context context, ImageView imageView) {
		this.context = context;
		this.imageView = imageView;
	}

	public AsyncImageLoad(Context context, ImageSwitcher imageswitch) {
		this.context = context;
		this.imageswitch = imageswitch;
	}
	
	public AsyncImageLoad(Context context, ImageView imageView,int width,int height) {
		this.context = context;
		this.imageView = imageView;
		this.width = width;
		this.height = height;
	}

	public AsyncImageLoad(Context context, ImageView imageView, int width,int height,int angle) {
		this.context = context;
		this.imageView = imageView;
		this.width = width;
		this.height = height;
		this.angle = angle;
	}
	
	public AsyncImageLoad(Context context, ImageView imageView, int width,int height,int angle, String cache) {
		this.context = context;
		this.imageView = imageView;
		this.width = width;
		this.height = height;
		this.angle = angle;
		this.cache = cache;
	}

	public AsyncImageLoad(ImageView imageView) {
		this.imageView = imageView;
	}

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

	public void setSampleSize(int size) {
		SampleSize = size;
	}

	public Bitmap loadImage(final String stringURL) {

		// The Handler binds to the calling thread's Looper, so loadImage must run on a thread that
		// has one, normally the UI thread, where the views may be touched.
		final Handler myHandler = new Handler() {
			public void handleMessage(Message msg) {
				bm = (Bitmap) msg.obj;
				if (bm != null) {
					if ("square".equals(flag)) {
						imageView.setImageBitmap(Common.toRoundCorner(bm, 5));
					} else if ("usual".equals(flag)) {
						if ("false".equals(returnObj) || "scanpic".equals(returnObj)) {
							if (angle != 0) {
								imageView.setImageBitmap(Common.toRoundCorner(bm, angle));
							}else{
								imageView.setImageBitmap(bm);
							}
							//如果指定了图片宽度和高度
							if (width > 0 && height >0){
								imageView.getLayoutParams().width = width;
								imageView.getLayoutParams().height = height;
							}else if(width > 0 && height == 0){
								float s_width = bm.getWidth();
								float s_height = bm.getHeight();
								imageView.getLayoutParams().width = width;
								float c_height = width*(s_height/s_width);
								imageView.getLayoutParams().height = (int) c_height;
							}else if(height > 0 && width == 0){
								float s_width = bm.getWidth();
								float s_height = bm.getHeight();
								imageView.getLayoutParams().height = height;
								float c_width = height*(s_width/s_height);
								imageView.getLayoutParams().width = (int) c_width;
							}
						}
						if ("scanpic2".equals(returnObj)) {
							imageswitch.setImageDrawable(new BitmapDrawable(bm));
						}
					} else {
						imageView.setImageBitmap(Common.toRoundCorner(bm, 100));
					}
				}
				super.handleMessage(msg);
			}
		};
		File cacheDir = new File(Environment.getExternalStorageDirectory(),
				"qhyb");
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		// The cache file is named by the MyMD5.getMD5 value of the URL, inside the qhyb directory
		// created above.
		final File f = new File(Environment.getExternalStorageDirectory()
				.getPath() + "/qhyb/" + MyMD5.getMD5(stringURL));

		final Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				saveOrGet(myHandler, f, stringURL);
			}
		});
		// An empty URL or the bare web root returns null without starting the worker. Otherwise bm
		// is returned as it stands before the download finishes, which is null on the first call,
		// and the loaded bitmap arrives through the handler.
		if (stringURL.equals("") || stringURL.equals(Sys_Config.web_root)) {
			return null;
		} else {
			thread.start();
		}
		return bm;
	}

	private void saveOrGet(Handler myHandler, File f, String stringURL) {
		// With no file yet, the image is decoded straight from the network stream, then writeToSd
		// fetches the URL again to fill the cache file. A failed fetch posts a null bitmap, which
		// the handler ignores.
		if (!f.isDirectory()) {
			if (!f.exists()) {
				InputStream in = loadImageFromURL(stringURL);
				Bitmap bitmap = BitmapFactory.decodeStream(in);
				try {
					if (in != null) in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				writeToSd(stringURL, f);
				myHandler.sendMessage(myHandler.obtainMessage(0, bitmap));
			} else {
				// With the file present, a live soft reference is reused. A cleared reference, or
				// no map entry, means decoding the file again and putting a fresh reference into
				// the shared map.
				if (Sys_Config.imgCache.containsKey(stringURL)) {
					synchronized (Sys_Config.imgCache) {
						SoftReference<Bitmap> bitmapReference = Sys_Config.imgCache
								.get(stringURL);
						if (bitmapReference != null) {
							Bitmap bitmap = bitmapReference.get();
							if (bitmap == null) {
								BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
								if (SampleSize > 1) {
									// The bounds-only pass returns no bitmap, but inSampleSize
									// stays set, so the real decode below shrinks each side by
									// SampleSize: 2 turns 800x600 into 400x300.
									bitmapOptions.inJustDecodeBounds = true;
									bitmapOptions.inSampleSize = SampleSize;
									bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
									BitmapFactory.decodeFile(f.getPath(),
											bitmapOptions);
								}
								bitmapOptions.inJustDecodeBounds = false;
								bitmap = BitmapFactory.decodeFile(f.getPath(),
										bitmapOptions);
								Sys_Config.imgCache.put(stringURL,
										new SoftReference<Bitmap>(bitmap));
								myHandler.sendMessage(myHandler.obtainMessage(
										0, bitmap));
							} else {
								myHandler.sendMessage(myHandler.obtainMessage(
										0, bitmap));
							}
						}

					}

				} else {
					BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
					bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
					if (SampleSize > 1) {
						bitmapOptions.inJustDecodeBounds = true;
						bitmapOptions.inSampleSize = SampleSize;
					}
				    bitmapOptions.inJustDecodeBounds = false;
					Bitmap bitmap = BitmapFactory.decodeFile(f.getPath(),bitmapOptions);
					Sys_Config.imgCache.put(stringURL, new SoftReference<Bitmap>(bitmap));
					myHandler.sendMessage(myHandler.obtainMessage(0, bitmap));
				}
			}
		}
	}

	private void writeToSd(String stringURL, File f) {
		try {
			URL url = new URL(stringURL);
			InputStream in = (InputStream) url.getContent();
			DataInputStream dis = new DataInputStream(in);
			FileOutputStream fos = new FileOutputStream(f);
			// Copies in 1 KB blocks until read returns -1 at end of stream.
			byte[] bufferbyte = new byte[1024];
			while (true) {
				int read = dis.read(bufferbyte);
				if (read == -1) {
					break;
				}
				fos.write(bufferbyte, 0, read);
			}
			fos.close();
			dis.close();
			f.exists();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			// 下载中断时删除不完整的缓存文件,下次重新下载
			f.delete();
		}

	}

	private InputStream loadImageFromURL(final String pictureURL) {
		try {
			URL url = new URL(pictureURL);
			return url.openStream();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/*
	 * 压缩图片
	 */
	public Drawable resizeImage(Bitmap bitmap, float w, float h) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int newWidth = (int) w;
		int newHeight = (int) h;

		// 计算缩放比例
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;

		// 取得想要缩放的matrix参数
		Matrix matrix = new Matrix();
		// The x and y factors are separate, so the aspect ratio is not kept: 400x300 to 200x200
		// gives 0.5 and about 0.667.
		matrix.postScale(scaleWidth, scaleHeight);

		// 得到新的图片
		Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width,
				height, matrix, true);
		return new BitmapDrawable(resizedBitmap);
	}
}
