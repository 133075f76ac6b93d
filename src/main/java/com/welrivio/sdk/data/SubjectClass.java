/*
 * Groups Subjects under one classification, with a name, an identification and an icon that loads
 * lazily. The icon follows the same route as a Subject cover: memory, then a PNG file under
 * recommendation/subject_class_image read on a worker thread, then an HTTP request. An HTTP result
 * is saved back to the file. A file hit is posted through a Handler created with the object, so
 * the object must be constructed on a thread with a Looper. An HTTP hit calls the listener
 * straight from the Http callback.
 */
package com.welrivio.sdk.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import com.welrivio.sdk.interf.OnHttpImageRequestResult;
import com.welrivio.sdk.util.Configure;
import com.welrivio.sdk.util.Http;
import com.welrivio.sdk.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;

/**
 * 书单分类
 */
public class SubjectClass{
	private final static String TAG = "SubjectClass";
	private final static int MSG_LOAD_COVER_FROM_LOCAL_RESULT = 0;
	
	private String identification;
	private String name;
	private Bitmap icon;
	
	/**
	 * Subjects in insertion order; getSubjects returns this same list, not a copy.
	 */
	private List<Subject> list;
	
	public SubjectClass(){
		list = new LinkedList<Subject>();
	}
	
	public List<Subject> getSubjects(){
		return list;
	}
	
	public boolean isEmpty(){
		return list.isEmpty();
	}
	
	public void addSubject(Subject subject){
		list.add(subject);
	}
	
	public String getIdentification() {
		return identification;
	}

	public void setIdentification(String identification) {
		this.identification = identification;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Bitmap getIcon(){
		return icon;
	}
	
	private OnHttpImageRequestResult onHttpImageRequestResult = null;
	private Handler handler = new Handler(){
    	@Override
    	public void handleMessage(Message msg) {
    		switch(msg.what){
    		case MSG_LOAD_COVER_FROM_LOCAL_RESULT:
    			if (onHttpImageRequestResult != null)
    				onHttpImageRequestResult.onHttpRequestResult(icon);
    			break;
    		}
    	}
    };
	
	/**
	 * A cached icon is returned synchronously. Otherwise the listener is stored for the file or
	 * HTTP path to call.
	 */
	public void loadIcon(OnHttpImageRequestResult onHttpImageRequestResult){
		
		if (icon != null){
			Log.i(TAG,"loadIcon() from memory");
			onHttpImageRequestResult.onHttpRequestResult(icon);
		} else {
			this.onHttpImageRequestResult = onHttpImageRequestResult;
			loadIconFromLocal();
		}
	}
	
	private void loadIconFromLocal(){
		
		new Thread(){
			
			@Override
			public void run() {
				
				// Icon path is recommendation/subject_class_image/<identification>.iqipng. Any
				// failure to open or decode sets icon to null, which triggers the HTTP fetch.
				String iconFilename = Configure.getRootdir()
						+ File.separator + "recommendation"
						+ File.separator + "subject_class_image"
						+ File.separator + identification + ".iqipng";
				
				try {
					FileInputStream fis = new FileInputStream(iconFilename);
					icon = BitmapFactory.decodeStream(fis);
					fis.close();
				} catch (Exception e) {
					icon = null;
				}

				if (icon == null){
					loadIconFromHttp();
				} else
					handler.sendEmptyMessage(MSG_LOAD_COVER_FROM_LOCAL_RESULT);
			}
		}.start();	
	}
	
	private void loadIconFromHttp(){
		
		String url = null;
		// The "smallfash" third-party id selects the third_client URL that includes that id; all
		// others use the ebook path.
		if ("smallfash".equals(Configure.getThirdId()))
			url = "http://wap.bookhub.example/third_client/client_subject_class_image/" + Configure.getThirdId() + "/" + identification + ".png";
		else
			url = "http://wap.bookhub.example/ebook/client_subject_class_image/" + identification + ".png";
		
		Http.httpRequestImageAsyn(url, new OnHttpImageRequestResult(){
			
			@Override
			public void onHttpRequestResult(Bitmap result) {
				// The icon is cached and passed to the stored listener even when the request
				// returns null.
				icon = result;
				writeIcon2Local(result);
				onHttpImageRequestResult.onHttpRequestResult(result);
			}
			
		});
	}
	
	/**
	 * Writes the icon as PNG to the same path loadIconFromLocal reads, creating directories first;
	 * a null bitmap writes nothing.
	 */
	private void writeIcon2Local(Bitmap cover){
		if (cover != null){
			String coverDir = Configure.getRootdir()
					+ File.separator + "recommendation"
					+ File.separator + "subject_class_image";
			try {
				File dir = new File(coverDir);
				if (!dir.exists()) {
					dir.mkdirs();
				}

				OutputStream os = new FileOutputStream(
						coverDir + File.separator 
						+ identification + ".iqipng");

				try {
					cover.compress(Bitmap.CompressFormat.PNG, 100, os);

					os.flush();
				} finally {
					os.close();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
