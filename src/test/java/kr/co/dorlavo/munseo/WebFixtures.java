/*
 * Builds small DOCX, PPTX-style, HWP and generic zip files in temporary folders, opens them in
 * MainActivity the way a file manager would, and plays the WebView's side of the conversation.
 * get() asks a view's WebViewClient directly for a resource and flattens the answer into a "status
 * mime body" string, so tests can compare it with served() or REFUSED. lastScript() and answer()
 * pair up: the first reads the last script the app evaluated, the second feeds that script's
 * callback a JSON-encoded result, as a real WebView would.
 */
package kr.co.dorlavo.munseo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import app.pdfview.DocumentUtils;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import kr.dogfoot.hwplib.object.HWPFile;
import kr.dogfoot.hwplib.object.bodytext.paragraph.Paragraph;
import kr.dogfoot.hwplib.tool.blankfilemaker.BlankFileMaker;
import kr.dogfoot.hwplib.writer.HWPWriter;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Small documents made in the tests, and what a WebView would ask its client and scripts. */
final class WebFixtures {
  /**
   * Paths passed to request() and get() that start with "/" are resolved against this host.
   */
  static final String HOST = "https://appassets.androidplatform.net";
  /**
   * A slide-size element to pass as deck()'s sizeXml; an empty string leaves the size out.
   */
  static final String SLIDE_SIZE = "<p:sldSz cx=\"9144000\" cy=\"6858000\"/>";
  /**
   * What get() returns for a 403 with an empty body; the trailing space comes from the empty body
   * being appended after the mime type.
   */
  static final String REFUSED = "403 text/plain ";

  /**
   * Arguments come in name/text pairs; an odd count would throw at namesAndTexts[i + 1]. Closing
   * the stream in try-with-resources writes the zip's central directory.
   */
  static File zip(File file, String... namesAndTexts) throws Exception {
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
      for (int i = 0; i < namesAndTexts.length; i += 2) {
        out.putNextEntry(new ZipEntry(namesAndTexts[i]));
        out.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
      }
    }
    return file;
  }

  static File docx(File file, String... paragraphs) throws Exception {
    String body = "";
    // Texts are inserted as they are, with no escaping, so they must not contain XML markup
    // characters.
    for (String text : paragraphs) body += "<w:p><w:r><w:t>" + text + "</w:t></w:r></w:p>";
    return zip(file, "[Content_Types].xml", "<Types/>", "word/document.xml",
        "<w:document xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\"><w:body>" + body + "</w:body></w:document>");
  }

  /** A slide of text boxes, one per text. */
  static String slide(String... texts) {
    String shapes = "";
    // y is raised by 1300000 before each use, so the first box sits at 1757200 and the second at
    // 3057200, one below the other.
    int y = 457200;
    for (String text : texts) shapes += "<p:sp><p:nvSpPr><p:nvPr/></p:nvSpPr><p:spPr><a:xfrm><a:off x=\"457200\" y=\""
        + (y += 1300000) + "\"/><a:ext cx=\"8229600\" cy=\"1143000\"/></a:xfrm></p:spPr>"
        + "<p:txBody><a:p><a:r><a:t>" + text + "</a:t></a:r></a:p></p:txBody></p:sp>";
    return "<p:sld xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\" "
        + "xmlns:p=\"http://schemas.openxmlformats.org/presentationml/2006/main\"><p:cSld><p:spTree>" + shapes + "</p:spTree></p:cSld></p:sld>";
  }

  /** A two-slide deck; presentation.xml lists slide1.xml first, through rId2. sizeXml may be "". */
  static File deck(File file, String sizeXml) throws Exception {
    // rId1 points at slide2.xml and rId2 at slide1.xml, while the slide list names rId2 first; a
    // reader that follows the list shows slide1.xml first, and one that sorts by file name would
    // get the same order only by accident.
    String rel = "<Relationship Type=\"x/slide\" Id=\"rId";
    return zip(file, "ppt/presentation.xml", "<p:presentation xmlns:p=\"http://schemas.openxmlformats.org/presentationml/2006/main\""
            + " xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\"><p:sldIdLst><p:sldId r:id=\"rId2\"/>"
            + "<p:sldId r:id=\"rId1\"/></p:sldIdLst>" + sizeXml + "</p:presentation>",
        "ppt/_rels/presentation.xml.rels", "<Relationships>" + rel + "1\" Target=\"slides/slide2.xml\"/>"
            + rel + "2\" Target=\"slides/slide1.xml\"/></Relationships>",
        "ppt/slides/slide1.xml", slide("첫 슬라이드", "사과와 배"),
        "ppt/slides/slide2.xml", slide("Second slide"));
  }

  /** An .hwp made by hwplib whose first paragraph holds text. */
  static File hwp(File file, String text) throws Exception {
    HWPFile hwp = BlankFileMaker.make();
    Paragraph first = hwp.getBodyText().getSectionList().get(0).getParagraph(0);
    first.getText().addString(text);
    // The header's character count is set from the text after adding, keeping the two in step.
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

  static String str(int id) {
    return DocumentUtils.getLocalizedString(RuntimeEnvironment.getApplication(), id);
  }

  static WebResourceRequest request(String url) {
    // A path such as "/rhwp/viewer.html" becomes HOST plus that path; a whole URL such as one on
    // another host stays as it is.
    Uri uri = Uri.parse(url.startsWith("/") ? HOST + url : url);
    // A plain GET with no headers, not for the main frame and not a redirect.
    return new WebResourceRequest() {
      public Uri getUrl() { return uri; }
      public boolean isForMainFrame() { return false; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return false; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  /** "status mime body" of the client's answer to a path on the asset host (or a whole URL). */
  static String get(WebView view, String url) throws Exception {
    // The client is asked directly; a null answer, meaning the client left the request alone, is
    // returned as the text "null".
    WebResourceResponse response = shadowOf(view).getWebViewClient().shouldInterceptRequest(view, request(url));
    return response == null ? "null" : response.getStatusCode() + " " + response.getMimeType() + " "
        + new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
  }

  /**
   * Builds the expected get() string for a 200 answer that carries the file's bytes.
   */
  static String served(String mime, File file) throws Exception {
    return "200 " + mime + " " + new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }

  static String lastScript(WebView view) {
    return shadowOf(view).getLastEvaluatedJavascript();
  }

  /** Hands the last evaluated script its (JSON-encoded) result. */
  @SuppressWarnings("unchecked")
  static void answer(WebView view, String json) {
    ((ValueCallback<String>) shadowOf(view).getLastEvaluatedJavascriptCallback()).onReceiveValue(json);
  }

  private WebFixtures() {
  }
}
