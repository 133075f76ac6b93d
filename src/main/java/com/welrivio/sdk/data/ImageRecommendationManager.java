/*
 * Keeps one shared list of image recommendations, with the time it was last fully fetched, and
 * mirrors it to a local XML file. The constructor fills the list from that file.
 * loadImageRecommendation() reports success at once if the cached list is still usable; otherwise
 * it fetches a fresh list over HTTP. It then downloads each item's image one at a time, each
 * download starting from the previous one's callback and tracked by currentDownloadImageIndex.
 * Only when every image has arrived is the date stamped, the single OnDownloader told, and the
 * list and images written to disk; a failure at any step reports false instead.
 */
package com.welrivio.sdk.data;

import android.os.Handler;
import android.os.Message;
import android.util.Xml;

import com.welrivio.sdk.interf.OnDownloader;
import com.welrivio.sdk.interf.OnHttpRequestResult;
import com.welrivio.sdk.util.Configure;
import com.welrivio.sdk.util.DateFormatUtil;
import com.welrivio.sdk.util.Http;
import com.welrivio.sdk.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlSerializer;

/**
 * 
 * 大图推荐管理器，负责大图推荐列表及其图片的获取和存储。
 * 
 */
public class ImageRecommendationManager {
	private static final String TAG = "ImageRecommendationManager";
	private static ImageRecommendationManager _instance = null; // 单键模式

	/**
	 * Two days, 172,800,000 ms, which still fits in an int; validImageRecommendation() treats an
	 * age equal to this as expired.
	 */
	private static int EXPIRE_TIME = 24 * 60 * 60 * 1000 * 2; // 两天更新一次
	private Date imageRecommendationsDate; // 大图推荐得日期
	private List<ImageRecommendation> imageRecommendationsList; // 大图推荐列表
	/**
	 * Index of the item whose image is being downloaded. It is reset to 0 for each new list and
	 * advanced only after a successful download.
	 */
	private int currentDownloadImageIndex = 0;
	private static final int MSG_LOAD_RESULT = 0;
	/**
	 * Created while the instance is built, so the Handler is bound to the looper of the thread
	 * that first calls instance(). A load that finds a valid cache reports through this message,
	 * so the listener runs later on that looper, not inside loadImageRecommendation().
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_LOAD_RESULT:
				notifyOnDownloader(true);
				break;
			}
		}
	};

	private OnDownloader onDownloader; // 一个列表加载完成以后的回调处理

	/**
	 * init runs first so the XML handler appends to an empty list with a null date.
	 */
	private ImageRecommendationManager() {
		// 初始化推荐大图
		initImageRecommendation();
		// 从本地加载一次大图推荐
		loadImageRecommendationFromLocal();
	}

	/**
	 * 取得实例，使用此方法而不是自己去new
	 * 
	 * @return
	 */
	public static ImageRecommendationManager instance() {
		if (_instance == null) {
			_instance = new ImageRecommendationManager();
		}
		return _instance;
	}

	/**
	 * Only the static reference is dropped; the next instance() builds a new manager and reads the
	 * local file again.
	 */
	public static void destroy() {
		if (_instance != null) {
			_instance = null;
		}
	}

	/**
	 * 加载大图到内存，这里判断该大图推荐是否有效，即包括是否过时，和是否已经下载到本地。
	 */
	public void loadImageRecommendation() {
		boolean valid=validImageRecommendation();
		Log.i(TAG, "loadImageRecommendation() valid: "+valid);
		if ( valid) {
				handler.sendEmptyMessage(MSG_LOAD_RESULT);
		} else
			loadImageRecommendationFromServer();
	}

	/**
	 * 初始化大图推荐
	 */
	private void initImageRecommendation() {
		// The existing list object is emptied rather than replaced, so a caller still holding the
		// list from getImageRecommendations() sees it cleared.
		if (imageRecommendationsList == null)
			imageRecommendationsList = new ArrayList<ImageRecommendation>();
		else
			imageRecommendationsList.clear();
		imageRecommendationsDate = null;
	}

	/**
	 * 判断图片推荐是否有效，包括是否过期，是否已经加载
	 * 
	 * @return true：有效 ，false：失效
	 */
	public boolean validImageRecommendation() {
		// Valid needs all four: a date, at least one item, an age under two days, and an image on
		// every item. For example, a list fetched 47 hours ago with all images passes, while one
		// fetched 48 hours ago does not.
		if (imageRecommendationsDate == null)
			return false;
		if (imageRecommendationsList.size() == 0)
			return false;
		if ((new Date()).getTime() - imageRecommendationsDate.getTime() >= EXPIRE_TIME)// 时间过期，重新获取
			return false;
		for(int i=0;i < imageRecommendationsList.size();i++) {
			ImageRecommendation imageRecom=imageRecommendationsList.get(i);
			if (imageRecom.getImage() == null)
				return false;
		}
		return true;
	}

	/**
	 * 与其他更新函数不同，不管有没有更新，都可以取得最新的推荐，故不提供取得其他的接口
	 * 
	 * @return
	 */
	public List<ImageRecommendation> getImageRecommendations() {
		// The live list is returned, so its contents change when a later fetch calls
		// initImageRecommendation() and refills it.
		return imageRecommendationsList;
	}

	// 从xml文件中加载到内存中
	private boolean loadImageRecommendationFromLocal() {
		Log.i(TAG, "loadImageRecommendationFromLocal()");
		boolean r = false;
		String imageRecommendationFilename = Configure.getRootdir()
				+ File.separator + "recommendation" + File.separator
				+ "image_recommendation.xml";
		File imageRecommendationFile = new File(imageRecommendationFilename);
		// 在本地找到了有效的file，现在将xml转化成内存对象
		if (imageRecommendationFile.isFile()) {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			// 创建一个SAXParser对象
			try {
				SAXParser saxParser = spf.newSAXParser();
				saxParser.parse(imageRecommendationFile,
						new ImageRecommendationXmlHandler());
				// Set only when the whole file parses. A parse error clears the partial state.
				r = true;
			} catch (Exception e) {
				// This also catches a NumberFormatException thrown from the handler for a
				// non-numeric id or type.
				e.printStackTrace();
				initImageRecommendation();
			}
		}
		return r;
	}

	/**
	 * 把大图推荐写入本地xml文件中，图片由各推荐项自行写入本地。
	 */
	private boolean WriteImageRecommendationToLocal() {
		Log.i(TAG, "WriteImageRecommendationToLocal()");
		String recommendationDir = Configure.getRootdir() + File.separator
				+ "recommendation";
		// The whole document is built in a StringWriter before the file is opened, so an exception
		// while serializing leaves the previous file as it was.
		try {
			// 推荐数据存储目录
			File dir = new File(recommendationDir);
			if (!dir.exists()) {
				dir.mkdir();
			}
			// 创建一个XmlSerializer
			XmlSerializer serializer = Xml.newSerializer();
			// 要写入的文件为Writer
			StringWriter writer = new StringWriter();
			// 设置输出
			serializer.setOutput(writer);
			// <?xml version="1.0" encoding="UTF-8"?>
			serializer.startDocument("UTF-8", true);
			// <image_recommendation>
			serializer.startTag(null, "image_recommendation");
			// 更新最新大图时间
			serializer.startTag(null, "update_time");
			serializer.text(DateFormatUtil.format("yyyy-MM-dd kk:mm:ss",
					imageRecommendationsDate));
			serializer.endTag(null, "update_time");
			for (int i = 0; i < imageRecommendationsList.size(); i++) {
				ImageRecommendation imageRecommendation = imageRecommendationsList
						.get(i);
				serializer.startTag(null, "recommendation");
				serializer.startTag(null, "id");
				serializer.text(String.valueOf(imageRecommendation.getId()));
				serializer.endTag(null, "id");
				serializer.startTag(null, "type");
				serializer
						.text(String.valueOf(imageRecommendation.getType()));
				serializer.endTag(null, "type");
				serializer.startTag(null, "content");
				serializer.text(String.valueOf(imageRecommendation
						.getContent()));
				serializer.endTag(null, "content");
				serializer.endTag(null, "recommendation");

				// Each item saves its own image as it is serialized, so images are written in list
				// order along with their entries.
				imageRecommendation.writeImageToLocal();
			}
			serializer.endTag(null, "image_recommendation");
			serializer.endDocument();

			// 存储
			OutputStream os = new FileOutputStream(recommendationDir
					+ File.separator + "image_recommendation.xml");
			try {
				OutputStreamWriter osw = new OutputStreamWriter(os);
				osw.write(writer.toString());
				osw.close();
			} finally {
				os.close();
			}
			writer.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The result is true even when an exception was caught above.
		return true;
	}

	/**
	 * 大图推荐http请求返回
	 * 
	 */
	private void onRecommendationHttpResult(String result) {
		if (result != null) {
			final String splitString = "\n\n";
			initImageRecommendation();
			int indexFind = 0;
			ImageRecommendation recomm;
			while (true) {
				// Only text followed by a blank-line separator becomes an item. For example,
				// "A\n\nB\n\nC" yields items A and B, and the trailing C is dropped.
				indexFind = result.indexOf(splitString);
				if (indexFind == -1) 
					break;
				
				String recommString = result.substring(0, indexFind);
				recomm=ImageRecommendation.parse(recommString);
				imageRecommendationsList.add(recomm);

				result = result.substring(indexFind + splitString.length());
			}
			// An empty list is reported as failure, and no image download starts.
			if(imageRecommendationsList.size()==0)
				notifyOnDownloader(false);
			else {
				currentDownloadImageIndex=0;
				requestImageRecommendationHttpImage();
			}
		} else 
			notifyOnDownloader(false);
	}
	/**
	 * 加载每个大图
	 */
	private void requestImageRecommendationHttpImage() {
		// Callers ensure the index is within the list: it starts at 0 on a non-empty list and is
		// checked against the size before each further call.
		ImageRecommendation imageRom=imageRecommendationsList.get(currentDownloadImageIndex);
		imageRom.requestImageFromServer(new OnDownloader() {
			public void onDownload(Boolean result) {
				onRecommendationImageHttpResult(result);
			}
		});
	}
	/**
	 * 下载大图返回处理
	 * @param result
	 */
	private void onRecommendationImageHttpResult(Boolean result) {
		// A failed image stops the chain at this index. The date stays null from
		// initImageRecommendation(), so the partly downloaded list is never seen as valid.
		if(!result)
			notifyOnDownloader(false);
		else {
			currentDownloadImageIndex++;
			if (currentDownloadImageIndex >= imageRecommendationsList.size()) {
				// The date is set first because WriteImageRecommendationToLocal() formats it; the
				// listener is told before the disk write happens.
				imageRecommendationsDate = new Date();
				notifyOnDownloader(true); 
				WriteImageRecommendationToLocal();
			} else
				requestImageRecommendationHttpImage();
		}
	}

	/**
	 * 从服务器上下载图片推荐列表 ，即包括大图图像以及对应的url地址
	 */
	public void loadImageRecommendationFromServer() {
		String url;
		// The third-party id picks which endpoint is used, and that endpoint's path ends with the
		// id.
		if("smallfash".equals(Configure.getThirdId()))
			url="http://wap.bookhost.example/third_client/client_image_recommendations/get_all/" + Configure.getThirdId();
		else
			url="http://wap.bookhost.example/ebook/client_image_recommendations/get_all";
		Http.httpRequestAsyn(url,new OnHttpRequestResult() {
					public void onHttpRequestResult(String result) {
						onRecommendationHttpResult(result);
					}
				});
	}
	/**
	 * 通知下载结束数据
	 * @param result
	 */
	private void notifyOnDownloader(boolean result) {
		// With no listener set, the result is dropped.
		if (onDownloader != null) {
			onDownloader.onDownload(result);
		}
	}
	/**
	 * 取得下载类回调监听接口
	 * @return
	 */
	public OnDownloader getOnDownloader() {
		return onDownloader;
	}
	/**
	 * 设置下载类回调监听接口
	 *
	 * @param onDownloader
	 *            回调句柄
	 */
	public void setOnDownloader(OnDownloader onDownloader) {
		this.onDownloader = onDownloader;
	}
	/**
	 * imageRecommendationsList相应的XML文件处理句柄类
	 *
	 */
	private class ImageRecommendationXmlHandler extends DefaultHandler {
		/**
		 * Holds the item being built between its recommendation start and end tags, plus the text
		 * gathered for the current element.
		 */
		ImageRecommendation imageRecommendation;
		String value;

		public ImageRecommendationXmlHandler() {
		}

		public void startDocument() throws SAXException {
		}

		public void endDocument() throws SAXException {
		}

		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			// value is reset at every start tag, so at an end tag it holds only the text read
			// since the most recent start tag.
			value = "";// 清零，重新记录元素值
			if (localName.equals("recommendation")) {
				imageRecommendation = new ImageRecommendation();
			}
		}

		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			if (localName.equals("recommendation")) {
				// The item's image is loaded from disk before the item is added, so
				// validImageRecommendation() can then check getImage().
				imageRecommendation.loadImageFromLocal();
				imageRecommendationsList.add(imageRecommendation);
			} else if (localName.equals("update_time")) {
				imageRecommendationsDate = DateFormatUtil.parse(
						"yyyy-MM-dd kk:mm:ss", value);
			} else if (localName.equals("id"))
				imageRecommendation.setId(Integer.parseInt(value));
			else if (localName.equals("type"))
				imageRecommendation.setType(Integer.parseInt(value));
			else if (localName.equals("content"))
				imageRecommendation.setContent(value);
		}

		public void characters(char[] ch, int start, int length)
				throws SAXException {
			value += new String(ch, start, length);
		}
	}
}
