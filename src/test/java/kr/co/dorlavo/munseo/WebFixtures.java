package kr.co.dorlavo.munseo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import kr.dogfoot.hwplib.object.HWPFile;
import kr.dogfoot.hwplib.object.bodytext.paragraph.Paragraph;
import kr.dogfoot.hwplib.tool.blankfilemaker.BlankFileMaker;
import kr.dogfoot.hwplib.writer.HWPWriter;
import org.robolectric.Robolectric;

/** Small documents made in the tests, and the requests a WebView would send its client. */
final class WebFixtures {
  static final String HOST = "https://appassets.androidplatform.net";
  static final String P = "xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\" "
      + "xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\" "
      + "xmlns:p=\"http://schemas.openxmlformats.org/presentationml/2006/main\"";

  static File zip(File file, String... namesAndTexts) throws Exception {
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
      for (int i = 0; i < namesAndTexts.length; i += 2) {
        out.putNextEntry(new ZipEntry(namesAndTexts[i]));
        out.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
      }
    }
    return file;
  }

  /** A .docx whose body holds the given paragraphs. */
  static File docx(File file, String... paragraphs) throws Exception {
    StringBuilder body = new StringBuilder();
    for (String text : paragraphs) body.append("<w:p><w:r><w:t>").append(text).append("</w:t></w:r></w:p>");
    return zip(file, "[Content_Types].xml", "<Types xmlns=\"http://schemas.openxmlformats.org/package/2006/content-types\"/>",
        "word/document.xml", "<w:document xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\"><w:body>"
            + body + "</w:body></w:document>");
  }

  static String textShape(int id, int y, String text) {
    return "<p:sp><p:nvSpPr><p:cNvPr id=\"" + id + "\" name=\"t\"/><p:cNvSpPr/><p:nvPr/></p:nvSpPr><p:spPr><a:xfrm>"
        + "<a:off x=\"457200\" y=\"" + y + "\"/><a:ext cx=\"8229600\" cy=\"1143000\"/></a:xfrm></p:spPr><p:txBody><a:bodyPr/>"
        + "<a:p><a:r><a:t>" + text + "</a:t></a:r></a:p></p:txBody></p:sp>";
  }

  /** A two-slide deck; presentation.xml lists slide1.xml first through rId2. sizeXml may be "". */
  static File deck(File file, String sizeXml) throws Exception {
    String rels = "<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">";
    String slide = "<p:sld " + P + "><p:cSld><p:spTree>";
    return zip(file, "ppt/presentation.xml", "<p:presentation " + P + "><p:sldIdLst><p:sldId id=\"256\" r:id=\"rId2\"/>"
            + "<p:sldId id=\"257\" r:id=\"rId1\"/></p:sldIdLst>" + sizeXml + "</p:presentation>",
        "ppt/_rels/presentation.xml.rels", rels + "<Relationship Id=\"rId1\" Type=\"x/slide\" Target=\"slides/slide2.xml\"/>"
            + "<Relationship Id=\"rId2\" Type=\"x/slide\" Target=\"slides/slide1.xml\"/></Relationships>",
        "ppt/slides/slide1.xml", slide + textShape(2, 457200, "첫 슬라이드") + textShape(3, 2000000, "사과와 배") + "</p:spTree></p:cSld></p:sld>",
        "ppt/slides/slide2.xml", slide + textShape(2, 457200, "Second slide") + "</p:spTree></p:cSld></p:sld>");
  }

  static final String SLIDE_SIZE = "<p:sldSz cx=\"9144000\" cy=\"6858000\"/>";

  /** An .hwp made by hwplib whose first paragraph holds text. */
  static File hwp(File file, String text) throws Exception {
    HWPFile hwp = BlankFileMaker.make();
    Paragraph first = hwp.getBodyText().getSectionList().get(0).getParagraph(0);
    first.getText().addString(text);
    first.getHeader().setCharacterCount(first.getText().getCharSize());
    HWPWriter.toFile(hwp, file.getPath());
    return file;
  }

  /** Opens the file the way a file manager hands it over and lets the app settle. */
  static MainActivity open(File file) throws Exception {
    Intent intent = new Intent(Intent.ACTION_VIEW, AppStart.contentUri(file));
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    AppStart.settle(activity);
    return activity;
  }

  static WebResourceRequest request(String url) {
    Uri uri = Uri.parse(url);
    return new WebResourceRequest() {
      public Uri getUrl() { return uri; }
      public boolean isForMainFrame() { return false; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return false; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  static WebResourceResponse get(WebView view, String url) {
    return client(view).shouldInterceptRequest(view, request(url));
  }

  static WebViewClient client(WebView view) {
    return shadowOf(view).getWebViewClient();
  }

  /** "status mime body" of a response, for one-line checks. */
  static String answer(WebResourceResponse response) throws Exception {
    if (response == null) return "null";
    return response.getStatusCode() + " " + response.getMimeType() + " "
        + new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
  }

  private WebFixtures() {
  }
}
