package com.zalretro.bms.util;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PathUtil {

	public static final int MEDIA_TYPE_IMAGE = 1;
	public static final int MEDIA_TYPE_VIDEO = 2;

	/**
	 * 终端系统中的缓存的根路径
	 * 
	 * @param context
	 * @return
	 */
	public static String getSystemExternalCachePath(Context context) {
		// getExternalCacheDir returns null when external storage is unavailable; the internal
		// cache directory is used then.
		File dir = context.getExternalCacheDir();
		return (dir != null ? dir : context.getCacheDir()).toString();
	}

	/**
	 * ImageLoader中缓存图片的路径
	 * 
	 * @param context
	 * @return
	 */
	public static String getImageLoaderChachePath(Context context) {
		String path = getSystemExternalCachePath(context);
		path += File.separator + "ImageLoader";
		File file = new File(path);
		// The result of mkdirs is ignored, so the returned path may name a directory that does not
		// exist.
		file.mkdirs();
		return file.toString();
	}

	/**
	 * PathUtil中缓存音频的路径
	 * 
	 * @param context
	 * @return
	 */
	public static String getAudioRecordChachePath(Context context) {
		String path = PathUtil.getSystemExternalCachePath(context);
		path += File.separator + "Audio";
		File file = new File(path);
		file.mkdirs();
		return file.toString();
	}

	/**
	 * PathUtil中缓存图片的路径
	 * 
	 * @param context
	 * @return
	 */
	public static String getImageChachePath(Context context) {
		String path = PathUtil.getSystemExternalCachePath(context);
		path += File.separator + "Image";
		File file = new File(path);
		file.mkdirs();
		return file.toString();
	}

	/**
	 * 专门用来保存音频文件的路径
	 * 
	 * @param context
	 * @return
	 */
	public static String getAudioRecordFilePath(Context context) {
		File file = context.getExternalFilesDir("Audio");
		// Without external storage the files go to the internal files directory.
		if (file == null) {
			file = new File(context.getFilesDir(), "Audio");
		}
		file.mkdirs();
		return file.toString();
	}

	/**
	 * 根据当前时间来生成音频文件的路径
	 * @param context
	 * @return
	 */
	public static String getAudioRecordFilePathByTime(Context context) {
		String path = getAudioRecordFilePath(context);
		// Millisecond timestamps keep names distinct unless two calls land in the same
		// millisecond.
		return path + File.separator + System.currentTimeMillis() + ".amr";
	}

	/**
	 * 专门用来保存图片的路径
	 * 
	 * @param context
	 * @return
	 */
	public static String getImageFilePath(Context context) {
		File file = context.getExternalFilesDir("Image");
		if (file == null) {
			file = new File(context.getFilesDir(), "Image");
		}
		file.mkdirs();
		return file.toString();
	}

	/**
	 * 检查外部存储是否可用
	 * 
	 * @return
	 */
	public static boolean isExternalStorageWritable() {
		// Only MEDIA_MOUNTED counts as writable; a read-only mount falls through to the
		// private-storage branch of getOutputMediaFile.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * 检查外部存储是否可读
	 * 
	 * @return
	 */
	public static boolean isExternalStorageReadable() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			return true;
		}
		return false;
	}

	/** Create a file Uri for saving an image or video */
	public static Uri getOutputMediaFileUri(Context context, int type) {
		// Passing a null File, returned for an unknown type or a failed mkdirs, makes this throw.
		return Uri.fromFile(getOutputMediaFile(context, type));
	}

	/** Create a File for saving an image or video */
	public static File getOutputMediaFile(Context context, int type) {
		// Create a media file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

		File mediaFile = null;

		if (isExternalStorageWritable()) {
			// This location works best if you want the created images to be shared
			// between applications and persist after your app has been uninstalled.
			File mediaStorageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

			// Create the storage directory if it does not exist
			if (!mediaStorageDir.exists()) {
				if (!mediaStorageDir.mkdirs()) {
					Log.d("camera", "failed to create directory");
					// Returns null here, while an unknown type also yields null, so callers cannot
					// tell the two apart.
					return null;
				}
			}

			if (type == MEDIA_TYPE_IMAGE) {
				mediaFile = new File(mediaStorageDir, "IMG_" + timeStamp + ".jpg");
			} else if (type == MEDIA_TYPE_VIDEO) {
				mediaFile = new File(mediaStorageDir, "VID_" + timeStamp + ".mp4");
			} else {
				return null;
			}
		} else {
			// No writable external storage: create the file in the app's private files directory
			String fileName;
			if (type == MEDIA_TYPE_IMAGE) {
				fileName = "IMG_" + timeStamp + ".jpg";
			} else if (type == MEDIA_TYPE_VIDEO) {
				fileName = "VID_" + timeStamp + ".mp4";
			} else {
				return null;
			}
			try {
				// Opening and closing the stream creates an empty private file so
				// getFileStreamPath points at something that exists; a failure is only logged and
				// the path is still returned.
				context.openFileOutput(fileName, Context.MODE_PRIVATE).close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mediaFile = context.getFileStreamPath(fileName);
		}

		return mediaFile;
	}
}
