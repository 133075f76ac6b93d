/*
 * Evaluates a space-separated selector against HTML held by an htmlparser Parser, narrowing the
 * matches one step at a time. select walks the steps, and each step filters the current parser's
 * nodes. The matches are then written back out as HTML into a fresh Parser, so the next step
 * searches only inside the previous step's matches. likeContentOperator compares tag text or
 * attribute values, with optional leading or trailing asterisks. The public getters run select and
 * read nodes from the final parser; their Node overloads first re-parse that node's HTML.
 */
package org.htmlparser;

import org.htmlparser.filters.HasAttributeFilter;
import org.htmlparser.filters.NodeClassFilter;
import org.htmlparser.filters.TagNameFilter;
import org.htmlparser.nodes.TagNode;
import org.htmlparser.nodes.TextNode;
import org.htmlparser.tags.LinkTag;
import org.htmlparser.util.NodeIterator;
import org.htmlparser.util.NodeList;

/** 
 * 基于htmlparser的简单选择器，以空格分隔多级选择器，逐级筛选
 * <br />示例：
 * <br />tag            标签名为tag的元素
 * <br />.attr          拥有attr属性的元素
 * <br />#text          文本内容等于text的元素
 * <br />attr='value'   属性attr的值等于value的元素
 * <br />tag:1          标签名为tag的元素中的第几个(从0开始)
 * <br />
 * <br />text/value前后可加*：*x*包含x，*x以x结尾，x*以x开始
 */
public class HtmlSelector {
	
	/**
	 * Charset given to every Parser.createParser call that turns matches back into a parser.
	 */
	private final static String UTF8 = "UTF-8";
	
	/**
	 * Returns the parser holding the last step's matches; a step with no match gives a parser over
	 * an empty string, so later steps find nothing. For example, "div a" first keeps every div,
	 * then searches their HTML for a tags.
	 */
	private static Parser select(Parser parser, String selector) throws Exception{
		// A selector made only of spaces splits into an empty array, and select then returns null.
		String[] array = selector.split(" ");
		
		Parser selectorParser = null;
		if(array.length == 0){
			return null;		}
		
		selectorParser = parser;
		for(String i : array){
			// Rewinds the parser, since the previous step's extraction or iteration consumed its
			// input.
			selectorParser.reset();
			// Collects tag-name characters until an operator character or the end of the step.
			StringBuilder element = new StringBuilder();
			for(int index = 0, len = i.length(); index < len; index++){
				char c = i.charAt(index);
				switch (c){
					case '.':  //.test
					{
						// Everything after the dot is the attribute name, so ".href" keeps tags
						// that have an href attribute.
						String className = i.substring(index+1);
						HasAttributeFilter attrFilter = new HasAttributeFilter(className);
						NodeList result = selectorParser.extractAllNodesThatMatch(attrFilter);
						if(result != null && result.size() > 0){
							selectorParser = Parser.createParser(result.toHtml(), UTF8);
						}else{
							selectorParser = Parser.createParser("", UTF8);
						}
						// Moving index to len ends the character scan, because the operator has
						// consumed the rest of the step.
						index = len;
					}
					break;
					
					case '#': //#test
					{
						// A null attribute name makes the comparison use each tag's plain text.
						selectorParser = likeContentOperator(i, index, selectorParser, null);
						index = len;
					}
					break;
					
					case '=': // 等于
					{
						// The characters before '=' name the attribute, so "class='nav'" keeps
						// tags whose class value is nav; clearing element stops a second tag-name
						// filter after the loop.
						selectorParser = likeContentOperator(i, index, selectorParser, element.toString());
						element = null;
						index = len;
					}
					break;
					
					case ':': // 截取
					{
					  //先处理元素
						if(element != null && element.length() > 0){
							TagNameFilter nodeFilter = new TagNameFilter(element.toString());
							NodeList result = selectorParser.extractAllNodesThatMatch(nodeFilter);
							if(result != null && result.size() > 0){
								selectorParser = Parser.createParser(result.toHtml(), UTF8);
							}else{
								selectorParser = Parser.createParser("", UTF8);
							}
						}
						// A missing or non-numeric suffix gives -1, which skips position
						// selection.
						int eleIndex = getIntDefault(i.substring(index+1), -1); //:1
						if( eleIndex >= 0){
							NodeIterator nodeIter = selectorParser.elements();
							int index2 = 0;
							while (nodeIter.hasMoreNodes()) {
								TagNode node = (TagNode)nodeIter.nextNode();
								if(node == null)
									continue;
	
								// index2 counts the nodes seen; the first node whose position
								// reaches eleIndex is kept, so "li:1" over three li keeps the
								// second. If eleIndex is past the last node, nothing breaks out
								// and every node is kept.
								if(index2++ >= eleIndex){
									selectorParser = Parser.createParser(node.toHtml(), UTF8);
									break;
								}
							}
							// Rewinds the parser after iteration, so the next step can read it
							// from the start.
							selectorParser.reset();
						}
						element = null;
						index = len;
					}
					break;
						
					default:
					{
						element.append(c);
					}
				}
			}
			
			// Plain tag-name steps such as "div" are applied here once the scan ends.
			if(element != null && element.length() > 0){
				TagNameFilter nodeFilter = new TagNameFilter(element.toString());
				NodeList result = selectorParser.extractAllNodesThatMatch(nodeFilter);
				if(result != null && result.size() > 0){
					selectorParser = Parser.createParser(result.toHtml(), UTF8);
				}else{
					selectorParser = Parser.createParser("", UTF8);
				}
			}
		}
		
		return selectorParser;
	}
	
	/**
	 * The text after the operator at postion has its quotes removed and each &nbsp; replaced by a
	 * space before comparison.
	 */
	private static Parser likeContentOperator(String ele, int postion, Parser selectorParser, String tagName) throws Exception{
		//id='abc'
		String textContent = ele.substring(postion+1).replaceAll("'", "").replaceAll("&nbsp;", " ");
		
		int operType = 0; // 0-（文本相等） 1-（包含）2-（以..结尾） 3-（以..开始）
		//处理该文本的内容，判断出是包含查询还是等于查询
		if(textContent.length() == 0){
			operType = 0;
		}else if(textContent.charAt(0) == '*' && textContent.charAt(textContent.length() - 1) == '*'){
			operType = 1;
			textContent = textContent.substring(1, textContent.length() - 1);
		}else if(textContent.charAt(0) == '*'){
			operType = 2;
			textContent = textContent.substring(1);
		}else if(textContent.charAt(textContent.length() - 1) == '*'){
			operType = 3;
			textContent = textContent.substring(0, textContent.length() - 1);
		}
		
		NodeList result = new NodeList();
		NodeList tags = selectorParser.extractAllNodesThatMatch(new NodeClassFilter(TagNode.class));
		for(int n = 0; n < tags.size(); n++) {
			TagNode node = (TagNode)tags.elementAt(n);
			if(node == null)
				continue;
			String text = "";
			if(tagName == null){
			  text = getSafeString(node.toPlainTextString()).trim();
			}else{
			  text = getSafeString(node.getAttribute(tagName)).trim(); 
			}
			// Tags with empty trimmed text, or without the attribute, are skipped, so an empty
			// pattern matches nothing.
			if(text.length() == 0)
				continue;
			
			switch (operType) {
			case 0: // 等于
				if(text.equals(textContent)){
					result.add(node);
				}
				break;
				
			case 1: // 包含
				if(text.indexOf(textContent) >= 0){
					result.add(node);
				}
				break;
				
			case 2: // 以..结尾
				if(text.endsWith(textContent)){
					result.add(node);
				}
				
				break;
			case 3: // 以..开始
				if(text.startsWith(textContent)){
					result.add(node);
				}
				break;
			default:
				break;
			}
		}
		
		// The matches are written back out as HTML into a new parser for the next step.
		return Parser.createParser(result.toHtml(), UTF8);		
	}
	
	public static NodeList getNodeList(Node node, String selector) throws Exception{
		return getNodeList(Parser.createParser(node.toHtml(), UTF8), selector);
	}
	
	/**
	 * Returns null only when select does; otherwise it returns the final parser's top-level nodes,
	 * which can be an empty list.
	 */
	public static NodeList getNodeList(Parser parser, String selector) throws Exception{
		
		Parser selectorParser = select(parser, selector);
		if(selectorParser == null)
			return null;
		
		NodeList nodeList = new NodeList();
		NodeIterator nodeIter = selectorParser.elements();
		while (nodeIter.hasMoreNodes()) {
			Node tagNode = nodeIter.nextNode();
			if(tagNode == null)
				continue;
			nodeList.add(tagNode);
		}
		
		return nodeList;
	}
	
	public static Node getNode(Node node, String selector) throws Exception{
		return getNode(Parser.createParser(node.toHtml(), UTF8), selector);
	}
	
	/**
	 * Returns the first non-null top-level node of the final parser, or null when nothing matched.
	 */
	public static Node getNode(Parser parser, String selector) throws Exception{
		Parser selectorParser = select(parser, selector);
		if(selectorParser == null)
			return null;
		
		NodeIterator nodeIter = selectorParser.elements();
		while (nodeIter.hasMoreNodes()) {
			Node node = nodeIter.nextNode();
			if(node == null)
				continue;
			
			return node;
		}
		
		return null;
	}
	
	public static String getHtml(Node node, String selector) throws Exception{
		return getHtml(Parser.createParser(node.toHtml(), UTF8), selector);
	}
	
	public static String getHtml(Parser parser, String selector) throws Exception{
		Node el = getNode(parser, selector);
		if(el == null)
			return null;
		String html;
		// Text nodes give trimmed text; every other node is written out by toHtml(false).
		if(el instanceof TextNode){
			html = ((TextNode)el).getText().trim();
		}else if(el instanceof LinkTag){
			html = el.toHtml(false);
		}else{
		  html = el.toHtml(false);
		}
		
		return html;
	}
	
	public static String getText(Node node, String selector) throws Exception{
		return getText(Parser.createParser(node.toHtml(), UTF8), selector);
	}
	
	public static String getText(Parser parser, String selector) throws Exception{
		Node el = getNode(parser, selector);
		if(el == null)
			return null;
		String text;
		if(el instanceof TextNode){
			text = ((TextNode)el).getText().trim();
		}else if(el instanceof LinkTag){
			// Links give their trimmed link text, while other nodes give untrimmed plain text.
			text = ((LinkTag)el).getLinkText().trim();
		}else{
			text = el.toPlainTextString();
		}
		
		return text;
	}

	public static String getAttr(Node node, String selector, String attrName) throws Exception{
		return getAttr(Parser.createParser(node.toHtml(), UTF8), selector, attrName);
	}
	
	public static String getAttr(Parser parser, String selector, String name) throws Exception{
		Node node = getNode(parser, selector);
		if(node == null)
			return null;
		
		return ((TagNode)node).getAttribute(name);
	}
	
	public static String getSafeString(String str){
		if(str == null)
			return "";
		return str;
	}

	/**
	 * Returns def when str is null or Integer.parseInt rejects it, for example "abc" or "".
	 */
	public static int getIntDefault(String str, int def){
		int result = def;
		if(str != null){
			try {
				result = Integer.parseInt(str);
			} catch (Exception e) {
				// 无法解析时使用默认值
			}
		}
		
		return result;
	}
}
