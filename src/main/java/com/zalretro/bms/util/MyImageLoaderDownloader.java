/*
 * Extends Universal Image Loader's BaseImageDownloader. Both constructors and getStream pass their
 * arguments straight to the base class, so streams are fetched exactly as the base class fetches
 * them.
 */
package com.zalretro.bms.util;

import android.content.Context;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.IOException;
import java.io.InputStream;

public class MyImageLoaderDownloader extends BaseImageDownloader
{

	public MyImageLoaderDownloader(Context context)
	{
		super(context);
	}

	public MyImageLoaderDownloader(Context context, int connectTimeout, int readTimeout)
	{
		super(context, connectTimeout, readTimeout);
	}

	@Override
	public InputStream getStream(String imageUri, Object extra) throws IOException
	{
		return super.getStream(imageUri, extra);
	}
}
