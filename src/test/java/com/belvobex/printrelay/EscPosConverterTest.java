/*
 * Checks EscPosConverter.convert byte for byte on StarWebPrint XML. The first test is one receipt
 * covering alignment, bold, character expansion, entity-decoded text, a QR code and a paper cut.
 * The second covers the remaining styles, the drawer and buzzer elements, attribute fallbacks and
 * elements that yield nothing. Both expected outputs begin with the same two bytes before the
 * first element's bytes, and each element's bytes follow in document order.
 */
package com.belvobex.printrelay;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class EscPosConverterTest {

    /**
     * Strings are written as UTF-8, and each int of an int array as one byte; write keeps only the
     * low eight bits, so 250 fits.
     */
    private static byte[] bytes(Object... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object part : parts) {
            if (part instanceof String) out.writeBytes(((String) part).getBytes(StandardCharsets.UTF_8));
            else for (int b : (int[]) part) out.write(b);
        }
        return out.toByteArray();
    }

    private static byte[] convert(String body) throws Exception {
        // Wraps the body in a root with an XML declaration and a default namespace, so both tests
        // also show these are accepted.
        return EscPosConverter.convert("<?xml version=\"1.0\"?><StarWebPrint xmlns=\"http://schema.star-m.jp\">" + body + "</StarWebPrint>");
    }

    @Test
    public void receiptBecomesEscPos() throws Exception {
        byte[] out = convert("<SetAlignment alignment=\"center\"/>"
            + "<SetCharacterExpansion widthExpansion=\"1\" heightExpansion=\"1\"/><SetBold enabled=\"true\"/>"
            + "<PrintText>Fish &amp; Chips &lt;2&gt; &quot;x&quot;&#10;</PrintText>"
            + "<SetBold enabled=\"false\"/><SetCharacterExpansion widthExpansion=\"0\" heightExpansion=\"0\"/>"
            + "<PrintQRCode cell=\"3\" data=\"AB\"/><CutPaper feed=\"true\" type=\"partial\"/>");
        // Worked numbers: width and height expansion of 1 each combine into 0x11, and back to 0
        // after the text. The QR data command's length byte is 5, the two data bytes plus three,
        // and cell 3 appears as the size byte. The entities arrive as & < > " and a newline.
        assertArrayEquals(bytes(new int[] { 0x1B, '@', 0x1B, 'a', 1, 0x1D, '!', 0x11, 0x1B, 'E', 1 },
            "Fish & Chips <2> \"x\"\n",
            new int[] { 0x1B, 'E', 0, 0x1D, '!', 0,
                0x1D, '(', 'k', 4, 0, 49, 65, 50, 0, 0x1D, '(', 'k', 3, 0, 49, 67, 3,
                0x1D, '(', 'k', 3, 0, 49, 69, 49, 0x1D, '(', 'k', 5, 0, 49, 80, 48, 'A', 'B',
                0x1D, '(', 'k', 3, 0, 49, 81, 48, 0x1B, 'd', 8, 0x1D, 'V', 1 }), out);
    }

    @Test
    public void stylesAndDeviceCommands() throws Exception {
        // SetAlignment without an attribute gives the value 0, and width 0 with height 1 gives
        // 0x01. A repeat of "x" falls back to a count of 1. Empty QR data and the Unknown element
        // add no bytes, as nothing follows the second buzzer command.
        assertArrayEquals(bytes(new int[] { 0x1B, '@', 0x1B, 'a', 2, 0x1B, 'a', 0, 0x1B, '-', 1, 0x1B, '-', 0,
                0x1D, 'B', 1, 0x1D, 'B', 0, 0x1D, '!', 0x10, 0x1D, '!', 0x01,
                0x1B, 'p', 0, 25, 250, 0x1B, 'B', 3, 2, 0x1B, 'B', 1, 2 }),
            convert("<SetAlignment alignment=\"right\"/><SetAlignment/>"
                + "<SetUnderline enabled=\"true\"/><SetUnderline enabled=\"false\"/>"
                + "<SetReverse enabled=\"true\"/><SetReverse enabled=\"false\"/>"
                + "<SetCharacterExpansion widthExpansion=\"2\" heightExpansion=\"0\"/>"
                + "<SetCharacterExpansion widthExpansion=\"0\" heightExpansion=\"1\"/>"
                + "<OpenCashDrawer/><SetBuzzer repeat=\"3\"/><SetBuzzer repeat=\"x\"/>"
                + "<PrintQRCode data=\"\"/><Unknown/>"));
    }
}
