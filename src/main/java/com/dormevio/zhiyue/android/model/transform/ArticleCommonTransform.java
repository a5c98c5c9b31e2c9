/*
 * Turns raw text into an ordered list of TEXT and IMAGE paragraphs, which ArticleContentTransform
 * later renders.
 */
package com.dormevio.zhiyue.android.model.transform;

import com.dormevio.zhiyue.android.model.meta.article.Paragraph;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits raw article text into paragraphs. Each non-blank line is one paragraph; a line of the
 * form "{img:ID}" stands for the image ID.
 */
public class ArticleCommonTransform {

	static final String IMAGE_BEGIN = "{img:";
	static final String IMAGE_END = "}";

	public static List<Paragraph> split(String text) {
		ArrayList<Paragraph> paragraphs = new ArrayList<Paragraph>();
		// Splitting on \r?\n handles both LF and CRLF line ends.
		for (String line : text.split("\r?\n")) {
			line = line.trim();
			if (line.length() == 0)
				continue;
			// Lines are trimmed first, so an indented "{img: 42 }" still counts and yields the
			// image id "42".
			if (line.startsWith(IMAGE_BEGIN) && line.endsWith(IMAGE_END))
				paragraphs.add(new Paragraph(Paragraph.Type.IMAGE,
						line.substring(IMAGE_BEGIN.length(), line.length() - IMAGE_END.length()).trim()));
			else
				paragraphs.add(new Paragraph(Paragraph.Type.TEXT, line));
		}
		return paragraphs;
	}
}
