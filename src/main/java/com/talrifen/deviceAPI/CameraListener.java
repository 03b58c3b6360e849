/*
 * Launches the camera or the gallery picker, then turns the returned photo into a rotated and
 * resized JPEG or PNG in the app's files directory and reports it to the native layer as a JSON
 * device event. A do*Action call stores the size, quality, encoding and return-type options in
 * static fields and starts an activity. The host passes the result to onActivityResult, which runs
 * imageProcessing on an AsyncTask. imageProcessing decodes the image, applies EXIF rotation and
 * scaling through one Matrix, saves the result through fileNameMake, optionally Base64-encodes the
 * saved file, and sends "_oncapture" or "_onsuccess" under the CameraManager's object id, with
 * failures sent through errorSend. Because the options and m_strFileName are static, each launch
 * overwrites the previous one's settings, so a result must be handled before the next launch.
 */
package com.talrifen.deviceAPI;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.talrifen.Native;
import com.talrifen.util.BitmapUtils;
import com.talrifen.util.FileUtils;
import com.talrifen.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CameraListener {
	public final static String LOG_TAG = "CameraListener";
	private static Context m_Ctx;
	public static final int PICK_FROM_ALBUM = 2;
	public static final int CROP_FROM_CAMERA = 3;
	private static Uri m_ImageCaptureUri;
	private CameraManager m_ClassCameraManager;
	private static int m_nWidth = 0;
	private static int m_nHeight = 0;
	private static int m_nQuality = 0;
	private static String m_strGetType = "url";
	private static boolean m_bUseGallery = true;
	private static String m_strEncodingType = "";
	private static String m_strFileName = "";
	private static String m_strSaveImage = "";
	private static boolean m_bCameraEnable = false;
	private static boolean m_bAlbumEnable = false;
	private static AsyncTask<Void, Integer, Void> m_Task;
	
	public interface CameraSend{
		void onActivityResult(int requestCode, int resultCode, Intent data);
	}
	
	CameraListener(Context Ctx, CameraManager cameraManager){
		m_Ctx = Ctx;
		m_ClassCameraManager = cameraManager;
		
	}
	
	/**
	 * Integer.valueOf throws NumberFormatException on non-numeric size or quality text. The
	 * Context must be an Activity for the cast below.
	 */
	public void doTakePhotoAction(String strQuality, String strWidth, String strHeight, String EncodingType, String GetType, Boolean useGallery) {
		m_bCameraEnable = true;
		m_bAlbumEnable = false;
		m_nWidth = Integer.valueOf(strWidth);
		m_nHeight = Integer.valueOf(strHeight);
		m_nQuality = Integer.valueOf(strQuality);
		m_strEncodingType = EncodingType;
		m_strGetType = GetType;
		m_bUseGallery = useGallery;
		Intent intent = new Intent();
		intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
		// With the gallery option the photo stays in the public DCIM folder and is media-scanned
		// after processing. Otherwise it goes to a tmp_ file that is deleted after processing.
		if(m_bUseGallery){
			m_strFileName = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/" + System.currentTimeMillis() + ".jpg";
		}else{
			String state = Environment.getExternalStorageState();
			// When external storage is not mounted, the capture file falls back to the app-private
			// files directory.
			if(!state.equals(Environment.MEDIA_MOUNTED)){
				m_strFileName = m_Ctx.getFilesDir() + "/tmp_" + System.currentTimeMillis() + ".jpg";
			}else{
				m_strFileName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/tmp_" + System.currentTimeMillis() + ".jpg";
			}
		}
		// EXTRA_OUTPUT makes the camera write the full-size picture to this file. The Uri is kept
		// so onActivityResult can scan or delete that file after m_strFileName has been repointed
		// at the output.
		m_ImageCaptureUri = Uri.fromFile(new File(m_strFileName));
		intent.putExtra(MediaStore.EXTRA_OUTPUT, m_ImageCaptureUri);
		Activity activity = (Activity)m_Ctx;
		activity.startActivityForResult(intent, CROP_FROM_CAMERA);
	}

	public void doTakeAlbumAction(String strQuality, String strWidth, String strHeight, String EncodingType, String GetType) {
		m_bCameraEnable = false;
		m_bAlbumEnable = true;
		m_nWidth = Integer.valueOf(strWidth);
		m_nHeight = Integer.valueOf(strHeight);
		m_nQuality = Integer.valueOf(strQuality);
		m_strEncodingType = EncodingType;
		m_strGetType = GetType;
		Intent intent = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.INTERNAL_CONTENT_URI);
		Activity activity = (Activity)m_Ctx;
		activity.startActivityForResult(intent, PICK_FROM_ALBUM);
	}
	
	/**
	 * Only RESULT_OK starts processing, and it does so off the UI thread. A cancel is reported
	 * with a code chosen by request code, and any other result code is ignored.
	 */
	protected void onActivityResult(int requestCode, int resultCode, final Intent data ) {	
		if(resultCode == Activity.RESULT_OK){
			m_Task  = new AsyncTask<Void,Integer,Void>(){	
				@Override
				protected Void doInBackground(Void... params) {
					String filePath = null;
					Uri uriPath = null;
					// A camera that wrote to EXTRA_OUTPUT may return no Intent, so the stored
					// capture path is used.
					if (data == null) {
						//결과 Intent가 없는 경우 촬영 파일 경로로 처리
						imageProcessing(m_strFileName);
					}else{
						uriPath = data.getData();
						if(uriPath != null){
							// Album picks return a content Uri, which getFileNameByUri turns into
							// a file path.
							filePath = getFileNameByUri(uriPath);
						}else{
							filePath = m_strFileName;
						}
						// On the two listed models in camera mode, the returned Uri is ignored in
						// favour of the EXTRA_OUTPUT file. Every other case processes filePath.
						if((Build.MODEL.equals("SH-02E") || Build.MODEL.equals("N-01D")) && m_bCameraEnable == true){
							imageProcessing(m_strFileName);
						}else if((Build.MODEL.equals("SH-02E") || Build.MODEL.equals("N-01D")) && m_bAlbumEnable == true){
							imageProcessing(filePath);
						}else{
							imageProcessing(filePath);
						}
					}
					
					// A Google Photos pick was copied into MediaStore by getFileNameByUri, so that
					// copy is removed once processed.
					if(uriPath != null && m_bAlbumEnable && isGooglePhotosUri(uriPath)){
						tempFileDelete(filePath);
					}
					
					// This uses m_ImageCaptureUri rather than m_strFileName, because fileNameMake
					// has already overwritten m_strFileName with the output path.
					if(m_bCameraEnable && m_ImageCaptureUri != null){
						if(m_bUseGallery){
							MediaScannerConnection.scanFile(m_Ctx, new String[]{ m_ImageCaptureUri.getPath() }, new String[]{"image/jpeg", "image/png"}, null);
						}else{
							tempFileDelete(m_ImageCaptureUri.getPath());
						}
					}
					return null;
				}			
				@Override
				protected void onPostExecute(Void result) {
				}
				@Override
				protected void onCancelled() {
				}
			};
			m_Task.execute();
		}else if(resultCode == Activity.RESULT_CANCELED){
			if(requestCode == CameraListener.CROP_FROM_CAMERA){
				m_ClassCameraManager.errorSend("8001", "Camera Application Cancel");
			}else if(requestCode == CameraListener.PICK_FROM_ALBUM){
				m_ClassCameraManager.errorSend("1301", "Image Picker Application Cancel");
			}
		}
	}	

	/**
	 * Decodes imgPath, applies EXIF rotation and the requested size, saves through fileNameMake,
	 * and sends the result event. Each failure path reports through imageProcessingMemoryError and
	 * returns without sending a result.
	 */
	private void imageProcessing(String imgPath){
		Bitmap outBitmap = null;
		Bitmap rotateBitmap = null;
		int degree = 0;
		boolean rotateflag = false;
		boolean isError = false;
		//Rotate 이미지 여부 확인
		degree = getExifOrientation(imgPath);
		Matrix matrix = new Matrix();
	    if(degree != 0) { // 정방향인 경우는 회전 하지 않음.
	    	matrix.setRotate(degree);
	    	// The swap is written to the static fields. The scales are swapped back below, so the
	    	// requested size applies to the rotated output. Example: 4000x3000 source, 90 degrees,
	    	// request 800x600: scales 600/4000 and 800/3000 are swapped, and the 3000x4000 rotated
	    	// image becomes 800x600. 180 degrees keeps the sizes, so it swaps nothing.
	    	if(degree != 180) {
	    	int temp = m_nWidth; 
	    	m_nWidth = m_nHeight;
	    	m_nHeight = temp;
	    	}
	    	rotateflag = true;	    	
	    }
        // A source that cannot be opened is reported as an error, not retried.
        InputStream is = FileUtils.getInputStream(imgPath);
	    if(is == null){
	    	//is가 null이면 에러처리로 진행
	    	imageProcessingMemoryError();
	    	return;
	    }
        Bitmap inBitmap = BitmapUtils.decodeStream(is);
        FileUtils.closeInputStream(is);
        //Null Check
        int loop = 1;
 	   	// Failed decodes are retried at lower resolution. loop 1 to 4 gives inSampleSize 2, 4, 8
 	   	// and 16, so a 4000x3000 source decodes at 2000x1500, then 1000x750, and so on. A fifth
 	   	// failure ends with an error.
 	   	while(inBitmap == null){
 		   	if(loop == 5){
 		   		//OOM방지를 위해 loop 5 제한
 		   		//5번 실패인 경우 Error처리로 진행
 		   		imageProcessingMemoryError();
 		   		return;
 		   	}
 		   	is = FileUtils.getInputStream(imgPath);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = (int)Math.pow(2, loop++);		            
            inBitmap = BitmapUtils.decodeStream(is, options);
            FileUtils.closeInputStream(is);
       }
        int width = inBitmap.getWidth();
        int height = inBitmap.getHeight();
        // Scaling happens only if at least one target is positive. Both zero, or any negative
        // value, keeps the decoded size. Example: 4000x3000 at 90 degrees with width 0 and height
        // 600 is swapped to width 600 and height 0, giving scale 600/4000 = 0.15 on both axes. The
        // rotated 3000x4000 then becomes 450x600.
        if( (m_nWidth > 0 && m_nHeight > 0) || (m_nWidth == 0 && m_nHeight > 0) || (m_nWidth > 0 && m_nHeight == 0)) {
        	float scaleWidth = 1;
        	float scaleHeight = 1;
        	if(m_nWidth > 0 && m_nHeight > 0 ){
        		scaleWidth = (float) m_nWidth/ width;
        		scaleHeight = (float) m_nHeight / height;	        		
        	}else if( (m_nWidth == 0 && m_nHeight > 0 )){
        		scaleHeight = (float) m_nHeight / height;
        		scaleWidth = scaleHeight;
        	}else if((m_nWidth > 0 && m_nHeight == 0) ){
        		scaleWidth = (float) m_nWidth / width;
        		scaleHeight = scaleWidth;
        	}
        	if(degree != 0 && degree != 180) { // 정방향인 경우는 회전 하지 않음.
        		float temp = scaleWidth;
        		scaleWidth = scaleHeight;
	        	scaleHeight = temp;
        	}
        	Log.i(LOG_TAG, "scaleWidth value: " + scaleWidth + "scaleHeight value: " + scaleHeight);
        	matrix.postScale(scaleWidth, scaleHeight);
        	// The flag is also set for scaling without rotation, so any size change goes through
        	// createBitmap.
        	rotateflag = true;	
        } 
	    if(rotateflag){
	    	//Rotate 이미지의 Width, Height 조절이 필요한 경우
	    	rotateBitmap = BitmapUtils.createBitmap(inBitmap,matrix);
	    	//Rotate 이미지의 Width, Height 조절 후에도 Bitmap이 null인 경우
	    	loop = 1;
			// This retry re-decodes with sampling and keeps the full-size scale factors. At
			// inSampleSize 2, an 800x600 target therefore comes out as 400x300.
			while(rotateBitmap == null){
				if(loop == 5){
					//OOM 방지를 위해 loop 5 제한
					//5번 실패인 경우 Error 처리로 진행
					isError = true;
					break;
				}
				is = FileUtils.getInputStream(imgPath);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = (int)Math.pow(2, loop++);		            
                inBitmap = BitmapUtils.decodeStream(is, options);
                FileUtils.closeInputStream(is);
                if(inBitmap != null){
                	rotateBitmap = BitmapUtils.createBitmap(inBitmap,matrix);
                	// The sampled source is recycled here and set to null, so the cleanup below
                	// skips it.
                	inBitmap.recycle();
                	inBitmap = null;
                }
			}
		   	if(isError){
		   		imageProcessingMemoryError();
		   		return;
		   	}
	    	outBitmap = rotateBitmap;
	        // In this branch the reported width and height are those of the transformed bitmap. In
	        // the other branch they remain those of the decoded source.
	        fileNameMake(outBitmap);
	        width = outBitmap.getWidth();
	        height = outBitmap.getHeight();
	    } else {
	    	outBitmap = inBitmap;
	        fileNameMake(outBitmap);	
	    }
		if(isError){
			//rotatedBitmap null 체크 과정에서 OOM인 경우
			imageProcessingMemoryError();
   		 	inBitmap.recycle();
   		 	inBitmap = null;
			return;
		}
        Log.d(LOG_TAG, "output bitmap w: " + width + ", h: " + height + "");
        
        // Create params to be passed back
        JSONObject paramsObj = new JSONObject();
        String imageData = null;
        // Any GetType other than "url" adds Base64 data. It reads m_strFileName, which
        // fileNameMake has just pointed at the saved output, so the data is the compressed JPEG or
        // PNG and not the original capture.
        if (!m_strGetType.equals("url")) {
	        File imageFile = new File(m_strFileName);
	        byte[] buf = null;
			try {
				// Base64 is looked up by reflection. A missing class, an invocation failure or
				// running out of memory all set isError.
				Class base64Class = Class.forName("org.apache.commons.codec.binary.Base64");
				Class[] parameterTypes = new Class[] {byte[].class};
				Method meth = base64Class.getMethod("encodeBase64", parameterTypes);
				buf = (byte[]) meth.invoke(base64Class, new Object[] {getBytesFromFile(imageFile)});
				imageData = new String(buf);
				buf = null;
			} catch (OutOfMemoryError e) {
		    	e.printStackTrace();
		    	isError = true;
			} catch (Exception e) {			
				e.printStackTrace();
				isError = true;
			}
        }
		// Both bitmaps are released before the event is sent. Width and height were read earlier,
		// so they stay valid.
		if(inBitmap != null){
		 	inBitmap.recycle();
		 	inBitmap = null;
		}
		if(rotateBitmap != null){
			rotateBitmap.recycle();
			rotateBitmap = null;
		}
       	if(isError){
       		imageProcessingMemoryError();
       		return;
       	}
		try {
			// Only camera results carry reason, width and height. Album results carry the url,
			// plus imagedata when it was requested.
			if(m_bCameraEnable){
				paramsObj.put("reason", "0");
				paramsObj.put("imagewidth", width);
				paramsObj.put("imageheight", height);
			}
			paramsObj.put("url", m_strSaveImage);
			if (imageData != null) {
				paramsObj.put("imagedata", imageData);
				imageData = null;
			}
			
			JSONArray jsArray = new JSONArray();
			JSONObject imageFileObj = new JSONObject();
			String _filename = null;
			String _fullpath = m_strSaveImage;
			String _path = null;
			int nPos = 0;
			// The file name is the part after the last '/'. _path is then replaced by the first
			// nine characters of the save path, which for the prefix built in fileNameMake is
			// exactly "%USERAPP%".
			nPos =  _fullpath.lastIndexOf("/");
			_path = _fullpath.substring(0, nPos);
			_filename = _fullpath.substring(nPos+1,_fullpath.length());
			
			imageFileObj.put("filename", _filename); // 파일명 
			imageFileObj.put("fullpath", _fullpath); // 전체경로
			_path = _fullpath.substring(0, 9);
			imageFileObj.put("path",_path); // 경로 
			jsArray.put(imageFileObj);
			paramsObj.put("imagefile", jsArray);
			
			String jsonString = jsonToString(paramsObj);
			if(jsonString == null){
				imageProcessingMemoryError();
				return;
			}
			// The event name depends on the mode flag set by the last do*Action call.
			if(m_bAlbumEnable){
				Native.SendDeviceEvent(m_ClassCameraManager.getObjectId(), "_onsuccess",jsonString);
			}else{
				Native.SendDeviceEvent(m_ClassCameraManager.getObjectId(), "_oncapture",jsonString);
			}
		}catch (JSONException e) {
			e.printStackTrace();
		}finally{
			// This runs even after a JSONException, as a collection hint after the large bitmaps
			// and strings.
			System.gc();
		}
	}
	
	/**
	 * Camera and album failures report different error codes. If neither mode flag is set, nothing
	 * is sent.
	 */
	private void imageProcessingMemoryError(){
		if(m_bCameraEnable){
			m_ClassCameraManager.errorSend("8003", "IO Exception File Memory Error");
		}else if (m_bAlbumEnable){
			m_ClassCameraManager.errorSend("1303", "IO Exception File Memory Error");
		}
	}
  
    /**
     * The file is deleted first. Only if that succeeds are the MediaStore rows whose DATA column
     * equals the path removed, so the gallery keeps no entry for a missing file.
     */
    private void tempFileDelete(String path){
    		File delFile = new File(path);
           if (delFile.exists()) {
        	   if (delFile.delete()) {
        		   String where = MediaStore.Images.Media.DATA + " =?";
        		   String[] args = {path};
        		   int nDeletedRows = m_Ctx.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, where, args);
                   Log.i(LOG_TAG, "Delete temp image file path: " + path + " provider delete count : " + nDeletedRows);
               }
           }
    }
    
	/**
	 * Turns an OutOfMemoryError during serialisation into a null result, which the caller reports
	 * as an error.
	 */
	private String jsonToString(JSONObject jsonObj) {
		String jsonString = null;
		try {
			jsonString = jsonObj.toString();
		} catch (OutOfMemoryError e) {
			Log.e(LOG_TAG, "jsonToString() OOM!");
			return null;
		}
		return jsonString;
	}
	
	/**
	 * Names the output from the current time. m_strFileName gets the absolute path used for saving
	 * and encoding, and m_strSaveImage gets the %USERAPP%-prefixed path reported as "url". The
	 * bitmap is saved only when no file of that name exists yet, and the method returns true in
	 * every case.
	 */
	private boolean fileNameMake(Bitmap bitmap){
		boolean jpegType = true;
		boolean state = false;
		jpegType = setEncodingtype(m_strEncodingType);
		String fileName = String.valueOf(System.currentTimeMillis());
		m_strFileName = m_Ctx.getFilesDir().getAbsolutePath() + "/TALRIFEN/_resource_/_devicepics_/";
		// mkdir creates only the last folder, so the parent folders must already exist for the
		// save to succeed.
		dirPathCheck(m_strFileName);
		if(jpegType == true){
			m_strFileName = m_strFileName + fileName + ".JPEG";
			m_strSaveImage = "%USERAPP%_resource_/_devicepics_/" + fileName + ".JPEG";
		}else{
			m_strFileName = m_strFileName + fileName + ".PNG";
			m_strSaveImage = "%USERAPP%_resource_/_devicepics_/" + fileName + ".PNG";
		}
		state = filePathCheck(m_strFileName);
		if(state == true){
			fileSave(bitmap, jpegType);
		}
		Log.w(LOG_TAG, "m_strFileName : " + m_strFileName + " m_strSaveImage : " + m_strSaveImage);
		return true;
	}
	
	/**
	 * m_nQuality is passed to compress, which takes 0 to 100. PNG is lossless and ignores it. Any
	 * exception is reported as an error and returns false.
	 */
	private boolean fileSave(Bitmap bitmap, boolean jpegType){
		File fileCacheItem = new File(m_strFileName);
		OutputStream out = null;
		try {
			fileCacheItem.createNewFile();
			out = new FileOutputStream(fileCacheItem);
			if(jpegType == true)
				bitmap.compress(Bitmap.CompressFormat.JPEG, m_nQuality, out);
			else
				bitmap.compress(Bitmap.CompressFormat.PNG, m_nQuality, out);
            out.close();
	    }catch(Exception e){
	    	imageProcessingMemoryError();
	    	e.printStackTrace();
	    	return  false;
	    }
	    return true;
	}

	private void dirPathCheck(String filePath){
			File files = new File(filePath);
			if (!files.exists() || !files.isDirectory()) {
				files.mkdir();
			}
	}

	/**
	 * Returns false, after sending an error event, when a file already exists at the path.
	 * Otherwise it returns true.
	 */
	private boolean filePathCheck(String filepath){
		File files = new File(filepath);
			if (files.exists() && files.isFile())
			{
				if(m_bCameraEnable){
					m_ClassCameraManager.errorSend("8002", 	"IO Exception File does not exist");
				}else if(m_bAlbumEnable) {
					m_ClassCameraManager.errorSend("1302", 	"IO Exception File does not exist");
				}
				return false;
			}
		return true;
	}
	
	/**
	 * true selects JPEG, but only for the four exact spellings jpg, JPG, jpeg and JPEG. Any other
	 * value, including png, selects PNG.
	 */
	private boolean setEncodingtype(String type){
		if(type.equals("jpg")){
			return true;
		}else if(type.equals("JPG")){
			return true;
		}else if(type.equals("jpeg")){
			return true;
		}else if(type.equals("JPEG")){
			return true;
		}else if(type.equals("PNG")){
			return false;
		}else if(type.equals("png")){
			return false;
		}
		return false;
	}

	/**
	 * Returns null if the reflective call fails for any reason. decodeBase64 below works the same
	 * way.
	 */
	public static byte[] encodeBase64(byte[] binaryData) {
		byte[] buf = null;
		try {
			Class base64Class = Class.forName("org.apache.commons.codec.binary.Base64");
			Class[] parameterTypes = new Class[] {byte[].class};
			Method meth = base64Class.getMethod("encodeBase64", parameterTypes);
			buf = (byte[]) meth.invoke(base64Class, new Object[] {binaryData});
		} catch (Exception e) {
			e.printStackTrace();
		}
		return buf;
	}
	
	public static byte[] decodeBase64(byte[] base64Data) {
		byte[] buf = null;
		try {
			Class base64Class = Class.forName("org.apache.commons.codec.binary.Base64");
			Class[] parameterTypes = new Class[] {byte[].class};
			Method meth = base64Class.getMethod("decodeBase64", parameterTypes);
			buf = (byte[]) meth.invoke(base64Class, new Object[] {base64Data});
		} catch (Exception e) {
			e.printStackTrace();
		}
		return buf;	
	}
	
	/**
	 * cancel(false) does not interrupt a running doInBackground. The work finishes, and
	 * onCancelled runs instead of onPostExecute.
	 */
	public void AsynctaskCanel(){
		m_Task.cancel(false);
	}
	
	/*
	 * EXIF정보를 회전각도로 변환하는 메서드
	 */
	private static int getExifOrientation(String filepath) {  
	    // The result stays 0 when the EXIF data cannot be read, the tag is missing, or the
	    // orientation is anything other than the three plain rotations.
	    int degree = 0;
	    ExifInterface exif = null;
	    
	    try {
	        exif = new ExifInterface(filepath);
	    } catch (IOException ex) {
	    	Log.e(LOG_TAG, "cannot read exif");
	    }

	    if (exif != null) {
	        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
	        if (orientation != -1) {
	            // We only recognize a subset of orientation tag values.
	        	Log.e(LOG_TAG, "orientation not -1: " + orientation);
	            switch(orientation) {
	                case ExifInterface.ORIENTATION_ROTATE_90:
	                    degree = 90;
	                    break;

	                case ExifInterface.ORIENTATION_ROTATE_180:
	                    degree = 180;
	                    break;

	                case ExifInterface.ORIENTATION_ROTATE_270:
	                    degree = 270;
	                    break; 
	            	}	
	        	} 
	    	} 
	    Log.i(LOG_TAG, "degree: " + degree);
	    return degree;
		}  
	
	
	// Returns the contents of the file in a byte array.
	public static byte[] getBytesFromFile(File file) throws IOException {
		// Reads the whole file into one array sized from file.length(). It throws IOException if
		// the stream ends before that many bytes arrive.
		InputStream is = null;
		byte[] bytes = null;
		is = new FileInputStream(file);
		// Get the size of the file
		long length = file.length();

		// Create the byte array to hold the data
		bytes = new byte[(int) length];

		// Read in the bytes
		int offset = 0;
		// read may return fewer bytes than requested, so the loop advances offset until the array
		// is full or read returns -1.
		int numRead = 0;
		while (offset < bytes.length
				&& (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
			offset += numRead;
		}

		// Ensure all the bytes have been read in
		if (offset < bytes.length) {
			throw new IOException("Could not completely read file "
					+ file.getName());
		}

		// Close the input stream and return bytes
		is.close();
		return bytes;
	}
	
	/**
	 * content Uris resolve through the MediaStore DATA column. file Uris give their path, and other
	 * schemes give "unknown_" plus their last path segment. A Google Photos image that cannot be
	 * opened gives "unknown", which the processing reports as an error.
	 */
	private static String getFileNameByUri(Uri uri) {
		String fileName = "unknown";// default fileName
		Uri filePathUri = uri;
		
		String copyUri = null;
		// On KitKat and later, a Google Photos content Uri is first copied into MediaStore. If
		// that copy fails, the result is the plain "unknown".
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && "content".equalsIgnoreCase(uri.getScheme()) && isGooglePhotosUri(uri)) {
			copyUri = getDataColumnWithAuthority(uri, null, null);
			if (copyUri == null) return fileName;
			filePathUri = Uri.parse(copyUri);
		}
		// The scheme test uses the original Uri, while the path comes from filePathUri, which in
		// the Google Photos case is the MediaStore copy.
		if (uri.getScheme().compareTo("content") == 0) {
			Cursor cursor = m_Ctx.getContentResolver().query(filePathUri, null,
					null, null, null);
			if (cursor.moveToFirst()) {
				int column_index = cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				fileName = cursor.getString(column_index);
			}
			cursor.close();
		} else if (uri.getScheme().compareTo("file") == 0) {
			fileName = filePathUri.getPath();
		} else {
			fileName = fileName + "_" + filePathUri.getLastPathSegment().toString();
		}
		Log.i(LOG_TAG, "URI path: "+uri.toString()+" Real path: "+fileName);
		return fileName;
	}

	/**
	 * Matches the provider authority exactly. A null authority gives false.
	 */
	private static boolean isGooglePhotosUri(Uri uri) {
		return "com.google.android.apps.photos.contentprovider".equals(uri.getAuthority());
	}
	/**
	 * Decodes the whole image into memory and reinserts it through MediaStore, returning the new
	 * row's content Uri as text, or null when the image cannot be opened.
	 */
	private static String getDataColumnWithAuthority(Uri uri, String selection, String[] selectionArgs) {
		String imageUri = null ;
		InputStream is = null ;
       		
		// A Uri without an authority returns null, and getFileNameByUri then returns "unknown".
		if ( uri.getAuthority() != null) {
            try {
            	is = m_Ctx.getContentResolver().openInputStream(uri);
            } catch (FileNotFoundException e) {
               e.printStackTrace();
               return null;
            }
            Bitmap bmp = BitmapFactory.decodeStream(is);
            imageUri = getImageUri(bmp).toString();

            try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
            bmp.recycle();                       
		}
		return imageUri;
	}
	
	/**
	 * insertImage adds the bitmap to the gallery as a new entry titled "Title" and returns its
	 * content Uri string. The bitmap is recycled afterwards.
	 */
	private static Uri getImageUri(Bitmap inImage) {		
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	    inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
	    String path = MediaStore.Images.Media.insertImage(m_Ctx.getContentResolver(), inImage, "Title", null);
	    inImage.recycle();
	    try {
			bytes.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return Uri.parse(path);
	}
}
