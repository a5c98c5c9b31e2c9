/*
 * Parses HTML text into a W3C DOM with the lobobrowser HtmlParser, then queries and rewrites that
 * DOM with XPath and serializes it back through a JAXP Transformer. A caller builds an
 * HtmlDocumentReader and takes its div list. It can then tag the content div, or collect that
 * div's plain text into a buffer sized at construction. It can also turn each video element into a
 * VideoHint and swap the matching "video" placeholder divs for a poster image and a play button.
 * The factories are created once per instance and reused by every call.
 */
package com.dormevio.zhiyue.android.model.transform;

import android.graphics.Bitmap;

import com.dormevio.zhiyue.android.api.model.meta.ImageInfo;
import com.dormevio.zhiyue.android.model.meta.article.VideoHint;
import com.dormevio.zhiyue.android.model.meta.article.VideoImage;
import com.dormevio.zhiyue.android.utils.FixedStringBuffer;
import com.dormevio.zhiyue.android.utils.Log;
import com.dormevio.zhiyue.android.utils.StringUtils;
import com.dormevio.zhiyue.android.utils.bitmap.ZhiyueImageFetcher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.lobobrowser.html.parser.HtmlParser;
import org.lobobrowser.html.test.SimpleUserAgentContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class HtmlParserImpl {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    SimpleUserAgentContext simpleUserAgentContext = new SimpleUserAgentContext();
    XPathFactory xPathFactory = XPathFactory.newInstance();
    TransformerFactory tf = TransformerFactory.newInstance();
    /**
     * Null until setZhiyueImageFetcher is called; extractVideoImage checks for null before using
     * it.
     */
    ZhiyueImageFetcher zhiyueImageFetcher;
    /**
     * Capacity handed to each FixedStringBuffer that extractText creates.
     */
    int size;


    public HtmlParserImpl(int size) {
        this.size = size;
    }

    public void setZhiyueImageFetcher(ZhiyueImageFetcher zhiyueImageFetcher) {
        this.zhiyueImageFetcher = zhiyueImageFetcher;
    }

    /**
     * 将Html文本转换成Document对象类型
     */
    public HtmlDocumentReader build(String htmlText) {
        DocumentBuilder documentBuilder = null;
        try {
            documentBuilder = factory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
        Reader reader = new StringReader(htmlText);
        // An empty document from the JAXP builder is filled in by the lobobrowser parser; IO and
        // SAX errors are logged, not thrown, and a reader is still returned.
        Document document = documentBuilder.newDocument();
        HtmlParser htmlParser = new HtmlParser(simpleUserAgentContext, document);
        try {
            htmlParser.parse(reader);
        } catch (IOException e) {
            Log.e("HtmlParserImpl", "build error", e);
        } catch (SAXException e) {
            Log.e("HtmlParserImpl", "build error", e);
        }
        return new HtmlDocumentReader(document, reader);
    }


    /**
     * 提取\<div\>节点内容
     */
    public NodeList loadDivNodeList(Document document) {
        NodeList divNodeList = null;
        try {
            // "html//div" matches every div below the root html element, in document order; on an
            // XPath error the method returns null, so callers must check for it.
            divNodeList = queryNodeList("html//div", document);
        } catch (XPathExpressionException e) {
            Log.e("HtmlParserImpl", "loadDivNodeList error", e);
        }
        return divNodeList;
    }

    /**
     * 给原始文章内容的class为content的div标签添加id属性 id=content
     */
    public NodeList setContentId(NodeList divNodeList) {
        // Only the first div whose class is exactly "content", ignoring case, gets the id;
        // getAttribute returns "" for a missing class, and a class list such as "content main"
        // does not match. The same list comes back with that one node changed.
        for (int i = 0; i < divNodeList.getLength(); i++) {
            Element divNode = (Element) divNodeList.item(i);
            if (divNode.getAttribute("class").equalsIgnoreCase("content")) {
                divNode.setAttribute("id", "content");
                break;
            }
        }
        return divNodeList;
    }

    /**
     * 提取文章文本
     */
    public String extractText(NodeList divNodeList) {
        // Picks the same first "content" div as setContentId and returns "" when there is none.
        for (int i = 0; i < divNodeList.getLength(); i++) {
            Element divNode = (Element) divNodeList.item(i);
            if (divNode.getAttribute("class").equalsIgnoreCase("content")) {
                FixedStringBuffer sb = new FixedStringBuffer(size, true);
                getContent(divNode.getChildNodes(), sb);
                return sb.toString();
            }
        }
        return "";
    }

    /**
     * 将document转成String
     */
    public String documentToHtmlString(Document document) {
        // Stays "" when the transformer cannot be created or fails, so an empty result can also
        // mean an error was logged.
        String html = "";
        Transformer transformer = null;
        ByteArrayOutputStream bos = null;
        try {
            // A Transformer built without a stylesheet copies the DOM as it is; only the output
            // encoding is set.
            transformer = tf.newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            DOMSource source = new DOMSource(document);
            bos = new ByteArrayOutputStream();
            StreamResult result = new StreamResult(bos);
            transformer.transform(source, result);
            html = bos.toString();
        } catch (TransformerConfigurationException e) {
            Log.e("HtmlParserImpl", "documentToHtmlString error", e);
        } catch (TransformerException e) {
            Log.e("HtmlParserImpl", "documentToHtmlString error", e);
        } finally {
            try {
                if (null != bos) {
                    bos.close();
                }
            } catch (IOException e) {
                //ignore errors
            }
        }
        return html;
    }


    private NodeList queryNodeList(String xpath, Document document) throws XPathExpressionException {
        // A fresh XPath object per query, so the expression is compiled on every call.
        XPath xpathObject = xPathFactory.newXPath();
        return (NodeList) xpathObject.evaluate(xpath, document, XPathConstants.NODESET);
    }

    /**
     * Builds one VideoHint per video element, in document order, then rewrites the div
     * placeholders with class "video" to match. A poster's size comes from images scaled by
     * zoomRatio; for example, 800x600 at 0.5 gives 400x300.
     */
    public List<VideoHint> extractVideoImage(HtmlDocumentReader doc, Map<String, ImageInfo> images, float zoomRatio, int width) {
        List<VideoHint> videoHintList = new ArrayList<>();
        NodeList videoList = null;
        try {
            // Any exception from the query is logged and leaves videoList null, which returns an
            // empty list without touching the divs.
            videoList = queryNodeList("html//video", doc.getDocument());
        } catch (Exception e) {
            Log.e("HtmlParserImpl", "extractVideoImage error", e);
        }
        if (videoList != null) {
            for (int i = 0; i < videoList.getLength(); i++) {
                Element videoNode = (Element) videoList.item(i);
                String src = videoNode.getAttribute("src");
                String poster = videoNode.getAttribute("poster");
                // Every video starts with a hint whose image has zero width and height; that hint
                // is kept when the poster is blank or yields no image id.
                VideoHint videoHint = createVideoHint("", src, defaultImage(poster, width));
                if (StringUtils.isBlank(poster)) {
                    videoHintList.add(videoHint);
                } else {
                    String imageId = ArticleContentTransform.getImageId(poster);
                    if (StringUtils.isBlank(imageId)) {
                        videoHintList.add(videoHint);
                    } else {
                        ImageInfo imageInfo = images.get(imageId);
                        int imagewidth = 0;
                        int imageheight = 0;
                        if (imageInfo != null) {
                            // Scaled sizes from the image map are truncated to int by the cast.
                            imagewidth = (int) (imageInfo.getWidth() * zoomRatio);
                            imageheight = (int) (imageInfo.getHeight() * zoomRatio);
                        } else {
                            Bitmap bitmap = null;
                            boolean loaded = false;
                            if (zhiyueImageFetcher != null) {
                                zhiyueImageFetcher.loadImage(imageId, width, 0, null, bitmap, null);

                            }
                            if (loaded) {
                                imagewidth = bitmap.getWidth();
                                imageheight = bitmap.getHeight();
                                bitmap.recycle();
                            }
                        }
                        // The poster URL, the computed size and the width limit all go to
                        // HtmlBuilder.getVideoImage, and the new hint records the image id.
                        VideoImage videoimage = HtmlBuilder.getVideoImage(poster, imagewidth, imageheight, width);
                        videoHintList.add(createVideoHint(imageId, src, videoimage));
                    }

                }
            }
            // Placeholder replacement is skipped when the reader has no div list or no hint was
            // built.
            NodeList divNodeList = doc.getNodeList();
            if (divNodeList != null && !videoHintList.isEmpty())
                replaceVideos(doc, videoHintList, divNodeList);
        }
        return videoHintList;
    }

    /**
     * Pairs the k-th div whose class is "video" (ignoring case) with the k-th hint, so the list
     * must hold at least as many hints as there are such divs, or get throws.
     */
    public void replaceVideos(HtmlDocumentReader doc, List<VideoHint> videoHintList, NodeList divNodeList) {
        int videoPos = 0;
        Document document = doc.getDocument();
        for (int i = 0; i < divNodeList.getLength(); i++) {
            Element divNode = (Element) divNodeList.item(i);
            if (divNode.getAttribute("class").equalsIgnoreCase("video")) {
                VideoHint videoHint = videoHintList.get(videoPos);

                NodeList childNodes = divNode.getChildNodes();
                // After the rename to "video-js", a later call no longer treats this div as a
                // placeholder.
                divNode.setAttribute("class", "video-js");
                divNode.setAttribute("onclick", "window.video_play.start('" + escapeJsString(videoHint.getSrc()) + "')");
                // remove from the end so a live child list does not skip nodes
                for (int j = childNodes.getLength() - 1; j >= 0; j--) {
                    divNode.removeChild(childNodes.item(j));
                }
                // The new children are a centred img sized from the hint's image and a div with
                // class "vjs-big-play-button" holding an empty span.
                Element image = document.createElement("img");
                image.setAttribute("tabindex", "-1");
                VideoImage videoImage = videoHint.getVideoImage();
                image.setAttribute("style", "display:block;text-align:center;width:" + videoImage.getWidth() + "px;height: " + videoImage.getHeight() + "px;margin: auto;");
                image.setAttribute("src", videoImage.getImageUrl());
                Element button = document.createElement("div");
                button.setAttribute("class", "vjs-big-play-button");
                button.setAttribute("tabindex", "0");
                Element span = document.createElement("span");
                button.appendChild(span);
                divNode.appendChild(image);
                divNode.appendChild(button);
                // Cleared once written, so the hints that extractVideoImage returns after
                // replacement carry no VideoImage.
                videoHint.setVideoImage(null);
                videoPos++;
            }
        }

    }

    private static String escapeJsString(String value) {
        if (value == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || "/:.-_?=&%#,~+;@!*()[]$".indexOf(c) >= 0) {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    private VideoImage defaultImage(String imgUrl, int maxWidth) {
        // Both sizes are passed as 0.
        return HtmlBuilder.getVideoImage(imgUrl, 0, 0, maxWidth);
    }

    private VideoHint createVideoHint(String imageId, String src, VideoImage videoimage) {
        // VideoHint takes src first and imageId second, the reverse of this method's order.
        return new VideoHint(src, imageId, videoimage);
    }

    /**
     * 内容提取
     */
    private static void getContent(NodeList divChilds, FixedStringBuffer stringBuffer) {
        int length = divChilds.getLength();
        for (int j = 0; j < length; j++) {
            Node item = divChilds.item(j);
            String text = item.getTextContent();
            if (StringUtils.isBlank(text)) {
                //自定义元素内部节点
                getContent(item.getChildNodes(), stringBuffer);
            } else {
                // A false append ends only this level; the loops of enclosing calls carry on and
                // try further appends.
                if (!stringBuffer.append(text)) {
                    break;
                }
            }
        }
    }

}
