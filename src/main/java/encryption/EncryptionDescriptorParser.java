/*
 * Holds one of three unrelated data sets in a generic object whose fields items, entries and keys
 * change meaning with the constructor used. With an hwplib document, it indexes paragraphs by
 * location, including those in table cells and footnotes. With a spreadsheet record stream, it
 * splits the row and cell records into plain records, shared values and merged-cell records. With
 * an int, it builds either a lock-guarded cache or an empty list that parseDescriptor fills from
 * an encryption XML descriptor. Static helpers read DOM attributes, hex-encode a SHA-256 of text
 * and hash an OLE directory tree in a fixed order.
 */
package encryption;

import app.document.FootnoteLocation;
import app.document.ParagraphLocation;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import kr.dogfoot.hwplib.object.HWPFile;
import kr.dogfoot.hwplib.object.bodytext.Section;
import kr.dogfoot.hwplib.object.bodytext.control.ControlFootnote;
import kr.dogfoot.hwplib.object.bodytext.control.ControlTable;
import kr.dogfoot.hwplib.object.bodytext.control.table.Cell;
import kr.dogfoot.hwplib.object.bodytext.control.table.Row;
import kr.dogfoot.hwplib.object.bodytext.paragraph.Paragraph;

import org.apache.logging.log4j.message.MessageFactory;
import org.apache.logging.log4j.message.ParameterizedMessageFactory;
import org.apache.logging.log4j.spi.ExtendedLogger;

import org.apache.poi.EncryptedDocumentException;
import org.apache.poi.hssf.model.RecordStream;
import org.apache.poi.hssf.record.ArrayRecord;
import org.apache.poi.hssf.record.CellValueRecordInterface;
import org.apache.poi.hssf.record.FormulaRecord;
import org.apache.poi.hssf.record.MergeCellsRecord;
import org.apache.poi.hssf.record.Record;
import org.apache.poi.hssf.record.SharedFormulaRecord;
import org.apache.poi.hssf.record.TableRecord;
import org.apache.poi.hssf.record.aggregates.PageSettingsBlock;
import org.apache.poi.hssf.record.aggregates.SharedValueManager;
import org.apache.poi.poifs.crypt.ChainingMode;
import org.apache.poi.poifs.crypt.CipherAlgorithm;
import org.apache.poi.poifs.crypt.HashAlgorithm;
import org.apache.poi.poifs.filesystem.DirectoryEntry;
import org.apache.poi.poifs.filesystem.DocumentEntry;
import org.apache.poi.poifs.filesystem.DocumentInputStream;
import org.apache.poi.poifs.filesystem.Entry;
import org.apache.poi.ss.util.CellReference;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * One class whose three fields hold different things depending on the constructor used. Each
 * method casts the fields to the types its matching constructor stored, so it only works on an
 * instance built that way.
 * K is the type keys holds for the constructor used.
 */
public final class EncryptionDescriptorParser<K> {
    /**
     * Set once by each constructor: with an HWPFile, an IdentityHashMap from Paragraph to
     * ParagraphLocation; with int type 3, the write lock paired with keys; with another int, an
     * ArrayList that parseDescriptor appends KeyEncryptor objects to; with a RecordStream, the
     * non-shared records in read order.
     */
    public final Object items;
    /**
     * With an HWPFile, an IdentityHashMap from footnote Paragraph to FootnoteLocation; with type
     * 3, the HashMap read by getFromCache; with a RecordStream, the SharedValueManager; after
     * parseDescriptor, the EncryptionHeader.
     */
    public Object entries;
    /**
     * With type 3, the read lock; with a RecordStream, the MergeCellsRecord array; after
     * parseDescriptor, the DataIntegrity; with an HWPFile, an empty LinkedHashMap.
     */
    public K keys;

    /**
     * Walks each section and its top-level paragraphs in order, starting each at depth 0 with an
     * empty path; for example, the third paragraph of the second section gets the location (1, 2,
     * []).
     */
    public EncryptionDescriptorParser(HWPFile hwpFile) {
        this.entries = new IdentityHashMap();
        this.keys = (K) new LinkedHashMap();
        this.items = new IdentityHashMap();
        List<Section> sectionList = hwpFile.getBodyText().getSectionList();
        int sectionIndex = 0;
        for (Section section : sectionList) {
            Paragraph[] paragraphs = section.getParagraphs();
            int paragraphIndex = 0;
            for (Paragraph paragraph : paragraphs) {
                indexParagraph(paragraph, new ParagraphLocation(sectionIndex, paragraphIndex, Collections.emptyList()), 0);
                paragraphIndex++;
            }
            sectionIndex++;
        }
    }

    /**
     * Records the paragraph under key, then recurses into each table control's cell paragraphs
     * with a longer path and one more depth, and lists footnote paragraphs in entries. Beyond
     * depth 12 nothing is recorded, which bounds recursion through nested tables. Both maps
     * compare Paragraph objects by reference, so two equal but distinct paragraphs each get their
     * own entry.
     */
    public void indexParagraph(Paragraph paragraph, ParagraphLocation key, int depth) {
        if (depth > 12) {
            return;
        }
        ((IdentityHashMap) this.items).put(paragraph, key);
        if (paragraph.getControlList() != null) {
            for (int ci = 0; ci < paragraph.getControlList().size(); ci++) {
                if (paragraph.getControlList().get(ci) instanceof ControlTable) {
                    ControlTable controlTable = (ControlTable) paragraph.getControlList().get(ci);
                    // rowIdx is declared once per table and advances once per cell, not once per
                    // row, so in a table with 3 cells per row the first cell of the second row
                    // gets 3; parIdx restarts at 0 in each cell.
                    int rowIdx = 0;
                    for (Row row : controlTable.getRowList()) {
                        for (Cell cell : row.getCellList()) {
                            Paragraph[] paragraphs = cell.getParagraphList().getParagraphs();
                            int parIdx = 0;
                            for (Paragraph par : paragraphs) {
                                // Each step down a table adds {control index, rowIdx, parIdx} to
                                // the parent path. sectionIndex and paragraphIndex of the key stay
                                // the top-level section and paragraph indices.
                                List path = new ArrayList(key.path);
                                path.add(new int[] { ci, rowIdx, parIdx });
                                parIdx++;
                                // The copy refuses null elements and is then wrapped unmodifiable,
                                // so a stored location's path cannot change later.
                                List copy = new ArrayList(path.size());
                                for (Object element : path) {
                                    Objects.requireNonNull(element);
                                    copy.add(element);
                                }

                                indexParagraph(par, new ParagraphLocation(key.sectionIndex, key.paragraphIndex, Collections.unmodifiableList(copy)), depth + 1);
                            }
                            rowIdx++;
                        }
                    }
                } else if (key.path.size() == 1 && (paragraph.getControlList().get(ci) instanceof ControlFootnote)) {
                    ControlFootnote controlFootnote = (ControlFootnote) paragraph.getControlList().get(ci);
                    int notePar = 0;
                    for (Paragraph par : controlFootnote.getParagraphList().getParagraphs()) {
                        // Footnote paragraphs go into entries, not items, keyed by the owning
                        // paragraph location plus control and paragraph index.
                        FootnoteLocation footnote = new FootnoteLocation(key, ci, notePar);
                        ((IdentityHashMap) this.entries).put(par, footnote);
                        notePar++;
                    }
                }
            }
        }
    }

    /**
     * Needs the type 3 instance: keys is the read lock and entries maps a string to a per-format
     * map. A null format means ParameterizedMessageFactory.INSTANCE. Returns null when nothing is
     * stored for the key.
     */
    public ExtendedLogger getFromCache(String key, MessageFactory format) {
        ((Lock)this.keys).lock();
        try {
            // The map lookup and the null-format default both run while the read lock is held;
            // because items holds the write lock of the same ReentrantReadWriteLock, a writer
            // using it waits until this read finishes.
            Map map = (Map) ((HashMap)this.entries).get(key);
            MessageFactory resolvedFormat = (format == null) ? ParameterizedMessageFactory.INSTANCE : format;
            return (map == null) ? null : (ExtendedLogger) map.get(resolvedFormat);
        } finally {
            ((Lock)this.keys).unlock();
        }
    }

    /**
     * Type 3 builds the lock-guarded cache; any other value only creates the list that
     * parseDescriptor fills, and leaves entries and keys null until then.
     */
    public EncryptionDescriptorParser(int type) {
        switch (type) {
            default:
                this.items = new ArrayList();
                break;
            case 3:
                this.entries = new HashMap();
                // Both locks come from one ReentrantReadWriteLock, so readers through keys can
                // share access but are excluded while items is held.
                ReentrantReadWriteLock reentrantReadWriteLock = new ReentrantReadWriteLock();
                this.keys = (K) reentrantReadWriteLock.readLock();
                this.items = reentrantReadWriteLock.writeLock();
                break;
        }
    }

    /**
     * Consumes records up to, but not including, the first record that ends the row block, and
     * sorts each one into a bucket by sid; because peekNextSid does not consume, the stream is
     * left at that end record for the caller. If the end-of-file sid comes first, or the stream
     * runs out, it throws instead.
     */
    public EncryptionDescriptorParser(RecordStream recordStream) {
        List plainRecords = new ArrayList();
        List sharedFormulaRecords = new ArrayList();
        List firstCellReferences = new ArrayList();
        List arrayRecords = new ArrayList();
        List tableRecords = new ArrayList();
        List mergedCellsRecords = new ArrayList();
        Record previousRecord = null;
        while (true) {
            int nextSid = recordStream.peekNextSid();
            if (nextSid == 10) {
                throw new IllegalArgumentException("Found EOFRecord before WindowTwoRecord was encountered");
            }
            // the listed record ids, like those the record order marks, end the row block
            if (nextSid == 61 || nextSid == 93 || nextSid == 125 || nextSid == 128 || nextSid == 176 || nextSid == 434
                    || nextSid == 438 || nextSid == 574 || nextSid == 236 || nextSid == 237
                    || PageSettingsBlock.isComponentRecord(nextSid)) {
                break;
            }
            if (!recordStream.hasNext()) {
                throw new IllegalStateException("Failed to find end of row/cell records");
            }
            Record record = recordStream.getNext();
            short sid = record.getSid();
            List destination;
            if (sid == 229) {
                destination = mergedCellsRecords;
            } else if (sid == 545) {
                destination = arrayRecords;
            } else if (sid == 566) {
                destination = tableRecords;
            } else if (sid == 1212) {
                // A shared-formula record must come straight after a FormulaRecord, and that
                // formula's row and column become the first cell of the shared range, so
                // sharedFormulaRecords and firstCellReferences always grow together and stay
                // index-aligned.
                if (!(previousRecord instanceof FormulaRecord)) {
                    throw new IllegalStateException("Shared formula record should follow a FormulaRecord, but had "
                            + previousRecord);
                }
                CellValueRecordInterface formulaRecord = (FormulaRecord) previousRecord;
                // getColumn is masked with 0xffff so that a column stored as a negative short
                // reads as unsigned; for example, -32768 becomes 32768.
                firstCellReferences.add(new CellReference(null, formulaRecord.getRow(), formulaRecord.getColumn() & 0xffff, false, false));
                destination = sharedFormulaRecords;
            } else {
                destination = plainRecords;
            }
            destination.add(record);
            previousRecord = record;
        }
        int sharedFormulaCount = sharedFormulaRecords.size();
        SharedFormulaRecord[] sharedFormulas = new SharedFormulaRecord[sharedFormulaCount];
        int firstCellCount = firstCellReferences.size();
        CellReference[] firstCells = new CellReference[firstCellCount];
        int arrayCount = arrayRecords.size();
        ArrayRecord[] arrays = new ArrayRecord[arrayCount];
        int tableCount = tableRecords.size();
        TableRecord[] tables = new TableRecord[tableCount];
        sharedFormulaRecords.toArray(sharedFormulas);
        firstCellReferences.toArray(firstCells);
        arrayRecords.toArray(arrays);
        tableRecords.toArray(tables);
        this.items = plainRecords;
        // Because the shared-formula and first-cell counts always match, a total under 1 means all
        // four lists are empty, and the manager is then built from fresh empty arrays.
        this.entries = sharedFormulaCount + firstCellCount + arrayCount + tableCount < 1
                ? SharedValueManager.create(new SharedFormulaRecord[0], new CellReference[0], new ArrayRecord[0], new TableRecord[0])
                : SharedValueManager.create(sharedFormulas, firstCells, arrays, tables);
        MergeCellsRecord[] mergedCells = new MergeCellsRecord[mergedCellsRecords.size()];
        // The array is stored before toArray fills it; since it is sized exactly to the list,
        // toArray writes into this same array, so keys ends up holding every merged-cell record.
        this.keys = (K) mergedCells;
        mergedCellsRecords.toArray(mergedCells);
    }

    /**
     * Needs an instance from the int constructor with a type other than 3, because each key
     * encryptor is appended to items cast to ArrayList. The root must be an element named
     * encryption in the encryption namespace; getLocalName is null for elements not built
     * namespace-aware, so such documents fail this check. Steps run in order and throw
     * EncryptedDocumentException when a section is missing, so entries, keys and items can be left
     * partly updated when parsing stops.
     */
    public void parseDescriptor(Document doc) {
        Element elem = doc.getDocumentElement();

        if (!ENC_NAMESPACE.equals(elem.getNamespaceURI()) || !"encryption".equals(elem.getLocalName())) {
            throw new EncryptedDocumentException("Unable to parse encryption descriptor");
        }

        EncryptionHeader header = new EncryptionHeader();
        Element keyDataElem = findElementByTagName(elem, "keyData");
        if (keyDataElem == null) {
            throw new EncryptedDocumentException("Unable to parse encryption descriptor");
        }

        header.saltSize = getIntegerAttribute(keyDataElem, "saltSize");
        header.blockSize = getIntegerAttribute(keyDataElem, "blockSize");
        Integer keyBits = getIntegerAttribute(keyDataElem, "keyBits");
        header.keyBits = keyBits;
        header.hashSize = getIntegerAttribute(keyDataElem, "hashSize");

        String cipherAlgStr = keyDataElem.getAttribute("cipherAlgorithm");
        header.cipherAlgorithm = CipherAlgorithm.fromXmlId(cipherAlgStr, (keyBits == null) ? -1 : keyBits.intValue());

        String chainingStr = keyDataElem.getAttribute("cipherChaining");
        ChainingMode chaining = null;
        // The chaining mode is matched by exact, case-sensitive comparison with each ChainingMode
        // xmlId, and no match leaves it null.
        for (ChainingMode chainingInstance : ChainingMode.values()) {
            String chainingType = chainingInstance.xmlId;
            if (chainingType != null && chainingType.equals(chainingStr)) {
                chaining = chainingInstance;
                break;
            }
        }
        header.cipherChaining = chaining;

        String hashAlgStr = keyDataElem.getAttribute("hashAlgorithm");
        header.hashAlgorithm = HashAlgorithm.fromEcmaId(hashAlgStr);

        // A chaining value that matches no ChainingMode xmlId ends parsing here.
        if (header.cipherChaining == null) {
            throw new EncryptedDocumentException("Cipher algorithm, chaining mode or hash algorithm was null");
        }

        header.saltValue = decodeBase64Attribute(keyDataElem, "saltValue");

        // The header is stored only after the chaining check passes, so a failed check leaves
        // entries unchanged.
        this.entries = header;

        DataIntegrity dataIntegrity = new DataIntegrity();
        Element integrityElem = findElementByTagName(elem, "dataIntegrity");
        if (integrityElem == null) {
            throw new EncryptedDocumentException("Unable to parse encryption descriptor");
        }

        dataIntegrity.encryptedHmacKey = decodeBase64Attribute(integrityElem, "encryptedHmacKey");
        dataIntegrity.encryptedHmacValue = decodeBase64Attribute(integrityElem, "encryptedHmacValue");

        // keys now holds the data-integrity values in place of whatever the constructor stored.
        this.keys = (K) dataIntegrity;

        Element keyEncryptorsElem = findElementByTagName(elem, "keyEncryptors");
        if (keyEncryptorsElem == null) {
            throw new EncryptedDocumentException("Unable to parse encryption descriptor");
        }

        // Both getElementsByTagNameNS calls search all descendants, so keyEncryptor and
        // encryptedKey elements are found at any depth below their parent; encryptedKey is matched
        // in any namespace and then sorted by its namespace URI.
        NodeList encryptorNodes = keyEncryptorsElem.getElementsByTagNameNS(ENC_NAMESPACE, "keyEncryptor");
        for (int encryptorIndex = 0; encryptorIndex < encryptorNodes.getLength(); encryptorIndex++) {
            ArrayList keyEncryptorList = (ArrayList) this.items;
            Element encryptorElem = (Element) encryptorNodes.item(encryptorIndex);
            // One KeyEncryptor is added per keyEncryptor element even when it holds no password
            // key, in which case passwordKey stays null; if several password encryptedKeys appear,
            // the last one read is kept.
            KeyEncryptor keyEncryptor = new KeyEncryptor();

            if (encryptorElem == null) {
                throw new EncryptedDocumentException("Unable to parse encryption descriptor");
            }

            NodeList encryptedKeys = encryptorElem.getElementsByTagNameNS("*", "encryptedKey");
            for (int keyIndex = 0; keyIndex < encryptedKeys.getLength(); keyIndex++) {
                Element encryptedKeyElem = (Element) encryptedKeys.item(keyIndex);
                String namespaceUri = encryptedKeyElem.getNamespaceURI();

                // Password keys repeat the header fields and add a spin count plus the encrypted
                // verifier and key values; the same -1 keyBits default and exact chaining match
                // apply, but an unmatched chaining mode here leaves cipherChaining null without
                // throwing.
                if (PASSWORD_KEY_NAMESPACE.equals(namespaceUri)) {
                    PasswordKeyEncryptor passwordKey = new PasswordKeyEncryptor();
                    passwordKey.saltSize = getIntegerAttribute(encryptedKeyElem, "saltSize");
                    passwordKey.blockSize = getIntegerAttribute(encryptedKeyElem, "blockSize");
                    Integer kBits = getIntegerAttribute(encryptedKeyElem, "keyBits");
                    passwordKey.keyBits = kBits;
                    passwordKey.hashSize = getIntegerAttribute(encryptedKeyElem, "hashSize");

                    String pCipherAlg = encryptedKeyElem.getAttribute("cipherAlgorithm");
                    passwordKey.cipherAlgorithm = CipherAlgorithm.fromXmlId(pCipherAlg, (kBits == null) ? -1 : kBits.intValue());

                    String pChaining = encryptedKeyElem.getAttribute("cipherChaining");
                    ChainingMode pChainingMode = null;
                    for (ChainingMode mode : ChainingMode.values()) {
                        String cType = mode.xmlId;
                        if (cType != null && cType.equals(pChaining)) {
                            pChainingMode = mode;
                            break;
                        }
                    }
                    passwordKey.cipherChaining = pChainingMode;

                    String pHashAlg = encryptedKeyElem.getAttribute("hashAlgorithm");
                    passwordKey.hashAlgorithm = HashAlgorithm.fromEcmaId(pHashAlg);

                    passwordKey.saltValue = decodeBase64Attribute(encryptedKeyElem, "saltValue");
                    passwordKey.spinCount = getIntegerAttribute(encryptedKeyElem, "spinCount");
                    passwordKey.encryptedVerifierHashInput = decodeBase64Attribute(encryptedKeyElem, "encryptedVerifierHashInput");
                    passwordKey.encryptedVerifierHashValue = decodeBase64Attribute(encryptedKeyElem, "encryptedVerifierHashValue");
                    passwordKey.encryptedKeyValue = decodeBase64Attribute(encryptedKeyElem, "encryptedKeyValue");

                    keyEncryptor.passwordKey = passwordKey;

                } else if (CERT_KEY_NAMESPACE.equals(namespaceUri)) {
                    decodeBase64Attribute(encryptedKeyElem, "encryptedKeyValue");
                    decodeBase64Attribute(encryptedKeyElem, "X509Certificate");
                    decodeBase64Attribute(encryptedKeyElem, "certVerifier");
                }
            }
            keyEncryptorList.add(keyEncryptor);
        }
    }

    /**
     * Returns the first descendant, in document order and at any depth, that has this local name
     * in the encryption namespace, or null when none exists.
     */
    public static Element findElementByTagName(Element parent, String tagName) {
        NodeList nodes = parent.getElementsByTagNameNS(ENC_NAMESPACE, tagName);
        if (nodes.getLength() > 0) {
            return (Element) nodes.item(0);
        }
        return null;
    }

    /**
     * Element.getAttribute returns an empty string for an absent attribute, so absent and empty
     * both give null; otherwise Integer.valueOf parses base 10 and throws NumberFormatException on
     * bad text, so "128" gives 128.
     */
    public static Integer getIntegerAttribute(Element elem, String attrName) {
        String val = elem.getAttribute(attrName);
        if (val.isEmpty()) {
            return null;
        }
        return Integer.valueOf(val);
    }

    /**
     * Absent or empty attributes give null; otherwise the basic Base64 decoder is used, which
     * throws IllegalArgumentException on characters outside the standard alphabet, line breaks
     * included.
     */
    public static byte[] decodeBase64Attribute(Element elem, String attrName) {
        String val = elem.getAttribute(attrName);
        if (val.isEmpty()) {
            return null;
        }
        return Base64.getDecoder().decode(val);
    }

    /**
     * Hashes the UTF-8 bytes of text and writes each of the 32 digest bytes as two lowercase hex
     * digits, giving 64 characters; for example, a byte of 10 becomes "0a". Locale.ROOT keeps the
     * output independent of the default locale.
     */
    public static String sha256Hex(String text) {
        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance("SHA-256");
            byte[] digest =
                    messageDigest.digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder stringBuilder = new StringBuilder(64);
            for (int i = 0; i < digest.length; i++) {
                stringBuilder.append(String.format(Locale.ROOT, "%02x", digest[i] & 0xFF));
            }
            return stringBuilder.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this path is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Feeds a directory tree into messageDigest in a fixed order, so equal trees give equal
     * digests whatever order they enumerate in. Each name is written as a 4-byte big-endian length
     * followed by its UTF-8 bytes. A subdirectory's recursive contents are framed by marker bytes
     * 1 and 2, and a document is written as marker 3, its 4-byte size and then its bytes. Nesting
     * deeper than 32 throws IOException.
     */
    public static void hashDirectory(DirectoryEntry directory, MessageDigest messageDigest, int depth)
            throws IOException {
        if (depth > 32) {
            throw new IOException("한글 내부 폴더 중첩이 너무 깊습니다.");
        }
        ArrayList<Entry> entries = new ArrayList<>();
        // the top-level edit-proof entry is left out of the hash
        for (Entry child : directory) {
            if (depth != 0 || !"MunseoEditProof".equals(child.getName())) {
                entries.add(child);
            }
        }
        // Comparator.comparing uses String order, which compares UTF-16 code units and is
        // case-sensitive, so "B" sorts before "a".
        entries.sort(Comparator.comparing(Entry::getName));
        for (Entry entry : entries) {
            byte[] bytes = entry.getName().getBytes(StandardCharsets.UTF_8);
            // The length prefix keeps name boundaries unambiguous: "ab" is fed as 00 00 00 02 61
            // 62, so names cannot run together in the digest.
            messageDigest.update(ByteBuffer.allocate(4).putInt(bytes.length).array());
            messageDigest.update(bytes);
            if (entry instanceof DirectoryEntry) {
                DirectoryEntry oleDirectory = (DirectoryEntry) entry;
                messageDigest.update((byte) 1);
                hashDirectory(oleDirectory, messageDigest, depth + 1);
                messageDigest.update((byte) 2);
            } else if (entry instanceof DocumentEntry) {
                DocumentEntry oleDocument = (DocumentEntry) entry;
                messageDigest.update((byte) 3);
                messageDigest.update(ByteBuffer.allocate(4).putInt(oleDocument.getSize()).array());
                // Reads in 64 KiB chunks until read returns -1; try-with-resources closes the
                // stream even if hashing throws.
                try (DocumentInputStream oleDocumentStream = new DocumentInputStream(oleDocument)) {
                    byte[] buffer = new byte[65536];
                    while (true) {
                        int read = oleDocumentStream.read(buffer, 0, 65536);
                        if (read != -1) {
                            messageDigest.update(buffer, 0, read);
                        } else {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * The root, keyData, dataIntegrity and keyEncryptors must use this namespace, while
     * encryptedKey elements are classified by the two below.
     */
    private static final String ENC_NAMESPACE = "http://schemas.microsoft.com/office/2006/encryption";

    private static final String PASSWORD_KEY_NAMESPACE = "http://schemas.microsoft.com/office/2006/keyEncryptor/password";

    private static final String CERT_KEY_NAMESPACE = "http://schemas.microsoft.com/office/2006/keyEncryptor/certificate";
}
