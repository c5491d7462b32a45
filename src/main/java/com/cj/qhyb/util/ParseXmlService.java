/*
 * Parses an XML stream with the DOM parser and returns the text of the root's version, name and
 * url child elements under those same keys.
 */
package com.cj.qhyb.util;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

public class ParseXmlService {

	// 解析版本文件 <update><version/><name/><url/></update>
	public HashMap<String, String> parseXml(InputStream inStream) throws Exception {
		HashMap<String, String> hashMap = new HashMap<String, String>();
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inStream);
		Element root = document.getDocumentElement();
		NodeList childNodes = root.getChildNodes();
		for (int j = 0; j < childNodes.getLength(); j++) {
			Node childNode = childNodes.item(j);
			// Only element children count, so whitespace text between tags is skipped. Other tag
			// names are ignored, and a repeated tag overwrites the earlier value.
			if (childNode.getNodeType() == Node.ELEMENT_NODE) {
				Element childElement = (Element) childNode;
				if ("version".equals(childElement.getNodeName())) {
					// The value is the element's first child node, so each of these elements needs
					// text content.
					hashMap.put("version", childElement.getFirstChild().getNodeValue());
				} else if ("name".equals(childElement.getNodeName())) {
					hashMap.put("name", childElement.getFirstChild().getNodeValue());
				} else if ("url".equals(childElement.getNodeName())) {
					hashMap.put("url", childElement.getFirstChild().getNodeValue());
				}
			}
		}
		return hashMap;
	}
}
