package thirdparty.sdcard;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Pull parser over a compiled (binary) Android XML file such as an APK's AndroidManifest.xml.
 * next() returns the XmlPullParser event codes; a call after END_DOCUMENT throws EOFException.
 */
public class AXmlResourceParser {
    private static final int CHUNK_XML = 0x0003;
    private static final int CHUNK_STRING_POOL = 0x0001;
    private static final int CHUNK_START_NAMESPACE = 0x0100;
    private static final int CHUNK_END_NAMESPACE = 0x0101;
    private static final int CHUNK_START_TAG = 0x0102;
    private static final int CHUNK_END_TAG = 0x0103;
    private static final int CHUNK_TEXT = 0x0104;
    private static final int UTF8_FLAG = 0x100;
    private static final int NO_INDEX = -1;

    private ByteBuffer buffer;
    private String[] strings = new String[0];
    private int event = -1;
    private int depth;
    private int name = NO_INDEX;
    private int text = NO_INDEX;
    /** per attribute: namespace, name, raw value, value type, value data */
    private int[] attributes = new int[0];
    /** declared namespaces in scope: prefix, uri, pairs */
    private final List<int[]> namespaces = new ArrayList<>();
    private final List<Integer> namespaceDepths = new ArrayList<>();
    private boolean pendingEndTag;

    public void open(InputStream stream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int read;
        while ((read = stream.read(chunk)) != -1) {
            out.write(chunk, 0, read);
        }
        buffer = ByteBuffer.wrap(out.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
        if (buffer.remaining() < 8 || (buffer.getShort(0) & 0xffff) != CHUNK_XML) {
            throw new IOException("not a binary XML file");
        }
        buffer.position(buffer.getShort(2) & 0xffff);
        event = START_DOCUMENT;
        depth = 0;
        namespaces.clear();
        namespaceDepths.clear();
        pendingEndTag = false;
    }

    public void close() {
        buffer = null;
        event = -1;
    }

    public int next() throws IOException {
        if (buffer == null) {
            throw new IOException("parser is not open");
        }
        if (event == END_DOCUMENT) {
            throw new EOFException();
        }
        if (pendingEndTag) {
            depth--;
            pendingEndTag = false;
        }
        while (buffer.remaining() >= 8) {
            int start = buffer.position();
            int type = buffer.getShort(start) & 0xffff;
            int headerSize = buffer.getShort(start + 2) & 0xffff;
            int size = buffer.getInt(start + 4);
            if (size < 8 || start + size > buffer.limit()) {
                throw new IOException("bad chunk at " + start);
            }
            buffer.position(start + size);
            switch (type) {
                case CHUNK_STRING_POOL:
                    readStrings(start);
                    break;
                case CHUNK_START_NAMESPACE:
                    namespaces.add(new int[]{buffer.getInt(start + 16), buffer.getInt(start + 20)});
                    namespaceDepths.add(depth + 1);
                    break;
                case CHUNK_END_NAMESPACE:
                    if (!namespaces.isEmpty()) {
                        namespaces.remove(namespaces.size() - 1);
                        namespaceDepths.remove(namespaceDepths.size() - 1);
                    }
                    break;
                case CHUNK_START_TAG: {
                    name = buffer.getInt(start + 20);
                    int attributeStart = buffer.getShort(start + 24) & 0xffff;
                    int attributeSize = buffer.getShort(start + 26) & 0xffff;
                    int count = buffer.getShort(start + 28) & 0xffff;
                    attributes = new int[count * 5];
                    for (int i = 0; i < count; i++) {
                        int at = start + headerSize + attributeStart + i * attributeSize;
                        attributes[i * 5] = buffer.getInt(at);
                        attributes[i * 5 + 1] = buffer.getInt(at + 4);
                        attributes[i * 5 + 2] = buffer.getInt(at + 8);
                        attributes[i * 5 + 3] = buffer.get(at + 15) & 0xff;
                        attributes[i * 5 + 4] = buffer.getInt(at + 16);
                    }
                    depth++;
                    return event = START_TAG;
                }
                case CHUNK_END_TAG:
                    name = buffer.getInt(start + 20);
                    attributes = new int[0];
                    pendingEndTag = true;
                    return event = END_TAG;
                case CHUNK_TEXT:
                    text = buffer.getInt(start + 16);
                    return event = TEXT;
                default:
                    break;
            }
        }
        return event = END_DOCUMENT;
    }

    private void readStrings(int start) throws IOException {
        int count = buffer.getInt(start + 8);
        int flags = buffer.getInt(start + 16);
        int stringsStart = start + buffer.getInt(start + 20);
        boolean utf8 = (flags & UTF8_FLAG) != 0;
        strings = new String[count];
        for (int i = 0; i < count; i++) {
            int at = stringsStart + buffer.getInt(start + 28 + i * 4);
            if (utf8) {
                at += (buffer.get(at) & 0x80) != 0 ? 2 : 1;
                int length = buffer.get(at) & 0xff;
                if ((length & 0x80) != 0) {
                    length = ((length & 0x7f) << 8) | (buffer.get(at + 1) & 0xff);
                    at++;
                }
                at++;
                strings[i] = new String(buffer.array(), at, length, StandardCharsets.UTF_8);
            } else {
                int length = buffer.getShort(at) & 0xffff;
                if ((length & 0x8000) != 0) {
                    length = ((length & 0x7fff) << 16) | (buffer.getShort(at + 2) & 0xffff);
                    at += 2;
                }
                at += 2;
                strings[i] = new String(buffer.array(), at, length * 2, StandardCharsets.UTF_16LE);
            }
        }
    }

    private String string(int index) {
        return index >= 0 && index < strings.length ? strings[index] : null;
    }

    public String getName() {
        return event == START_TAG || event == END_TAG ? string(name) : null;
    }

    public String getText() {
        return event == TEXT ? string(text) : null;
    }

    public int getDepth() {
        return depth;
    }

    public int getAttributeCount() {
        return event == START_TAG ? attributes.length / 5 : -1;
    }

    public String getAttributeName(int index) {
        String attributeName = string(attributes[index * 5 + 1]);
        return attributeName == null ? "" : attributeName;
    }

    public String getAttributePrefix(int index) {
        int uri = attributes[index * 5];
        for (int i = namespaces.size() - 1; i >= 0; i--) {
            if (namespaces.get(i)[1] == uri) {
                return string(namespaces.get(i)[0]);
            }
        }
        return "";
    }

    public int getAttributeValueType(int index) {
        return attributes[index * 5 + 3];
    }

    public int getAttributeValueData(int index) {
        return attributes[index * 5 + 4];
    }

    public String getAttributeValue(int index) {
        if (getAttributeValueType(index) == 0x03) {
            return string(getAttributeValueData(index));
        }
        String raw = string(attributes[index * 5 + 2]);
        return raw != null ? raw : String.valueOf(getAttributeValueData(index));
    }

    /** The number of namespace declarations in scope at the given depth. */
    public int getNamespaceCount(int atDepth) {
        int count = 0;
        for (int declared : namespaceDepths) {
            if (declared <= atDepth) {
                count++;
            }
        }
        return count;
    }

    public String getNamespacePrefix(int position) {
        return string(namespaces.get(position)[0]);
    }

    public String getNamespaceUri(int position) {
        return string(namespaces.get(position)[1]);
    }

    private static final int START_DOCUMENT = XmlPullParser.START_DOCUMENT;
    private static final int END_DOCUMENT = XmlPullParser.END_DOCUMENT;
    private static final int START_TAG = XmlPullParser.START_TAG;
    private static final int END_TAG = XmlPullParser.END_TAG;
    private static final int TEXT = XmlPullParser.TEXT;
}
