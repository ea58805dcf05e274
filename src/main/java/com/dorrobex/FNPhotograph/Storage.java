/*
 * Static helpers for saving and finding camera photos, by default under DCIM/Camera on external
 * storage. addImage picks the target path and decodes the JPEG bytes. It then rotates them by the
 * front or back camera angle from FNPhotograph, mirrors front camera shots, and recompresses at
 * qualityValue, which setStorageImageQuality changes for all later saves. The other methods report
 * free space with negative status codes, find the newest image in the directory, read EXIF
 * orientation, and write or delete files.
 */
package com.dorrobex.FNPhotograph;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@SuppressLint("DefaultLocale")
public class Storage {
	private static final String TAG = "CameraStorage";

	public static String DIRECTORY = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM/Camera";

	/**
	 * The lowercased directory path's String hashCode, as decimal text.
	 */
	public static final String BUCKET_ID =
			String.valueOf(DIRECTORY.toLowerCase().hashCode());

	/**
	 * Negative codes returned by getAvailableSpace in place of a byte count.
	 */
	public static final long UNKNOWN_SIZE = -3;
	public static final long LOW_STORAGE_THRESHOLD = 50000000;
	public static final long PREPARING = -2;
	public static final long UNAVAILABLE = -1;
	public static int qualityValue = 100;

	/**
	 * Returns false when the file could not be written.
	 */
	public static boolean writeFile(String path, byte[] data) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(path);
			out.write(data); 
			return true;
		} catch (Exception e) {
			Log.e(TAG, "Failed to write data", e);
			return false;
		} finally {
			try {
				out.close();
			} catch (Exception e) {
			}
		}
	}

	public static void setStorageImageQuality(int quality){
		qualityValue = quality;
	}

	public static String addImage(Context context, String title,byte[] jpeg,String customSavePath,boolean isFrontCamera,
			boolean isAbsolutePath) {
		String path = "";

		// A custom path is either a folder or a full .jpg/.png file name (see
		// generateCustomFilepath); without one the file goes to DIRECTORY as title.jpg.
		if(!TextUtils.isEmpty(customSavePath)){
			path = generateCustomFilepath(customSavePath,title);
		}else{
			path = generateFilepath(title);
		}
        File savePath = new File(DIRECTORY);
        if(!savePath.exists()){
            savePath.mkdirs();
        }
		// With isAbsolutePath, customSavePath is used as is, replacing the path built above; if it
		// is empty, null is returned.
		if(isAbsolutePath){
			path = customSavePath;
		}
		if (TextUtils.isEmpty(path)) {
			return null;
		} else {
			File tmpPath = new File(path);
			if(!tmpPath.getParentFile().exists()){
				tmpPath.getParentFile().mkdirs();
			}

			// 数字 物理旋转问题
			Bitmap bmp = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
			// Front shots are rotated and then mirrored left to right; back shots are only
			// rotated. The result is always written as JPEG, even to a .png path.
			if(isFrontCamera) {
				bmp = convertBmp(BitmapToolkit.rotateBitmapByDegree(bmp, FNPhotograph.frontCameraRotatedValue));
			}else {
				bmp = BitmapToolkit.rotateBitmapByDegree(bmp, FNPhotograph.backCameraRotatedValue);
			}
			try {
				FileOutputStream out = new FileOutputStream(path);
				bmp.compress(Bitmap.CompressFormat.JPEG, qualityValue, out);
				out.close();
				BitmapToolkit.setPictureDegree(path, 0);

			} catch (IOException e) {
				e.printStackTrace();
				// Null tells the caller the save failed.
				path = null;
			}
		}
		return path;
	}

	/**
	 * 前置摄像照片镜像
	 */
	public static Bitmap convertBmp(Bitmap bmp){
		int w = bmp.getWidth();
		int h = bmp.getHeight();
		Matrix matrix = new Matrix();

		matrix.postScale(-1,1);   //镜像翻转
		return Bitmap.createBitmap(bmp,0, 0, w, h, matrix, true);
	}

	public static void deleteImage(ContentResolver resolver, Uri uri) {
		try {
			resolver.delete(uri, null, null);
		} catch (Throwable th) {
			Log.e(TAG, "Failed to delete image: " + uri);
		}
	}

	public static String generateFilepath(String title) {
		return DIRECTORY + '/' + title + ".jpg";
	}
	public static String generateCustomFilepath(String absolutePath,String title){
		String resultPath = "";
		// The suffix test is case sensitive: "/pics" with title "IMG_1" gives "/pics/IMG_1.jpg",
		// "/pics/a.png" is kept, and "/pics/a.JPG" is taken as a folder, giving
		// "/pics/a.JPG/IMG_1.jpg".
		if(TextUtils.isEmpty(absolutePath) || !(absolutePath.endsWith(".jpg") || absolutePath.endsWith(".png"))){
			//文件夹
			resultPath = absolutePath + '/' + title + ".jpg";
		}else{
			//加后缀的具体图片路径
			resultPath = absolutePath;
		}
		return resultPath;
	}

	public static class SaveParams{
		public SaveParams(String filePath) {
			this.filePath = filePath;
		}
		public boolean isAlbum;
		public String filePath;
		public int quality = 100;
	}

	public static long getAvailableSpace() {
		String state = Environment.getExternalStorageState();
		Log.d(TAG, "External storage state=" + state);
		if (Environment.MEDIA_CHECKING.equals(state)) {
			return PREPARING;
		}
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			return UNAVAILABLE;
		}

		File dir = new File(DIRECTORY);
		dir.mkdirs();
		if (!dir.isDirectory() || !dir.canWrite()) {
			return UNAVAILABLE;
		}

		try {
			StatFs stat = new StatFs(DIRECTORY);
			// The block count is cast to long before multiplying: 1,000,000 free blocks of 4096
			// bytes is 4,096,000,000, past the int range.
			return (long) stat.getAvailableBlocks() * stat.getBlockSize();
		} catch (Exception e) {
			Log.i(TAG, "Fail to access external storage", e);
		}
		return UNKNOWN_SIZE;
	}

    public static File getLatestImage(){
        File DCIMDir = new File(DIRECTORY);
        if(!DCIMDir.exists()){
            DCIMDir.mkdirs();
        }
        File latestFile = null;
        long latestModified = -1;
        // Ties on lastModified keep the file listed first; the result is null when the folder has
        // no file with an image suffix.
        if(DCIMDir.listFiles() != null && DCIMDir.listFiles().length >0){
            for(File file : DCIMDir.listFiles()){
                if(isImageFile(file) && file.lastModified() > latestModified){
                    latestModified = file.lastModified();
                    latestFile = file;
                }
            }
        }
        return latestFile;
    }
    public static boolean isImageFile(File file){
        // Matches by the lowercase end of the path only, so "A.JPG" counts; the file's content is
        // not checked.
        return file != null && !TextUtils.isEmpty(file.getAbsolutePath())
                && ((file.getAbsolutePath().toLowerCase().endsWith("png")) ||
                (file.getAbsolutePath().toLowerCase().endsWith("jpg")) ||
                (file.getAbsolutePath().toLowerCase().endsWith("jpeg")) ||
                (file.getAbsolutePath().toLowerCase().endsWith("gif")));
    }
    /**
     * Returns the orientation tag as text, or null if the tag is absent or reading throws an
     * IOException.
     */
    public static String readExif(String path){
        ExifInterface exifInterface = null;
        try {
            exifInterface = new ExifInterface(path);
            return exifInterface.getAttribute(ExifInterface.TAG_ORIENTATION);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
