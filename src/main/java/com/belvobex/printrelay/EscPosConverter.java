/*
 * Translates an XML print job in the StarWebPrint style into one ESC/POS byte stream. convert
 * scans the string tag by tag and picks each tag's name in a switch. It appends the matching
 * command bytes to a single buffer, which always begins with INIT. Attribute values come through
 * getAttr and parseInt, which fall back to null or a default rather than failing. PrintText bodies
 * are entity-decoded and sent as UTF-8. Closing tags, unknown tags and any text outside PrintText
 * add nothing.
 */
package com.belvobex.printrelay;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EscPosConverter {

    // ESC/POS command bytes
    private static final byte ESC = 0x1B;
    private static final byte GS  = 0x1D;

    private static final byte[] INIT           = { ESC, '@' };
    private static final byte[] ALIGN_LEFT     = { ESC, 'a', 0 };
    private static final byte[] ALIGN_CENTER   = { ESC, 'a', 1 };
    private static final byte[] ALIGN_RIGHT    = { ESC, 'a', 2 };
    private static final byte[] BOLD_ON        = { ESC, 'E', 1 };
    private static final byte[] BOLD_OFF       = { ESC, 'E', 0 };
    private static final byte[] UNDERLINE_ON   = { ESC, '-', 1 };
    private static final byte[] UNDERLINE_OFF  = { ESC, '-', 0 };
    private static final byte[] REVERSE_ON     = { GS, 'B', 1 };
    private static final byte[] REVERSE_OFF    = { GS, 'B', 0 };
    /**
     * In the GS ! byte the high nibble sets width and the low nibble sets height, so 0x11 doubles
     * both, 0x10 only width and 0x01 only height.
     */
    private static final byte[] FONT_NORMAL    = { GS, '!', 0x00 };
    private static final byte[] FONT_DOUBLE    = { GS, '!', 0x11 };
    private static final byte[] FONT_DOUBLE_W  = { GS, '!', 0x10 };
    private static final byte[] FONT_DOUBLE_H  = { GS, '!', 0x01 };
    private static final byte[] CUT            = { GS, 'V', 1 };
    private static final byte[] CASH_DRAWER    = { ESC, 'p', 0, 25, (byte) 250 };

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * The count is narrowed to one byte, so values above 255 wrap: feed(300) sends 44.
     */
    private static byte[] feed(int lines) {
        return new byte[]{ ESC, 'd', (byte) lines };
    }

    /**
     * times wraps the same way, so a repeat attribute of 256 becomes 0.
     */
    private static byte[] beep(int times) {
        return new byte[]{ ESC, 'B', (byte) times, 2 };
    }

    private static final Pattern TAG_PATTERN = Pattern.compile("");
    private static final Pattern ATTR_PATTERN = Pattern.compile("");

    /**
     * Compiles a fresh regex on each call and returns the first double-quoted value after name, or
     * null when absent. Single-quoted values don't match either and also give null, so callers use
     * their defaults. The value is returned without entity decoding.
     */
    private static String getAttr(String attrs, String name) {
        Matcher m = Pattern.compile(name + "\\s*=\\s*\"([^\"]*)\"").matcher(attrs);
        return m.find() ? m.group(1) : null;
    }

    /**
     * Only these six forms are replaced, so any other entity reaches the printer as literal text.
     */
    private static String decodeXmlEntities(String s) {
        return s.replace("&#10;", "\n")
                .replace("&amp;",  "&")
                .replace("&lt;",   "<")
                .replace("&gt;",   ">")
                .replace("&quot;", "\"")
                .replace("&apos;", "'");
    }

    /**
     * A null xml fails at xml.length(), and an empty string yields only the INIT bytes.
     */
    public static byte[] convert(String xml) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(INIT);

        int pos = 0;
        int len = xml.length();

        // pos only moves forward, past each tag or PrintText body, so the loop ends. A '<' with no
        // later '>' stops parsing and keeps what was already written.
        while (pos < len) {
            int tagStart = xml.indexOf('<', pos);
            if (tagStart < 0) break;

            int tagEnd = xml.indexOf('>', tagStart);
            if (tagEnd < 0) break;

            String fullTag = xml.substring(tagStart, tagEnd + 1);
            pos = tagEnd + 1;

            // Skip closing tags, XML declaration, and wrapper
            if (fullTag.startsWith("</") || fullTag.startsWith("<?") || fullTag.startsWith("<StarWebPrint")) {
                continue;
            }

            // Extract tag name
            Matcher nm = Pattern.compile("<(\\w+)").matcher(fullTag);
            // The name is the run of word characters right after '<', so both <SetInit/> and tags
            // with attributes resolve. A tag that yields no name is skipped.
            if (!nm.find()) continue;
            String tag = nm.group(1);

            switch (tag) {
                case "SetInit":
                    out.write(INIT);
                    break;

                case "SetAlignment":
                    String align = getAttr(fullTag, "alignment");
                    // Any value other than center or right, including a missing attribute, selects
                    // left.
                    if ("center".equals(align)) out.write(ALIGN_CENTER);
                    else if ("right".equals(align)) out.write(ALIGN_RIGHT);
                    else out.write(ALIGN_LEFT);
                    break;

                case "SetBold":
                    String boldEnabled = getAttr(fullTag, "enabled");
                    // Only the exact string false switches a style off, here and for reverse and
                    // underline, while a missing or other value switches it on.
                    out.write("false".equals(boldEnabled) ? BOLD_OFF : BOLD_ON);
                    break;

                case "SetReverse":
                    String revEnabled = getAttr(fullTag, "enabled");
                    out.write("false".equals(revEnabled) ? REVERSE_OFF : REVERSE_ON);
                    break;

                case "SetUnderline":
                    String ulEnabled = getAttr(fullTag, "enabled");
                    out.write("false".equals(ulEnabled) ? UNDERLINE_OFF : UNDERLINE_ON);
                    break;

                case "SetCharacterExpansion":
                    int w = parseInt(getAttr(fullTag, "widthExpansion"), 0);
                    int h = parseInt(getAttr(fullTag, "heightExpansion"), 0);
                    // Any expansion of 1 or more counts as doubled, so widthExpansion 3 with
                    // heightExpansion 0 gives FONT_DOUBLE_W. Unparsable values count as 0.
                    if (w >= 1 && h >= 1) out.write(FONT_DOUBLE);
                    else if (w >= 1) out.write(FONT_DOUBLE_W);
                    else if (h >= 1) out.write(FONT_DOUBLE_H);
                    else out.write(FONT_NORMAL);
                    break;

                case "PrintText":
                    // The body is read raw up to the next closing tag and pos jumps past it, so
                    // the loop never sees that closing tag. Without a closing tag nothing is
                    // printed and scanning resumes right after the opening tag.
                    int closeIdx = xml.indexOf("</PrintText>", pos);
                    if (closeIdx >= 0) {
                        String content = xml.substring(pos, closeIdx);
                        content = decodeXmlEntities(content);
                        out.write(content.getBytes(UTF8));
                        pos = closeIdx + "</PrintText>".length();
                    }
                    break;

                case "CutPaper":
                    // Eight lines are always fed before the cut, and the tag's feed and type
                    // attributes are never read.
                    out.write(feed(8));
                    out.write(CUT);
                    break;

                case "OpenCashDrawer":
                    out.write(CASH_DRAWER);
                    break;

                case "SetBuzzer":
                    int repeat = parseInt(getAttr(fullTag, "repeat"), 1);
                    out.write(beep(repeat));
                    break;

                case "PrintQRCode":
                    String data = getAttr(fullTag, "data");
                    int cell = parseInt(getAttr(fullTag, "cell"), 4);
                    // A missing or empty data attribute emits no QR commands at all, even though
                    // cell was already parsed with its default of 4.
                    if (data != null && !data.isEmpty()) {
                        byte[] dataBytes = data.getBytes(UTF8);

                        out.write(new byte[]{ GS, '(', 'k', 4, 0, 49, 65, 50, 0 });

                        out.write(new byte[]{ GS, '(', 'k', 3, 0, 49, 67, (byte) cell });

                        // Store the QR data (length covers the 3 header bytes plus the data)
                        int storeLen = dataBytes.length + 3;
                        // storeLen is split low byte first: 300 data bytes give 303 = 0x12F, so pL
                        // is 0x2F and pH is 0x01, while "ABC" gives pL 6 and pH 0.
                        byte pL = (byte)(storeLen & 0xFF);
                        byte pH = (byte)((storeLen >> 8) & 0xFF);
                        out.write(new byte[]{ GS, '(', 'k', 3, 0, 49, 69, 49 });
                        out.write(new byte[]{ GS, '(', 'k', pL, pH,
                                49, 80, 48 });
                        out.write(dataBytes);

                        out.write(new byte[]{ GS, '(', 'k', 3, 0, 49, 81, 48 });
                    }
                    break;
            }
        }

        return out.toByteArray();
    }

    /**
     * Integer.parseInt does not trim, so " 2" or "2.0" return def just as null does.
     */
    private static int parseInt(String s, int def) {
        if (s == null) return def;
        try { return Integer.parseInt(s); } catch (NumberFormatException e) { return def; }
    }
}
