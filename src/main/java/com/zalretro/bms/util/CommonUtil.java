/*
 * Static helpers for the Android layer with no shared state: screen size and network state read
 * from system services, a media-scanner broadcast, view lookup by tag, pairing of resource arrays,
 * number checks and formatting, big-endian byte packing, and a family of join overloads. The join
 * overloads funnel into a few range-based workers. The whole-array and Iterable forms first handle
 * null, then pass index 0 to the length, or a copied array, to the matching worker. That worker
 * builds the text in one StringBuilder.
 */
package com.zalretro.bms.util;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.zalretro.bms.entity.KeyValEntity;
import com.nostra13.universalimageloader.utils.L;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * CommonUtil 常用类
 */
public class CommonUtil {

    /**
     * 选择一个tag的回调接口
     */
    public interface OnSelectTagListener {
        public void onSelectTaged(String tag);
    }

    /**
     * 得到屏幕的宽度
     *
     * @param activity
     * @return
     */
    public static int getScreenWidth(Context activity) {
        // Reads the default display from the context's window service, so the value is in pixels
        // for the display's current orientation.
        int width = ((WindowManager) activity
                .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
                .getWidth();

        return width;
    }

    /**
     * 得到屏幕的高度
     *
     * @param activity
     * @return
     */
    public static int getScreenHeight(Context activity) {
        // Uses the same source as getScreenWidth, so after a rotation both values should be read
        // again.
        int height = ((WindowManager) activity
                .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
                .getHeight();

        return height;
    }

    /**
     * 取得用户名根据jid
     *
     * @param jid
     * @return
     */
    public static String getUserNameFromJID(String jid) {
        // Everything before the first '@' is the user name: "alice@host/res" gives "alice". A
        // string with no '@' comes back whole, and a leading '@' gives an empty string.
        int atIndex = jid.indexOf('@');
        if (atIndex == -1) {
            return jid;
        } else {
            return jid.substring(0, atIndex);
        }
    }

    /**
     * 扫描照片到相册
     *
     * @param context
     */
    public static void ScanPhotos(Context context, String filePath) {
        // Asks the media scanner to index the single file at filePath, wrapped as a file Uri, so
        // the file can appear in gallery apps.
        Intent scanIntent = new Intent(
                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File file = new File(filePath);
        Uri uri = Uri.fromFile(file);
        scanIntent.setData(uri);
        context.sendBroadcast(scanIntent);

    }

    /**
     * 转化字符串到md5
     *
     * @param str
     * @return
     */
    public static String md5(String str) {
        byte[] digest = null;
        try {
            // The bytes hashed come from str in the platform default charset.
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(str.getBytes());
            digest = md.digest();

        } catch (NoSuchAlgorithmException e) {
            L.e(e);
        }
        // The 16 digest bytes are read as a signed two's-complement number and the absolute value
        // is printed in decimal. The result is therefore a run of decimal digits of varying length
        // rather than 32 hex characters, and two digests whose signed values are negatives of each
        // other give the same string.
        BigInteger bigInt = new BigInteger(digest);
        return bigInt.abs().toString();
    }

    /**
     * 获取相同标签的view
     *
     * @param root
     * @param tag
     * @return
     */
    public static ArrayList<View> getViewsByTag(ViewGroup root, String tag) {
        // Walks depth-first: for each child, matches found inside a child group are added before
        // the child itself, and root is never tested. Matching uses the tag object's equals
        // against the given String.
        ArrayList<View> views = new ArrayList<View>();
        final int childCount = root.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = root.getChildAt(i);
            if (child instanceof ViewGroup) {
                views.addAll(getViewsByTag((ViewGroup) child, tag));
            }
            Object objTag = child.getTag();
            if (objTag != null && objTag.equals(tag)) {
                views.add(child);
            }
        }
        return views;
    }

    /**
     * 一对stringarrayres转化为一个keyvalentity的集合
     *
     * @param context
     * @param keyId
     * @param valId
     * @return
     */
    public static ArrayList<KeyValEntity> getResMap(Context context, int keyId,
                                                    int valId) {
        // Pairs the two string-array resources by index, so the value array needs at least as many
        // entries as the key array and extra values are ignored. Keys {a,b} with values {x,y,z}
        // give (a,x),(b,y).
        String[] keyStrings = context.getResources().getStringArray(keyId);
        String[] valStrings = context.getResources().getStringArray(valId);
        ArrayList<KeyValEntity> list = new ArrayList<KeyValEntity>();
        for (int i = 0; i < keyStrings.length; i++) {
            KeyValEntity ety = new KeyValEntity(keyStrings[i], valStrings[i]);
            list.add(ety);
        }
        return list;
    }

    /**
     * 判断网络是否可用
     *
     * @param context
     * @return
     */
    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        // A null from getNetworkInfo means no active network, which counts as unavailable.
        if (info != null) {
            return info.isAvailable();
        }
        return false;
    }

    /**
     * 判断wifi是否链接上
     *
     * @param context
     * @return
     */
    public static boolean isWifi(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        // Only the type of the active network is compared; whether it is connected is not checked.
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * 判断是否链接方式是使用移动网络
     *
     * @param context
     * @return
     */
    public static boolean isMobile(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        return info != null
                && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * 从系统中得到网络链接管理器的信息
     *
     * @param context
     * @return
     */
    public static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns the active network, or null when none is active; the three checks above all
        // treat that null as false.
        return manager.getActiveNetworkInfo();
    }

    /**
     * 判断是否是数字
     *
     * @param str
     * @return
     */
    public static boolean isNumeric(String str) {
        // Accepts one or more ASCII digits with an optional fraction of at least one digit: "12"
        // and "3.50" match, while "-1", ".5", "1." and "1e3" do not.
        Pattern pattern = Pattern.compile("\\d+(\\.[\\d]+)?");
        return pattern.matcher(str).matches();
    }

    /**
     * 格式化float为decimalCount位小数
     *
     * @param original
     * @param decimalCount
     * @return
     */
    public static String formatFloat(float original, int decimalCount) {
        // Builds "0." followed by decimalCount zeros: 2 gives "0.00", so 3.14159f formats as
        // "3.14" and 2.5f as "2.50". DecimalFormat rounds half-even and uses the default locale's
        // decimal separator.
        String formatStr = "";
        for (int i = 0; i < decimalCount; i++) {
            formatStr += "0";
        }
        if (!formatStr.equals("")) {
            formatStr = "0." + formatStr;
        }
        DecimalFormat df = new DecimalFormat(formatStr);
        return df.format(original);
    }

    /**
     * 格式化double为decimalCount位小数
     *
     * @param original
     * @param decimalCount
     * @return
     */
    public static String formatDouble(double original, int decimalCount) {
        // Same pattern building as formatFloat: with 3, the value 1.0 formats as "1.000".
        String formatStr = "";
        for (int i = 0; i < decimalCount; i++) {
            formatStr += "0";
        }
        if (!formatStr.equals("")) {
            formatStr = "0." + formatStr;
        }
        DecimalFormat df = new DecimalFormat(formatStr);
        return df.format(original);
    }

    /**
     * Packs x big-endian, most significant byte first: 0x01020304 gives {1,2,3,4}, and -1 gives
     * four 0xFF bytes, each -1 as a signed byte.
     */
    public static byte[] intToByteArray(int x) {
        byte[] b = new byte[4];
        b[0] = (byte) ((x >> 24) & 0xFF);
        b[1] = (byte) ((x >> 16) & 0xFF);
        b[2] = (byte) ((x >> 8) & 0xFF);
        b[3] = (byte) (x & 0xFF);
        return b;
    }

    /**
     * Keeps only the low 16 bits, high byte first: 0x1234 gives {0x12,0x34}. With 0x12345 the
     * result is {0x23,0x45}, because bits above the sixteenth are dropped.
     */
    public static byte[] charToByteArray(int x) {
        byte[] b = new byte[2];
        b[0] = (byte) ((x >> 8) & 0xFF);
        b[1] = (byte) (x & 0xFF);
        return b;
    }

    /**
     * double转float,后面保留decimalCount位小数
     *
     * @param decimal
     * @param decimalCount
     * @return
     */
    public static float doubleToFloat(double decimal, int decimalCount) {
        // Scales, rounds to a whole number, then divides back. With decimalCount 2 the coefficient
        // is 100: 3.14159 becomes 314.159, rounds to 314, and 314 / 100 gives 3.14f. The division
        // is done in float, so the result is the nearest float, not an exact decimal.
        int decimalCoefficient = (int) Math.pow(10, decimalCount);
        return (float) Math.round(decimal * decimalCoefficient)
                / decimalCoefficient;
    }

    @SafeVarargs
    public static <T> String join(T... elements) {
        // The cast to Object[] selects the String-separator overload, and the null separator there
        // becomes empty. So join("a", null, "b") gives "ab", with the null element contributing
        // nothing.
        return join((Object[]) elements, (String) null);
    }

    public static String join(Object[] array, char separator) {
        // Each whole-array form returns null for a null array and otherwise covers index 0 up to
        // the length through its range worker.
        return array == null ? null : join(array, separator, 0, array.length);
    }

    public static String join(long[] array, char separator) {
        return array == null ? null : join(array, separator, 0, array.length);
    }

    public static String join(int[] array, char separator) {
        return array == null ? null : join(array, separator, 0, array.length);
    }

    public static String join(short[] array, char separator) {
        return array == null ? null : join(array, separator, 0, array.length);
    }

    public static String join(byte[] array, char separator) {
        return array == null ? null : join(array, separator, 0, array.length);
    }

    public static String join(char[] array, char separator) {
        return array == null ? null : join(array, separator, 0, array.length);
    }

    public static String join(float[] array, char separator) {
        return array == null ? null : join(array, separator, 0, array.length);
    }

    public static String join(double[] array, char separator) {
        return array == null ? null : join(array, separator, 0, array.length);
    }

    /**
     * Joins from array[startIndex] up to, but not including, array[endIndex]. An empty or reversed
     * range gives "", and indices outside the array throw. The 16-chars-per-element figure only
     * sizes the buffer. Null elements add no text but keep their separators: {"a",null,"b"} with
     * ',' gives "a,,b".
     */
    public static String join(Object[] array, char separator, int startIndex, int endIndex) {
        if (array == null) {
            return null;
        }
        int bufSize = (endIndex - startIndex);
        if (bufSize <= 0) {
            return "";
        }

        StringBuilder buf = new StringBuilder(bufSize * 16);
        for (int i = startIndex; i < endIndex; i++) {
            if (i > startIndex) {
                buf.append(separator);
            }
            if (array[i] != null) {
                buf.append(array[i]);
            }
        }
        return buf.toString();
    }

    /**
     * Follows the same range rules as the Object[] worker; primitive values cannot be null, so
     * every value is appended as its decimal text.
     */
    public static String join(long[] array, char separator, int startIndex, int endIndex) {
		if (array == null) {
			return null;
		}
		int bufSize = (endIndex - startIndex);
		if (bufSize <= 0) {
			return "";
		}

		StringBuilder buf = new StringBuilder(bufSize * 16);
		for (int i = startIndex; i < endIndex; i++) {
			if (i > startIndex) {
				buf.append(separator);
			}
			buf.append(array[i]);
		}
		return buf.toString();
	}

	public static String join(int[] array, char separator, int startIndex, int endIndex) {
		if (array == null) {
			return null;
		}
		int bufSize = (endIndex - startIndex);
		if (bufSize <= 0) {
			return "";
		}

		StringBuilder buf = new StringBuilder(bufSize * 16);
		for (int i = startIndex; i < endIndex; i++) {
			if (i > startIndex) {
				buf.append(separator);
			}
			buf.append(array[i]);
		}
		return buf.toString();
	}

	/**
	 * Each byte is widened to int before it is appended, so it prints as a signed number: (byte)
	 * 0xFF appears as -1.
	 */
	public static String join(byte[] array, char separator, int startIndex, int endIndex) {
		if (array == null) {
			return null;
		}
		int bufSize = (endIndex - startIndex);
		if (bufSize <= 0) {
			return "";
		}

		StringBuilder buf = new StringBuilder(bufSize * 16);
		for (int i = startIndex; i < endIndex; i++) {
			if (i > startIndex) {
				buf.append(separator);
			}
			buf.append(array[i]);
		}
		return buf.toString();
	}

	public static String join(short[] array, char separator, int startIndex, int endIndex) {
		if (array == null) {
			return null;
		}
		int bufSize = (endIndex - startIndex);
		if (bufSize <= 0) {
			return "";
		}

		StringBuilder buf = new StringBuilder(bufSize * 16);
		for (int i = startIndex; i < endIndex; i++) {
			if (i > startIndex) {
				buf.append(separator);
			}
			buf.append(array[i]);
		}
		return buf.toString();
	}

	/**
	 * Chars are appended as characters, not numbers, so {'a','b'} with '-' gives "a-b".
	 */
	public static String join(char[] array, char separator, int startIndex, int endIndex) {
		if (array == null) {
			return null;
		}
		int bufSize = (endIndex - startIndex);
		if (bufSize <= 0) {
			return "";
		}

		StringBuilder buf = new StringBuilder(bufSize * 16);
		for (int i = startIndex; i < endIndex; i++) {
			if (i > startIndex) {
				buf.append(separator);
			}
			buf.append(array[i]);
		}
		return buf.toString();
	}

	/**
	 * Doubles use Java's default text, so 1 appears as "1.0".
	 */
	public static String join(double[] array, char separator, int startIndex, int endIndex) {
		if (array == null) {
			return null;
		}
		int bufSize = (endIndex - startIndex);
		if (bufSize <= 0) {
			return "";
		}

		StringBuilder buf = new StringBuilder(bufSize * 16);
		for (int i = startIndex; i < endIndex; i++) {
			if (i > startIndex) {
				buf.append(separator);
			}
			buf.append(array[i]);
		}
		return buf.toString();
	}

	public static String join(float[] array, char separator, int startIndex, int endIndex) {
		if (array == null) {
			return null;
		}
		int bufSize = (endIndex - startIndex);
		if (bufSize <= 0) {
			return "";
		}

		StringBuilder buf = new StringBuilder(bufSize * 16);
		for (int i = startIndex; i < endIndex; i++) {
			if (i > startIndex) {
				buf.append(separator);
			}
			buf.append(array[i]);
		}
		return buf.toString();
	}

	public static String join(Object[] array, String separator) {
		return array == null ? null : join(array, separator, 0, array.length);
	}

	/**
	 * Works like the char-separator worker, but the separator may be any string, and a null
	 * separator is turned into an empty one so elements are simply concatenated.
	 */
	public static String join(Object[] array, String separator, int startIndex, int endIndex) {
		if (array == null) {
			return null;
		}
		if (separator == null) {
			separator = "";
		}
		int bufSize = (endIndex - startIndex);
		if (bufSize <= 0) {
			return "";
		}

		StringBuilder buf = new StringBuilder(bufSize * 16);
		for (int i = startIndex; i < endIndex; i++) {
			if (i > startIndex) {
				buf.append(separator);
			}
			if (array[i] != null) {
				buf.append(array[i]);
			}
		}
		return buf.toString();
	}

	public static String join(Iterable<?> iterator, char separator) {
		if (iterator == null) {
			return null;
		}
		// Copies the elements in iteration order so the array worker can do the joining; null
		// elements keep their place and become empty spots between separators.
		ArrayList<Object> elements = new ArrayList<Object>();
		for (Object element : iterator) {
			elements.add(element);
		}
		return join(elements.toArray(), separator);
	}

	public static String join(Iterable<?> iterator, String separator) {
		if (iterator == null) {
			return null;
		}
		ArrayList<Object> elements = new ArrayList<Object>();
		for (Object element : iterator) {
			elements.add(element);
		}
		return join(elements.toArray(), separator);
	}
}
