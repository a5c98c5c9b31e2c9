/*
 * Holds a parsed DOM Document together with the Reader it was read from, plus a NodeList that
 * callers set later.
 */
package com.dormevio.zhiyue.android.model.transform;

import java.io.IOException;
import java.io.Reader;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class HtmlDocumentReader {
	Document document;

	Reader reader;

	NodeList nodeList;

	public HtmlDocumentReader(Document document, Reader reader) {
		super();
		this.document = document;
		this.reader = reader;
	}

	public Document getDocument() {
		return document;
	}

	public NodeList getNodeList() {
		return nodeList;
	}

	public void setNodeList(NodeList nodeList) {
		this.nodeList = nodeList;
	}

	/**
	 * Errors from closing the reader are ignored, and afterwards both getters return null.
	 */
	public void close() {
		if (reader != null) {
			try {
				reader.close();
			} catch (IOException e) {
				// Shall be ignored.
			}
		}
		this.document = null;
		this.nodeList = null;
	}
}
