/*
 * Static helpers for a document viewer: they work out a file's type and output names, read the UI
 * language, download and check app updates, decode legacy spreadsheet binary data, resolve OOXML
 * relationships and find DOM elements, and measure how far cell text overflows. The one shared
 * state is the cached language field, which getLanguage fills and getLocalizedString reads.
 * downloadUpdate relies on updateBase, toHex and verifyApkPackage, and only returns a file that
 * has passed both the hash check and the package check. writeValues, estimateSize and readValues
 * share one layout for constant values, so a change to one must be made in all three.
 */
package app.pdfview;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import org.apache.poi.util.StringUtil;
import org.apache.poi.util.LittleEndianInput;
import org.apache.poi.util.LittleEndianOutput;
import app.document.DocumentCell;
import app.document.CellStyle;
import app.document.Sheet;
import app.document2.DocumentHelper;
import org.apache.poi.ss.usermodel.FormulaError;
import org.apache.poi.ss.formula.WorkbookDependentFormula;
import androidx.webkit.internal.ConditionallySupportedFeature;
import androidx.webkit.internal.WebViewFeatureInternal;
import org.apache.poi.ss.formula.ptg.Ptg;
import org.apache.poi.ss.formula.ptg.MemErrPtg;
import org.apache.poi.ss.formula.ptg.AttrPtg;
import org.apache.poi.ss.formula.ptg.OperationPtg;
import org.apache.poi.ss.formula.ptg.MemFuncPtg;
import org.apache.poi.ss.formula.ptg.MemAreaPtg;
import org.apache.poi.ss.formula.ptg.ParenthesisPtg;
import org.apache.poi.poifs.filesystem.DirectoryEntry;
import org.apache.poi.poifs.filesystem.DocumentEntry;
import org.apache.poi.poifs.filesystem.DocumentInputStream;
import org.apache.poi.poifs.filesystem.Entry;
import app.psd.BinaryPsdUtils;
import org.apache.poi.hssf.usermodel.HSSFEvaluationWorkbook;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.formula.constant.ErrorConstant;
import update.UpdateInfo;

/**
 * The helpers are static and need no instance; a subclass only has to supply reset, close and
 * cancel.
 */
public abstract class DocumentUtils {
  /**
   * Null until getLanguage first runs, after which it holds one of the five accepted codes;
   * volatile so a value set on one thread is seen on the others, and a race between threads only
   * computes the same value twice.
   */
  public static volatile String language;

  /**
   * The extension wins when it is one of the known types; only otherwise is the MIME type
   * consulted. For example, "report" with "application/pdf" gives "pdf", while "scan.jpeg" with a
   * null MIME type gives "jpeg" unchanged.
   */
  public static String resolveFileType(String fileName, String mimeType) {
    String extension = extensionOf(fileName);
    switch (extension) {
      case "pdf":
      case "docx":
      case "pptx":
      case "xlsx":
      case "xlsm":
      case "xls":
      case "hwpx":
      case "hwp":
      case "txt":
      case "md":
      case "csv":
      case "tsv":
        return extension;
      default:
    }
    // With no MIME type the raw extension is returned, which may be "" or a type the app does not
    // support.
    if (mimeType == null) return extension;
    // The MIME type is lowercased with the root locale, so mixed-case values such as the
    // macro-enabled sheet type still match.
    switch (mimeType.toLowerCase(Locale.ROOT)) {
      case "application/pdf":
        return "pdf";
      case "application/vnd.openxmlformats-officedocument.wordprocessingml.document":
        return "docx";
      case "application/vnd.openxmlformats-officedocument.presentationml.presentation":
        return "pptx";
      case "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet":
        return "xlsx";
      case "application/vnd.ms-excel.sheet.macroenabled.12":
        return "xlsm";
      case "application/vnd.ms-excel":
        return "xls";
      case "application/hwpx":
      case "application/vnd.hancom.hwpx":
        return "hwpx";
      case "application/x-hwp":
      case "application/vnd.hancom.hwp":
      case "application/haansofthwp":
        return "hwp";
      case "text/plain":
        return "txt";
      case "text/markdown":
        return "md";
      case "text/csv":
        return "csv";
      case "text/tab-separated-values":
        return "tsv";
      default:
        return extension;
    }
  }

  /**
   * Only the part after the last dot counts and it is lowercased: "Archive.TAR.GZ" gives "gz",
   * "name." gives "", and ".bashrc" gives "bashrc" because a dot at index 0 still counts.
   */
  public static String extensionOf(String fileName) {
    if (fileName == null) return "";
    int index = fileName.lastIndexOf('.');
    return index < 0 ? "" : fileName.substring(index + 1).toLowerCase(Locale.ROOT);
  }

  public static String revisedFileName(String sourceName, String extension) {
    // A null or blank source falls back to a fixed default name before the suffix is added.
    String name = sourceName == null || sourceName.isBlank() ? "문서" : sourceName;
    int index = name.lastIndexOf('.');
    // Only a dot after the first character is taken as an extension, so a name such as ".env"
    // keeps its dot and becomes ".env" plus the suffix.
    if (index > 0) name = name.substring(0, index);
    return name + "_수정본." + extension;
  }

  /**
   * Swaps the extension after the last dot for the given one, or appends it when the name has
   * none; a leading dot is kept as in revisedFileName, so ".hidden" becomes ".hidden.pdf".
   */
  public static String withExtension(String name, String extension) {
    int index = name.lastIndexOf('.');
    return (index > 0 ? name.substring(0, index) : name) + "." + extension;
  }

  /**
   * The preference is read once; later calls return the cached field, so a changed preference only
   * takes effect after language is set back to null.
   */
  public static String getLanguage(Context context) {
    if (language == null) {
      String configured = context.getSharedPreferences("munseo_ui", Context.MODE_PRIVATE)
          .getString("language", "ko");
      // Anything other than the four listed codes, including a null stored value, becomes "ko".
      language = switch (configured == null ? "" : configured) {
        case "en", "ja", "es", "zh-Hans" -> configured;
        default -> "ko";
      };
    }
    return language;
  }

  /**
   * The string is resolved against a copy of the app configuration, so the app's own locale is
   * left as it is.
   */
  public static String getLocalizedString(
      Context applicationContext, int resId, Object... formatArgs
  ) {
    Configuration configuration = new Configuration(
        applicationContext.getResources().getConfiguration()
    );
    String current = getLanguage(applicationContext);
    // Validated again so that a value written straight into the public language field can't select
    // an unsupported locale.
    String language = switch (current == null ? "" : current) {
      case "en", "ja", "es", "zh-Hans" -> current;
      default -> "ko";
    };
    // Simplified Chinese needs a region in the tag so the matching resources are found; other
    // codes are used as plain language tags.
    String tag = "zh-Hans".equals(language) ? "zh-Hans-CN" : language;
    configuration.setLocale(Locale.forLanguageTag(tag));
    Resources localized = applicationContext.createConfigurationContext(configuration)
        .getResources();
    // With no format arguments the plain getString is used, so a literal "%" in a resource is not
    // treated as a format specifier.
    return formatArgs.length == 0 ? localized.getString(resId) :
        localized.getString(resId, formatArgs);
  }

  /**
   * Reads hex digits in either case, skips any other character, and treats '#' as a comment up to
   * the end of the line. For example, "0A 1f # note" gives {0x0A, 0x1F}. A final unpaired digit is
   * dropped, because a byte is written only once two nibbles are in place.
   */
  public static byte[] hexToBytes(String hex) {
    try (InputStream in = new ByteArrayInputStream(hex.getBytes(StringUtil.UTF8));
         ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      int digit, nibble, c;
      byte b = 0;
      int placed = 0;
      while (true) {
        c = in.read();
        if ('0' <= c && c <= '9') {
          digit = (byte) c - '0';
        }
        else if ('A' <= c && c <= 'F') {
          digit = (byte) c + 10 - 'A';
        }
        else if ('a' <= c && c <= 'f') {
          digit = (byte) c + 10 - 'a';
        }
        else if ('#' == c) {
          do {
            c = in.read();
          } while (-1 != c && '\n' != c && '\r' != c);
          digit = -1;
        }
        else if (-1 == c) {
          break;
        }
        else {
          digit = -1;
        }
        if (-1 != digit) {
          nibble = digit;
        }
        else {
          continue;
        }
        // Shifts the earlier nibble into the high half; after "1f", b holds 0x1F.
        b = (byte) ((byte) (b << 4) + (byte) nibble);
        if (2 == ++placed) {
          out.write(b);
          b = 0;
          placed = 0;
        }
      }
      return out.toByteArray();
    } catch(IOException ioe) {
      // A byte-array stream should not raise IOException, so the failure is rethrown unchecked.
      throw new IllegalStateException(ioe);
    }
  }

  public static void verifyApkPackage(Context context, File apk, UpdateInfo updateInfo)
      throws IOException {
    // Flags of 0 ask for the basic package data only; the result is null when the archive can't be
    // parsed.
    PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(), 0);
    // Android P and later report the long version code; older releases only have the int field.
    long version = info == null ? -1
        : Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    // Both conditions are required: the archive must be this app's package with exactly the
    // advertised version, and that version must exceed installedVersion. An unparsable archive yields
    // null info and is rejected.
    if (info == null || !context.getPackageName().equals(info.packageName) ||
        version != updateInfo.version || version <= updateInfo.installedVersion) {
      throw new IOException("다운로드한 APK의 앱 ID 또는 버전이 일치하지 않습니다.");
    }
  }

  /**
   * Maps a Windows codepage number to a Java charset name. Non-positive numbers are rejected, and
   * an unlisted number falls through to "cp" plus the number, so 850 gives "cp850".
   */
  public static String charsetForCodepage(int codepage)
      throws UnsupportedEncodingException{
    if(codepage <= 0)
      throw new UnsupportedEncodingException("Codepage number may not be " + codepage);
    switch(codepage){
      case 37: return "cp037";
      case 932: return "SJIS";
      case 936: return "GBK";
      case 949: return "ms949";
      case 1200: return "UTF-16LE";
      case 1201: return "UTF-16BE";
      case 1250: return "windows-1250";
      case 1251: return "windows-1251";
      case 1252: return "windows-1252";
      case 1253: return "windows-1253";
      case 1254: return "windows-1254";
      case 1255: return "windows-1255";
      case 1256: return "windows-1256";
      case 1257: return "windows-1257";
      case 1258: return "windows-1258";
      case 1361: return "johab";
      case 10000: return "MacRoman";
      case 10001: return "SJIS";
      case 10002: return "Big5";
      case 10003: return "EUC-KR";
      case 10004: return "MacArabic";
      case 10005: return "MacHebrew";
      case 10006: return "MacGreek";
      case 10007: return "MacCyrillic";
      case 10008: return "EUC_CN";
      case 10010: return "MacRomania";
      case 10017: return "MacUkraine";
      case 10021: return "MacThai";
      case 10029: return "MacCentralEurope";
      case 10079: return "MacIceland";
      case 10081: return "MacTurkish";
      case 10082: return "MacCroatian";
      case 20127: return "US-ASCII";
      case 20866: return "KOI8-R";
      case 28591: return "ISO-8859-1";
      case 28592: return "ISO-8859-2";
      case 28593: return "ISO-8859-3";
      case 28594: return "ISO-8859-4";
      case 28595: return "ISO-8859-5";
      case 28596: return "ISO-8859-6";
      case 28597: return "ISO-8859-7";
      case 28598: return "ISO-8859-8";
      case 28599: return "ISO-8859-9";
      case 32768: return "MacRoman";
      case 32769: return "windows-1252";
      case 50220: return "ISO-2022-JP";
      case 50221: return "ISO-2022-JP";
      case 50222: return "ISO-2022-JP";
      case 50225: return "ISO-2022-KR";
      case 51932: return "EUC-JP";
      case 51949: return "EUC-KR";
      case 52936: return "GB2312";
      case 54936: return "GB18030";
      case 65000: return "US-ASCII";
      case 65001: return "UTF-8";
      default: return "cp" + codepage;
    }
  }

  /**
   * Copies an entry into dir recursively, keeping its name. A directory is created in the target
   * first, its storage class id is copied, and then each child is copied into it. A document is
   * streamed from its input stream into a new document of the same name.
   */
  public static void copyEntry( Entry inputEntry, DirectoryEntry dir )
      throws IOException {
    if ( inputEntry.isDirectoryEntry() ) {
      DirectoryEntry inputDir = (DirectoryEntry) inputEntry;
      DirectoryEntry outputDir = dir.createDirectory( inputEntry.getName() );
      outputDir.setStorageClsid( inputDir.getStorageClsid() );
      for ( Iterator<Entry> entries = inputDir.getEntries(); entries.hasNext(); ) {
        copyEntry( entries.next(), outputDir );
      }
    } else {
      DocumentEntry inputDocument = (DocumentEntry) inputEntry;
      DocumentInputStream in = new DocumentInputStream( inputDocument );
      dir.createDocument( inputDocument.getName(), in );
      in.close();
    }
  }

  /**
   * Decodes a 32-bit RK value. Bit 0 means "divide by 100" and bit 1 means "integer", and the
   * upper 30 bits hold the payload. For example, 402 gives 100.0 and 403 gives 1.0.
   */
  public static double decodeRkNumber( int rk ){
    long l = rk;
    // The shift is on the sign-extended long, so negative integers survive: -2 becomes -1 and
    // decodes to -1.0.
    l >>= 2;
    boolean divideBy100 = ( rk & 1 ) == 1;
    boolean isInteger = ( rk & 2 ) == 2;
    double result;
    if ( !isInteger ) {
      // The 30 payload bits become the top bits of an IEEE double, and the lower 34 bits are zero.
      l <<= 34;
      result = Double.longBitsToDouble( l );
    } else {
      result = l;
    }
    if ( divideBy100 ) {
      return ( result / 100 );
    }
    return result;
  }

  /**
   * Finds the internal target of the first relationship whose Type ends in "/" plus
   * relationshipType. For the part "ppt/slides/slide1.xml" it reads
   * "ppt/slides/_rels/slide1.xml.rels", with the read capped at 100 MiB. It returns null when the
   * part name is null, the rels file is missing, or the first match falls outside the expected
   * folder.
   */
  public static String findRelationshipTarget(
      File file, String partName, String relationshipType
  ) throws IOException, ParserConfigurationException, SAXException {
    if (partName == null) return null;
    // The index after the last slash is the length of the directory prefix, and it is 0 when the
    // name has no slash.
    int slash = partName.lastIndexOf('/') + 1;
    String dir = partName.substring(0, slash);
    byte[] relsData = DocumentHelper.readEntry(file, dir + "_rels/" + partName.substring(slash) + ".rels", 100L << 20);
    if (relsData == null) return null;
    Document relsDoc = BinaryPsdUtils.parseSecureXml(relsData);
    NodeList relationships = relsDoc.getElementsByTagNameNS("*", "Relationship");
    for (int i = 0; i < relationships.getLength(); i++) {
      Element relationship = (Element) relationships.item(i);
      // External relationships are skipped because they point outside the package.
      if (!relationship.getAttribute("Type").endsWith("/".concat(relationshipType)) ||
          "External".equalsIgnoreCase(relationship.getAttribute("TargetMode"))) continue;
      String target = relationship.getAttribute("Target");
      // A leading slash means a path from the package root; any other target is relative to the
      // part's folder.
      String resolved = target.startsWith("/") ? target.substring(1) : dir + target;
      ArrayDeque<String> parts = new ArrayDeque<>();
      // Normalizes the path: empty and "." components are dropped and ".." removes one level. For
      // example, "ppt/slides/../slideLayouts/slideLayout2.xml" becomes
      // "ppt/slideLayouts/slideLayout2.xml", and a ".." above the root gives null.
      for (String component : resolved.split("/")) {
        if (component.isEmpty() || ".".equals(component)) continue;
        if ("..".equals(component)) {
          if (parts.isEmpty()) return null;
          parts.removeLast();
        } else {
          parts.addLast(component);
        }
      }
      resolved = String.join("/", parts);
      // Any type other than slideMaster and slideLayout is checked against the theme folder.
      String expectedPrefix = switch (relationshipType) {
        case "slideMaster" -> "ppt/slideMasters/";
        case "slideLayout" -> "ppt/slideLayouts/";
        default -> "ppt/theme/";
      };
      // The method returns at the first matching relationship, so a later match is never tried if
      // this one fails the check.
      return resolved.startsWith(expectedPrefix) && resolved.endsWith(".xml") ? resolved : null;
    }
    return null;
  }

  /** The update server's base address: the update_base setting, else the app's own host. */
  public static String updateBase(Context context) {
    return context.getSharedPreferences("munseo_ui", Context.MODE_PRIVATE).getString("update_base", "https://updates.example");
  }

  /**
   * Validates updateInfo, reuses a cached APK whose SHA-256 matches, and otherwise downloads to a
   * temporary file. The new file is checked for size, hash and package before it is moved into
   * place. Invalid metadata throws IllegalArgumentException; a failed download or check throws
   * IOException.
   */
  public static File downloadUpdate(Context context, UpdateInfo updateInfo)
      throws IOException, NoSuchAlgorithmException {
    String fileName = updateInfo.fileName;
    // Strict file name and 64-hex-digit hash patterns, plus a version above the installed one, all
    // before any file or network access.
    if (fileName == null || !fileName.matches("munseo-workshop-mobile-v[0-9]+\\.[0-9]+\\.[0-9]+\\.apk")
        || updateInfo.sha256 == null || !updateInfo.sha256.matches("[a-fA-F0-9]{64}")
        || updateInfo.installedVersion < 1 || updateInfo.version <= updateInfo.installedVersion) {
      throw new IllegalArgumentException("업데이트 정보가 올바르지 않습니다.");
    }
    File directory = new File(context.getCacheDir(), "updates");
    if (!directory.isDirectory() && !directory.mkdirs()) {
      throw new IOException("업데이트 저장 공간을 만들지 못했습니다.");
    }
    File target = new File(directory, fileName);
    // 100L << 20 is 104,857,600 bytes; a cached file that is empty or larger is not hashed and is
    // downloaded again.
    if (target.isFile() && target.length() != 0 && target.length() <= 100L << 20) {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      try (InputStream in = Files.newInputStream(target.toPath())) {
        byte[] buffer = new byte[16 * 1024];
        int read;
        while ((read = in.read(buffer)) != -1) digest.update(buffer, 0, read);
      }
      if (toHex(digest.digest()).equalsIgnoreCase(updateInfo.sha256)) {
        // Even a cached file with a matching hash must pass the package check, and that check's
        // IOException propagates without a new download.
        verifyApkPackage(context, target, updateInfo);
        return target;
      }
    }
    File partial = new File(directory, fileName + ".part.apk");
    HttpURLConnection connection = (HttpURLConnection) new URL(updateBase(context) + "/files/" + fileName)
        .openConnection();
    // Redirects are not followed, so a 3xx reply fails the status check below.
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(10_000);
    connection.setReadTimeout(30_000);
    connection.setUseCaches(false);
    try {
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        throw new IOException("업데이트 파일을 받지 못했습니다. HTTP " + connection.getResponseCode());
      }
      long length = connection.getContentLengthLong();
      // The declared length is -1 when the server sends none; the running byte count below
      // enforces the cap in that case too.
      if (length > 100L << 20) throw new IOException("업데이트 파일이 허용 크기를 넘었습니다.");
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      long copied = 0;
      try (InputStream in = connection.getInputStream();
           FileOutputStream out = new FileOutputStream(partial)) {
        byte[] buffer = new byte[16 * 1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
          // Checked on each 16 KiB chunk so that a cancelled worker thread stops the transfer.
          if (Thread.currentThread().isInterrupted()) throw new IOException("업데이트가 중단됐습니다.");
          copied += read;
          if (copied > 100L << 20) throw new IOException("업데이트 파일이 허용 크기를 넘었습니다.");
          digest.update(buffer, 0, read);
          out.write(buffer, 0, read);
        }
        // Flushes the bytes to disk before the file is verified and moved.
        out.getFD().sync();
      }
      // An empty body is rejected, and the length must match only when the server declared one.
      if (copied == 0 || length >= 0 && copied != length ||
          !toHex(digest.digest()).equalsIgnoreCase(updateInfo.sha256)) {
        throw new IOException("업데이트 파일의 크기 또는 SHA-256이 일치하지 않습니다.");
      }
      verifyApkPackage(context, partial, updateInfo);
      // REPLACE_EXISTING overwrites a stale cached file whose hash did not match.
      Files.move(partial.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
      return target;
    } finally {
      connection.disconnect();
      // Removes the partial file after any failure; after a successful move it no longer exists,
      // so nothing is deleted.
      if (partial.exists()) partial.delete();
    }
  }

  /**
   * Writes each value as a type byte followed by 8 bytes: 0x00 null, 0x04 boolean, 0x01 double,
   * 0x10 error code. Strings (0x02) use StringUtil's Unicode string encoding. Any other type
   * throws IllegalStateException.
   */
  public static void writeValues(LittleEndianOutput out, Object[] values) {
    for (Object field: values) {
      if (null == field) {
        out.writeByte(0x00);
        out.writeLong((long) 0);
      } else if (field instanceof Boolean) {
        boolean v = (Boolean) field;
        out.writeByte(0x04);
        out.writeLong(v ? 1 : 0);
      } else if (field instanceof Double) {
        double v = (Double) field;
        out.writeByte(0x01);
        out.writeDouble(v);
      } else if (field instanceof String) {
        String v = (String) field;
        out.writeByte(0x02);
        StringUtil.writeUnicodeString(out, v);
      } else if (field instanceof ErrorConstant) {
        ErrorConstant v = (ErrorConstant) field;
        out.writeByte(0x10);
        out.writeLong((long) v.getErrorCode());
      } else {
        throw new IllegalStateException( "Unexpected value type (" + field.getClass().getName() + "'" );
      }
    }
  }

  /**
   * Predicts the byte count writeValues produces: one type byte per value, 8 for each fixed-size
   * value, and the encoded size of each string. Any other type fails the String cast.
   */
  public static int estimateSize(Object[] values) {
    int n = values.length;
    for (Object value : values) {
      n += null == value ? 8
          : value.getClass() == Boolean.class ? 8
          : value.getClass() == Double.class ? 8
          : value.getClass() == ErrorConstant.class ? 8
          : StringUtil.getEncodedSize((String) value);
    }
    return n;
  }

  /**
   * Reads number values in the layout writeValues uses. A negative count or an unknown type byte
   * throws IllegalArgumentException, and zero gives an empty array.
   */
  public static Object[] readValues(int number, LittleEndianInput in) {
    if(number < 0) {
      throw new IllegalArgumentException("Invalid number of values to parse: " + number);
    }
    Object[] values = new Object[number];
    for(int i=0;i<values.length;i++) {
      Object value;
      byte grbit = in.readByte();
      switch (grbit) {
        case (byte) 0x00: //empty placeholder
          in.readLong();
          value = null;
          break;
        case (byte) 0x04: //boolean value
          long boolValue = in.readLong();
          // Only the low byte of the 8-byte field is checked, so it must be 0 or 1.
          switch ((byte) boolValue) {
            case (byte) 0:
              value = Boolean.FALSE;
              break;
            case (byte) 1:
              value = Boolean.TRUE;
              break;
            default:
              throw new IllegalArgumentException("unexpected boolean encoding (" + (byte) boolValue + ")");
          }
          break;
        case (byte) 0x01: //floating point value
          value = in.readDouble();
          break;
        case (byte) 0x02: //string
          value = StringUtil.readUnicodeString(in);
          break;
        case (byte) 0x10: //error
          // The error code sits in the first two bytes; the remaining six bytes are read only to
          // keep the stream aligned.
          int code = in.readUShort();
          in.readUShort();
          in.readInt();
          value = null;
          if (FormulaError.isValidCode(code)) {
            // Valid codes whose FormulaError ordinal is 1 to 7 are mapped to the shared constant
            // for the named error; other ordinals fall through to the fallback below.
            switch (FormulaError.forInt(code).ordinal()) {
              case 1:
                value = ErrorConstant.valueOf(FormulaError.NULL.getCode());
                break;
              case 2:
                value = ErrorConstant.valueOf(FormulaError.DIV0.getCode());
                break;
              case 3:
                value = ErrorConstant.valueOf(FormulaError.VALUE.getCode());
                break;
              case 4:
                value = ErrorConstant.valueOf(FormulaError.REF.getCode());
                break;
              case 5:
                value = ErrorConstant.valueOf(FormulaError.NAME.getCode());
                break;
              case 6:
                value = ErrorConstant.valueOf(FormulaError.NUM.getCode());
                break;
              case 7:
                value = ErrorConstant.valueOf(FormulaError.NA.getCode());
                break;
              default:
                break;
            }
          }
          // codes without a shared constant get their own instance
          if (value == null) {
            value = ErrorConstant.valueOf(code);
          }
          break;
        default:
          throw new IllegalArgumentException("Unknown grbit value (" + grbit + ")");
      }
      values[i] = value;
    }
    return values;
  }

  /**
   * Lowercase hex with two characters per byte; for example, {0x0A, (byte) 0xFF} gives "0aff".
   * Masking with 0xff stops a negative byte from indexing past the digit table.
   */
  public static String toHex(byte[] value) {
    char[] digits = "0123456789abcdef".toCharArray();
    char[] chars = new char[value.length * 2];
    for (int i = 0; i < value.length; i++) {
      chars[i * 2] = digits[(value[i] & 0xff) >>> 4];
      chars[i * 2 + 1] = digits[value[i] & 0x0f];
    }
    return new String(chars);
  }

  /**
   * Normalizes the key by dropping '.', '_' and '-', turning each non-ASCII character into '.',
   * lowercasing, and mapping a leading "log4j2" to "log4j". For example, "Log4j2-Core" becomes
   * "log4jcore". The method returns the mapped value only when it is a String, and null otherwise.
   */
  public static String lookupNormalizedKey(HashMap masterMap, String key){
    String normalizedKey=key.replaceAll("[._-]","")
        .replaceAll("\\P{InBasic_Latin}",".")
        .toLowerCase(Locale.US)
        .replaceAll("^log4j2","log4j");
    Object stringOrKeyedMap = masterMap.get(normalizedKey);
    if(stringOrKeyedMap instanceof String) return (String)stringOrKeyedMap;
    return null;
  }

  /**
   * Looks up every internal WebView feature with the given public name; an unknown name throws
   * RuntimeException. The result is true when any match is supported by either the framework or
   * the installed WebView.
   */
  public static boolean isFeatureEnabled(String featureName) {
    Collection<ConditionallySupportedFeature> all = Collections.unmodifiableList(Arrays.asList(WebViewFeatureInternal.values()));
    HashSet<ConditionallySupportedFeature> matching = new HashSet<>();
    for (ConditionallySupportedFeature candidate : all) {
      if (candidate.getPublicFeatureName().equals(featureName)) {
        matching.add(candidate);
      }
    }
    if (matching.isEmpty()) {
      throw new RuntimeException("Unknown feature ".concat(featureName));
    }
    for (ConditionallySupportedFeature candidate : matching) {
      // The cast holds because every candidate came from WebViewFeatureInternal.values().
      WebViewFeatureInternal feature = (WebViewFeatureInternal) candidate;
      if (!feature.isSupportedByFramework() && !feature.isSupportedByWebView()) continue;
      return true;
    }
    return false;
  }

  /**
   * Returns the last column that left-aligned text at (row, column) may overflow into, up to
   * endColumn, or column itself when the text may not overflow. For example, with text in B3, C3
   * empty and D3 non-blank, the result is C's index.
   */
  public static int findAlignedColumn(
      SheetModel model, Sheet sheet, int row, int column, int endColumn
  ) {
    String reference = CellAddress.columnName(column) + row;
    IndexedCell cellItem = model.getCell(row, column);
    // Overflow needs a text cell with visible characters that is not merged and whose resolved
    // alignment is left.
    if (sheet == null || cellItem == null || !hasVisibleText(cellItem.item.value) ||
        !sheet.textCells.contains(reference) || sheet.findMergeAt(row, column) != null ||
        !"left".equals(sheet.resolveAlignment(reference, cellItem.item.value))) {
      return column;
    }
    CellStyle style = sheet.styleAt(reference);
    if (style != null) {
      // Wrapped or shrunk text stays inside its cell, and any explicit alignment other than
      // general or left blocks overflow.
      if (style.wrapText || style.shrinkToFit) return column;
      String horizontal = style.horizontal;
      if (!horizontal.isEmpty() && !"general".equals(horizontal) && !"left".equals(horizontal)) {
        return column;
      }
    }
    int last = column;
    // Scans to the right and stops before the first column that is non-blank in the sheet, holds a
    // model value, is read-only, or is merged.
    for (int probe = column + 1; probe <= endColumn; probe++) {
      IndexedCell covered = model.getCell(row, probe);
      String coveredReference = CellAddress.columnName(probe) + row;
      if (sheet.nonBlankCells.contains(coveredReference)) return last;
      if (covered != null) {
        DocumentCell coveredCell = covered.item;
        if (!coveredCell.value.isEmpty() || !coveredCell.editable) return last;
      }
      if (sheet.findMergeAt(row, probe) != null) return last;
      last = probe;
    }
    return last;
  }

  private static boolean hasVisibleText(String value) {
    // False for "" and for strings made only of whitespace.
    return value.codePoints().anyMatch(codePoint -> !Character.isWhitespace(codePoint));
  }

  /**
   * Reads in 4 KiB chunks and throws before a chunk would push the total over 128 KiB, so a
   * template of exactly 128 KiB is accepted. The bytes are decoded as UTF-8.
   */
  public static String readUiTemplate(InputStream stream) throws IOException {
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    byte[] part = new byte[4 * 1024];
    int size;
    while ((size = stream.read(part)) != -1) {
      if (buf.size() + size > 128 * 1024) throw new IOException("UI template too large");
      buf.write(part, 0, size);
    }
    return new String(buf.toByteArray(), StandardCharsets.UTF_8);
  }

  /**
   * Evaluates the token array as reverse Polish notation on a string stack. A null workbook passes
   * a null evaluation workbook to expression tokens.
   */
  public static String formulaToText(HSSFWorkbook workbook, Ptg[] ptgs) {
    HSSFEvaluationWorkbook evaluationWorkbook;
    if (workbook == null) {
      evaluationWorkbook = null;
    } else {
      evaluationWorkbook = HSSFEvaluationWorkbook.create(workbook);
    }
    if (ptgs.length == 0) {
      throw new IllegalArgumentException("ptgs must not be null");
    }
    // For example, "1+2" is stored as operand, operand, operator: the two operands push "1" and
    // "2", and the operator pops two entries and pushes its text, leaving one string.
    Stack<String> operands = new Stack<String>();
    for (Ptg ptg : ptgs) {
      if (ptg instanceof MemFuncPtg ||
          ptg instanceof MemAreaPtg ||
          ptg instanceof MemErrPtg) {
        /* produces no text */
      } else if (ptg instanceof ParenthesisPtg) {
        // Wraps the top entry in parentheses; an empty stack makes pop throw.
        operands.push("(" + operands.pop() + ")");
      } else if (ptg instanceof AttrPtg) {
        AttrPtg attr = (AttrPtg) ptg;
        // attributes carrying any of these five flags add no text
        if (!attr.isOptimizedIf() &&
            !attr.isSemiVolatile() &&
            !attr.isSkip() &&
            !attr.isSpace() &&
            !attr.isOptimizedChoose()) {
          // The only attribute left at this point is sum, which pops one operand and pushes the
          // attribute's formula text followed by that operand in parentheses.
          if (!attr.isSum())
            throw new IllegalStateException("Unexpected tAttr: " + attr);
          String[] operandsAry = BinaryPsdUtils.popOperands(operands, 1);
          operands.push(attr.isSpace()
              ? operandsAry[0]
              : attr.isOptimizedIf()
              ? attr.toFormulaString() + "(" + operandsAry[0] + ")"
              : attr.isSkip()
              ? attr.toFormulaString() + operandsAry[0]
              : attr.toFormulaString() + "(" + operandsAry[0] + ")");
        }
      } else if (ptg instanceof WorkbookDependentFormula) {
        // References that need names from the workbook render through the evaluation workbook,
        // which is null when no workbook is given.
        operands.push(((WorkbookDependentFormula) ptg).toFormulaString(evaluationWorkbook));
      } else if (ptg instanceof OperationPtg) {
        OperationPtg operation = (OperationPtg) ptg;
        operands.push(operation.toFormulaString(BinaryPsdUtils.popOperands(operands, operation.getNumberOfOperands())));
      } else {
        operands.push(ptg.toFormulaString());
      }
    }
    // Exactly one string must be left; none or several means the tokens were not a complete
    // expression.
    if (operands.isEmpty()) {
      throw new IllegalStateException("Stack underflow");
    }
    String result = operands.pop();
    if (!operands.isEmpty()) {
      throw new IllegalStateException("too much stuff left on the stack");
    }
    return result;
  }

  /**
   * Searches direct children only, not deeper descendants. It returns the typeface attribute of
   * the first element with the given local name, filtered by a matching script attribute when
   * script is not null, and "" when no element matches.
   */
  public static String getTypeface(Element parent, String tagName, String script) {
    NodeList nodeList = parent.getChildNodes();
    for (int i=0;i<nodeList.getLength();i++){
      Node node = nodeList.item(i);
      if(!(node instanceof Element)) continue;
      Element element = (Element)node;
      if(tagName.equals(element.getLocalName()) &&
          (script==null || script.equals(element.getAttribute("script")))
      ) return element.getAttribute("typeface");
    }
    return "";
  }

  /**
   * Searches all descendants in any namespace and returns the first one in document order, or null
   * when the parent is null or nothing matches.
   */
  public static Element findFirstElement(Element parent, String localName) {
    if (parent == null) return null;
    NodeList nodes = parent.getElementsByTagNameNS("*", localName);
    return nodes.getLength() == 0 ? null : (Element) nodes.item(0);
  }

  public abstract void reset();
  public abstract void close();
  public abstract void cancel();
}
