/*
 * Composes on-screen content into one tall bitmap, saves it as a PNG and adds it to the device
 * gallery. During a GL session, shouldCapture throttles and captureAndCache keeps the latest
 * GLSurfaceView frame in a static cache. saveViewScreenshot later draws that frame as the
 * composite's background and frees it, while saveMultiViewScreenshot stacks a title view, a view
 * and a scroll view's content without it. composeImage lays out the parts, saveBitmapToFile writes
 * the result under the app's files directory, and insertIntoGallery registers it, with the static
 * saving flag and imageName shared by these steps.
 */
package cn.talvizo.psychology.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.provider.MediaStore;
import android.util.SparseArray;
import android.view.View;
import android.widget.ScrollView;

import cn.talvizo.psychology.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class HandleImage {
	/**
	 * imageName is set at the start of each save and cleared at its end; saveBitmapToFile and
	 * insertImageFile both read it, so it must be set before either runs.
	 */
	private static String imageNamePrefix = "IMG_";
	private static String imageName = "";
	private static String imageExtension = ".png";
	/**
	 * True while a save runs; a second save call in that time returns false at once.
	 */
	private static boolean saving = false;
	private static HandleImage handleImage;

	/**
	 * Lazily creates the single instance; every field is static, so every instance would see the
	 * same cache and flags.
	 */
	public static synchronized HandleImage getInstance() {
		if (handleImage == null) {
			synchronized (HandleImage.class) {
				if (handleImage == null) {
					handleImage = new HandleImage();
				}
			}
		}
		return handleImage;
	}

	/**
	 * Only context is checked for null; the capture itself is delegated to ScreenShotTaker.
	 */
	private Bitmap captureGlView(Context context, GLSurfaceView glSurfaceView)
			throws RuntimeException {
		if (context == null) {
			throw new RuntimeException("content view cannot be null");
		}

		return ScreenShotTaker.captureView(glSurfaceView);
	}

	/**
	 * Stacks, top to bottom: a 100 px title band for type, bmBkImage scaled to the output width,
	 * ttView, view, the scroll view's single child and, when isGlview, the bottom logo at full
	 * width. A null or zero-sized part takes no space, and null is returned when no view has
	 * width.
	 */
	private Bitmap composeImage(Context context, int type, Bitmap bmBkImage,
			View ttView, View view, ScrollView scrollView, boolean isGlview)
			throws RuntimeException {

		if (context == null) {
			throw new RuntimeException("content view cannot be null");
		}

		View view3 = null;
		// The scroll view's only child is drawn, so the full scrolled content is captured rather
		// than the visible part; any other child count throws.
		if (scrollView != null) {
			if (scrollView.getChildCount() == 1) {
				view3 = scrollView.getChildAt(0);
			} else {
				throw new RuntimeException("scrollView should only has 1 child");
			}
		}

		int lWidth = 0;
		int lHeight = 0;

		int bkHeight = bmBkImage == null ? 0 : bmBkImage.getHeight();
		int bkWidth = bmBkImage == null ? 0 : bmBkImage.getWidth();
		int pTtHeight = ttView == null ? 0 : ttView.getHeight();
		int pTtWidth = ttView == null ? 0 : ttView.getWidth();
		int pHeight2 = view == null ? 0 : view.getHeight();
		int pWidth2 = view == null ? 0 : view.getWidth();
		int pHeight3 = view3 == null ? 0 : view3.getHeight();
		int pWidth3 = view3 == null ? 0 : view3.getWidth();

		int lHeight1 = 0;
		int lWidth1 = 0;
		Bitmap logoImage = null;
		if (isGlview) {
			logoImage = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.bottom_logo);
			lHeight = logoImage.getHeight();
			lWidth = logoImage.getWidth();
		}

		// Output width is the widest of the three views; the background never sets it, so a
		// background with no views yields null.
		int tWidth = Math.max(Math.max(pTtWidth, pWidth2), pWidth3);
		if (tWidth == 0) {
			return null;
		}

		// Scales the background to the output width, keeping its aspect ratio, e.g. 540×960 in a
		// 1080-wide image gives ratio 2 and 1080×1920.
		if (bkWidth != 0) {
			float ratio = (float) tWidth / (float) bkWidth;
			bkWidth = (int) (bkWidth * ratio);
			bkHeight = (int) (bkHeight * ratio);
		}

		// Each section's top is recorded before its height is added, e.g. band 100 plus background
		// 1920 puts a 200-high title view at 2020 and the next view at 2220.
		int tHeight = 100 + bkHeight;

		int pTtLocationY = tHeight;
		tHeight += pTtHeight;

		int pLocationY2 = tHeight;
		tHeight += pHeight2;

		int pLocationY3 = tHeight;
		tHeight += pHeight3;

		int lLocationX1 = 0;
		int lLocationY1 = tHeight;
		// The logo keeps its aspect at full width, e.g. a 400×100 logo in a 1080-wide image is 270
		// high.
		if (lHeight != 0) {
			// 计算logo图片的高度
			lWidth1 = tWidth;
			lHeight1 = (int) ((float) tWidth / (float) lWidth * (float) lHeight);
			tHeight += lHeight1;
		}
		if (tHeight == 0) {
			return null;
		}

		// The composite has no alpha channel; the window background drawn first covers all of it.
		Bitmap finalImage = Bitmap
				.createBitmap(tWidth, tHeight, Config.RGB_565);
		Bitmap tempImageBk = null;
		Bitmap tempImageTt = null;
		Bitmap tempImage2 = null;
		Bitmap tempImage3 = null;

		if (bkWidth != 0 && bkHeight != 0) {
			tempImageBk = Bitmap.createScaledBitmap(bmBkImage, bkWidth, bkHeight, true);
		}

		if (pTtHeight != 0 && pTtWidth != 0) {
			// Each part is rendered at its current on-screen size into its own bitmap; the title
			// view uses RGB_565, the other two ARGB_8888.
			Bitmap b = Bitmap.createBitmap(pTtWidth, pTtHeight, Config.RGB_565);
			Canvas c = new Canvas(b);
			ttView.setDrawingCacheEnabled(true);
			ttView.draw(c);
			ttView.setDrawingCacheEnabled(false);
			tempImageTt = b;
		}

		if (pHeight2 != 0 && pWidth2 != 0) {
			Bitmap b = Bitmap.createBitmap(pWidth2, pHeight2, Config.ARGB_8888);
			Canvas c = new Canvas(b);
			view.setDrawingCacheEnabled(true);
			view.draw(c);
			view.setDrawingCacheEnabled(false);
			tempImage2 = b;
		}

		if (pHeight3 != 0 && pWidth3 != 0) {
			Bitmap b = Bitmap.createBitmap(pWidth3, pHeight3, Config.ARGB_8888);
			Canvas c = new Canvas(b);
			view3.setDrawingCacheEnabled(true);
			view3.draw(c);
			view3.setDrawingCacheEnabled(false);
			tempImage3 = b;
		}

		Paint bmPaint = new Paint();
		// Colour and 60 px size matter only for the title text, though the same paint is passed to
		// every bitmap draw.
		bmPaint.setColor(context.getResources().getColor(R.color.main_color));
		bmPaint.setTextSize(60);

		Canvas canvas = new Canvas(finalImage);
		Bitmap bmWindowBk = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.window_background);
		// Stretched over the whole canvas; this and each other intermediate bitmap made here is
		// recycled once drawn.
		canvas.drawBitmap(bmWindowBk, null, new Rect(0, 0, tWidth, tHeight),
				bmPaint);
		if (bmWindowBk != null && !bmWindowBk.isRecycled()) {
			bmWindowBk.recycle();
		}
		// Baseline at y=70 keeps the text inside the 100 px band; an unmapped type draws an empty
		// string.
		canvas.drawText(getTitle(type), 20, 70, bmPaint);
		if (bkHeight != 0 && bkWidth != 0) {
			canvas.drawBitmap(tempImageBk, 0, 100, bmPaint);
		}
		if (tempImageBk != null && !tempImageBk.isRecycled()) {
			tempImageBk.recycle();
		}

		// 准备合成
		if (pTtHeight != 0 && pTtWidth != 0) {
			if (pTtWidth < tWidth) {
				// x is the horizontal offset that centres a narrower view. A 720-wide view in 1080
				// starts at x=180.
				int x = (tWidth - pTtWidth) / 2;
				canvas.drawBitmap(tempImageTt, x, pTtLocationY, bmPaint);
			} else {
				canvas.drawBitmap(tempImageTt, 0, pTtLocationY, bmPaint);
			}
		}
		if (tempImageTt != null && !tempImageTt.isRecycled()) {
			tempImageTt.recycle();
		}

		// 准备合成
		if (pHeight2 != 0 && pWidth2 != 0) {
			if (pWidth2 < tWidth) {
				int x = (tWidth - pWidth2) / 2;
				canvas.drawBitmap(tempImage2, x, pLocationY2, bmPaint);
			} else {
				canvas.drawBitmap(tempImage2, 0, pLocationY2, bmPaint);
			}
		}
		if (tempImage2 != null && !tempImage2.isRecycled()) {
			tempImage2.recycle();
		}

		// 准备合成
		if (pHeight3 != 0 && pWidth3 != 0) {
			if (pWidth3 < tWidth) {
				int x = (tWidth - pWidth3) / 2;
				canvas.drawBitmap(tempImage3, x, pLocationY3, bmPaint);
			} else {
				canvas.drawBitmap(tempImage3, 0, pLocationY3, bmPaint);
			}
		}
		if (tempImage3 != null && !tempImage3.isRecycled()) {
			tempImage3.recycle();
		}
		// 准备合成logo图片
		if (isGlview) {
			// Rect takes right and bottom, so the logo spans x from 0 to the output width,
			// starting below the last view.
			canvas.drawBitmap(logoImage, null, new Rect(lLocationX1,
					lLocationY1, lWidth1, lHeight1 + lLocationY1), bmPaint);
			if (logoImage != null && !logoImage.isRecycled()) {
				logoImage.recycle();
			}
		}
		return finalImage;
	}

	/**
	 * Compresses the whole PNG into memory, then writes it to the files directory under imageName;
	 * returns false on IOException and closes the stream on every path.
	 */
	private boolean saveBitmapToFile(Context context, Bitmap bitmap) {
		FileOutputStream outputStream = null;
		try {
			outputStream = new FileOutputStream(new File(
					context.getFilesDir(), imageName));
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
			byte[] imagebyte = baos.toByteArray();
			outputStream.write(imagebyte);
			outputStream.flush();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * MediaStore.Images.Media.insertImage copies the file into the gallery, then a media-scanner
	 * broadcast is sent for the file's URI; false is returned only on FileNotFoundException.
	 */
	private boolean insertIntoGallery(Context context, File imageFile,
			String fileName) {
		try {
			MediaStore.Images.Media.insertImage(context.getContentResolver(),
					imageFile.getAbsolutePath(), fileName, null);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		}

		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		Uri uri = Uri.fromFile(imageFile);
		intent.setData(uri);
		context.sendBroadcast(intent);
		return true;
	}

	/**
	 * Resolves the current imageName, so it must run before the save clears that name.
	 */
	private boolean insertImageFile(Context context) {
		File imageFile = new File(context.getFilesDir(), imageName);

		return insertIntoGallery(context, imageFile, imageName);
	}

	/**
	 * Keys 0 to 4 and 20 to 22 map to titles. getTitle returns "" for any other type.
	 */
	private static SparseArray<String> titleMap = new SparseArray<String>();
	/**
	 * Latest GL frame from captureAndCache; saveViewScreenshot consumes and recycles it and reset
	 * drops it.
	 */
	private static Bitmap cachedBitmap = null;
	/**
	 * Time of the last allowed capture, rounded down to a multiple of 10.
	 */
	private static int lastThrottleTick = 0;

	static {
		titleMap.put(0,
				Constants.TITLE_PRE_TEST);
		titleMap.put(1,
				Constants.TITLE_POST_TEST);
		titleMap.put(2,
				Constants.TITLE_NORMAL_TEST);
		titleMap.put(3,
				Constants.TITLE_TRAINING_ANXIOUS);
		titleMap.put(4,
				Constants.TITLE_TRAINING_BREATH);
		titleMap.put(20,
				Constants.TITLE_FOCUS_TREE);
		titleMap.put(21, Constants.TITLE_FOCUS_NIGHT);
		titleMap.put(22,
				Constants.TITLE_FOCUS_SPACE);
	}

	String getTitle(int type) {
		// SparseArray.get with a default returns "" for types that have no title.
		return titleMap.get(type, "");
	}

	/**
	 * Drops the cached GL capture and the throttle mark, so a new game starts capturing afresh.
	 */
	public synchronized void reset() {
		recycleCachedBitmap();
		lastThrottleTick = 0;
	}

	/**
	 * Recycling before nulling releases the pixel memory now; nothing happens when the cache is
	 * empty or already recycled.
	 */
	public void recycleCachedBitmap() {
		if (cachedBitmap != null && !cachedBitmap.isRecycled()) {
			cachedBitmap.recycle();
		}
		cachedBitmap = null;
	}

	public synchronized Bitmap captureAndCache(Context context,
			GLSurfaceView view) {
		// The previous frame is recycled before it is replaced, so only one cached frame is held.
		if (cachedBitmap != null && !cachedBitmap.isRecycled()) {
			cachedBitmap.recycle();
		}
		cachedBitmap = captureGlView(context, view);
		return cachedBitmap;
	}

	public synchronized boolean shouldCapture(int curTime) {
		// Once a frame exists, at most one capture per 10-unit window is allowed, e.g. with the
		// mark at 20, time 27 returns false and 34 returns true and moves the mark to 30; with no
		// cached frame it always returns true.
		if (curTime - lastThrottleTick < 10 && cachedBitmap != null) {
			return false;
		}
		// Integer division rounds down, keeping the mark on a multiple of 10.
		lastThrottleTick = curTime / 10 * 10;
		return true;
	}

	public boolean saveViewScreenshot(Context context, int type, View ttView,
			ScrollView scrollSrc) {

		if (saving) {
			return false;
		}
		saving = true;
		boolean ret = true;

		// The name is the prefix, a compact form of the current time and .png.
		imageName = imageNamePrefix + DateUtils.formatNowCompact()
				+ imageExtension;
		// The cached GL frame is the background; it is recycled and cleared whether or not
		// composing succeeded, so the next save needs a fresh capture.
		Bitmap image = composeImage(context, type, cachedBitmap, null, ttView,
				scrollSrc, true);
		if (cachedBitmap != null && !cachedBitmap.isRecycled()) {
			cachedBitmap.recycle();
		}
		cachedBitmap = null;

		// Each step runs only if the one before succeeded: no image means no file, and no file
		// means no gallery entry.
		if (image == null) {
			ret = false;
		}

		if (ret) {
			ret = saveBitmapToFile(context, image);
		}
		if (ret) {
			ret = insertImageFile(context);
		}
		// Clearing the name and the flag lets the next save proceed.
		imageName = "";
		saving = false;
		return ret;

	}

	public boolean saveMultiViewScreenshot(Context context, int type,
			View ttView, View view, ScrollView scrollSrc) {
		if (saving) {
			return false;
		}
		saving = true;
		boolean ret = true;

		imageName = imageNamePrefix + DateUtils.formatNowCompact()
				+ imageExtension;
		// No background here, and the cached GL frame is left as it is.
		Bitmap image = composeImage(context, type, null, ttView, view,
				scrollSrc, true);

		if (image == null) {
			ret = false;
		}

		if (ret) {
			ret = saveBitmapToFile(context, image);
		}
		if (ret) {
			ret = insertImageFile(context);
		}
		imageName = "";
		saving = false;
		return ret;
	}

}
