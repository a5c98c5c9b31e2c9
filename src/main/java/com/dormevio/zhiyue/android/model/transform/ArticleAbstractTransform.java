/*
 * Produces summary text in two ways. HTML articles go through the shared HtmlParserImpl, and raw
 * paragraph articles go through a FixedStringBuffer whose capacity is size.
 */
package com.dormevio.zhiyue.android.model.transform;

import com.dormevio.zhiyue.android.model.meta.article.Paragraph;
import com.dormevio.zhiyue.android.utils.FixedStringBuffer;

import java.util.List;

import org.w3c.dom.NodeList;

/**
 * Makes an article's summary: the start of its text, at most size characters, with "..." when
 * cut.
 */
public class ArticleAbstractTransform {

	final int size;
	final HtmlParserImpl htmlParserImpl;

	public ArticleAbstractTransform(int size, HtmlParserImpl htmlParserImpl) {
		this.size = size;
		this.htmlParserImpl = htmlParserImpl;
	}

	/**
	 * The text of the HTML article's "content" div.
	 */
	public String transform(NodeList divNodeList) {
		return htmlParserImpl.extractText(divNodeList);
	}

	/**
	 * The text paragraphs of a raw article, joined; images are skipped.
	 */
	public String transform(List<Paragraph> paragraphs) {
		FixedStringBuffer sb = new FixedStringBuffer(size, true);
		for (Paragraph paragraph : paragraphs) {
			// Only text paragraphs are appended. The loop stops at the first paragraph the buffer
			// refuses, so no later text is looked at once the limit is reached.
			if (paragraph.getType() == Paragraph.Type.TEXT && !sb.append(paragraph.getContent()))
				break;
		}
		return sb.toString();
	}
}
