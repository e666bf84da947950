/*
 * Decodes images from absolute paths (leading '/') or app asset paths, and saves bitmaps as JPEG.
 * A bounds-only first decode sizes inSampleSize, then a second decode loads the downsampled
 * pixels. Orientation comes from the EXIF tag and is applied by rotating, either in a separate
 * step or folded into the scaling matrix. Results are then scaled or center-cropped to a target
 * box. The scale loader also queries MediaStore for location and date into a BitmapInfo.
 */
package com.zalretro.bms.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.provider.MediaStore;

import com.zalretro.bms.app.XXApplication;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class LoadImageUtil
{
	/**
	 * Filled by loadImageForScaleAndMoreInfo; the source size is swapped for 90 and 270 degree
	 * EXIF rotations, so it describes the upright image.
	 */
	public static class BitmapInfo
	{
		public Bitmap m_bitmap;
		public String m_strLatitude;
		public String m_strLongitude;
		/**
		 * In milliseconds, taken from DATE_TAKEN or from DATE_MODIFIED times 1000.
		 */
		public long m_dateTaken;
		public int m_nImgSrcWidth;
		public int m_nImgSrcHeight;
	}

	private static String TAG = "com.zalretro.bms.util.LoadImageUtil";

	/**
	 * Returns 0 on success, 1 for a null bitmap or a flush or close error, and 2 when the file
	 * can't be opened; it always writes JPEG whatever the path's extension.
	 */
	public static int SaveBitmap(Bitmap bitmap, String strFilePath, int nQuality)
	{
		if (bitmap == null)
		{
			return 1;
		}

		try
		{
			FileOutputStream fos = new FileOutputStream(strFilePath);
			bitmap.compress(Bitmap.CompressFormat.JPEG, nQuality, fos);
			try
			{
				fos.flush();
				fos.close();
				return 0;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				return 1;
			}
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		return 2;
	}

	/**
	 * Returns a bitmap fitting within, or cropped to exactly, the target box, or null on decode
	 * failure, I/O error or OutOfMemoryError.
	 */
	public static Bitmap loadImageForThumbnail(String strFilePath, int nDesWidth, int nDesHeight, boolean bIsCenterCrop)
	{
		Bitmap bm = null;
		Bitmap resizeBm = null;
		try
		{
			Log.i(TAG, "strFilePath:" + strFilePath + " nDesWidth:" + nDesWidth + " nDesHeight:" + nDesHeight);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			InputStream is = null;
			// A leading '/' means a file path, anything else an asset name; charAt(0) needs a
			// non-empty path.
			if (strFilePath.charAt(0) == '/')
			{
				BitmapFactory.decodeFile(strFilePath, options);
			}
			else
			{
				is = XXApplication.getInstance().getAssets().open(strFilePath);
				BitmapFactory.decodeStream(is, null, options);
				is.close();
			}

			int nSrcWidth = options.outWidth;
			int nSrcHeight = options.outHeight;
			Log.i(TAG, " nSrcWidth:" + nSrcWidth + " nSrcHeight:" + nSrcHeight);

			// Floored ratios: a 4000x3000 source into 200x200 gives height 15 and width 20.
			int nHeightSampleSize = (int) Math.floor((float) nSrcHeight / (float) nDesHeight);
			int nWidthSampleSize = (int) Math.floor((float) nSrcWidth / (float) nDesWidth);

			if (bIsCenterCrop)
			{
				// For a crop both ratios must exceed 1, and the smaller wins so the decode still
				// covers both sides: 15 in the example, giving about 266x200.
				if (nHeightSampleSize > 1 && nWidthSampleSize > 1)
				{
					if (nHeightSampleSize > nWidthSampleSize)
					{
						options.inSampleSize = nWidthSampleSize;
					}
					else
					{
						options.inSampleSize = nHeightSampleSize;
					}
				}
			}
			else
			{
				// For a fit one ratio above 1 is enough, and the larger wins so both sides fit: 20
				// in the example, giving 200x150.
				if (nHeightSampleSize > 1 || nWidthSampleSize > 1)
				{
					if (nHeightSampleSize > nWidthSampleSize)
					{
						options.inSampleSize = nHeightSampleSize;
					}
					else
					{
						options.inSampleSize = nWidthSampleSize;
					}
				}
			}
			// The second pass reopens the asset stream because the first one was consumed and
			// closed.
			options.inJustDecodeBounds = false;
			if (strFilePath.charAt(0) == '/')
			{
				bm = BitmapFactory.decodeFile(strFilePath, options);
			}
			else
			{
				is = XXApplication.getInstance().getAssets().open(strFilePath);
				bm = BitmapFactory.decodeStream(is, null, options);
				is.close();

			}

			if (bm == null)
			{
				return null;
			}

			int nImgWidth = bm.getWidth();
			int nImgHeight = bm.getHeight();
			Log.i(TAG, "nImgWidth:" + nImgWidth + " nImgHeight:" + nImgHeight);

			// Example: decoded 400x300 into 200x200. The target ratio 1 is not above 1.33, so newX
			// = 200*300/200 = 300 and x = 50. That crops 300x300 at (50,0) and scales it by
			// 200/300 on both axes.
			if (bIsCenterCrop)
			{
				int x = 0;
				int y = 0; // start
				int newX = nImgWidth;
				int newY = nImgHeight;

				// crop to the destination aspect ratio

				if ((float) nDesWidth / (float) nDesHeight > (float) newX / (float) newY)
				{
					newY = (int) (newX * nDesHeight / (float) nDesWidth);
					y = (nImgHeight - newY) / 2;
				}
				else
				{
					newX = (int) (nDesWidth * newY / (float) nDesHeight);
					x = (nImgWidth - newX) / 2;
				}

				// create matrix for the manipulation
				Matrix matrix = new Matrix();

				matrix.postScale((float) nDesWidth / (float) newX, (float) nDesHeight / (float)newY);

				// The rotation is post-concatenated after the scale, so for a non-square target a
				// 90 or 270 degree tag swaps the output's width and height.
				setMatrixRotation(strFilePath, matrix);

				// resize the bit map
				resizeBm = Bitmap.createBitmap(bm, x, y, newX, newY, matrix, true);
				// create a mutable copy

				Bitmap bitmap = resizeBm.copy(Bitmap.Config.ARGB_8888, true);
				resizeBm.recycle();
				// recycle the original bitmap
				bm.recycle();

				return bitmap;

			}

			int nThumbWidth = nDesWidth;
			int nThumbHeight = nDesHeight;

			// Fit example: 400x300 into 200x200 has image ratio 1.33 above 1, so the height
			// becomes 200*300/400 = 150, and both scales are 0.5.
			if ((double) nImgWidth / nImgHeight > (double) nDesWidth / nDesHeight)
			{
				nThumbHeight = (int) ((double) nDesWidth * nImgHeight / nImgWidth);

			}
			else
			{
				nThumbWidth = (int) ((double) nDesHeight * nImgWidth / nImgHeight);

			}

			float fScaleX = (float) nThumbWidth / (float) nImgWidth;
			float fScaleY = (float) nThumbHeight / (float) nImgHeight;
			// Never enlarges; a bitmap already within the box is returned as decoded, without the
			// EXIF rotation step.
			if (fScaleX >= 1 && fScaleY >= 1)
			{
				return bm;
			}

			Matrix matrix = new Matrix();
			matrix.postScale(fScaleX, fScaleY);

			setMatrixRotation(strFilePath, matrix);

			resizeBm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
			Log.i("CommonUtility", "resizedBitmap width:" + resizeBm.getWidth() + " resizedBitmap height:" + resizeBm.getHeight());
			bm.recycle();

		}
		catch (OutOfMemoryError e)
		{
			e.printStackTrace();
			return null;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return null;
		}
		return resizeBm;

	}

	/**
	 * Same as loadImageForScaleAndMoreInfo, but the gathered metadata is discarded.
	 */
	public static Bitmap loadImageForScale(Context context, String imgPath, int maxWidth, int maxHeight)
	{
		BitmapInfo info = new BitmapInfo();
		return loadImageForScaleAndMoreInfo(context, maxWidth, maxHeight, imgPath, info);
	}

	/**
	 * Order: MediaStore lookup, bounds decode, sample size chosen as in fit mode, full decode,
	 * EXIF rotation, then a uniform scale-down so both sides fit the max box.
	 */
	public static Bitmap loadImageForScaleAndMoreInfo(Context context, int maxWidth, int maxHeight, String imgPath, BitmapInfo info)
	{
		Bitmap bitmap = null;
		if (imgPath != "")
		{
			getLatitudeAndLongitude(context, imgPath, info);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(imgPath, options);

			info.m_nImgSrcWidth = options.outWidth;
			info.m_nImgSrcHeight = options.outHeight;
			int nHeightSampleSize = (int) Math.floor((float) options.outHeight / (float) maxHeight);
			int nWidthSampleSize = (int) Math.floor((float) options.outWidth / (float) maxWidth);

			if (nHeightSampleSize > 1 || nWidthSampleSize > 1)
			{
				if (nHeightSampleSize > nWidthSampleSize)
				{
					options.inSampleSize = nHeightSampleSize;
				}
				else
				{
					options.inSampleSize = nWidthSampleSize;
				}
			}

			options.inJustDecodeBounds = false;

			// resize a smaller bitmap to avoid OutOfMemObj
			bitmap = BitmapFactory.decodeFile(imgPath, options);
			if (bitmap != null)
			{
				// get rotation
				int rotation = getImageOrientation(imgPath);
				// Only the 90 and 270 cases swap the recorded source size, since only they turn
				// the image on its side.
				if (rotation == ExifInterface.ORIENTATION_ROTATE_90)
				{
					Bitmap rotatedBitmap = rotateImage(bitmap, 90);
					int nTemp = info.m_nImgSrcWidth;
					info.m_nImgSrcWidth = info.m_nImgSrcHeight;
					info.m_nImgSrcHeight = nTemp;
					bitmap.recycle();
					bitmap = rotatedBitmap;
				}
				else if (rotation == ExifInterface.ORIENTATION_ROTATE_180)
				{
					Bitmap rotatedBitmap = rotateImage(bitmap, 180);
					bitmap.recycle();
					bitmap = rotatedBitmap;
				}
				else if (rotation == ExifInterface.ORIENTATION_ROTATE_270)
				{
					Bitmap rotatedBitmap = rotateImage(bitmap, 270);
					int nTemp = info.m_nImgSrcWidth;
					info.m_nImgSrcWidth = info.m_nImgSrcHeight;
					info.m_nImgSrcHeight = nTemp;
					bitmap.recycle();
					bitmap = rotatedBitmap;
				}

				// scale if needed
				float scale = Math.min(((float) maxWidth / bitmap.getWidth()), ((float) maxHeight / bitmap.getHeight()));
				if (!(bitmap.getWidth() > maxWidth || bitmap.getHeight() > maxHeight))
				{
					scale = 1;
				}
				int scaledWidth = (int) (bitmap.getWidth() * scale);
				int scaledHeight = (int) (bitmap.getHeight() * scale);

				// resize image
				Matrix matrix = new Matrix();
				matrix.postScale(scale, scale);
				Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);

				// At scale 1 createBitmap may hand back the same bitmap, which must not be recycled.
				if (scaledBitmap != null && scaledBitmap != bitmap)
				{
					bitmap.recycle();
					bitmap = scaledBitmap;
				}
			}
		}

		return bitmap;
	}

	/**
	 * Returns null for null or empty paths; files get a full-size decode with EXIF rotation, while
	 * assets get a plain decode with no rotation.
	 */
	public static Bitmap loadImage(String imgPath)
	{
		if (imgPath == null || imgPath.isEmpty())
		{
			return null;
		}
		if (imgPath.charAt(0) == '/')
		{
			return LoadImageUtil.loadImageFromSDFile(imgPath);
		}
		else
		{
			return LoadImageUtil.loadImageFromAssets(XXApplication.getInstance(), imgPath);
		}
	}

	/**
	 * reqwidth and reqheight must be positive, since they divide only when smaller than the
	 * source. The smaller ratio keeps the result at least the requested size on one side:
	 * 4000x3000 with 1000x1000 gives 4 and 3, so a sample of 3.
	 */
	public static Bitmap loadImageFromSDFile(String strImgPath, int reqwidth, int reqheight)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// Bounds-only decode: pixels are not loaded and only outWidth and outHeight are used.
		Bitmap bitmap = BitmapFactory.decodeFile(strImgPath, options);
		Log.i("loadImageFromSDFile", "图片原宽" + options.outWidth + " 图片原高" + options.outHeight);

		int nHeightSampleSize = 1;
		int nWidthSampleSize = 1;

		if (reqwidth < options.outWidth)
		{
			nWidthSampleSize = options.outWidth / reqwidth;
		}

		if (reqheight < options.outHeight)
		{
			nHeightSampleSize = options.outHeight / reqheight;
		}

		Log.i("loadImageFromSDFile", "nWidthSampleSize" + nWidthSampleSize + " nHeightSampleSize" + nHeightSampleSize);

		options.inSampleSize = Math.min(nHeightSampleSize, nWidthSampleSize);
		Log.i("loadImageFromSDFile", "inSampleSize=" + options.inSampleSize);
		// 重新装载图像到内存中
		options.inJustDecodeBounds = false;
		bitmap = BitmapFactory.decodeFile(strImgPath, options);
		if (bitmap != null)
		{
			// autoRotateImage returns null when no turn is needed, so the original is kept;
			// otherwise the original is recycled and replaced.
			Bitmap rotated = autoRotateImage(strImgPath, bitmap);
			if (rotated != null)
			{
				bitmap.recycle();
				bitmap = rotated;
			}
		}
		return bitmap;
	}

	/**
	 * Decodes at full resolution, with no sampling.
	 */
	public static Bitmap loadImageFromSDFile(String strImgPath)
	{

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = false;

		Bitmap bitmap = BitmapFactory.decodeFile(strImgPath, options);
		if (bitmap != null)
		{
			Bitmap rotated = autoRotateImage(strImgPath, bitmap);
			if (rotated != null)
			{
				bitmap.recycle();
				bitmap = rotated;
			}
		}
		return bitmap;
	}

	public static Bitmap loadImageFromAssets(Context context, String strImgPath)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = false;
		options.inSampleSize = 1;
		Bitmap bitmap = null;
		try
		{
			// Returns null when the asset can't be opened, and decodeStream may also yield null
			// for data it can't decode.
			InputStream is = context.getAssets().open(strImgPath);
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Returns a new bitmap only for the 90, 180 or 270 tags, and null for every other value. The
	 * input bitmap is not recycled here.
	 */
	public static Bitmap autoRotateImage(String imgPath, Bitmap bitmap)
	{
		Bitmap resultBitmap = null;

		if (bitmap == null)
		{
			return null;
		}

		// get rotation
		int rotation = getImageOrientation(imgPath);

		if (rotation == ExifInterface.ORIENTATION_ROTATE_90)
		{
			resultBitmap = rotateImage(bitmap, 90);
		}
		else if (rotation == ExifInterface.ORIENTATION_ROTATE_180)
		{
			resultBitmap = rotateImage(bitmap, 180);
		}
		else if (rotation == ExifInterface.ORIENTATION_ROTATE_270)
		{
			resultBitmap = rotateImage(bitmap, 270);
		}

		return resultBitmap;
	}

	/**
	 * A missing tag or an unreadable file both give ORIENTATION_NORMAL.
	 */
	public static int getImageOrientation(String imgPath)
	{
		try
		{
			ExifInterface exif = new ExifInterface(imgPath);
			return exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		}
		catch (IOException e)
		{
			return ExifInterface.ORIENTATION_NORMAL;
		}
	}

	private static Bitmap rotateImage(Bitmap bitmap, int degree)
	{
		Matrix matrix = new Matrix();
		matrix.setRotate(degree);
		// With filtering on; for 90 and 270 degrees the output width and height are swapped.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * Post-concatenates the EXIF rotation onto the caller's matrix, so it applies after any scale
	 * the caller already added.
	 */
	private static void setMatrixRotation(String imgPath, Matrix matrix)
	{
		int rotation = ExifInterface.ORIENTATION_NORMAL;
		try
		{
			ExifInterface exif = new ExifInterface(imgPath);
			rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		}
		catch (IOException e)
		{
			rotation = ExifInterface.ORIENTATION_NORMAL;
		}

		if (rotation == ExifInterface.ORIENTATION_ROTATE_90)
		{
			matrix.postRotate(90);
		}
		else if (rotation == ExifInterface.ORIENTATION_ROTATE_180)
		{
			matrix.postRotate(180);
		}
		else if (rotation == ExifInterface.ORIENTATION_ROTATE_270)
		{
			matrix.postRotate(270);
		}
	}

	private static void getLatitudeAndLongitude(Context context, String imgPath, BitmapInfo info)
	{
		String[] proj = { MediaStore.Images.Media.DATA,
				MediaStore.Images.Media.LATITUDE,
				MediaStore.Images.Media.LONGITUDE,
				MediaStore.Images.Media.DATE_TAKEN,
				MediaStore.Images.Media.DATE_MODIFIED };
		// Matches rows whose DATA column equals the path. If several rows match, the loop leaves
		// the last row's values in info.
		Cursor cursor = MediaStore.Images.Media.query(context.getContentResolver(),
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj,
				MediaStore.Images.Media.DATA + "=?",
				new String[]{imgPath}, null);
		if (cursor.getCount() > 0)
		{
			cursor.moveToFirst();
			do
			{
				info.m_strLatitude = cursor.getString(cursor
						.getColumnIndex(MediaStore.Images.Media.LATITUDE));
				info.m_strLongitude = cursor.getString(cursor
						.getColumnIndex(MediaStore.Images.Media.LONGITUDE));
				info.m_dateTaken = cursor.getLong(cursor
						.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN));
				// A DATE_TAKEN below 10 is treated as missing, and DATE_MODIFIED, which is in seconds,
				// is used instead, converted to milliseconds.
				if(info.m_dateTaken < 10L)
				{
					info.m_dateTaken = cursor.getLong(cursor
							.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED)) * 1000L;
				}
			}
			while (cursor.moveToNext());
		}
		cursor.close();
	}

}
