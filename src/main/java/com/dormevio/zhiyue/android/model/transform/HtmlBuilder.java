/*
 * Builds an HTML page for a web view by appending markup to one StringBuilder, whose text toString
 * returns. A page is opened with beginCssFile, begin or appendHtmlCssAndScript, filled with
 * paragraphs, images, comments and anchors in the order they should appear, and closed with end
 * where the opening added a content div. addImage(url, width, height, offset) writes a placeholder
 * image tagged with the MD5 of its URL. Later, buildchangeImageSrcScript yields a javascript: call
 * to the changeImageSrc function from loadImageJs, which swaps in the real source. getOffset reads
 * back the number that addImage puts at the end of each image link.
 */
package com.dormevio.zhiyue.android.model.transform;

import com.dormevio.zhiyue.android.api.io.net.ZhiyueUrl;
import com.dormevio.zhiyue.android.model.meta.article.ArticleCommentMeta;
import com.dormevio.zhiyue.android.model.meta.article.VideoImage;
import com.dormevio.zhiyue.android.utils.DateUtils;
import com.dormevio.zhiyue.android.utils.Log;
import com.dormevio.zhiyue.android.utils.MD5String;
import com.dormevio.zhiyue.android.utils.StringUtils;

public class HtmlBuilder {

	/**
	 * Android-specific style rules, meant for addCss; the imagebackground class shows the loading
	 * animation behind images that still carry the placeholder source.
	 */
	public static final String androidCss = "\n" + ".content{font-size:18px;}\n"
			+ ".content img{max-width:8000px;max-height:8000px}\n"
			+ ".comment {border: 2px solid #d9d9d9; border-left-width:6px;  margin:10px;  padding:10px; background:#fcfbf7}\n"
			+ ".comment p{margin:0;padding:0}\n" + ".comment .c_name{color:#999;clear:both;}\n"
			+ ".comment .c_avatar{width:25px;height:25px;margin-right:5px;padding-bottom:5px;vertical-align:middle}\n"
			+ ".comment .c_date{float:right;font-size:80%;color:#ccc;}\n" + ".comment .c_text{margin-top:5px;clear:both;color:#2c81c9;}\n"
			+ ".theme-blue_st01 .comment .c_text{color:#2c81c9}\n" + ".theme-pink_st01 .comment .c_text{color:#a47785}\n"
			+ "body.theme-blue_st01 #page #content .weibo.r .w.r .wt{background: #EFF2F5}\n"
			+ "body.theme-pink_st01 #page #content .weibo.r .w.r .wt{background: #faf7f9; color: #a47785;}\n"
			+ ".anchor{display:block;width:auto;padding-left:25px}\n" + ".anchor span{font-size:17px}\n"
			+ ".imagebackground { background : url(file:///android_asset/raw/imgloading.gif) no-repeat center;}";

	/**
	 * Base style rules for article pages; the theme-blue_st01 and theme-pink_st01 selectors match
	 * the body class that beginCssFile and appendHtmlCssAndScript build from the theme argument.
	 */
	public static final String defaultCss = "body{margin:0;overflow-x:hidden;background:#f0efeb} "
			+ "h1, .source, .time, #source-link {display:none} "
			+ ".content{color:#333} .h2{font:11.5px helvetica;color:#999;margin-top:5px} "
			+ ".content{font:17px helvetica;margin:0 10px;text-align:justify;line-height:1.5em;overflow-x:hidden} "
			+ ".img{text-align:center;display:block} "
			+ "@media only screen and (min-device-width : 310px) and (max-device-width : 330px) {  "
			+ "\\t.content img{max-width:290px} } " + ".s{text-align:center;padding:16px;} "
			+ ".line{border:1px solid #d6d6d6;border-bottom:1px solid white;display:none} "
			+ ".vi{position:relative} " + ".gw .ht, .hw .gt {color: #aaa} "
			+ ".nfin, .nba-r {display:none} " + ".content a {color:#333} "
			+ "table {width:100%} " + "#page-nav {display:none} " + ".bi .content{font-size:24px} "
			+ ".sm .content{font-size:17px} " + ".mi .content{font-size:20px} "
			+ ".video {width: 320px;height: 200px;margin: 10px auto;} "
			+ ".video video {width:300px; height:200px} "
			+ ".img.price:before {content:\\\"\\\"; float: left;display: inline-block;width: 22px;height: 23px; background: url(\\\"http://static.example/images/a4/icons.png\\\") -16px -1211px;} "
			+ ".item-note, .embed-video, .t-url, .t-desc, .t-more {display:none} "
			+ ".weibo{background-color:#f1f1f1; margin: 10px} "
			+ ".ut{vertical-align:top;border:2px transparent;display:inline-block;padding-left:6px;position:absolute;width:70px;height:15px;background:#fff;color:#bdbdbd;left:30px;top:-10px;} .wh,.oh{float:left;padding:10px;} .wh img{width:30px;height:30px;} .wt,.ot{margin-left:50px;line-height:20px;padding:15px 15px 10px 0;min-height: 25px;} .wt span{color:#444;font-weight:700;} .r{-webkit-border-radius:4px;} .w,.o{color:#666;font-size:.9em;line-height:1.2em;text-align:justify;} .o{background-color:#f7f7f7;border:1px #eee solid;font-size:.8em;line-height:1.2em;margin-top:20px;position:relative;padding:0 10px 10px 0;} .oh img{width:25px;height:25px;} .ot{margin-left:45px;padding:15px 0 0;} .si,.fy{background:url(http://reader.example/follow.png) transparent no-repeat;} .si{position:absolute;top:-10px;left:50px;width:21px;height:11px;background-position:-71px -27px;} .users{border:1px solid #f1f1f1;position:relative;margin:15px auto;width: 580px} .ub{margin:15px 0 0 70px;} .ui{font-size:.8em;width:260px;height:60px;display:inline-block;margin:auto;padding:10px 0;} .n{line-height:1em;padding:0 0 4px;} .fy{height:25px;background-position:0 -25px;cursor:pointer;width:68px;} .fed .fy{background-position:0 0;width:117px;} .ws{height:2px;margin-top: 5px;} "
			+ ".box{border:0px solid #bbb;display:inline-block;} "
			+ ".box2{border:0px solid #bbb;width:50px;height:50px;float:left;margin:10px;} "
			+ ".lnk{line-height:25px;margin-left:31px;position:relative;margin-right:25px;color:white !important;display:inline-block;text-decoration:none;background:url(http://static.example/1.png) repeat-x;white-space: nowrap;font-size:17px !important}"
			+ " .lnk:before{width:28px;display:inline-block;height:25px;line-height:25px;position:absolute;content:'';left:-28px;top:0;background:url(http://static.example/1.png) no-repeat}"
			+ " .lnk:after{width:28px;content:'';display:inline-block;position:absolute;right:-28px;height:25px;top:0;background:url(http://static.example/1.png) no-repeat}"
			+ " .lnk-t0{background-position:0 -5px}"
			+ " .lnk-t0:before{background-position:-7px -35px}"
			+ " .lnk-t0:after{background-position:-29px -35px}"
			+ " .lnk-t1{background-position:0 -66px}"
			+ " .lnk-t1:before{background-position:-105px -35px}"
			+ " .lnk-t1:after{background-position:-128px -35px}"
			+ " .wb img {max-width: 220px}"
			+ " body.theme-blue_st01 {background: #EFF2F5}"
			+ " body.theme-pink_st01 {background: #faf7f9}" + " .theme-pink_st01 .content {color: #a47785}" + " ";

	final StringBuilder builder;
	private static final String defaultImage = "file:///android_asset/raw/imgloading.gif";
	private static final String transparentImage = "file:///android_asset/raw/article_default.png";

	public HtmlBuilder(int capacity) {
		// The 512 extra characters leave room for the head, scripts and closing tags around the
		// caller's estimated content size.
		builder = new StringBuilder(capacity + 512);
	}

	@Override
	public String toString() {
		return builder.toString();
	}

	public void addCss(String css) {
		builder.append("<style type=\"text/css\">");
		builder.append(css);
		builder.append("</style>");
	}

	@Deprecated
	public void begin(String css) {
		builder.append("<html><head>");
		addCss(css);
		// Leaves the content div open; end closes it.
		builder.append("</head><body><div id=\"content\" class=\"content\" >");
	}

	/**
	 * Each function targets the element with id 'content', which begin and beginCssFile create;
	 * appendHtmlCssAndScript relies on the copied HTML to provide it.
	 */
	public static final String fontSizeJS = "<script type=\"text/javascript\">"
			+ "function fontSmall(){document.getElementById('content').style.fontSize = '14px';}"
			+ "function fontMedium(){document.getElementById('content').style.fontSize = '18px';}"
			+ "function fontLarge(){document.getElementById('content').style.fontSize = '22px';}"
			+ "</script>";

	public static final String headMeta = "<meta name=\"viewport\" content=\"width=device-width," + " initial-scale=1, "
			+ "maximum-scale=1, user-scalable=0\"/>";

	public static final String loadImageJs = "<script type=\"text/javascript\">"
			+ "function changeImageSrc(imageid, destSrc) {"
			+ "var elems = document.getElementsByTagName('img'); "
			+ "for(var a=0;a<elems.length; a++) {"
			+ "if(elems[a].getAttribute('real_src') == imageid) { elems[a].src = destSrc; elems[a].class = \"\" }"
			+ "}" + "}" + "</script>";

	public void beginCssFile(String cssFile, String theme) {
		builder.append("<html><head>");
		// A null cssFile skips the stylesheet link, but the viewport meta and both scripts are
		// still added.
		if (cssFile != null)
			addCssFile(cssFile);
		builder.append(headMeta).append(fontSizeJS).append(loadImageJs);
		// The theme is inserted as given, so "blue_st01" produces the body class theme-blue_st01.
		builder.append("</head><body class=\"theme-" + theme + "\"><div id=\"content\" class=\"content\">");
	}

	private void addCssFile(String cssFile) {
		builder.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"" + cssFile + "\">");
	}

	/**
	 * Both values are placed inside single-quoted JavaScript literals as given.
	 */
	public static String buildchangeImageSrcScript(String md5, String src) {
		return new StringBuilder("javascript:changeImageSrc('").append(md5).append("','").append(src).append("');")
				.toString();
	}

	/**
	 * Rebuilds the head with this builder's stylesheet, scripts and optional video CSS. It then
	 * copies everything after the first "<body>" in html, which replaces that tag and the original
	 * head. If html has no "<body>", nothing at all is appended.
	 */
	public void appendHtmlCssAndScript(String html, String cssFile, String theme, boolean addVideoCss) {
		final String bodystr = "<body>";
		int bodyIndex = html.indexOf(bodystr);
		if (bodyIndex != -1) {
			builder.append("<html><head>");
			if (cssFile != null)
				addCssFile(cssFile);
			builder.append(HtmlBuilder.headMeta).append(HtmlBuilder.fontSizeJS).append(loadImageJs);
			if (addVideoCss)
				builder.append("<link href=\"file:///android_asset/raw/video.css\" rel=\"stylesheet\" type=\"text/css\">");
			// No content div is opened here, and the copied remainder is expected to carry its own
			// closing tags.
			builder.append("</head><body class='theme-" + theme + "'>").append(html.substring(bodyIndex
					+ bodystr.length()));
		}
	}

	public void addImage(String imageUrl, int width, int height, int offset) {
		// The hash, not the URL, becomes real_src, so the page can later be updated by hash alone
		// via changeImageSrc.
		String md5 = MD5String.getMD5(imageUrl);
		String link = "<a href='http://reader.example/viewImg/" + offset + "'>";

		// The image shows transparentImage until changeImageSrc replaces it, and the link carries
		// the offset that getOffset later extracts.
		String html = link
				+ "\n<div align=\"center\"><img" + " href = \"http://reader.example/viewImg/\""
				+ " src = \"" + transparentImage
				+ "\" real_src = \"" + md5 + "\" class=\"imagebackground\" height = '" + height + "' width = '"
				+ width + "' " + "/></div>\n" + "</a>";

		Log.d("HtmlBuilder", "image src id = (" + html + ")");
		builder.append(html);
	}

	private static final int MINHEIGHT = 100;

	/**
	 * Fits a poster into maxWidth and raises short images toward a minimum height. For example,
	 * 80x40 with maxWidth 320 raises the height to 100 and scales the width to 200. With 640x480,
	 * the width is capped at 320 and the height becomes 240.
	 */
	public static VideoImage getVideoImage(String poster, int org_width, int org_height, int maxWidth) {
		// Integer division runs first, so maxWidth 130 gives 32*3=96; the result never exceeds
		// 100.
		int minHeight = Math.min(maxWidth / 4 * 3, MINHEIGHT);
		String img = poster;
		// A missing dimension or a blank poster swaps in the placeholder image, while the size is
		// still computed.
		if (org_width == 0 || org_height == 0 || StringUtils.isBlank(poster)) {
			img = transparentImage;
		}

		int height = org_height;
		int width = org_width;
		if (org_height < minHeight) {
			height = minHeight;
			// With an unknown height, the width falls back to maxWidth, so the image spans the
			// full width at minHeight.
			if (org_height > 0)
				width = (int) ((float) org_width / (float) org_height * minHeight);
			else
				width = maxWidth;
		}
		if (width > maxWidth) {
			width = maxWidth;
			// The capped height uses the original aspect ratio, even if the height was raised
			// above.
			height = (int) ((float) org_height / (float) org_width * maxWidth);
		}
		return new VideoImage(width, height, img);

	}

	/**
	 * Unlike the sized overload, this writes the real URL straight into src, with no hash or
	 * placeholder, so changeImageSrc does not apply.
	 */
	public void addImage(String imageUrl, int offset) {
		builder.append("<a href='http://reader.example/viewImg/" + offset + "'>");
		builder.append("\n<div align=\"center\"><image" + " href = \"http://reader.example/viewImg/" + offset
				+ "\" src = \"");
		builder.append(imageUrl);
		builder.append("\"");
		builder.append(" /></div>\n");
		builder.append("</a>");
	}

	/**
	 * All four values are appended verbatim; addComment escapes the name, avatar and text before
	 * calling this.
	 */
	public void addBlockQuote(String userAvatarUrl, String userName, String commentDate, String paragraph) {
		builder.append("<blockquote class=\"comment\">");
		builder.append("<p class=\"c_name\">").append("<img alt=\"\" class=\"c_avatar\" src=\"").append(userAvatarUrl)
				.append("\" />").append(userName).append("<span class=\"c_date\">").append(commentDate)
				.append("</span>").append("</p>");
		builder.append("<p class=\"c_text\">").append(paragraph).append("</p>");
		builder.append("</blockquote>");
	}

	public void addComment(ArticleCommentMeta comment) {
		// The avatar URL is derived from the weibo id and provider joined by "@", not taken from
		// the comment directly.
		String avatarUrl = ZhiyueUrl.genImageUrl(comment.getWeiboId() + "@" + comment.getProvider(), null);
		String createTime = DateUtils.format(comment.getCreateAt());
		// The formatted date is passed unescaped; only the values coming from the comment are
		// escaped.
		addBlockQuote(escapeHtml(avatarUrl), escapeHtml(comment.getWeiboName()), createTime,
				escapeHtml(comment.getText()));
	}

	/**
	 * Null passes through as null. Each special character becomes its entity in a single pass, so
	 * "a<b&c" becomes "a&lt;b&amp;c", and entities produced here are never escaped again.
	 */
	private static String escapeHtml(String s) {
		if (s == null)
			return null;
		// Sixteen spare characters cover a few expansions before the buffer must grow.
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public void addParagraph(String paragraph) {
		// Null or empty text adds nothing, not even an empty paragraph.
		if (paragraph != null && paragraph.length() > 0) {
			builder.append("<p>");
			builder.append(paragraph);
			builder.append("</p>");
		}
	}

	/**
	 * Must be followed by endParagrph, as addText writes no tags of its own.
	 */
	public void beginParagraph() {
		builder.append("<p>");
	}

	public void addText(String text) {
		builder.append(text);
	}

	public void endParagrph() {
		builder.append("</p>");
	}

	public void addAnchor(String classStr, String href, String text) {
		// All three values go into the markup as given, inside single-quoted attributes.
		builder.append("<div class=\"anchor\"><a class='").append(classStr).append("' ").append("href='").append(href)
				.append("'><span>").append(text).append("</span></a></div>");
	}

	public void end() {
		// Closes the content div, body and html that begin or beginCssFile opened.
		builder.append("</div></body></html>");
	}

	/**
	 * Parses the digits after the last '/', so a link ending in "/7" gives 7. Without any '/', the
	 * whole string is parsed. A null input, an empty tail or a non-numeric tail all yield 0.
	 */
	public static int getOffset(String image_href_url) {
		int offset = 0;
		try {
			offset = Integer.parseInt(image_href_url.substring(
					image_href_url.lastIndexOf("/") + 1,
					image_href_url.length()));
		} catch (Exception e){
			// Unparsable offsets fall back to 0.
		}
		return offset;
	}
}
