/*
 * Mirrors one article of the server's JSON field by field through getters and setters. It is the
 * shape shared by ArticleWithNoteBvo and VoArticleDetail, which add nothing of their own. Nested
 * values are other beans of this package: an ImageInfo per image, a VoSource, an ArticleStatBvo, a
 * UserInfo for the note and a CommentBvo per comment. Nothing is validated: absent strings,
 * objects and lists stay null, and absent numbers stay 0.
 */
package com.dormevio.zhiyue.android.api.model.meta;

import java.util.List;

/**
 * One article as the server sends it. type is 0 (HTML), 1 (raw text with images) or 2 (raw
 * text); articleTime and the comments' times are in seconds. like is 1, -1 or 0, read and
 * commented are counts.
 */
public class ArticleBvo {
	private String id;
	private String itemId;
	private String title;
	/**
	 * An int of seconds, not milliseconds. For example 1400000000 must be multiplied by 1000
	 * before it goes to java.util.Date or similar.
	 */
	private int articleTime;
	private String url;
	private String shareText;
	private String imageId;
	private String imgDim;
	private int showType;
	private String cuttURL;
	private String href;
	/**
	 * Decides how content is to be read; a value outside 0 to 2 is kept exactly as sent.
	 */
	private int type;
	private String content;
	/**
	 * Null when the server sends no images, so check it before iterating. Each entry gives one
	 * image's width and height by its image id.
	 */
	private List<ImageInfo> images;
	private VoSource source;
	/**
	 * A separate counters object that may be null. The like, read and commented fields below are
	 * plain ints that read 0 when absent.
	 */
	private ArticleStatBvo stat;
	private String note;
	private UserInfo noteUser;
	/**
	 * An int rather than a boolean because it carries three states: 1, -1 and 0.
	 */
	private int like;
	private int read;
	private int commented;
	/**
	 * Null when absent, so no list and an empty list differ. The commented count is set on its own
	 * and need not equal this list's size.
	 */
	private List<CommentBvo> comments;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getItemId() {
		return itemId;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getArticleTime() {
		return articleTime;
	}

	public void setArticleTime(int articleTime) {
		this.articleTime = articleTime;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getShareText() {
		return shareText;
	}

	public void setShareText(String shareText) {
		this.shareText = shareText;
	}

	public String getImageId() {
		return imageId;
	}

	public void setImageId(String imageId) {
		this.imageId = imageId;
	}

	public String getImgDim() {
		return imgDim;
	}

	public void setImgDim(String imgDim) {
		this.imgDim = imgDim;
	}

	public int getShowType() {
		return showType;
	}

	public void setShowType(int showType) {
		this.showType = showType;
	}

	public String getCuttURL() {
		return cuttURL;
	}

	public void setCuttURL(String cuttURL) {
		this.cuttURL = cuttURL;
	}

	public String getHref() {
		return href;
	}

	public void setHref(String href) {
		this.href = href;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public List<ImageInfo> getImages() {
		return images;
	}

	public void setImages(List<ImageInfo> images) {
		this.images = images;
	}

	public VoSource getSource() {
		return source;
	}

	public void setSource(VoSource source) {
		this.source = source;
	}

	public ArticleStatBvo getStat() {
		return stat;
	}

	public void setStat(ArticleStatBvo stat) {
		this.stat = stat;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public UserInfo getNoteUser() {
		return noteUser;
	}

	public void setNoteUser(UserInfo noteUser) {
		this.noteUser = noteUser;
	}

	public int getLike() {
		return like;
	}

	public void setLike(int like) {
		this.like = like;
	}

	public int getRead() {
		return read;
	}

	public void setRead(int read) {
		this.read = read;
	}

	public int getCommented() {
		return commented;
	}

	public void setCommented(int commented) {
		this.commented = commented;
	}

	public List<CommentBvo> getComments() {
		return comments;
	}

	public void setComments(List<CommentBvo> comments) {
		this.comments = comments;
	}
}
