/*
 * Keeps one book-list subject: its descriptive fields, its list of Ranking books and its cover
 * bitmap. Books are looked for in three places in turn: memory, then an XML file under the
 * recommendation directory, then a JSON request to the server. A server result is written back to
 * that file. The file and the in-memory list count as fresh for one day from booklistDate. The
 * cover goes from memory to a local file (read on a worker thread) to HTTP, and local hits come
 * back through a Handler. The Handler is built when the object is constructed, so construction
 * must happen on a thread that has a Looper.
 */
package com.welrivio.sdk.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Xml;

import com.welrivio.sdk.data.cmread.Ranking;
import com.welrivio.sdk.interf.OnDownloader;
import com.welrivio.sdk.interf.OnHttpImageRequestResult;
import com.welrivio.sdk.interf.OnHttpRequestResult;
import com.welrivio.sdk.util.Configure;
import com.welrivio.sdk.util.DateFormatUtil;
import com.welrivio.sdk.util.Http;
import com.welrivio.sdk.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlSerializer;

/**
 * 书单
 */
public class Subject {
	private final static String TAG="Subject";
	private final static int MSG_LOAD_COVER_RESULT = 0;
	/**
	 * Freshness window in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000, one day. Both
	 * validBooklist and the XML reader use it.
	 */
	private static int EXPIRE_TIME = 1000 * 60 * 60 * 24; 
	
	private int id;
	
	private String identification;	
	private int clientSubjectClassId; //专题类型id
	private String classification; //专题类型
	private String name;		//- 名称字符串
	private String brefName;	//专题名称简写
	private String introduction; //简介
	private String brefIntroduction;	//简介简写
	private boolean hasCover;
	
	/**
	 * Set after the first loadBooks call, so the local XML file is parsed at most once per
	 * instance.
	 */
	private boolean bookLoaded = false;
	private String bid; //- 书id
	private String bids;//- 推荐书的id
	/**
	 * When the current bookList was fetched from the server or read from file. Null means there is
	 * no usable list.
	 */
	private Date booklistDate; //- 更新booklist的时间
	private List<Ranking> bookList;  //- 书列表
	
	private Date begin;			//- 开始日期
	private Date end;			//- 结束日期
	
	private Bitmap image;
	/**
	 * Listener kept only for the asynchronous server path; loadBooks calls a fresh-cache listener
	 * directly without storing it.
	 */
	private OnDownloader onDownloader;
	
	/**
	 * Leaves id at -1 and text fields null, and starts with an empty list and no date, so
	 * validBooklist is false until books are loaded.
	 */
	public Subject(){
		setId(-1);
		setClassification(null);
		setBrefName(null);
		setName(null);
		setBrefIntroduction(null);
		setIntroduction(null);
		setBid(null);
		setBids(null);
		setIdentification(null);
		initBook();
	}
	
	/**
	 * Reuses the existing list object when there is one, so callers holding getBookList see it
	 * emptied rather than replaced.
	 */
	private void initBook(){
		if (bookList == null)
			bookList = new LinkedList<Ranking>();
		else
			bookList.clear();
		
		booklistDate = null;
	}
	
	/**
	 * True only when bids has no comma. For example, "123" gives true and "123,456" gives false;
	 * null gives false.
	 */
	public boolean isSingleBook(){
		if (bids == null)
			return false;
		
		return !bids.contains(",");
	}
	
	/**
	 * On a fresh list the callback runs synchronously on the caller's thread. Otherwise the
	 * callback is stored and runs when the HTTP result arrives.
	 */
	public void loadBooks(OnDownloader onDownloader){
		
		Log.i(TAG,"loadboook() loaded: " + bookLoaded);
		
		if (!bookLoaded){
			loadBooksFromLocal();
			
			bookLoaded = true;
		}
		
		if (validBooklist()){
			onDownloader.onDownload(true);
		} else{
			this.onDownloader = onDownloader;
			loadBooksFromServer();
		}		
	}

	/**
	 * Valid only if there is a date, at least one book, and the age is under EXPIRE_TIME. For
	 * example, a list fetched 23 hours ago is 82,800,000 ms old, which is under 86,400,000, so it
	 * is valid.
	 */
	private boolean validBooklist(){
		if (booklistDate == null)
			return false;
		 
		if (bookList.isEmpty())
			return false;
		
		return ((new Date()).getTime() - booklistDate.getTime() < EXPIRE_TIME);
	}
	
	public String getWriteString() {
		
		return null;
	}
	
	/**
	 * Reads recommendation/<identification>.xml through BookXmlHandler, which fills bookList and
	 * booklistDate directly. Any parse or I/O exception is caught, and books added before it stay
	 * in the list.
	 */
	private boolean loadBooksFromLocal(){
		boolean result = false;
		
		Log.i(TAG,"loadBooksFromLocal()");
		
		String subjectFilename = Configure.getRootdir() + File.separator + "recommendation" + File.separator + identification + ".xml";
		File subjectFile = new File(subjectFilename);

		if (subjectFile.isFile()) {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser saxParser;
			try {
				saxParser = spf.newSAXParser();
				saxParser.parse(subjectFile, new BookXmlHandler());
				result = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return result;
	}
	
	/**
	 * Builds the whole XML document in a StringWriter first, then writes it to
	 * recommendation/<identification>.xml.
	 */
	private boolean writeBooklistToLocal(){
		Log.i(TAG,"writeBooklistToLocal() listsize: " + bookList.size());
		
		String recommendationDir = Configure.getRootdir() + File.separator + "recommendation";
		
		try {
			File dir = new File(recommendationDir);
			if (!dir.exists()) {
				dir.mkdir();
			}
			
			XmlSerializer serializer = Xml.newSerializer();  
		    StringWriter writer = new StringWriter();  
		    serializer.setOutput(writer);  
		    serializer.startDocument("UTF-8", true);  
		    serializer.startTag(null, "books");  
		    
	        serializer.startTag(null, "update_time");
		    // The pattern must match the one BookXmlHandler parses with. update_time is written
		    // before the books so the reader knows the date before it reaches any book element.
		    serializer.text(DateFormatUtil.format("yyyy-MM-dd kk:mm:ss", booklistDate));
		    serializer.endTag(null, "update_time");
			    
		    // Each book's position is stored as its index element; words is written as empty text
		    // when null.
		    for (int i = 0; i < bookList.size(); i++) {
		    	Ranking r = bookList.get(i);
		    	
		    	serializer.startTag(null, "book");
		    	
		    	serializer.startTag(null, "index");
		    	serializer.text(String.valueOf(i));
		    	serializer.endTag(null, "index");
		    	
		    	serializer.startTag(null, "bid");
		        serializer.text(r.getBid());  
		        serializer.endTag(null, "bid");
		        
		        serializer.startTag(null, "name");
		        serializer.text(r.getName());
		        serializer.endTag(null, "name");
		        
		        serializer.startTag(null, "status");
		        serializer.text(String.valueOf(r.getStatus()));
		        serializer.endTag(null, "status");
		        
		        serializer.startTag(null, "words");
		        String value = r.getWords();
		        if (value == null)
		        	value = "";
		        serializer.text(value);
		        serializer.endTag(null, "words");
		        
		        serializer.startTag(null, "author");
		        serializer.text(r.getAuthor());
		        serializer.endTag(null, "author");
		        
		        serializer.startTag(null, "coverUrl");
		        serializer.text(r.getCoverUrl());
		        serializer.endTag(null, "coverUrl");

		        serializer.startTag(null, "introduction");
		        serializer.text(r.getIntroduction());
		        serializer.endTag(null, "introduction");
		        
		        serializer.endTag(null, "book");
		    }
	        
		    serializer.endTag(null, "books");
		    serializer.endDocument();
		    
		    OutputStream os = new FileOutputStream(recommendationDir + File.separator + identification + ".xml");
	        
		    OutputStreamWriter osw = new OutputStreamWriter(os);
		    try {
		        osw.write(writer.toString());
		    } finally {
		        osw.close();
		        os.close();
		    }
		    
		    writer.close();
		    
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return true;
	}
	
	/**
	 * When the third-party id is "smallfash", the URL adds a third_client path and
	 * clientSubjectClassId. Otherwise the ebook path with only identification is used.
	 */
	private void loadBooksFromServer(){
		
		Log.i(TAG,"loadBooksFromServer()");
		
		String url = null;
		if ("smallfash".equals(Configure.getThirdId())) {
			url = "http://wap.bookhub.example/third_client/client_new_subjects/get_all_books_json/" + identification + "/" + clientSubjectClassId;
		} else {
			url = "http://wap.bookhub.example/ebook/client_new_subjects/get_all_books_json/" + identification;
		}
		
		Http.httpRequestAsyn(url, new OnHttpRequestResult(){

			@Override
			public void onHttpRequestResult(String result) {
				onBookHttpResult(result);
			}
			
		});
	}
	
	/**
	 * On failure the list and date are reset, so the next loadBooks goes to the server again.
	 */
	private void notifyOnDownloader(boolean result){
		
		if (!result){
			initBook();
		}
		
		if (onDownloader != null)
			onDownloader.onDownload(result);
	}
	
	/**
	 * A null result means the request produced nothing. Parsed books replace the contents of
	 * bookList.
	 */
	private void onBookHttpResult(String result){
		if (result == null){
			notifyOnDownloader(false);
		} else {
			// Old books are dropped before parsing, so on a partial parse failure the list holds
			// only the entries read before the exception.
			bookList.clear();
			try {
				JSONObject rootJSONObject = new JSONObject(result);
				JSONArray booksArray = rootJSONObject.getJSONArray("books");
				int index = 0;
				for (int i = 0; i < booksArray.length(); i++) {
					JSONObject bookJsonObject = (JSONObject) booksArray.get(i);
					
					String bid = bookJsonObject.optString("bid");
					String name = bookJsonObject.optString("name");
					int status = bookJsonObject.optInt("status");
					// Only the text before the first space is kept. For example, "1200 words"
					// becomes "1200".
					String words = bookJsonObject.optString("word_num");
					if (words != null){
						int blankIndex = words.indexOf(" ");
						if (blankIndex != -1)
							words = words.substring(0, blankIndex);
					}
					String author = bookJsonObject.optString("author");
					String introduction = bookJsonObject.optString("introduction");
					String coverUrl = bookJsonObject.optString("cover_url");
					
					// optString returns an empty string for missing keys, so the length checks
					// also skip entries without bid or name.
					if (bid == null || bid.length() <= 0 || name == null || name.length() <= 0)
						continue;

					Ranking ranking = new Ranking(index, name, bid, status, words, author, coverUrl, introduction);
					bookList.add(ranking);
					
					// index counts only accepted entries. For example, if the second of three
					// entries has no name, the other two get indices 0 and 1.
					index++;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (bookList.size() == 0){
				notifyOnDownloader(false);
			} else {
				// The fetch time is stamped before writing, so the file's update_time reflects
				// this fetch.
				booklistDate = new Date();
				
				writeBooklistToLocal();
				
				notifyOnDownloader(true);
			}
		}
	}
	
	/**
	 * SAX handler for the file written by writeBooklistToLocal. It adds parsed books straight into
	 * the outer bookList.
	 */
	private class BookXmlHandler extends DefaultHandler {
		
		Ranking ranking;
		String value;
		
		public BookXmlHandler() {
		}
		
    	@Override
    	public void startDocument() throws SAXException {
    		
    	}
    	
    	@Override
    	public void endDocument() throws SAXException {

    	}

    	@Override
    	public void startElement(String uri, String localName, String qName,
    			Attributes attributes) throws SAXException {
    		// The text buffer is reset at every element start, so value holds only the text of the
    		// element now ending; characters may arrive in several chunks and are appended.
    		value = "";
    		
    		if (localName.equals("book")) {
    			ranking = new Ranking();
    		}
    	}
    	
    	@Override
    	public void endElement(String uri, String localName, String qName)
    			throws SAXException {
    		
    		if (localName.equals("book")){
    			// Books are kept only when update_time came first and is less than a day old. A
    			// stale file therefore yields an empty list, and loadBooks falls through to the
    			// server.
    			if (booklistDate != null){
    				if (new Date().getTime() - booklistDate.getTime() < EXPIRE_TIME){
    					bookList.add(ranking);
    				}
    			}
    		} else if (localName.equals("update_time")){
    			booklistDate = null;
    			try {
					// A parse failure leaves booklistDate null, so no book in this file is added.
					booklistDate = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss").parse(value);
				} catch (ParseException e) {
					e.printStackTrace();
				}
    		} else if (localName.equals("index"))
    			ranking.setIndex(Integer.parseInt(value));
    		else if (localName.equals("bid"))
    			ranking.setBid(value);
    		else if (localName.equals("name"))
    			ranking.setName(value);
    		else if (localName.equals("status"))
    			ranking.setStatus(Integer.parseInt(value));
    		else if (localName.equals("words"))
    			ranking.setWords(value);
    		else if (localName.equals("author"))
    			ranking.setAuthor(value);
    		else if (localName.equals("coverUrl"))
    			ranking.setCoverUrl(value);
    		else if (localName.equals("introduction"))
				ranking.setIntroduction(value);
    	}
    	
    	@Override
    	public void characters(char[] ch, int start, int length)
    			throws SAXException {
    		value += new String(ch, start, length);
    	}
	}

	private OnHttpImageRequestResult onHttpImageRequestResult = null;
	/**
	 * A no-argument Handler is bound to the Looper of the constructing thread, so local cover
	 * results are delivered on that thread.
	 */
	private Handler handler = new Handler(){
    	@Override
    	public void handleMessage(Message msg) {
    		switch(msg.what){
    		case MSG_LOAD_COVER_RESULT:
    			if (onHttpImageRequestResult != null)
    				onHttpImageRequestResult.onHttpRequestResult(image);
    			break;
    		}
    	}
    };
	
	/**
	 * A cached bitmap is returned synchronously. Otherwise the listener is stored, and the cover
	 * is read from file or fetched over HTTP.
	 */
	public void loadCover(OnHttpImageRequestResult onHttpImageRequestResult){
		
		if (image != null){
			Log.i(TAG,"loadCover() from memory");
			onHttpImageRequestResult.onHttpRequestResult(image);
		} else {
			this.onHttpImageRequestResult = onHttpImageRequestResult;
			loadCoverFromLocal();
		}
	}
	
	private void loadCoverFromLocal(){
		
		Log.i(TAG,"loadCoverFromLocal()");
		
		new Thread(){
			
			@Override
			public void run() {
				
				// Covers live in recommendation/new_subject_image/<identification>.iqijpg. A
				// missing or undecodable file leaves image null.
				String coverFilename = Configure.getRootdir()
						+ File.separator + "recommendation"
						+ File.separator + "new_subject_image"
						+ File.separator + identification + ".iqijpg";
				
				try {
					FileInputStream fis = new FileInputStream(coverFilename);
					try {
						image = BitmapFactory.decodeStream(fis);
					} finally {
						fis.close();
					}
				} catch (Exception e) {
					image = null;
				}

				if (image == null){
					loadCoverFromHttp();
				} else
					handler.sendEmptyMessage(MSG_LOAD_COVER_RESULT);
			}
		}.start();	
	}
	
	public void loadCoverFromHttp(){
		
		String url = null;
		if ("smallfash".equals(Configure.getThirdId()))
			url = "http://wap.bookhub.example/third_client/client_new_subject_image/" + Configure.getThirdId() + "/" + identification + ".jpg";
		else
			url = "http://wap.bookhub.example/ebook/client_new_subject_image/" + identification + ".jpg";
		Http.httpRequestImageAsyn(url, new OnHttpImageRequestResult(){

			@Override
			public void onHttpRequestResult(Bitmap result) {
				// The result is cached and passed on even when null; writeCover2Local ignores
				// null. The listener used is the one stored by loadCover.
				image = result;
				writeCover2Local(result);
				onHttpImageRequestResult.onHttpRequestResult(result);
			}
			
		});
	}
	
	public String getBrefIntroduction() {
		return brefIntroduction;
	}

	public void setBrefIntroduction(String brefIntroduction) {
		this.brefIntroduction = brefIntroduction;
	}

	public String getBid() {
		return bid;
	}

	public void setBid(String bid) {
		this.bid = bid;
	}

	public boolean hasCover() {
		return hasCover;
	}

	public void setHasCover(boolean hasCover) {
		this.hasCover = hasCover;
	}

	/**
	 * Saves the cover as JPEG at quality 100, creating any missing parent directories first.
	 */
	private void writeCover2Local(Bitmap cover){
		if (cover != null){
			String coverDir = Configure.getRootdir()
					+ File.separator + "recommendation"
					+ File.separator + "new_subject_image";
			try {
				File dir = new File(coverDir);
				if (!dir.exists()) {
					dir.mkdirs();
				}

				OutputStream os = new FileOutputStream(
						coverDir + File.separator 
						+ identification + ".iqijpg");

				try {
					cover.compress(Bitmap.CompressFormat.JPEG, 100, os);

					os.flush();
				} finally {
					os.close();
				}

			} catch (Exception e) {
				e.printStackTrace();

			}
		}
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIntroduction() {
		return introduction;
	}

	public String getIdentification() {
		return identification;
	}

	public void setIdentification(String identification) {
		this.identification = identification;
	}

	public void setIntroduction(String introduction) {
		this.introduction = introduction;
	}

	public String getBids() {
		return bids;
	}

	public void setBids(String bids) {
		this.bids = bids;
	}

	public Bitmap getImage() {
		return image;
	}

	public void setImage(Bitmap image) {
		this.image = image;
	}

	public List<Ranking> getBookList() {
		return bookList;
	}

	public void setBookList(List<Ranking> bookList) {
		this.bookList = bookList;
	}

	public Date getBegin() {
		return begin;
	}

	public void setBegin(Date begin) {
		this.begin = begin;
	}

	public Date getEnd() {
		return end;
	}

	public void setEnd(Date end) {
		this.end = end;
	}

	public String getClassification() {
		return classification;
	}

	public void setClassification(String classification) {
		this.classification = classification;
	}

	public String getBrefName() {
		return brefName;
	}

	public void setBrefName(String brefName) {
		this.brefName = brefName;
	}

	public int getClientSubjectClassId() {
		return clientSubjectClassId;
	}

	public void setClientSubjectClassId(int clientSubjectClassId) {
		this.clientSubjectClassId = clientSubjectClassId;
	}

}
