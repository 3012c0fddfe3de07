/*
 * Gathers static helpers for document handling, plus an abstract instance contract that subclasses
 * fill in. ZIP-based documents are read through readEntry and listXmlEntries, which both run
 * checkZipLimits on the central directory first, while replaceEntries streams an archive into a
 * new one, swapping or appending entries and using copyEntry to carry entry metadata. openDocument
 * picks a DocumentModel class by file type, formatDouble renders a double as decimal text,
 * openPropertySet sniffs a property-set header, and fetchUpdateInfo downloads and validates a
 * version record. The shared mutable state is static: lastCheckMillis, which canLogNow uses to
 * throttle getLogger's warnings, and the reflection cache that isTraceEnabled fills on first use.
 */
package app.document2;

import androidx.core.R;
import androidx.core.view.ViewCompat;

import compat.KeyEventTracker;

import app.document.DocxDocument;
import app.document.HwpDocument;
import app.document.HwpxDocument;
import app.document.LittleEndianOutputStream;
import app.document.PptxDocument;
import app.document.DocumentModel;
import formats.TextDocument;
import app.document.XlsSpreadsheet;
import app.document.XlsxDocument;
import app.pdfview.DocumentUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import numbers.DoubleParts;
import numbers.RoundingTerms;
import numbers.ScaledNumber;
import numbers.NormalizedDecimal;

import org.apache.poi.hpsf.ClassID;
import org.apache.poi.hpsf.DocumentSummaryInformation;
import org.apache.poi.hpsf.NoPropertySetStreamException;
import org.apache.poi.hpsf.PropertySet;
import org.apache.poi.hpsf.SummaryInformation;
import org.apache.poi.logging.PoiLogManager;
import org.apache.poi.poifs.filesystem.DocumentInputStream;
import org.apache.poi.util.ExceptionUtil;
import org.apache.poi.util.LittleEndianInputStream;

import update.UpdateInfo;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Trace;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import kr.dogfoot.hwplib.object.bodytext.paragraph.charshape.CharPositionShapeIdPair;
import kr.dogfoot.hwplib.object.bodytext.paragraph.text.HWPChar;
import kr.dogfoot.hwplib.object.bodytext.paragraph.text.HWPCharType;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class DocumentHelper {
    /**
     * Wall-clock time in milliseconds of the last call canLogNow allowed; it starts at zero, so
     * the first call is allowed.
     */
    public static long lastCheckMillis;
    /**
     * Cached Trace.isTagEnabled method, found by reflection; while it is null, isTraceEnabled
     * tries Trace.isEnabled first.
     */
    public static Method traceIsTagEnabled;
    /**
     * Value of Trace.TRACE_TAG_APP, read by reflection alongside traceIsTagEnabled and passed to
     * it on each call.
     */
    public static long traceTagApp;
    public static boolean traceTagInit;
    public static Method traceMethod;

    /**
     * Reads an entry capped at 104857600 bytes (100 MiB) and turns every null from readEntry into
     * an IOException naming the entry, whether the entry is missing, is a directory or declares a
     * larger size.
     */
    public static byte[] readRequiredEntry(File file, String entryName) throws IOException {
        byte[] data = readEntry(file, entryName, 104857600L);
        if (data != null) {
            return data;
        }
        throw new IOException("필수 문서 항목을 찾지 못했습니다: " + entryName);
    }

    /**
     * Returns the entry's bytes, or null when it is absent, a directory or declares a size above
     * limit. The archive as a whole must first pass checkZipLimits, so even a small entry fails if
     * the archive's totals are too big. A declared size can be -1 or wrong, so the loop also
     * counts the bytes really inflated and throws once they pass limit. The ZipFile is closed on
     * every path, and a close failure during an error is attached to that error as suppressed.
     */
    public static byte[] readEntry(File file, String name, long limit) throws IOException {
        ZipFile zip = new ZipFile(file);
        try {
            checkZipLimits(zip);
            ZipEntry entry = zip.getEntry(name);
            if (entry == null || entry.isDirectory() || entry.getSize() > limit) {
                zip.close();
                return null;
            }
            InputStream in = zip.getInputStream(entry);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[16384];
                long total = 0;
                while (true) {
                    int n = in.read(buf);
                    if (n == -1) {
                        break;
                    }
                    // The total is counted before writing, so a chunk that crosses the limit is
                    // never copied; with a limit of 100 and chunks of 64 bytes, the second chunk
                    // brings total to 128 and throws.
                    total += n;
                    if (total > limit) {
                        throw new IOException("문서 내부 항목이 안전 한도를 넘었습니다.");
                    }
                    out.write(buf, 0, n);
                }
                byte[] bytes = out.toByteArray();
                in.close();
                zip.close();
                return bytes;
            } catch (Throwable e) {
                try {
                    in.close();
                } catch (Throwable suppressed) {
                    e.addSuppressed(suppressed);
                }
                throw e;
            }
        } catch (Throwable e) {
            try {
                zip.close();
            } catch (Throwable suppressed) {
                e.addSuppressed(suppressed);
            }
            throw e;
        }
    }

    // Allows at most one warning every ten minutes.
    public static boolean canLogNow() {
        // Locking on the class makes the check and the update one step, so among callers racing in
        // the same window only one gets true.
        synchronized (DocumentHelper.class) {
            long now = System.currentTimeMillis();
            // The bound is inclusive: a call exactly 600000 ms after the last allowed one is still
            // refused, so with lastCheckMillis at 1000 the next true comes at 601001.
            if (now <= lastCheckMillis + 600000) {
                return false;
            }
            lastCheckMillis = now;
            return true;
        }
    }

    /**
     * Finds the shape id in force at startpos, which belongs to the pair with the greatest
     * position not above startpos. With positions 0, 5 and 9 and startpos 7, the pair at 5 wins.
     * Because ties use >=, a later pair at the same position overrides an earlier one. When every
     * position is above startpos, the first pair's id is returned, and an empty list throws from
     * list.get(0).
     */
    public static long findShapeIdAt(ArrayList<CharPositionShapeIdPair> list, long startpos) {
        long bestPos = -1;
        long result = list.get(0).getShapeId();
        for (CharPositionShapeIdPair p : list) {
            long pos = p.getPosition();
            if (pos <= startpos && pos >= bestPos) {
                result = p.getShapeId();
                bestPos = pos;
            }
        }
        return result;
    }

    /**
     * Renders a double as decimal text with trailing zeros dropped, switching to forms such as
     * 1.2E+25 or 1.5E-21 when plain digits would run too long. It splits the IEEE 754 bits with
     * DoubleParts, scales the significand by powers of ten in ScaledNumber until it sits in a
     * fixed binary window, rounds it to 64 bits, takes the integer part as the digits and finally
     * places the decimal point.
     */
    public static String formatDouble(double input) {
        long bits = Double.doubleToLongBits(input);
        // The sign is taken from the top bit and then cleared, so the rest of the method works on
        // the magnitude; -0.0 therefore yields -0.
        boolean isNeg = (bits & Long.MIN_VALUE) != 0;
        if (isNeg) {
            bits &= Long.MAX_VALUE;
        }
        if (0 == bits) {
            if (isNeg) {
                return "-0";
            }
            return "0";
        }
        DoubleParts parts = new DoubleParts(bits);
        int binaryExponent = parts.binaryExponent;
        if (binaryExponent < -1022) {
            // Subnormal values are written as zero.
            if (isNeg) {
                return "-0";
            }
            return "0";
        }
        // An exponent of 1024 marks infinity and NaN in IEEE 754; one exact bit pattern gets a
        // fixed string, and the rest go on with the sign cleared.
        if (binaryExponent == 1024) {
            if (Double.doubleToRawLongBits(input) == -276939487313920L) {
                return "3.484840871308E+308";
            }
            isNeg = false;
        }

        int decExp;
        // decExp is an integer estimate of the power of ten near the value, taken as zero for
        // binary exponents 46 to 49; the switch below corrects it by one where the estimate
        // misses.
        if (binaryExponent <= 49 && binaryExponent >= 46) {
            decExp = 0;
        } else {
            decExp = -((15728640 - 315653 * binaryExponent) >> 20);
        }

        ScaledNumber scaledV = new ScaledNumber();

        scaledV.significand = parts.significand;
        scaledV.binaryExponent = binaryExponent;

        if (decExp != 0) {
            scaledV.multiplyByPowerOfTen(-decExp); /*10^decExp*/
        }
        int rCmp;
        // The sum of bit length and binary exponent, less 64, tells where the scaled value lies.
        // Values at 47 and 48 are kept, 44 and 45 are scaled up by ten, 50 is scaled down by ten,
        // and 46 and 49 are compared against MIN_BASE and MAX_BASE aligned to the current bit
        // length to decide. Each tenfold step moves decExp the other way, so the value times
        // 10^decExp stays the same.
        switch ((scaledV.significand.bitLength() + scaledV.binaryExponent) - 64) {
        case 47:
        case 48:
            break;
        case 44:
        case 45:
            scaledV.multiplyByPowerOfTen(1);
            decExp--;
            break;
        case 46:
            BigInteger minLimit = ScaledNumber.MIN_BASE;
            minLimit = minLimit.shiftLeft(scaledV.significand.bitLength() - 64);
            rCmp = scaledV.significand.compareTo(minLimit);
            if (rCmp > 0) {
                break;
            }
            scaledV.multiplyByPowerOfTen(1);
            decExp--;
            break;
        case 49:
            BigInteger maxLimit = ScaledNumber.MAX_BASE;
            maxLimit = maxLimit.shiftLeft(scaledV.significand.bitLength() - 64);
            rCmp = scaledV.significand.compareTo(maxLimit);
            if (rCmp < 0) {
                break;
            }

        // Case 49 falls through to here when the significand is not below the aligned MAX_BASE.
        case 50:
            scaledV.multiplyByPowerOfTen(-1);
            decExp++;
            break;
        default:
            throw new IllegalStateException("Bad binary exp " + ((scaledV.significand.bitLength() + scaledV.binaryExponent) - 64) + ".");
        }
        // Rounds the significand back to exactly 64 bits, raising binaryExponent by the number of
        // bits dropped; fewer than 64 bits is treated as an error.
        int bLen = scaledV.significand.bitLength();
        int rShift = bLen - 64;
        if (rShift != 0) {
            if (rShift < 0) {
                throw new IllegalStateException("Not enough precision");
            }
            scaledV.binaryExponent += rShift;
            // A long excess is first cut by a multiple of 32 taken from bLen - 65, which leaves at
            // least 65 bits, so rShift is still at least one for the rounding step.
            if (rShift > 32) {
                int remainder = (bLen - 65) & 0xffffe0;
                scaledV.significand = scaledV.significand.shiftRight(remainder);
                rShift -= remainder;
                bLen -= remainder;
            }
            if (rShift < 1) {
                throw new IllegalStateException();
            }
            // Adding the term for rShift before shifting lets the dropped bits round the result;
            // if that addition carries into a new top bit, one more bit is shifted off and the
            // exponent rises to match.
            scaledV.significand = scaledV.significand.add(RoundingTerms.ROUND_UP_TERMS[rShift]);

            if (scaledV.significand.bitLength() > bLen) {
                rShift++;
                scaledV.binaryExponent++;
            }

            scaledV.significand = scaledV.significand.shiftRight(rShift);
        }

        // upper is the integer part of the 64-bit value at its binary exponent, and vStripped is a
        // masked window of its lower bits; at 8388608 or more, upper is rounded up by one.
        int valueShift = scaledV.binaryExponent - 39;
        int vStripped = (scaledV.significand.intValue() << valueShift) & 0xffff80;

        long upper = scaledV.significand.shiftRight(63 - scaledV.binaryExponent).longValue();

        StringBuilder res = new StringBuilder(21);

        if (isNeg) {
            res.append('-');
        }

        if (vStripped >= 8388608) {
            upper += 1;
        }

        NormalizedDecimal decimalVal;
        // Keeps the digit value below 10^15 by dropping one digit and raising the exponent, so
        // 1234567890123456 becomes 123456789012345 with the exponent one higher.
        if (upper < 1000000000000000L) {
            decimalVal = new NormalizedDecimal(upper, 0, decExp);
        } else {
            decimalVal = new NormalizedDecimal(upper / 10, 0, decExp + 1);
        }

        // digitExp is the power of ten of the leading digit, since digitText is later read as
        // having digitExp + 1 digits before the point.
        int digitExp = decimalVal.decimalExponent + 14;
        boolean expNotation = Math.abs(digitExp) > 98;
        long digitVal = decimalVal.digitValue;
        String digitText;
        // The last digit is rounded only past exponent 98 in either direction: adding 5 and
        // zeroing the final character turns 123456789012347 into 123456789012350, and a carry to
        // 16 characters moves the exponent up one.
        if (!expNotation) {
            digitText = Long.toString(digitVal);
        } else {
            StringBuilder rounded = new StringBuilder(24);
            rounded.append(digitVal + 5).setCharAt(rounded.length() - 1, '0');
            digitText = rounded.toString();
            if (digitText.length() == 16) {
                digitExp++;
            }
        }

        // Trims trailing zeros by moving digits back to the last non-zero character; text with no
        // non-zero digit throws, since zero was already returned at the top.
        int digits = digitText.length() - 1;

        while (digitText.charAt(digits) == '0') {
            if (--digits < 0) {
                throw new IllegalStateException("No non-zero digits found");
            }
        }

        digits++;

        // For small values, digitText 12 with digitExp -3 gives dExp 3 and 3 + 1 + 2 = 6, which
        // stays within 20 and yields 0.0012. Past 20 the E- form is used, and exponents below 10
        // print as E-0 plus one digit.
        if (digitExp < 0) {
            int dExp = -digitExp;

            int zeros = dExp - 1;

            if (dExp + 1 + digits > 20) {
                res.append(digitText.charAt(0));
                if (digits > 1) {
                    res.append('.');
                    res.append(digitText.subSequence(1, digits));
                }
                res.append("E-");
                if (dExp < 10) {
                    res.append('0');
                    res.append((char)(dExp + 48));
                } else {
                    res.append(dExp);
                }
            } else {
                res.append("0.");
                while (zeros > 0) {
                    res.append('0');
                    zeros--;
                }
                res.append(digitText.subSequence(0, digits));
            }
        } else if (digitExp > 19) {
            res.append(digitText.charAt(0));
            if (digits > 1) {
                res.append('.');
                res.append(digitText.subSequence(1, digits));
            }
            res.append("E+");
            if (digitExp < 10) {
                res.append('0');
                res.append((char)(digitExp + 48));
            } else {
                res.append(digitExp);
            }
        } else {
            // In plain form, lastDig counts the digits after the point. With digitText 12345 and
            // digitExp 2, lastDig is 2 and the text is 123.45; with 12 and digitExp 4, lastDig is
            // -3 and three zeros follow, giving 12000.
            int lastDig = (digits - digitExp) - 1;
            if (lastDig > 0) {
                res.append(digitText.subSequence(0, digitExp + 1));
                res.append('.');
                res.append(digitText.subSequence(digitExp + 1, digits));
            } else {
                res.append(digitText.subSequence(0, digits));
                lastDig = -lastDig;
                while (lastDig > 0) {
                    res.append('0');
                    lastDig--;
                }
            }
        }

        return res.toString();
    }

    /**
     * Checks only the sizes that the central directory declares. A file entry over 104857600 bytes
     * (100 MiB), or a running total over 209715200 (200 MiB), throws IOException. Entries of
     * unknown size report -1 and are skipped by the size > 0 test, which is why readEntry also
     * counts the bytes it actually reads.
     */
    public static void checkZipLimits(ZipFile file) throws IOException {
        Enumeration<? extends ZipEntry> enumeration = file.entries();
        long expanded = 0;
        while (enumeration.hasMoreElements()) {
            ZipEntry entry = enumeration.nextElement();
            if (!entry.isDirectory()) {
                long size = entry.getSize();
                if (size > 104857600) {
                    throw new IOException("문서 내부 항목이 안전 한도를 넘었습니다.");
                }
                if (size > 0) {
                    expanded += size;
                    if (expanded > 209715200) {
                        throw new IOException("압축 해제 크기가 안전 한도를 넘었습니다.");
                    }
                }
            }
        }
    }

    /**
     * Streams the archive into outputstream entry by entry. An entry whose name is a key of
     * replacements gets the new bytes, other entries keep their data, and keys never met in the
     * archive are appended at the end as new entries. The map is copied first, so only the copy is
     * drained. The same 100 MiB per entry and 200 MiB total limits as checkZipLimits apply,
     * counted on the bytes actually inflated from the source.
     */
    public static void replaceEntries(File file, HashMap<String, byte[]> replacements, OutputStream outputstream) throws IOException {
        HashMap<String, byte[]> entries = new HashMap<>(replacements);
        LittleEndianOutputStream littleEndian = new LittleEndianOutputStream(outputstream, 0);
        ZipInputStream input = new ZipInputStream(new FileInputStream(file));
        try {
            ZipOutputStream output = new ZipOutputStream(littleEndian);
            try {
                long expanded = 0;
                while (true) {
                    ZipEntry entry = input.getNextEntry();
                    if (entry == null) {
                        break;
                    }
                    if (!entry.isDirectory()) {
                        // Because of remove, only the first entry with a given name is replaced; a
                        // later duplicate keeps its original data, and a key that was matched is
                        // not appended again.
                        byte[] replacement = entries.remove(entry.getName());
                        output.putNextEntry(copyEntry(entry, replacement));
                        // A replaced entry's old data is still read so it counts toward the
                        // limits, but target is null, so those bytes are discarded.
                        OutputStream target = replacement == null ? output : null;
                        byte[] buffer = new byte[16384];
                        long size = 0;
                        while (true) {
                            int read = input.read(buffer);
                            if (read == -1) {
                                break;
                            }
                            size += read;
                            if (size > 104857600) {
                                throw new IOException("문서 내부 항목이 안전 한도를 넘었습니다.");
                            }
                            if (target != null) {
                                target.write(buffer, 0, read);
                            }
                        }
                        expanded += size;
                        if (expanded > 209715200) {
                            throw new IOException("압축 해제 크기가 안전 한도를 넘었습니다.");
                        }
                        if (replacement != null) {
                            output.write(replacement);
                        }
                        output.closeEntry();
                    } else {
                        // Directories are copied with their name and time only.
                        ZipEntry copy = new ZipEntry(entry.getName());
                        copy.setTime(entry.getTime());
                        output.putNextEntry(copy);
                        output.closeEntry();
                    }
                }
                // Leftover replacements are written in HashMap iteration order, which does not
                // follow insertion order, with default entry settings.
                for (Map.Entry<String, byte[]> remaining : entries.entrySet()) {
                    output.putNextEntry(new ZipEntry(remaining.getKey()));
                    output.write(remaining.getValue());
                    output.closeEntry();
                }
                output.close();
            } catch (Throwable e) {
                try {
                    output.close();
                } catch (Throwable suppressed) {
                    e.addSuppressed(suppressed);
                }
                throw e;
            }
            input.close();
        } catch (Throwable e) {
            try {
                input.close();
            } catch (Throwable suppressed) {
                e.addSuppressed(suppressed);
            }
            throw e;
        }
    }

    /**
     * Reads the installed version code, using getLongVersionCode from Android P on, then downloads
     * version.json from the update base with 5-second connect and read timeouts and caching turned
     * off. A status other than 200, a body over 16384 bytes, or fields that fail their patterns
     * all throw: versionName must look like 1.2.3, apkFile must match the fixed file-name pattern
     * ending in a three-part version and .apk, and sha256 must be 64 hex digits. The connection is
     * disconnected on every path.
     */
    public static UpdateInfo fetchUpdateInfo(Context context) throws PackageManager.NameNotFoundException, IOException, JSONException {
        long installedVersionCode;
        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            installedVersionCode = packageInfo.getLongVersionCode();
        } else {
            installedVersionCode = packageInfo.versionCode;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(DocumentUtils.updateBase(context) + "/munseo/version.json").openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        connection.setUseCaches(false);
        connection.setRequestProperty("Cache-Control", "no-cache");
        try {
            if (connection.getResponseCode() != 200) {
                throw new IllegalStateException("버전 정보를 가져오지 못했습니다.");
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            try {
                byte[] buffer = new byte[2048];
                while (true) {
                    int n = in.read(buffer);
                    if (n == -1) {
                        break;
                    }
                    // The check runs before writing, so the body never grows past 16384 bytes; a
                    // 16000-byte body followed by a 2048-byte read throws.
                    if (body.size() + n > 16384) {
                        throw new IllegalStateException("버전 정보가 너무 큽니다.");
                    }
                    body.write(buffer, 0, n);
                }
            } catch (Throwable e) {
                try {
                    in.close();
                } catch (Throwable suppressed) {
                    e.addSuppressed(suppressed);
                }
                throw e;
            }
            in.close();
            JSONObject json = new JSONObject(body.toString(StandardCharsets.UTF_8.name()));
            long remoteVersionCode = json.getLong("versionCode");
            String versionName = json.getString("versionName");
            String apkFile = json.getString("apkFile");
            String sha256 = json.getString("sha256");
            if (remoteVersionCode < 1 || !versionName.matches("[0-9]+\\.[0-9]+\\.[0-9]+")
                    || apkFile == null || !apkFile.matches("munseo-workshop-mobile-v[0-9]+\\.[0-9]+\\.[0-9]+\\.apk")
                    || sha256 == null || !sha256.matches("[a-fA-F0-9]{64}")) {
                throw new IllegalStateException("버전 정보 형식이 올바르지 않습니다.");
            }
            // Both version codes go to UpdateInfo, and notes falls back to a fixed message when it
            // is absent.
            return new UpdateInfo(installedVersionCode, remoteVersionCode, versionName, apkFile, sha256, json.optString("notes", "개선 사항과 오류 수정을 포함합니다."));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Copies name, time, comment and extra data into a fresh entry. A non-stored copy has no
     * method set, so ZipOutputStream's default method applies and the stream fills in sizes and
     * CRC as it compresses. A stored copy takes size and CRC from the replacement bytes when they
     * are given, and from the source entry otherwise.
     */
    public static ZipEntry copyEntry(ZipEntry entry, byte[] replacement) {
        ZipEntry copy = new ZipEntry(entry.getName());
        copy.setTime(entry.getTime());
        copy.setComment(entry.getComment());
        copy.setExtra(entry.getExtra());
        // Stored entries need their size and CRC before the data is written.
        if (entry.getMethod() == ZipEntry.STORED) {
            copy.setMethod(ZipEntry.STORED);
            if (replacement == null) {
                copy.setSize(entry.getSize());
                copy.setCompressedSize(entry.getSize());
                copy.setCrc(entry.getCrc());
                return copy;
            }
            CRC32 crc = new CRC32();
            crc.update(replacement);
            copy.setSize(replacement.length);
            copy.setCompressedSize(replacement.length);
            copy.setCrc(crc.getValue());
        }
        return copy;
    }

    /**
     * Peeks at the header to choose the property-set class, then rewinds so the chosen constructor
     * reads the stream from its start. mark(45) covers the 44 bytes read at most: 2 for byte
     * order, 2 for format, 4 skipped, 16 for the class id, 4 for the section count and 16 for the
     * first section's format id.
     */
    public static PropertySet openPropertySet(DocumentInputStream dataset) throws IOException, NoPropertySetStreamException {
        dataset.mark(45);
        LittleEndianInputStream reader = new LittleEndianInputStream(dataset);
        int byteOrder = reader.readUShort();
        int format = reader.readUShort();
        reader.readUInt();
        byte[] buffer = new byte[16];
        reader.readFully(buffer, 0, 16);
        // A count above Integer.MAX_VALUE turns negative in the cast and is refused together with
        // the other header checks.
        int secCount = (int) reader.readUInt();
        if (byteOrder != 65534 || format != 0 || secCount < 0) {
            throw new NoPropertySetStreamException("ByteOrder: " + byteOrder + ", format: " + format + ", sectionCount: " + secCount);
        }
        if (secCount > 0) {
            reader.readFully(buffer, 0, 16);
        }
        dataset.reset();
        // With no sections the buffer still holds the class id, but formatId is then never
        // matched, so a plain PropertySet is built.
        ClassID formatId = new ClassID(buffer, 0);
        if (secCount > 0 && formatId.equals(SummaryInformation.FORMAT_ID)) {
            return new SummaryInformation(dataset);
        }
        // DocumentSummaryInformation.FORMAT_ID is an array, so any of its ids selects that class.
        if (secCount > 0 && Arrays.asList(DocumentSummaryInformation.FORMAT_ID).contains(formatId)) {
            return new DocumentSummaryInformation(dataset);
        }
        return new PropertySet(dataset);
    }

    /**
     * From Android P on, this returns false at once. On older versions, the KeyEventTracker stored
     * under a tag on root remembers the last event by weak reference, so a second dispatch of the
     * same event object returns false. Otherwise it looks up the receiver view recorded for the
     * key code, and on key up it removes that record, so the up event is the last one routed
     * there.
     */
    public static boolean dispatchUnhandledKeyEvent(View root, KeyEvent event) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            KeyEventTracker tracker = (KeyEventTracker) root.getTag(R.id.tag_unhandled_key_event_manager);
            Reference<View> receiver = null;
            if (tracker == null) {
                tracker = new KeyEventTracker();
                tracker.watchedViews = null;
                tracker.receivers = null;
                tracker.lastEvent = null;
                root.setTag(R.id.tag_unhandled_key_event_manager, tracker);
            }
            Reference<KeyEvent> lastEvent = tracker.lastEvent;
            if (lastEvent == null || lastEvent.get() != event) {
                tracker.lastEvent = new WeakReference<>(event);
                if (tracker.receivers == null) {
                    tracker.receivers = new SparseArray<>();
                }
                SparseArray<WeakReference<View>> receivers = tracker.receivers;
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    int idx = receivers.indexOfKey(event.getKeyCode());
                    if (idx >= 0) {
                        receiver = receivers.valueAt(idx);
                        receivers.removeAt(idx);
                    }
                }
                if (receiver == null) {
                    receiver = receivers.get(event.getKeyCode());
                }
                if (receiver != null) {
                    View target = receiver.get();
                    // Once a receiver reference is found, the method returns true even when its
                    // view is gone or detached, or when no listener handles the event.
                    if (target != null && target.isAttachedToWindow()) {
                        ArrayList<?> listeners = (ArrayList<?>) target.getTag(R.id.tag_unhandled_key_listeners);
                        if (listeners != null) {
                            int i = listeners.size() - 1;
                            // The listeners are asked from the last added until one handles it.
                            while (i >= 0 && !((ViewCompat.OnUnhandledKeyEventListenerCompat) listeners.get(i))
                                    .onUnhandledKeyEvent(target, event)) {
                                i--;
                            }
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The fixed-arity overloads pad the unused key and value slots with null, and the nine-pair
     * form stops at the first null key.
     */
    public static Map<String, Supplier<?>> mapOf(String key1, Supplier<?> value1, String key2, Supplier<?> value2) {
        return mapOf(key1, value1, key2, value2, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
    }

    public static Map<String, Supplier<?>> mapOf(String key1, Supplier<?> value1, String key2, Supplier<?> value2, String key3, Supplier<?> value3) {
        return mapOf(key1, value1, key2, value2, key3, value3, null, null, null, null, null, null, null, null, null, null, null, null);
    }

    public static Map<String, Supplier<?>> mapOf(String key1, Supplier<?> value1, String key2, Supplier<?> value2, String key3, Supplier<?> value3, String key4, Supplier<?> value4) {
        return mapOf(key1, value1, key2, value2, key3, value3, key4, value4, null, null, null, null, null, null, null, null, null, null);
    }

    public static Map<String, Supplier<?>> mapOf(String key1, Supplier<?> value1, String key2, Supplier<?> value2, String key3, Supplier<?> value3, String key4, Supplier<?> value4, String key5, Supplier<?> value5) {
        return mapOf(key1, value1, key2, value2, key3, value3, key4, value4, key5, value5, null, null, null, null, null, null, null, null);
    }

    public static Map<String, Supplier<?>> mapOf(String key1, Supplier<?> value1, String key2, Supplier<?> value2, String key3, Supplier<?> value3, String key4, Supplier<?> value4, String key5, Supplier<?> value5, String key6, Supplier<?> value6) {
        return mapOf(key1, value1, key2, value2, key3, value3, key4, value4, key5, value5, key6, value6, null, null, null, null, null, null);
    }

    public static Map<String, Supplier<?>> mapOf(String key1, Supplier<?> value1, String key2, Supplier<?> value2, String key3, Supplier<?> value3, String key4, Supplier<?> value4, String key5, Supplier<?> value5, String key6, Supplier<?> value6, String key7, Supplier<?> value7) {
        return mapOf(key1, value1, key2, value2, key3, value3, key4, value4, key5, value5, key6, value6, key7, value7, null, null, null, null);
    }

    // A "base" key merges the map supplied for it instead of adding a single entry.
    @SuppressWarnings("unchecked")
    public static Map<String, Supplier<?>> mapOf(String key1, Supplier<?> value1, String key2, Supplier<?> value2, String key3, Supplier<?> value3, String key4, Supplier<?> value4, String key5, Supplier<?> value5, String key6, Supplier<?> value6, String key7, Supplier<?> value7, String key8, Supplier<?> value8, String key9, Supplier<?> value9) {
        // Insertion order is kept, so keys come back in call order; a repeated key takes the later
        // value but keeps its first position. Keys after the first null are ignored, so mapOf("a",
        // s1, null, null, "b", s2) yields only a. A base supplier is called right away and must
        // return a Map, whose entries are placed at that point and can be overridden by later
        // keys. The result cannot be modified.
        Map<String, Supplier<?>> map = new LinkedHashMap<>();
        String[] keys = {key1, key2, key3, key4, key5, key6, key7, key8, key9};
        Supplier<?>[] values = new Supplier<?>[9];
        values[0] = value1;
        values[1] = value2;
        values[2] = value3;
        values[3] = value4;
        values[4] = value5;
        values[5] = value6;
        values[6] = value7;
        values[7] = value8;
        values[8] = value9;

        for (int i = 0; i < 9 && keys[i] != null; i++) {
            if ("base".equals(keys[i])) {
                map.putAll((Map<String, Supplier<?>>) values[i].get());
            } else {
                map.put(keys[i], values[i]);
            }
        }
        return Collections.unmodifiableMap(map);
    }

    /**
     * Any Throwable or a null result falls back to PoiLogManager's logger, which is POI's no-op
     * logger when Log4J cannot load. Errors are never rethrown, even those ExceptionUtil.isFatal
     * flags; such errors are just not printed.
     * Messages share the canLogNow gate.
     */
    public static Logger getLogger(Class<?> type) {
        Logger logger;
        // The fallback is built before the attempt, so the catch path and the null path return the
        // same logger.
        Logger defaultLog = PoiLogManager.getLogger(type);
        try {
            logger = LogManager.getLogger(type);
        } catch (Throwable t) {
            if (!ExceptionUtil.isFatal(t) && canLogNow()) {
                System.err.println("[PoiLogManager] Issue loading Log4J. Falling back to No-Op logger.");
                t.printStackTrace();
            }
            logger = defaultLog;
        }
        if (logger == null) {
            if (!canLogNow()) {
                return defaultLog;
            }
            System.err.println("[PoiLogManager] Log4J returned null logger. Falling back to No-Op logger.");
            return defaultLog;
        }
        return logger;
    }

    /**
     * Prefers Trace.isEnabled. Where that method or class is missing, the error is caught and the
     * app trace tag is checked through reflection, which every later call also uses once the cache
     * is set. Other reflection failures are logged and report false, while an exception thrown
     * inside isTagEnabled is rethrown, unwrapped when it is a RuntimeException.
     */
    public static boolean isTraceEnabled() {
        try {
            if (traceIsTagEnabled == null) {
                return Trace.isEnabled();
            }
        } catch (NoSuchMethodError | NoClassDefFoundError ignored) {
            // Falls back to reflection below.
        }
        try {
            if (traceIsTagEnabled == null) {
                // Both lookups are cached together, so after one success they are not repeated.
                traceTagApp = Trace.class.getField("TRACE_TAG_APP").getLong(null);
                traceIsTagEnabled = Trace.class.getMethod("isTagEnabled", long.class);
            }
            return (Boolean) traceIsTagEnabled.invoke(null, traceTagApp);
        } catch (Exception e) {
            if (e instanceof InvocationTargetException) {
                Throwable cause = e.getCause();
                if (!(cause instanceof RuntimeException)) {
                    throw new RuntimeException(cause);
                }
                throw ((RuntimeException) cause);
            }
            Log.v("Trace", "Unable to call isTagEnabled via reflection", e);
            return false;
        }
    }

    /**
     * Lists the file entries whose names start with prefix and end in .xml, after checkZipLimits
     * has passed for the whole archive. The sort is plain string order, so slide10.xml comes
     * before slide2.xml.
     */
    public static ArrayList<String> listXmlEntries(File file, String prefix) throws IOException {
        ArrayList<String> names = new ArrayList<>();
        ZipFile zip = new ZipFile(file);
        try {
            checkZipLimits(zip);
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();
                if (!entry.isDirectory() && name.startsWith(prefix) && name.endsWith(".xml")) {
                    names.add(name);
                }
            }
            zip.close();
            names.sort(Comparator.naturalOrder());
            return names;
        } catch (Throwable e) {
            try {
                zip.close();
            } catch (Throwable suppressed) {
                e.addSuppressed(suppressed);
            }
            throw e;
        }
    }

    /**
     * Positions up to editStart stay as they are. Positions at or after removedEnd shift by added -
     * (removedEnd - editStart), and positions in between are clamped to at most added past editStart.
     * With editStart 10, removedEnd 15 and added 3: 8 maps to 8, 12 to 12, 14 to 13, and 20 to 18.
     */
    public static long adjustPosition(long pos, long editStart, long removedEnd, int added) {
        if (pos <= editStart) {
            return pos;
        }
        if (pos >= removedEnd) {
            return (pos + added) - (removedEnd - editStart);
        }
        return editStart + Math.min(pos - editStart, added);
    }

    /**
     * True only for characters of type Normal whose code is not 13; characters of any other type
     * are excluded.
     */
    public static boolean isNormalChar(HWPChar hwpChar) {
        return hwpChar.getType() == HWPCharType.Normal && hwpChar.getCode() != 13;
    }

    /**
     * Chooses the model class by an exact, case-sensitive match on type, so HWP in capitals falls
     * through to the unsupported-format error. doc and ppt get their own message asking for a
     * newer format, and a null type throws NullPointerException at the first equals call.
     */
    public static DocumentModel openDocument(File file, String fileName, String type) throws Exception {
        if (type.equals("txt") || type.equals("csv") || type.equals("md") || type.equals("tsv"))
            return new TextDocument(file, fileName, type);
        else if (type.equals("hwp")) return new HwpDocument(file, fileName);
        else if (type.equals("hwpx")) return new HwpxDocument(file, fileName);
        else if (type.equals("docx")) return new DocxDocument(file, fileName);
        else if (type.equals("xls")) return new XlsSpreadsheet(file, fileName);
        else if (type.equals("xlsx") || type.equals("xlsm"))
            return new XlsxDocument(file, fileName);
        else if (type.equals("pptx")) return new PptxDocument(file, fileName);
        else if (type.equals("doc") || type.equals("ppt"))
            throw new IllegalArgumentException("오래된 ." + type + " 형식은 아직 지원하지 않습니다. DOCX, XLSX 또는 PPTX로 저장한 뒤 열어 주세요.");
        else throw new IllegalArgumentException("지원하지 않는 문서 형식입니다: ".concat(type));
    }

    /**
     * The abstract members below form the instance contract; this class gives neither
     * implementations nor a call order for them, so each subclass defines their meaning.
     */
    public abstract int getBlockCount();
    public abstract int getOffset(int block);

    public abstract int getSize();
    public abstract int readValue() throws IOException;
    public abstract void readFromBuffer(ByteBuffer buf);
    public abstract void setRange(int from, int to);
    public abstract ByteBuffer read(int block) throws IOException;
    public abstract ByteBuffer getBuffer(int block);

    public abstract boolean locate(int from, int to, long[] lows, long[] highs, long value);
    public abstract boolean computeRange(int a, int b, int c, long[] wh, long[] out);

    public void release() {
        // Empty unless overridden by subclass.
    }
}
