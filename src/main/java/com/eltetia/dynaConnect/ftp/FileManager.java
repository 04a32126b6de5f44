/*
 * Lists the images, videos, audio and office or PDF documents that Android's MediaStore knows
 * about and renders each one as an "ls -l"-style text line, optionally followed by a thumbnail
 * string made by BitmapUtils.bitmapToString. Images and videos are served in pages of ten from
 * static lists that are rebuilt only when page 1 is asked for; music and documents come back whole
 * in one string. Image thumbnails for larger files are cached as ".dyna" files under
 * Config.THUMBNAIL by saveImageThumbnail and read back by getImage. getBitmapFromFile keeps a
 * folder of ".jpg"-named thumbnails under Config.THUMBNAIL_DOWNLOAD in step with a directory tree,
 * recording the names in the static mapName list. The instance methods query through the resolver
 * that getInstance stores, so getInstance has to run before any of them.
 */
package com.eltetia.dynaConnect.ftp;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.AudioColumns;
import android.provider.MediaStore.Files.FileColumns;

import com.eltetia.dynaConnect.app.Config;
import com.eltetia.dynaConnect.util.BitmapUtils;
import com.eltetia.dynaConnect.util.Logs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class FileManager {
	/**
	 * Guards only the creation of the singleton in getInstance.
	 */
	private static Object mLock = new Object();
	/**
	 * Volatile so that a thread skipping the lock sees a fully built instance.
	 */
	private static volatile FileManager mInstance;
	/**
	 * Taken from the first caller's context; every query made by an instance method goes through
	 * it.
	 */
	private static ContentResolver mContentResolver;
    /**
     * Static image list filled by getImage on page 1; later pages index into it.
     */
    private static ArrayList<File> fileArrayList = new ArrayList<File>();
	/**
	 * 180*24*60*60 = 15,552,000 fits in an int, and the final 1000L makes the product the long
	 * 15,552,000,000; makeLsString uses it to choose between a time and a year.
	 */
	public static final long MS_IN_SIX_MONTHS = 180*24*60*60*1000L;
	/**
	 * Names of the thumbnails held in Config.THUMBNAIL_DOWNLOAD; getBitmapFromFile prunes and
	 * refills it and saveBitmap appends to it.
	 */
	public static List<String> mapName = new ArrayList<String>();
	/**
	 * 102,400 bytes; the size at which images stop being sent whole and get a thumbnail instead.
	 */
	private int kb100 = 1024*100;
	
	/**
	 * Double-checked locking. Only the first caller's context is used, and the resolver taken from
	 * it serves every later call. The resolver is set before the volatile instance is published.
	 */
	public static FileManager getInstance(Context context) {
		if(mInstance == null) {
			synchronized (mLock) {
				if(mInstance == null) {
					mContentResolver = context.getContentResolver();
					mInstance = new FileManager();
				}
			}
		}
		return mInstance;
	}
	
    /**
     * Pages are 1-based and hold 10 files each. Only position 1 queries MediaStore, newest first,
     * so a later page reflects the list as it was when page 1 was fetched, less the files deleted
     * since.
     */
    public String getImage(int position) {

    	if(position == 1) {
	    	// Cleared before the query, so a failed query leaves the list empty and every page
	    	// then returns an empty string.
	    	fileArrayList.clear();
    		Cursor cursor = null;
	    	try {
		    	String[] cols = new String[] {
				    	MediaStore.Images.ImageColumns.DATA,
				    	MediaStore.Images.ImageColumns.DATE_MODIFIED
				    	};
			    
			    cursor = mContentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cols, null, null, MediaStore.Images.Media.DATE_MODIFIED+" DESC");
			    Logs.d("Images count:"+cursor.getCount());

			    long startTime = System.currentTimeMillis();
			    while (cursor.moveToNext()) {
					String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
					File file = new File(path);
					// Files that no longer exist are skipped, as are those in the two thumbnail
					// folders named here, so generated thumbnails are not listed as photos.
					if (!file.exists() ||
							path.contains("/storage/emulated/0/dynaConnectMate/PCThumbnail") ||
							path.contains("/storage/emulated/0/dynaConnectMate/thumbnail_download")) {
						continue;
					}
					fileArrayList.add(file);
			    }
			    Logs.d("page fileArrayList.size:"+fileArrayList.size());
			    Logs.d("time:"+(System.currentTimeMillis()-startTime));
		    }catch (Exception e){
			    e.printStackTrace();
		    }finally {
	    		if(cursor != null){
				    cursor.close();
			    }
		    }
    	}
    	
    	// Page 3 gives indexes 20 to 30; with 25 files the end is clipped to 25 and five lines
    	// come back, while page 4 starts at 30, fails the range check and returns an empty string.
    	int fromIndex = (position-1)*10;
    	int toIndex = position*10;
    	if(toIndex > fileArrayList.size()) {
    		toIndex = fileArrayList.size();
    	}
    	Logs.d("page position:"+position);
    	Logs.d("page fromIndex:"+fromIndex+" toIndex"+toIndex);

    	StringBuilder sb = new StringBuilder();
    	if(fromIndex < fileArrayList.size() && toIndex <= fileArrayList.size()){
		    for(int i = fromIndex; i < toIndex; i++) {
			    File file = fileArrayList.get(i);
				String picRawBase64Str;
			    try {
				    // At 102,400 bytes or more a cached thumbnail is preferred; smaller images are
				    // encoded whole.
				    if(file.length()>=kb100){
						String thumbnailName = Config.THUMBNAIL + "/" + file.getName() + ".dyna";
						File thumbnailFile = new File(thumbnailName);
						if(thumbnailFile.exists()){//get thumbnail
							FileInputStream fis = new FileInputStream(thumbnailFile);
							// The whole cache file is read and turned into a string with the
							// platform's default charset.
							byte[] bt = new byte[(int) thumbnailFile.length()];
							fis.read(bt);
							fis.close();
							picRawBase64Str = new String(bt);
						}else{//make thumbnail
							// The fresh thumbnail is not written to the cache here; only
							// saveImageThumbnail writes cache files.
							picRawBase64Str = BitmapUtils.bitmapToString(getImageThumbnail(file.getPath()));
						}

				    }else{
						Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
						if(bitmap != null){
							picRawBase64Str = BitmapUtils.bitmapToString(bitmap);
						}else{
							picRawBase64Str = " ";
						}
				    }
			    }catch (Exception e){
				    picRawBase64Str = " ";
				    e.printStackTrace();
			    }
				if(file.getPath().contains("/storage/emulated/0")){
					// A lone space marks a failed encode; it becomes " null", so the line ends
					// with two spaces and "null".
					if(picRawBase64Str.equals(" ")){
						picRawBase64Str = picRawBase64Str + "null";
					}
					// Null when the file was deleted after page 1 was fetched; it is left out.
					StringBuffer line = makeLsString(file, picRawBase64Str);
					if(line != null){
						sb.append(line);
					}
				}
		    }
		}else{
    		Logs.d("page 超出范围"+" fromIndex:"+fromIndex+" toIndex"+toIndex);
    	}
    	return sb.toString();
    }

	/**
	 * Decodes at a reduced sample size, then crops to exactly width by height; for a 4000x3000
	 * image into 200x200, beWidth is 20 and beHeight 15, so inSampleSize is 15.
	 */
	private Bitmap getImageThumbnail2(String imagePath, int width, int height) {
		Bitmap bitmap = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		// With inJustDecodeBounds set, decodeFile returns null and only fills outWidth and
		// outHeight.
		options.inJustDecodeBounds = true;
		bitmap = BitmapFactory.decodeFile(imagePath, options);
		options.inJustDecodeBounds = false;

		int h = options.outHeight;
		int w = options.outWidth;

		int beWidth = w / width;
		int beHeight = h / height;
		int be = 1;
		if (beWidth < beHeight) {
			be = beWidth;
		} else {
			be = beHeight;
		}
		// Guards images smaller than the target, where the integer division gives 0.
		if (be <= 0) {
			be = 1;
		}
		options.inSampleSize = be;
		bitmap = BitmapFactory.decodeFile(imagePath, options);

		// OPTIONS_RECYCLE_INPUT lets the sampled bitmap be recycled once the cropped one is made.
		bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
		return bitmap;
	}

	/**
	 * Decodes the full image, then scales it evenly so its longer side becomes 380 pixels; a
	 * 1900x1000 image gives a ratio of 0.2 and a 380x200 result, and smaller images are scaled up.
	 */
	private Bitmap getImageThumbnail(String filePath) {
		Bitmap bitmap = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		bitmap = BitmapFactory.decodeFile(filePath, options);
		float ratio = this.calculateScaleSize(options);
		Matrix matrix = new Matrix();
		matrix.setScale(ratio, ratio);
		bitmap = this.transformBitmap(bitmap, matrix);
		return bitmap;
	}

	private float calculateScaleSize(BitmapFactory.Options options) {
		// Relies on the outWidth and outHeight that the preceding decodeFile call filled in.
		return 380 / (Math.max(options.outWidth, options.outHeight) * 1.0f);
	}

	/**
	 * Returns the scaled copy, or the input unchanged if scaling runs out of memory or yields
	 * identical pixels.
	 */
	private Bitmap transformBitmap(Bitmap bitmap, Matrix matrix) {
		try {
			Bitmap resizeBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
			if (!bitmap.sameAs(resizeBitmap)) {
				bitmap = resizeBitmap;
			}
		} catch (OutOfMemoryError e) {
			Logs.d("transformBitmap: " + e);
		}
		return bitmap;
	}

	/**
	 * Only below Android 10 (Q) does it query the image thumbnail table, and then it only logs
	 * each row's ids and path.
	 */
	public void getColumnData(){
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			Cursor cursor = null;
			try {
				String[] cols = new String[]{
						MediaStore.Images.Thumbnails._ID,
						MediaStore.Images.Thumbnails.IMAGE_ID,
						MediaStore.Images.Thumbnails.DATA
				};
				cursor = mContentResolver.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, cols, null, null, null);
				Logs.d("cursor.getCount:"+cursor.getCount());
				while (cursor.moveToNext()) {
					int columnIndex_id = cursor.getColumnIndex(MediaStore.Images.Thumbnails._ID);
					int columnIndex_image_id = cursor.getColumnIndex(MediaStore.Images.Thumbnails.IMAGE_ID);
					int columnIndex_path = cursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA);
					Logs.d(cursor.getInt(columnIndex_id)+" image_id:"+cursor.getInt(columnIndex_image_id)+" path:" + cursor.getString(columnIndex_path));
				}
			}catch (Exception e){
				e.printStackTrace();
			}finally {
				if(cursor != null){
					cursor.close();
				}
			}
		}
	}

	/**
	 * Walks every image newest first, writes a ".dyna" cache file for each one over 102,400 bytes
	 * that lacks one, then deletes cache files whose image is gone.
	 */
	public void saveImageThumbnail(){
		Cursor cursor = null;
		try {
			String[] cols = new String[] {
					MediaStore.Images.ImageColumns.DATA,
					MediaStore.Images.ImageColumns.DATE_MODIFIED
			};

			cursor = mContentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cols, null, null, MediaStore.Images.Media.DATE_MODIFIED+" DESC");
			Logs.d("Images count:"+cursor.getCount());
			long startTime = System.currentTimeMillis();

			List<String> names = new ArrayList<>();
			while (cursor.moveToNext()){
				String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
				File file =  new File(path);
				if (!file.exists()) {
					continue;
				}
				String fileName = file.getName();
				// Cache files are keyed by file name alone, so images with the same name in
				// different folders map to one cache file.
				String thumbnailName = Config.THUMBNAIL + "/" + file.getName() + ".dyna";
				File thumbnailFile = new File(thumbnailName);

				if(!thumbnailFile.exists()){
					if(file.length() > kb100){
						try {
							String thumbnail = BitmapUtils.bitmapToString(getImageThumbnail(path));
							BitmapUtils.bitmapStrPath(thumbnail,thumbnailName);
						}catch (Exception e){
							e.printStackTrace();
						}
					}
				}
				// Every existing image is recorded, small ones included, so the cleanup below
				// keeps any cache whose image still exists.
				names.add(fileName);
			}
			File thumbnailDir = new File(Config.THUMBNAIL);
			if(thumbnailDir.exists()){
				File[] files = thumbnailDir.listFiles();
				for (File file : files){
					String name = file.getName();
					// "IMG_1.jpg.dyna" is cut at its last dot to "IMG_1.jpg" and checked against
					// the recorded names.
					if(!names.contains(name.substring(0,name.lastIndexOf(".")))){
						file.delete();
						Logs.d("图片不存在删除缩略图："+file.getName());
					}
				}
			}
			Logs.d("time:"+(System.currentTimeMillis()-startTime));
		}catch (Exception e){
			e.printStackTrace();
		}finally {
			if(cursor != null){
				cursor.close();
			}
		}
	}

	/**
	 * Uses its own resolver from the given context, so it does not depend on getInstance; each row
	 * of the first query costs one more query for its DATA column, stored under "image_id".
	 */
	public static ArrayList<HashMap<String, String>> getAllPictures(Context context) {
		ArrayList<HashMap<String, String>> result = new ArrayList<>();

		File[] pathFiles = new File(Config.directory + "/dynaConnectMate/download").listFiles();
		ContentResolver cr = context.getContentResolver();
		String[] parms = { MediaStore.Images.Thumbnails.IMAGE_ID, MediaStore.Images.Thumbnails.DATA };
		Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, parms, null, null, null);

		if (cursor.moveToFirst()) {
			do {
				HashMap<String, String> hash = new HashMap<>();
				// Column 0 is stored as the id that the second loop queries by _ID.
				hash.put("image_id_path", "" + cursor.getInt(0));
				hash.put("thumbnail_path", cursor.getString(1));
				result.add(hash);
			} while (cursor.moveToNext());
		}
		cursor.close();
		for (int i = 0; i < result.size(); i++) {
			HashMap<String, String> hash = result.get(i);
			String id = hash.get("image_id_path");
			String[] columns = { MediaStore.Images.Media.DATA };
			String selitem = MediaStore.Images.Media._ID + "=" + id;
			Cursor imagecursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, selitem, null, null);
			if (imagecursor.moveToFirst()) {
				do {
					hash.put("image_id", imagecursor.getString(0));
					result.set(i, hash);
				} while (imagecursor.moveToNext());
			}
			imagecursor.close();
		}
		return result;
	}

	/**
	 * Rebuilt by getDownLoadFileName on each getBitmapFromFile call: the expected thumbnail names
	 * and the source files they come from.
	 */
	List<String> downloadThumbnailNames = new ArrayList<>();
	List<File> downloadFiles = new ArrayList<>();

	/**
	 * Order matters: the tree is scanned first so the pruning loop knows which thumbnails are
	 * still wanted, and only thumbnails still missing after pruning are generated.
	 */
	public void getBitmapFromFile(String path) throws IOException {
		downloadThumbnailNames.clear();
		downloadFiles.clear();
		getDownLoadFileName(path);
		File thumbnailDownLoad = new File(Config.THUMBNAIL_DOWNLOAD);
		if(!thumbnailDownLoad.exists()){
			// A missing folder means no recorded thumbnail can exist, so the name list starts
			// over.
			mapName.clear();
			thumbnailDownLoad.mkdirs();
		}
		File[] files = thumbnailDownLoad.listFiles();
		List<String> existingThumbnailNames = new ArrayList<String>();
		for(File file : files){
			String fileName = file.getName();
			// A thumbnail with no matching source file is deleted and dropped from mapName;
			// survivors are recorded so they are not rebuilt.
			if(!downloadThumbnailNames.contains(fileName)){
				mapName.remove(fileName);
				file.delete();
			}else {
				existingThumbnailNames.add(fileName);
				if (!mapName.contains(fileName)) {
					mapName.add(fileName);
				}
			}
		}
		for(File file : downloadFiles){
			String fileName = file.getName();
			if(fileName.contains(".")){
				// "clip.mp4" maps to "clip.jpg" and "a.b.png" to "a.b.jpg"; "clip.mp4" and
				// "clip.jpg" in the tree therefore share one thumbnail.
				String thumbnailName = fileName.substring(0, fileName.lastIndexOf(".")) + ".jpg";
				if (existingThumbnailNames.contains(thumbnailName)) {//缩略图已存在
					continue;
				}
				String mime = newGetType(file);
				if(mime.equals("image/*")){
					Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
					if(bitmap != null){
						saveBitmap(bitmap, thumbnailName, file.getName());
					}
				}else if(mime.equals("video/*")){
					MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
					try {
						// The file's own path: it may lie in a subfolder of path.
						mediaMetadataRetriever.setDataSource(file.getPath());
						// getFrameAtTime with no argument lets the retriever pick the frame.
						Bitmap bitmap = mediaMetadataRetriever.getFrameAtTime();
						if (bitmap != null) {
							saveBitmap(bitmap, thumbnailName, file.getName());
						}
					} catch (IllegalArgumentException ex) {
						ex.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// Released in finally so the native retriever is freed whether or not a
						// frame was read.
						mediaMetadataRetriever.release();
					}
				}
			}
		}
	}

	/**
	 * Depth-first walk of the tree; only names with a dot and an image or video extension are
	 * collected.
	 */
	private void getDownLoadFileName(String path) {
		File file = new File(path);
		File[] array = file.listFiles();

		for (int i = 0; i < array.length; i++) {
			File f = array[i];
			String fileName = f.getName();

			if (f.isDirectory()) {
				getDownLoadFileName(path + File.separator + fileName);
			} else {
				if (fileName.contains(".")){
					String mime = newGetType(f);
					if(mime.equals("image/*") || mime.equals("video/*")) {
						String thumbnailName = fileName.substring(0, fileName.lastIndexOf(".")) + ".jpg";
						downloadThumbnailNames.add(thumbnailName);
						// 获取照片
						downloadFiles.add(f);
					}
				}
			}
		}
	}

	public static String newGetType(File file) {
		String type = "";
		String fileName = file.getName();
		String end = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length()).toLowerCase();
		if(end.equals("jpg") || end.equals("jpeg") || end.equals("gif") || end.equals("png") || end.equals("bmp")) {
			type = "image/*";
		}else if(end.equals("3gp") || end.equals("mp4") || end.equals("mkv") || end.equals("mov")) {
			type = "video/*";
		}else {
			type = "application/octet-stream";
		}
		return type;
	}

	/**
	 * Wider or taller images are scaled to width 300 keeping the aspect ratio; 1200x900 gives
	 * scale 4 and a 300x225 thumbnail, and a 200x600 image gives 300x900.
	 */
	private static String saveBitmap(Bitmap bitmap, String name, String sourceName) {
		String dir = Config.THUMBNAIL_DOWNLOAD;
		File fileDir = new File(dir);
		if (!fileDir.exists()) {
			fileDir.mkdirs();
		}
		File file = new File(dir, name);
		double scale = bitmap.getWidth() / 300d;
		double height = bitmap.getHeight();
		Bitmap newBitmap = null;
		if (bitmap.getWidth() > 300 || bitmap.getHeight() > 300) {
			newBitmap = ThumbnailUtils.extractThumbnail(bitmap, 300, (int) (height / scale));
		} else {
			newBitmap = ThumbnailUtils.extractThumbnail(bitmap, bitmap.getWidth(), bitmap.getHeight());
		}
		FileOutputStream fos = null;
		// Falls back to the folder path when the write fails; on success the file's absolute path
		// is returned.
		String savedPath = dir;
		try {
			fos = new FileOutputStream(file);
			// PNG data is written even though the name ends in ".jpg".
			newBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.flush();
			fos.close();
			savedPath = file.getAbsolutePath();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (!mapName.contains(name)) {
			mapName.add(name);
		}
		return savedPath;
	}

	/**
	 * Re-encodes as JPEG at falling quality until the data fits; the first pass in the loop
	 * repeats quality 100, then 90, 80 down to 0, after which the loop ends whatever the size.
	 */
	public static Bitmap compressImage(Bitmap image) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.JPEG, 100, baos);//质量压缩方法，这里100表示不压缩，把压缩后的数据存放到baos中
		int options = 100;
		// Integer division lets up to 205,823 bytes (200*1024+1023) count as within the limit.
		while ( baos.toByteArray().length / 1024>200 && options>=0) { //循环判断如果压缩后图片是否大于200kb,大于继续压缩
			baos.reset();//重置baos即清空baos
			image.compress(Bitmap.CompressFormat.JPEG, options, baos);//这里压缩options%，把压缩后的数据存放到baos中
			options -= 10;//每次都减少10
		}
		ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());//把压缩后的数据baos存放到ByteArrayInputStream中
		// The pixel size is unchanged; only the JPEG quality is lowered.
		Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, null);//把ByteArrayInputStream数据生成图片
		return bitmap;
	}

	/**
	 * Unlike the image list, this holds finished lines, so thumbnails for every video are made on
	 * page 1 and later pages only slice.
	 */
	private static ArrayList<String> videoFileList = new ArrayList<String>();
	public String getVideo(int position) {
    	if(position == 1) {
        	videoFileList.clear();
    		Cursor cursor = null;
    		try {
	    		String[] cols = new String[] {
	    				MediaStore.Video.VideoColumns._ID,
	    				MediaStore.Video.VideoColumns.DATA,
	    				MediaStore.Video.VideoColumns.DATE_MODIFIED
	    				};
	    		
		    	cursor = mContentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cols, null, null, MediaStore.Video.Media.DATE_MODIFIED+" DESC");
			    while (cursor.moveToNext()) {
			    	
			    	String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
			    	File file = new File(path);
			    	if (!file.exists()) {
			    		continue;
			    	}

					long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media._ID));
					// A micro thumbnail looked up by the video's MediaStore id.
					Bitmap bitmap = MediaStore.Video.Thumbnails.getThumbnail(mContentResolver, id, MediaStore.Video.Thumbnails.MICRO_KIND, null);

					String picRawBase64Str;
					if(bitmap != null){
						picRawBase64Str = BitmapUtils.bitmapToString(bitmap);
						Logs.d("bitmapToString:"+picRawBase64Str.length());
					}else{
						// Same " null" marker that getImage uses for a missing thumbnail.
						picRawBase64Str = " "+"null";
					}
                    if(file.getPath().contains("/storage/emulated/0")){
						StringBuffer sb = makeLsString(file, picRawBase64Str);
						videoFileList.add(sb.toString());
					}
			    }
			    Logs.d("page videoFileList.size:"+videoFileList.size());
    		}catch (Exception e){
    			e.printStackTrace();
			}finally {
				if(cursor != null){
					cursor.close();
				}
			}
    	}
    	
    	
    	// Same paging as getImage: ten lines per 1-based page, clipped at the end of the list.
    	int fromIndex = (position-1)*10;
    	int toIndex = position*10;
    	if(toIndex > videoFileList.size()) {
    		toIndex = videoFileList.size();
    	}
    	Logs.d("page position:"+position);
    	Logs.d("page fromIndex:"+fromIndex+" toIndex"+toIndex);
    	
    	StringBuilder sb = new StringBuilder();
    	if(fromIndex < videoFileList.size() && toIndex <= videoFileList.size()){
		    for(int i = fromIndex; i < toIndex; i++) {
			    sb.append(videoFileList.get(i));
		    }
		}else{
			Logs.d("page 超出范围"+" fromIndex:"+fromIndex+" toIndex"+toIndex);
    	}
    	return sb.toString();
    }
    
    /**
     * Returns every existing audio file newest first in one string; passing null to makeLsString
     * leaves the thumbnail field off.
     */
    public String getMusic() {
		StringBuffer sb = new StringBuffer();
		Cursor cursor = null;
		try {
			String[] cols = new String[] {
					AudioColumns.DATA,
					AudioColumns.DATE_MODIFIED
			};

			cursor = mContentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cols, null, null,
					AudioColumns.DATE_MODIFIED+" DESC");

			while (cursor.moveToNext()) {
				String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
				File file = new File(path);
				Logs.d("path:"+path);
				if (!file.exists()) {
					continue;
				}
				if(file.getPath().contains("/storage/emulated/0")){
					sb.append(makeLsString(file, null));
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}finally {
			if(cursor != null){
				cursor.close();
			}
		}
    	return sb.toString();
    }

	/**
	 * Existing video files newest first; a failed query gives an empty list.
	 */
	public ArrayList<File> getVideoFileList() {
		ArrayList<File> files = new ArrayList<File>();
		Cursor cursor = null;
		try {
    		String[] cols = new String[] { 
    				MediaStore.Video.VideoColumns.DATA, 
    				MediaStore.Video.VideoColumns.DATE_MODIFIED
    				};
    		
	    	cursor = mContentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cols, null, null, MediaStore.Video.Media.DATE_MODIFIED+" DESC");

		    while (cursor.moveToNext()) {
		    	
		    	String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
		    	File f = new File(path);
		    	if (!f.exists()) {
		    		continue;
		    	}
		        
		        files.add(f);
		    }
		}catch (Exception e){
			e.printStackTrace();
		}finally {
			if(cursor != null){
				cursor.close();
			}
		}
		return files;
    }

	/**
	 * Asks for an ARGB_8888 micro thumbnail without dithering.
	 */
	public Bitmap getVideoThumbnail(int videoId){
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inDither = false;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		return MediaStore.Video.Thumbnails.getThumbnail(mContentResolver,videoId,MediaStore.Video.Thumbnails.MICRO_KIND,options);

	}
    
    /**
     * Same as getVideoFileList but for audio, logging each path.
     */
    public ArrayList<File> getMusicFileList() {
		ArrayList<File> files = new ArrayList<File>();
		Cursor cursor = null;
		try {
    		String[] cols = new String[] {
    				AudioColumns.DATA,
    				AudioColumns.DATE_MODIFIED };

	    	cursor = mContentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cols, null, null,
					AudioColumns.DATE_MODIFIED+" DESC");
		    while (cursor.moveToNext()) {
		    	
		    	String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
		    	File f = new File(path);
		    	Logs.d("path:"+path);
		    	if (!f.exists()) {
		    		continue;
		    	}
		        
		        files.add(f);
		    }
		}catch (Exception e){
			e.printStackTrace();
		}finally {
			if(cursor != null){
				cursor.close();
			}
		}
		return files;
    }
    
	public String getFile() {
		StringBuffer sb = new StringBuffer();
		Cursor cursor = null;
		try {
			String[] cols = new String[]{
					FileColumns.DATA,
					FileColumns.DATE_MODIFIED
			};

			// Each pattern matches paths ending in that extension; SQLite's LIKE ignores ASCII
			// case, so ".PDF" matches as well.
			String[] parms = new String[]{
					"%.doc",
					"%.docx",
					"%.xls",
					"%.xlsx",
					"%.ppt",
					"%.pptx",
					"%.pdf"
			};
			cursor = mContentResolver.query(MediaStore.Files.getContentUri("external"), cols, "_data like ? or _data like ? or _data like ? or _data like ? or _data like ? or _data like ? or _data like ?", parms, MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC");
			cursor.getCount();

			long startTime = System.currentTimeMillis();
			while (cursor.moveToNext()) {
				String path = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
				File file = new File(path);
				if (!file.exists() || file.isDirectory()) {
					continue;
				}

				// Paths with ".TRASH" in any case are left out.
				if (file.getPath().contains("/storage/emulated/0") &&
						!file.getPath().toUpperCase().contains(".TRASH")){
					sb.append(makeLsString(file, null));
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}finally {
			if(cursor != null){
				cursor.close();
			}
		}
    	return sb.toString();
    }
	
	/**
	 * 根据文件夹文本内容生成文件夹打印内容<br>
	 * @param file        文件<br>
	 * @return            文件打印内容<br>
	 */
	private StringBuffer makeLsString(File file,String picRawBase64Str) {
		
		StringBuffer sb = new StringBuffer();
		//判断文件是否存在        
        if (!file.exists()) {
        	Logs.d("makeLsString had nonexistent file");
        	return null;
        }
        // The storage prefix is stripped, so "/storage/emulated/0/DCIM/a.jpg" becomes
        // "/DCIM/a.jpg".
        String filePath = file.getPath().replace("/storage/emulated/0","");
        //打印文件权限(目录or文件----所属组--所有者)
        if(file.isDirectory())
        	sb.append("drwxr-xr-x 1 owner group");
        else
        	sb.append("-rw-r--r-- 1 owner group");
        
        //打印文件大小
        String sizeLs = Long.toString(file.length());
        // Right-aligns the size in 13 characters: 2048 gets nine spaces; sizes of 13 or more
        // digits get none.
        for(int i = 13 - sizeLs.length();i > 0 ;i--){ 
        	sb.append(' ');
        }
        sb.append(sizeLs);
        
        //打印文件修改时间
		long modifyTime = file.lastModified();
		//文件修改时间距离当前时间超过六个月按照类型
		SimpleDateFormat sdf;
		// Files changed within 180 days show hour and minute; older ones show the year in their
		// place, as "ls" does.
		boolean recent = System.currentTimeMillis() - modifyTime < MS_IN_SIX_MONTHS;
		if(recent)
			sdf = new SimpleDateFormat(" MMM dd HH:mm ", Locale.US);
		else 
			sdf = new SimpleDateFormat(" MMM dd  yyyy ", Locale.US);
        String time = sdf.format(new Date(file.lastModified()));
        sb.append(time);    
        //打印文件名称
        sb.append(filePath);
		//打印文件缩略图
		if(picRawBase64Str !=null){
			sb.append(" ");
			sb.append(picRawBase64Str);
		}

        //End with CRLF ("\r\n")
        sb.append("\r\n");
        // A line reads "-rw-r--r-- 1 owner group", the padded size, the date, the path, then an
        // optional space and thumbnail, ended by CRLF.
        return sb;
    }

}
