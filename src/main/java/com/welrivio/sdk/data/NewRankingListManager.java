/*
 * Caches book ranking lists by name in static maps, each list paired with the date it was stored.
 * getRankingList() reads a name's XML file at most once per instance, through loadOnce().
 * loadFromHttp() fetches JSON, and a non-empty result replaces the cached list and stamps it with
 * the current time. save() writes one XML file per name, and destroy() saves before clearing the
 * maps. One OnDownloader, shared by all requests, receives each fetch's result without being told
 * which name it was for.
 */
package com.welrivio.sdk.data;

import android.text.TextUtils;
import android.util.Xml;

import com.welrivio.sdk.data.cmread.Ranking;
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlSerializer;

/**
 * 
 * 排行榜接口，管理所有排行榜的记录，采用单键模式。
 * 
 * 数据持久化，使用XML，每分类装载一个RankingList，每个RankingList，双方存在数据list和数据过期时间。
 * 
 */
public class NewRankingListManager {
	private static final String TAG = "RankingListManager";
	private static NewRankingListManager _instance = null; // 单键模式
	/**
	 * Records names whose file has already been attempted, whether or not the read succeeded.
	 */
	private static Map<String,Boolean> isLoadedMap;
	private static Map<String, List<Ranking>> rankingMap; // 处理列表
	private static Map<String, Date> rankingDateMap; // 处理日期
	/**
	 * Twelve hours, 43,200,000 ms, compared with >= in validList().
	 */
	private static final int EXPIRE_TIME=1000*3600*12;

	private OnDownloader onDownloader = null;  //处理列表完成的回调

	/**
	 * The static maps are created here, so they exist only after instance() has been called.
	 */
	private NewRankingListManager() {
		rankingMap = new HashMap<String, List<Ranking>>();
		rankingDateMap = new HashMap<String, Date>();
		isLoadedMap=new HashMap<String, Boolean>();
	}	

	public static NewRankingListManager instance() {
        if (_instance == null) {
			_instance = new NewRankingListManager();
        }
        return _instance;
    }
	
	public static void destroy() {
		if (_instance != null) {
			// Saving first means the in-memory lists reach disk before the maps are cleared;
			// clearing isLoadedMap lets a new instance read the files again.
			save();
			rankingMap.clear();
			rankingMap=null;
			rankingDateMap.clear();
			rankingDateMap=null;
			isLoadedMap.clear();
			isLoadedMap=null;
			_instance = null;
        }
	}

	/**
	 * 记录到文件
	 * 
	 * @return 总是返回true
	 */
	public static boolean save() {
		Log.i(TAG, "save()");
		// If no instance exists the maps are null, the exception is caught below, and nothing is
		// written.
		String package_dir = Configure.getRootdir() + File.separator + "rankings";
		try {

			File dir = new File(package_dir);
			if (!dir.exists()) {
				dir.mkdir();
			}
			// Each entry is written to its own file named after its key, so a name must be usable
			// as a file name.
			Iterator<Map.Entry<String, List<Ranking>> > ite=rankingMap.entrySet().iterator();
			while (ite.hasNext()) {
				Map.Entry<String, List<Ranking>> entry=ite.next();
				String rankingname=entry.getKey();
				Date update_time =rankingDateMap.get(rankingname);
				
				// 创建一个XmlSerializer
				XmlSerializer serializer = Xml.newSerializer();
				// 要写入的文件为Writer
				StringWriter writer = new StringWriter();
				// 设置输出
				serializer.setOutput(writer);
				// <?xml version="1.0" encoding="UTF-8"?>
				serializer.startDocument("UTF-8", true);
				// <rankinglist>
				serializer.startTag(null, "rankinglist");
				// 排行榜名
				serializer.startTag(null, "rankingname");
				serializer.text(rankingname);
				serializer.endTag(null, "rankingname");
				// 排行榜日期
				serializer.startTag(null, "update_time");
				serializer.text(DateFormatUtil.format("yyyy-MM-dd kk:mm:ss", update_time));
				serializer.endTag(null, "update_time");
				// 排行榜列表
				serializer.startTag(null, "list");
				List<Ranking> rankingList = entry.getValue();
				Iterator<Ranking> iterator = rankingList.iterator();
				while (iterator.hasNext()) {
					Ranking ranking = iterator.next();
					serializer.startTag(null, "ranking");
					serializer.startTag(null, "index");
					serializer.text(String.valueOf(ranking.getIndex()));
					serializer.endTag(null, "index");
					serializer.startTag(null, "bid");
					serializer.text(ranking.getBid());
					serializer.endTag(null, "bid");
					serializer.startTag(null, "status");
					serializer.text(String.valueOf(ranking.getStatus()));
					serializer.endTag(null, "status");
					serializer.startTag(null, "classification");
					serializer.text(String.valueOf(ranking.getClassification()));
					serializer.endTag(null, "classification");
					serializer.startTag(null, "name");
					serializer.text(ranking.getName());
					serializer.endTag(null, "name");
					serializer.startTag(null, "words");
					String words = ranking.getWords();
					// Only words is replaced with an empty string when null; the other fields are
					// passed to the serializer as they are.
					if (words == null) words = "";
					serializer.text(words);
					serializer.endTag(null, "words");
					serializer.startTag(null, "author");
					serializer.text(ranking.getAuthor());
					serializer.endTag(null, "author");
					serializer.startTag(null, "coverUrl");
					serializer.text(ranking.getCoverUrl());
					serializer.endTag(null, "coverUrl");
					serializer.startTag(null, "introduction");
					serializer.text(ranking.getIntroduction());
					serializer.endTag(null, "introduction");
					serializer.endTag(null, "ranking");
				}
				
				serializer.endTag(null, "list");
				serializer.endTag(null, "rankinglist");
				serializer.endDocument();
				
				// 保存为文件
				OutputStream os = new FileOutputStream(package_dir + File.separator + rankingname + ".xml");
				OutputStreamWriter osw = new OutputStreamWriter(os);
				try {
					osw.write(writer.toString());
				} finally {
					osw.close();
					os.close();
				}
				writer.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	public boolean loadOnce(String rankingname) {
		boolean r=false;
		Boolean isLoaded=isLoadedMap.get(rankingname);
		if(isLoaded == null) {
			Log.i(TAG, "loadOnce(): "+rankingname);
			// The name is marked before the file is read, so a missing or unreadable file is not
			// retried; later calls return false.
			isLoadedMap.put(rankingname, true);
			String rankingFilename=Configure.getRootdir()+File.separator+"rankings"+File.separator+rankingname+".xml";
			File rankingFile = new File(rankingFilename);
			if(rankingFile.isFile()) { //在本地找到了有效的file，现在将xml转化成内存对象
				SAXParserFactory spf = SAXParserFactory.newInstance();
				spf.setNamespaceAware(true);
				//创建一个SAXParser对象
				try {
					SAXParser saxParser = spf.newSAXParser();
					// A name is stored only when its rankinglist end tag is reached, so a parse
					// that fails partway stores nothing for that name. The key comes from the
					// file's rankingname element, not from the file name.
					saxParser.parse(rankingFile, new RankingListManagerXmlHandler());
					// true means the file was read during this call.
					r=true;
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
		return r;  
	}

	/**
	 * 从服务器取得排行榜
	 * @param name 排行榜名称
	 * @param url 请求地址
	 * @return
	 */
	public boolean loadFromHttp(String name, String url) {
        Log.i(TAG, "loadFromHttp(): "+name+": "+url);
        // Each request gets its own callback, so its response is stored under its own name.
        RankingOnHttpRequestResult rankingOnHttpRequestResult = new RankingOnHttpRequestResult();
        rankingOnHttpRequestResult.setName(name);
        Http.httpRequestAsyn(url,rankingOnHttpRequestResult);
	    return true;
	}


	/**
	 * 判断排行榜是否存在且未过期
	 * 
	 * @param name
	 * @return true：有效，false：无效
	 */
	public boolean validList(String name) {
		Date update_time =rankingDateMap.get(name);
		if(update_time ==null)
			return false;
		// For example, a list stored 11 hours ago is valid, and one stored exactly 12 hours ago is
		// not.
		if((new Date()).getTime()-update_time.getTime() >= EXPIRE_TIME)//时间过期，重新获取
			return false;
		else 
			return true;
	}


	/**
	 * 返回各个排行榜
	 * 
	 * @param name
	 * @param checkTime
	 *            检查时间
	 * @return
	 */
	public List<Ranking> getRankingList(String name, boolean checkTime) {
		// The file for this name is read on the first call only. The method returns null if
		// nothing is cached, or if checkTime is set and the list has expired.
		loadOnce(name);
		// rankingMap is null only after destroy().
		if(rankingMap==null)
			return null;
		if(checkTime && !validList(name))
			return null;
		return rankingMap.get(name);
	}


	/**
	 * 从XML文件中加载出来处理排行榜
	 * 
	 */
	private class RankingListManagerXmlHandler extends DefaultHandler {
		Date update_time = null;
		String rankingname;
		List<Ranking> rankingList;
		Ranking ranking;
		String value;
		public RankingListManagerXmlHandler() {}

		public void startDocument() throws SAXException {}

		public void endDocument() throws SAXException {}

		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			// value is reset at every start tag, so at an end tag it holds only the text read
			// since the most recent start tag.
			value = "";// 清零，重新记录元素值
			if (localName.equals("list")) {
				rankingList = new ArrayList<Ranking>();
			} else if (localName.equals("ranking")) {
				ranking = new Ranking();
			}
		}

		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			if (localName.equals("rankinglist")) {
				// The list is stored under the name read from the file, with the date parsed from
				// the file, not the current time.
				rankingMap.put(rankingname, rankingList);
				rankingDateMap.put(rankingname, update_time);
			} else if (localName.equals("rankingname")) {
				rankingname = value;
			} else if (localName.equals("update_time")) {
				update_time = DateFormatUtil.parse("yyyy-MM-dd kk:mm:ss", value);
			} else if (localName.equals("ranking")) {
				rankingList.add(ranking);
			} else if (localName.equals("name")) {
				ranking.setName(value);
			} else if (localName.equals("status")) {
				// A non-numeric value throws here; the exception leaves the parser and is caught
				// in loadOnce().
				ranking.setStatus(Integer.parseInt(value));
			} else if (localName.equals("classification")) {
				ranking.setClassification(Integer.parseInt(value));
			} else if (localName.equals("words")) {
				ranking.setWords(value);
			} else if (localName.equals("bid")) {
				ranking.setBid(value);
			} else if (localName.equals("author")) {
				ranking.setAuthor(value);
			} else if (localName.equals("coverUrl")) {
				ranking.setCoverUrl(value);
			} else if (localName.equals("introduction")) {
				ranking.setIntroduction(value);
			} else if(localName.equals("index")) {
				ranking.setIndex(Integer.parseInt(value));
			}
		}

		public void characters(char[] ch, int start, int length)
				throws SAXException {
			value += new String(ch, start, length);
		}
	}
	/**
	 * 排行榜http请求返回处理
	 */
	private class RankingOnHttpRequestResult implements OnHttpRequestResult {
		/**
		 * The ranking name this request's result is stored under; it is set before the request
		 * starts.
		 */
		private String name;
		public void onHttpRequestResult(String result) {
			boolean find=false;
			// A null result means the request failed, and the listener gets false.
			if(result==null) {
				if(onDownloader != null)
					onDownloader.onDownload(find);
			}
			else {
				List<Ranking> list=new LinkedList<Ranking>();
				parse(result, list);
				// An empty list, from a parse failure or no usable books, keeps the previously
				// cached list and date.
				if(list.size()>0) {
            		rankingMap.remove(name);
            		rankingDateMap.remove(name);
            		rankingMap.put(name, list);
            		rankingDateMap.put(name, new Date());
				}
				if(onDownloader != null){
					// find is never set to true, so the listener gets true exactly when at least
					// one book was parsed.
					onDownloader.onDownload(list.size() > 0 ? true:find);
				}
			}
		}
	    /**
	     * 采用JSON解析
	     * 
	     * @param result
	     */
	    private boolean parse(String result, List<Ranking> list) {
	        // Parsing stops at the first exception but keeps the books already added; the method
	        // returns true in every case.
	        try {
	            JSONObject rootJSONObject = new JSONObject(result);
	            JSONArray booksArray = rootJSONObject.getJSONArray("books");
	            int i;
	            int index=0;
	            for(i = 0; i < booksArray.length(); i++) {
	                JSONObject bookJsonObject = (JSONObject) booksArray.get(i);
	                String bid = bookJsonObject.optString("bid");
	                String name = bookJsonObject.optString("name");
	                int status = bookJsonObject.optInt("status");
	                int classification = bookJsonObject.optInt("class");
	                String words = bookJsonObject.optString("word_num");
	                if(words != null) {
	                	// Only the text before the first space is kept; for example "350000 words"
	                	// becomes "350000".
	                	int blankIndex = words.indexOf(" ");
	                	if(blankIndex!=-1) {
		                	words=words.substring(0, blankIndex);
	                	}
	                }
	                String author =bookJsonObject.optString("author");
	                String introduction = bookJsonObject.optString("introduction");
	                String coverUrl = bookJsonObject.optString("cover_url");
	                // Books without a bid or name are skipped and use no index. For example, if
	                // the second of three books has no bid, the first and third get indices 0 and
	                // 1.
	                if(!TextUtils.isEmpty(bid) && !TextUtils.isEmpty(name)) {
		                Ranking ranking = new Ranking(index, name, bid, status, classification, words, author, coverUrl, introduction);
		                list.add(ranking);
		                index++;
	                }
	            }
	        } catch(Exception e) {
	            e.printStackTrace();
	        }
	        return true;
	    }
	    public void setName(String name) {
	    	this.name=name;
	    }
	}
	
	/**
	 * The listener is shared by all requests, so a caller that starts several fetches cannot tell
	 * which name a callback refers to.
	 */
	public void setOnDownloader(OnDownloader onDownloader) {
		this.onDownloader = onDownloader;
	}

	public OnDownloader getOnDownloader() {
		return onDownloader;
	}
}
