/*
 * Converts Tibetan text encoded as tongyuan or banzhida into the Ximalaya form by working on its
 * GB18030 bytes. A single lazily created instance loads a table from a classpath XML file into two
 * maps. Their keys are decimal byte pairs such as "129-64", and their values are the GB18030 bytes
 * of a replacement word. The public static methods fetch that instance and call toXimalaya with a
 * type that picks one map. Each matching two-byte character is swapped for its mapped bytes, and
 * everything else is copied through.
 */
package org.elleto.util.lang;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * 藏文编码转换工具类
 */
public class TibetEncoding {

    private static TibetEncoding instance = null;
    /**
     * Both maps are filled only by load and read only by toXimalaya. Their keys come from the XML,
     * with spaces replaced by hyphens.
     */
    Map<String, byte[]> tongyuanMap = null;
    Map<String, byte[]> banzhidaMap = null;
    /**
     * Type codes passed to toXimalaya. Any other value selects no map, so every character is
     * copied unchanged.
     */
    private static final int Type_Tongyuan = 0;
    private static final int Type_Banzhida = 1;

    /**
     * 加载藏文编码对应的数据
     * 
     * @throws XMLStreamException
     * @throws IOException
     */
    private void load() throws XMLStreamException, IOException {
        // Each item element is expected to hold word, tongyuan and banzhida children. The word,
        // encoded in GB18030, becomes the value stored under each of the other two texts.
        InputStream in = this.getClass().getClassLoader().getResourceAsStream("data/lang/encoding.xml");
        tongyuanMap = new HashMap<String, byte[]>();
        banzhidaMap = new HashMap<String, byte[]>();
        XMLInputFactory factory = XMLInputFactory.newInstance();
        // External entities are turned off, so the parser does not fetch anything the table file
        // refers to.
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        XMLStreamReader sr = factory.createXMLStreamReader(in);
        try {
            String word = null, tongyuan = null, banzhida = null;
            while (sr.hasNext()) {
                if (sr.next() == XMLStreamConstants.START_ELEMENT) {
                    if ("item".equals(sr.getLocalName())) {
                        // Cleared for each item, so a field missing from one item is not taken
                        // from the previous one.
                        word = null;
                        tongyuan = null;
                        banzhida = null;
                        while (sr.hasNext()) {
                            int event = sr.next();
                            // This inner loop ends at the item's closing tag, so child elements
                            // are read only within the current item.
                            if (event == XMLStreamConstants.END_ELEMENT && "item".equalsIgnoreCase(sr.getLocalName())) {
                                break;
                            }
                            if (event == XMLStreamConstants.START_ELEMENT) {
                                String tag = sr.getLocalName();
                                if ("word".equals(tag)) {
                                    word = sr.getElementText().trim();
                                } else if ("tongyuan".equals(tag)) {
                                    tongyuan = sr.getElementText().trim();
                                } else if ("banzhida".equals(tag)) {
                                    banzhida = sr.getElementText().trim();
                                }
                            }
                        }
                        byte[] code = word.getBytes("GB18030");
                        // An XML text of "129 64" becomes the key "129-64", matching the keys
                        // toXimalaya builds. A later item with the same key overwrites an earlier
                        // one.
                        tongyuanMap.put(tongyuan.replace(" ", "-"), code);
                        banzhidaMap.put(banzhida.replace(" ", "-"), code);
                    }
                }
            }
        } finally {
            // The reader does not close the stream it reads, so both are closed here.
            sr.close();
            in.close();
        }
    }

    private TibetEncoding() throws IOException, XMLStreamException {
        load();
    }

    /**
     * Created on first use and then reused, so the XML file is read once. A failed load leaves
     * instance null, and the next call tries again.
     */
    private static TibetEncoding getInstance() throws IOException, XMLStreamException {
        if (instance == null) {
            instance = new TibetEncoding();
        }
        return instance;
    }

    /**
     * 藏文转换为GB18030编码 <br/>
     * 
     * @param tibetStr
     * @return
     * @throws UnsupportedEncodingException
     */
    private byte[] toGB18030Bytes(String tibetStr) throws UnsupportedEncodingException {
        return tibetStr.getBytes("GB18030");
    }

    /**
     * 同元转为喜马拉雅编码数字 <br/>
     * 
     * @param tongyuan
     * @return
     * @throws UnsupportedEncodingException
     */
    public static String tongyuanToXimalaya(String tongyuan) throws Exception {
        return getInstance().toXimalaya(tongyuan, Type_Tongyuan);
    }

    /**
     * 班智达转为喜马拉雅编码数字 <br/>
     * 
     * @param banzhida
     * @return
     * @throws UnsupportedEncodingException
     */
    public static String banzhidaToXimalaya(String banzhida) throws Exception {
        return getInstance().toXimalaya(banzhida, Type_Banzhida);
    }

    /**
     * 藏文转换为能够和喜马拉雅对应的编码 <br/>
     * 
     * @param tibetStr
     * @param type
     *            0:同元编码 1:班智达编码
     * @throws UnsupportedEncodingException
     */
    private String toXimalaya(String tibetStr, int type) throws UnsupportedEncodingException {
        byte[] chs = toGB18030Bytes(tibetStr);
        // Reserves 20 output bytes per input byte, so a mapped word can expand one two-byte
        // character into several bytes.
        byte[] result = new byte[chs.length * 20];
        int r = 0;
        int a = 0, b = 0;
        int len = chs.length;
        for (int i = 0; i < len; i++) {
            // Bytes are read as unsigned. GB18030 keeps 0x00 to 0x7F as single ASCII bytes, and
            // these are copied as they are.
            a = chs[i] & 0xFF;
            if (a <= 0x7F) {
                result[r++] = chs[i];
                continue;
            } else if (a >= 0x81 && a <= 0xFE) {
                i++;
                b = chs[i] & 0xFF;
                // A second byte in 0x40-0x7E or 0x80-0xFE marks a two-byte character. Its key
                // joins both bytes in decimal, so 0x81 0x40 gives "129-64".
                if ((b >= 0x40 && b <= 0x7E) || (b >= 0x80 && b <= 0xFE)) {
                    String key = a + "-" + b;
                    Map<String, byte[]> encMap = null;
                    if (type == Type_Tongyuan) {
                        encMap = tongyuanMap;
                    } else if (type == Type_Banzhida) {
                        encMap = banzhidaMap;
                    }
                    if (encMap != null && encMap.containsKey(key)) {
                        byte[] code = encMap.get(key);
                        for (byte c : code) {
                            result[r++] = c;
                        }
                    } else {
                        // A two-byte character with no entry in the chosen map keeps its original
                        // bytes.
                        result[r++] = chs[i - 1];
                        result[r++] = chs[i];
                    }
                } else {
                    // Any other second byte is taken as the start of a four-byte GB18030 sequence,
                    // and all four bytes are copied unchanged.
                    result[r++] = chs[i - 1];
                    result[r++] = chs[i];
                    i++;
                    result[r++] = chs[i];
                    i++;
                    result[r++] = chs[i];
                }
            } else {
                // A first byte of 0x80 or 0xFF is reported on standard output and left out of the
                // result.
                System.out.println("TONGYUAN ERROR: 同元转换为喜马拉雅时出错！");
            }
        }
        // Only the first r bytes were written, so only those are decoded.
        return new String(result, 0, r, "GB18030");
    }

    public static void main(String[] args) throws Exception {
        String tongyuan = "\u7e80\u8f02\u7e7c\ufe3d\u820e\u7e73", banzhida = "\ufe36\ufe39\ufe40\ufe40 \u7e7f\u808e\u7e8d\ufe3d\u8f64\u7e8a\ufe3d\u7e88\u8007\u7e73\ufe3d\u7e7d\u81e5\ufe3d\u8efb\u7e73\ufe3d\u7e80\u7e8a\ufe3d\u7fff\u7e8d\ufe3d\u8f02\u7e74\ufe3d\u7e7b\u7e71\u7e8a\ufe3d\u80d1\ufe3d\u7e73\u7e89\u7e8d\ufe3d\u8218\ufe3d\u7e88\u7f7b\u7e8b\ufe3d\u7e7f\u81e5\ufe3d\u7e72\ufe3d\u8f04\u7e73\ufe3d\u7fff\u7e8d\ufe3d\u7e75\u7e7c\ufe3d\u81d9\u7e8d\ufe3d\u81a4\u7e8d\ufe3d\u7e7d\u81e5\ufe3d\u7fab\ufe3d\u7e80\u7e83\u7e7c\ufe3d\u7fed\ufe40";
        String tongyuan1 = "\u7e86\u7e74\ufe3d\u7f74\ufe3d\u7e87\u7e8d\ufe3d\u81f1\u7f34\u7e8d\ufe3d\u7e7f\u81de\ufe3d\u8f73\u7ea9\ufe3d\u7e8b\u7e8d\ufe3d\u7e7f\u81de\ufe3d\u7e7f\ufe3d\u7f56\u7f34\u7e8d\ufe3d\u7f24\ufe3d\u81d7\u7f34\ufe3d\u81f0\u7e7b\ufe3d\u8f83\ufe40 \u81f1\u7f34\ufe3d\u7f24\ufe3d\u7f34\u7e8d\u7e8b\ufe3d\u7e8b\ufe3d\u8147\ufe3d\u4e49\ufe3d\u7ffe\ufe3d\u81d7\u7e74\ufe3d\u7e8b\u7e8d\ufe3d\u7e8b\ufe3d\u7e7f\u8f39\u7ee7\ufe3d\u7f24\u5367\ufe3d\u8092\u7e8d\ufe3d\u65e7\u7f34\u7e8d\ufe3d\u7e7b\u7e74\ufe3d";
        // Prints the tongyuanToXimalaya result for three sample strings.
        System.out.println(tongyuanToXimalaya(
                "\u7e86\u7e74\ufe3d\u7f86\ufe3d\u7e87\u7e8d\ufe3d\u81f1\u7e73\u7e8d\ufe3d\u7e7f\u81de\ufe3d\u8f64\u7e8a\ufe3d\u7e8b\u7e8d\ufe3d\u7e7f\u81de\ufe3d\u7e7f"));
        System.out.println(tongyuanToXimalaya(
                "\u7e86\u7e74\ufe3d\u7f86\ufe3d\u7e87\u7e8d\ufe3d\u81f1\u7e73\u7e8d\ufe3d\u7e7f\u81de\ufe3d\u8f64\u7e8a\ufe3d\u7e8b\u7e8d\ufe3d\u7e7f\u81de\ufe3d\u7e7f"));
        System.out.println(tongyuanToXimalaya(
                "\u7e86\u7e74\ufe3d\u7f86\ufe3d\u7e87\u7e8d\ufe3d\u81f1\u7e73\u7e8d\ufe3d\u7e7f\u81de\ufe3d\u8f64\u7e8a\ufe3d\u7e8b\u7e8d\ufe3d\u7e7f\u81de\ufe3d\u7e7f\ufe3d\u7f56\u7e73\u7e8d\ufe3d\u7e7d\ufe3d\u81d7\u7e73\ufe3d\u81f0\u7e7b\ufe3d\u8f03\ufe40 \u81f1\u7e73\ufe3d\u7e7d\ufe3d\u7e73\u7e8d\u7e8b\ufe3d\u7e8b\ufe3d\u8147\ufe3d\u7fa9\ufe3d\u7ffe\ufe3d\u81d7\u7e74\ufe3d\u7e8b\u7e8d\ufe3d\u7e8b\ufe3d\u7e7f\u8f39\u7e7c\ufe3d\u7e7d\u81e5\ufe3d\u8092\u7e8d\ufe3d\u820a\u7e73\u7e8d\ufe3d\u7e7b\u7e74\ufe3d"));
    }
}
