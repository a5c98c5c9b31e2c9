/*
 * Turns an ArticleBvo from the API into the app's Article model. make copies the metadata and
 * builds an imageId-to-ImageInfo map, adding the cover's size from the dim string when the map has
 * no entry for it. It then parses the content: HTML goes through HtmlParserImpl to get a summary
 * and pick a video hint, and other content is split into paragraphs. After that it adds the note,
 * user state, comments and counts. The cover is checked against the image map last, after every
 * earlier step has had its chance to add an entry.
 */
package com.dormevio.zhiyue.android.model.manager;

import com.dormevio.zhiyue.android.api.model.meta.ArticleBvo;
import com.dormevio.zhiyue.android.api.model.meta.ArticleStatBvo;
import com.dormevio.zhiyue.android.api.model.meta.CommentBvo;
import com.dormevio.zhiyue.android.api.model.meta.ImageInfo;
import com.dormevio.zhiyue.android.api.model.meta.UserInfo;
import com.dormevio.zhiyue.android.api.model.meta.VoSource;
import com.dormevio.zhiyue.android.model.meta.article.Article;
import com.dormevio.zhiyue.android.model.meta.article.ArticleComment;
import com.dormevio.zhiyue.android.model.meta.article.ArticleContent;
import com.dormevio.zhiyue.android.model.meta.article.ArticleNote;
import com.dormevio.zhiyue.android.model.meta.article.ArticleStat;
import com.dormevio.zhiyue.android.model.meta.article.Paragraph;
import com.dormevio.zhiyue.android.model.meta.article.UserStat;
import com.dormevio.zhiyue.android.model.meta.article.VideoHint;
import com.dormevio.zhiyue.android.model.transform.ArticleAbstractTransform;
import com.dormevio.zhiyue.android.model.transform.ArticleCommonTransform;
import com.dormevio.zhiyue.android.model.transform.ArticleContentTransform;
import com.dormevio.zhiyue.android.model.transform.HtmlDocumentReader;
import com.dormevio.zhiyue.android.model.transform.HtmlParserImpl;
import com.dormevio.zhiyue.android.utils.Log;
import com.dormevio.zhiyue.android.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.w3c.dom.NodeList;

public class ArticleBuilder {

	private static final String TAG = "ArticleBuilder";

	/**
	 * Notes longer than this are cut to this many characters plus "...", then wrapped in curly
	 * quotes; a 200-character note becomes 145 + 3 + 2 = 150 characters.
	 */
	private static final int MAX_NOTE_LENGTH = 145;

	/**
	 * 转换成框架内部数据结构
	 * 
	 * <p>
	 * 数据处理，使得app内部使用方便
	 * 
	 * 目前做的事情有，
	 * <ul>
	 * <li>生成正文概要</li>
	 * <li>视频存在与否对content的变更</li>
	 * <li>视频存在与否对cover的变更</li>
	 * <li>评论内容的转换</li>
	 * </ul>
	 * </p>
	 * 
	 * @param articleDetail
	 *            {@link ArticleBvo}
	 * @param articleAbstractTransform
	 *            {@link ArticleAbstractTransform}
	 * @param htmlParserImpl
	 *            {@link HtmlParserImpl}
	 * @param maxWidth
	 *            最大宽度，用于判断视频适合大小
	 * @return {@link Article}
	 */
	public static Article make(ArticleBvo articleDetail, ArticleAbstractTransform articleAbstractTransform,
			HtmlParserImpl htmlParserImpl, int maxWidth) {
		// Stays null, and is returned as null, when the input is null or its type is above 2.
		Article article = null;
		// The type is also used as an index into ArticleContent.Type.values(), so only types 0 to
		// 2 are accepted here.
		if (articleDetail != null && articleDetail.getType() <= 2) {

			VoSource source = articleDetail.getSource();
			String sourceName = source == null ? "" : source.getName();

			// articleTime is in seconds and is widened to long before multiplying, so
			// 1,400,000,000 s becomes 1,400,000,000,000 ms with no int overflow.
			article = new Article(articleDetail.getId(), articleDetail.getItemId(), articleDetail.getTitle(),
					((long) articleDetail.getArticleTime()) * 1000L, articleDetail.getUrl(),
					articleDetail.getShareText(), sourceName, articleDetail.getImageId(), articleDetail.getShowType(),
					articleDetail.getCuttURL());
			article.setHref(articleDetail.getHref());

			List<ImageInfo> imageInfos = articleDetail.getImages();
			HashMap<String, ImageInfo> images;
			if (imageInfos != null) {
				// A LinkedHashMap keeps the API's image order. If two entries share an imageId,
				// the later one overwrites the earlier.
				images = new LinkedHashMap<String, ImageInfo>(imageInfos.size() * 2);

				for (ImageInfo info : imageInfos)
					images.put(info.getImageId(), info);
			} else
				images = new HashMap<String, ImageInfo>(0);

			String contentText = articleDetail.getContent();

			// 补充标题图的信息
			if (StringUtils.isNotBlank(article.getImageId()))
				loadImageInfoFromDim(images, article.getImageId(), articleDetail);

			// 处理成内部数据结构
			ArticleContent.Type type = ArticleContent.Type.values()[articleDetail.getType()];
			ArticleContent content;
			// HTML content keeps a parsed document. Any other type keeps a paragraph list.
			if (type == ArticleContent.Type.HTML) {
				// The reader holds the parsed document until close() is called after serialization
				// below.
				HtmlDocumentReader htmlDocumentReader = htmlParserImpl.build(contentText);

				String summary = null;

				// 生成文章概要
				NodeList divNodeList = htmlParserImpl.loadDivNodeList(htmlDocumentReader.getDocument());
				htmlDocumentReader.setNodeList(divNodeList);
				// With no div list, no content ids are set and the summary stays null.
				if (divNodeList != null) {
					htmlParserImpl.setContentId(divNodeList);
					if (articleAbstractTransform != null)
						summary = articleAbstractTransform.transform(divNodeList);
				}

				// 挑选合适的视频
				VideoHint videoHint = extractVideoInfo(articleDetail, htmlParserImpl, images, htmlDocumentReader,
						maxWidth);

				// The length is taken from the raw content string. The HTML is serialized after
				// video extraction, so it includes whatever that step did to the document.
				content = new ArticleContent(contentText.length(), type, summary, images,
						htmlParserImpl.documentToHtmlString(htmlDocumentReader.getDocument()), imageInfos);

				// Closed only after documentToHtmlString, because the document is still needed
				// until then.
				htmlDocumentReader.close();

				// 根据视频hint是否存在以及cover字段，设置相关内容
				if (videoHint != null) {
					// A hint is kept only if it has an image id. If the article has no cover, the
					// hint's image becomes the cover. If the cover matches the hint's image,
					// ignoring case, the hint is attached. Otherwise the hint is dropped.
					String imageId = videoHint.getImageId();
					if (StringUtils.isNotBlank(imageId)) {
						String articleImageId = article.getImageId();
						if (StringUtils.isBlank(articleImageId)) {
							content.setVideoHint(videoHint);
							article.setImageId(imageId);
						} else if (articleImageId.equalsIgnoreCase(imageId))
							content.setVideoHint(videoHint);
					}
				}
			} else {
				// Non-HTML content is split into paragraphs, which feed both the summary and the
				// content.
				List<Paragraph> paragraphList = ArticleCommonTransform.split(contentText);
				String summary = null;
				if (articleAbstractTransform != null)
					summary = articleAbstractTransform.transform(paragraphList);
				content = new ArticleContent(contentText.length(), type, summary, images, paragraphList, imageInfos);
			}
			article.setContent(content);

			ArticleStatBvo stat = articleDetail.getStat();
			// A missing stat is replaced with a default ArticleStatBvo, so the counts take that
			// object's defaults.
			if (stat == null)
				stat = new ArticleStatBvo();
			ArticleStat articleStat = new ArticleStat(stat.getViews(), stat.getLikes(), stat.getShares(),
					stat.getComments());

			// 设置文章推荐语
			String noteText = articleDetail.getNote();
			// A note is set only when its text is not blank and a note user is present.
			if (StringUtils.isNotBlank(noteText)) {
				UserInfo noteUser = articleDetail.getNoteUser();
				if (noteUser != null) {
					if (noteText.length() > MAX_NOTE_LENGTH)
						noteText = noteText.substring(0, MAX_NOTE_LENGTH) + "...";
					noteText = "\u201c" + noteText + "\u201d";
					article.setNote(new ArticleNote(noteText, noteUser.getName(), noteUser.getAvatar()));
				}
			}

			// 设置用户操作
			UserStat userStat = new UserStat(articleDetail.getLike(), articleDetail.getRead() > 0,
					articleDetail.getCommented() > 0);
			article.setUserStat(userStat);

			// 设置评论
			List<CommentBvo> comments = articleDetail.getComments();
			if (comments != null) {
				List<ArticleComment> commentList = transform(comments);
				article.setComment(commentList);
				// The comment count is raised to at least the number of comments loaded; a stat of
				// 3 with 5 comments gives 5.
				if (articleStat.getCommentCount() < commentList.size())
					articleStat.setCommentCount(commentList.size());
			}

			article.setStat(articleStat);

			// 封面图没有对应的图片信息时清除封面图
			if (StringUtils.isNotBlank(article.getImageId()) && images.get(article.getImageId()) == null) {
				// The cover is cleared when the image map has no entry for it, even after the dim
				// fallback and the video hint step.
				Log.d(TAG, "reset article title image");
				Log.d(TAG, "article id = " + article.getId());
				Log.d(TAG, "cover image id = " + article.getImageId());
				article.setImageId("");
			}

		}

		return article;
	}

	/**
	 * 加载dim字符串信息，转换成宽高，并且放到image map中
	 */
	private static void loadImageInfoFromDim(HashMap<String, ImageInfo> images, String imageId,
			ArticleBvo articleDetail) {
		// Does nothing when the id is blank or the map already has info from the API, so API data
		// takes precedence.
		if (StringUtils.isBlank(imageId))
			return;

		ImageInfo imageInfo = images.get(imageId);
		if (imageInfo != null)
			return;

		String imgDim = articleDetail.getImgDim();
		if (imgDim != null) {
			// Expects "WIDTHxHEIGHT" with a lowercase x. "640x480" gives width 640 and height 480,
			// while "640X480" splits into one part and is skipped.
			String[] dimensions = imgDim.split("x");
			if (dimensions != null && dimensions.length == 2) {
				ImageInfo newImageInfo = new ImageInfo();
				// put comes last, so a parse failure leaves the map unchanged.
				try {
					newImageInfo.setWidth(Integer.parseInt(dimensions[0]));
					newImageInfo.setHeight(Integer.parseInt(dimensions[1]));
					newImageInfo.setImageId(imageId);
					images.put(imageId, newImageInfo);
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * 提取视频信息
	 * 
	 * @param articleDetail
	 *            {@link ArticleBvo}
	 * @param htmlParserImpl
	 *            {@link HtmlParserImpl}
	 * @param images
	 *            存储imageId -> imageInfo的映射
	 * @param document
	 *            html正文
	 * @param maxWidth
	 *            最大宽度
	 * @return 最合适的{@link VideoHint}
	 */
	private static VideoHint extractVideoInfo(ArticleBvo articleDetail, HtmlParserImpl htmlParserImpl,
			HashMap<String, ImageInfo> images, HtmlDocumentReader document, int maxWidth) {
		// The zoom ratio is computed from the whole image map and maxWidth. A null list from the
		// parser yields no hint.
		List<VideoHint> result = htmlParserImpl.extractVideoImage(document, images,
				ArticleContentTransform.getImageZoomRatio(images, maxWidth), maxWidth);
		if (result != null)
			return getBestVideoHint(result, articleDetail.getImageId());
		else
			return null;
	}

	/**
	 * Returns the first valid hint whose image id matches the cover, ignoring case. Failing that,
	 * it returns the first valid hint, or null if none are valid. For hints [invalid A, valid B,
	 * valid C] and cover "c" it returns C; with a blank cover it returns B.
	 */
	private static VideoHint getBestVideoHint(List<VideoHint> result, String articleImageId) {
		VideoHint bestVideoHint = null;
		for (VideoHint hint : result) {
			if (!hint.isValid())
				continue;

			if (bestVideoHint == null)
				bestVideoHint = hint;

			if (StringUtils.isNotBlank(articleImageId))
				if (hint.getImageId().equalsIgnoreCase(articleImageId))
					return hint;
		}

		return bestVideoHint;
	}

	/**
	 * Keeps the input order. The list must not be null, because size() is called on it; callers in
	 * this package check for null first.
	 */
	public static List<ArticleComment> transform(List<CommentBvo> articleComment) {
		ArrayList<ArticleComment> articleComments = new ArrayList<ArticleComment>(articleComment.size());
		for (CommentBvo comment : articleComment) {
			articleComments.add(transform(comment));
		}
		return articleComments;
	}

	public static ArticleComment transform(CommentBvo comment) {
		// createTime is in seconds and is widened to long before conversion to milliseconds.
		return new ArticleComment(comment.getId(), comment.getName(), comment.getImage(), comment.getText(),
				((long) comment.getCreateTime()) * 1000L, comment.getType(), comment.getSeconds());
	}
}
