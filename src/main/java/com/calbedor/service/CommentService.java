/*
 * Builds a query from document id, page and page size, fetches the reply through HttpClient, and
 * parses it as XML. Each element child of the root becomes a Comment keyed by lowercased attribute
 * names. Offline mode or a missing address returns at once without network use. Any failure is
 * logged and yields the list built so far.
 */
package com.calbedor.service;

import com.calbedor.persistent.Comment;
import com.calbedor.util.CMyLog;
import com.calbedor.util.HttpClient;
import com.calbedor.util.StringHelper;
import com.calbedor.util.Tool;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * 评论服务：从评论服务器分页读取文档的评论。
 * 请求 commentUrl?newsid=文档ID&page=页号(从1开始)&pagesize=每页条数，
 * 应答为 &lt;comments&gt;&lt;c user="" time="yyyy-MM-dd HH:mm:ss" content=""/&gt;…&lt;/comments&gt;。
 */
public class CommentService {

	private static final String TAG = "CommentService";

	/**
	 * 获取一页评论
	 * @param _docId 文档ID
	 * @param _page 页号，从 1 开始
	 * @param _pageSize 每页条数
	 * @param _data 附加参数 data，为空时不发送
	 * @param _commentUrl 评论地址（cmturl + "/comment"）
	 * @return Comment 列表；离线、出错或没有评论时为空列表
	 */
	public List getCommentList(int _docId, int _page, int _pageSize,
			String _data, String _commentUrl) {
		List<Comment> comments = new ArrayList<Comment>();
		// 离线模式不访问网络
		if (StringHelper.isEmpty(_commentUrl) || Tool.isOffline(HttpClient.mContext)) {
			return comments;
		}
		// LinkedHashMap keeps the parameters in the order added: newsid, page, pagesize, then
		// data.
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("newsid", String.valueOf(_docId));
		params.put("page", String.valueOf(_page));
		params.put("pagesize", String.valueOf(_pageSize));
		if (!StringHelper.isEmpty(_data)) {
			params.put("data", _data);
		}
		try {
			String sXml = HttpClient.post(_commentUrl, params, "GET");
			// trim removes whitespace in front of the XML declaration, which the parser would
			// otherwise reject.
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(sXml.trim())))
					.getDocumentElement();
			NodeList nodes = root.getChildNodes();
			for (int i = 0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);
				// Skips whitespace text and comment nodes between the c elements.
				if (node.getNodeType() != Node.ELEMENT_NODE) {
					continue;
				}
				// 属性名小写后作为评论参数
				NamedNodeMap attrs = node.getAttributes();
				Map<String, String> commentParams = new HashMap<String, String>();
				for (int j = 0; j < attrs.getLength(); j++) {
					Node attr = attrs.item(j);
					// Lowercasing lets both USER="a" and user="a" reach Comment.getUser.
					commentParams.put(attr.getNodeName().toLowerCase(), attr.getNodeValue());
				}
				Comment comment = new Comment();
				comment.setParams(commentParams);
				comments.add(comment);
			}
		} catch (Exception e) {
			CMyLog.e(TAG, e.getMessage());
		}
		return comments;
	}
}
