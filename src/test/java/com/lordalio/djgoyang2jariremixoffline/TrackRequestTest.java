/*
 * Builds ID3v2 tags in memory and checks what TrackRequest.read returns for them. frame encodes
 * one text frame, read wraps frames in a tag header with padding and trailing audio bytes, and
 * size writes the four big-endian size bytes, 7 bits each when syncsafe and 8 bits otherwise. Each
 * test then checks the result code, the raw frames, or the fields of a TrackInfo built from the
 * result.
 */
package com.lordalio.djgoyang2jariremixoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** The ID3v2 reading rules of TrackRequest.read. */
public class TrackRequestTest
{
    /**
     * For 201, syncsafe gives 0, 0, 1, 73 (1×128 + 73) and plain gives 0, 0, 0, 201; the two forms
     * agree only for sizes below 128.
     */
    private static byte[] size(int size, boolean syncsafe)
    {
        int shift = syncsafe ? 7 : 8, mask = (1 << shift) - 1;
        return new byte[] { (byte) (size >> 3 * shift & mask), (byte) (size >> 2 * shift & mask), (byte) (size >> shift & mask), (byte) (size & mask) };
    }

    /** A frame: id, size (syncsafe in version 4), no flags, then the encoding byte and the text. */
    private static byte[] frame(int version, String id, int encoding, byte[] text) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(id.getBytes(StandardCharsets.ISO_8859_1));
        // The frame size counts the encoding byte as well as the text.
        out.write(size(text.length + 1, version == 4));
        // Two zero flag bytes come first, then the encoding byte that starts the frame body.
        out.write(new byte[] { 0, 0, (byte) encoding });
        out.write(text);
        return out.toByteArray();
    }

    /** Reads a tag of the frames and 10 bytes of padding (its size is syncsafe in both versions), then audio data. */
    private static TrackResult read(int version, byte[]... frames) throws IOException
    {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] frame : frames)
            body.write(frame);
        // The ten zero bytes of padding are counted in the tag size.
        body.write(new byte[10]);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Header: "ID3", the major version, revision 0 and flags 0.
        out.write(new byte[] { 'I', 'D', '3', (byte) version, 0, 0 });
        out.write(size(body.size(), true));
        body.writeTo(out);
        // These audio bytes lie past the tag's size, and their last four spell a frame id.
        out.write(new byte[] { (byte) 0xff, (byte) 0xfb, 'T', 'I', 'T', '2' });
        return TrackRequest.read(new ByteArrayInputStream(out.toByteArray()));
    }

    private static byte[] text(String text)
    {
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }

    @Test
    public void readsPlainFrameSizesOf23AndSyncsafeOnesOf24AndTheirDates() throws IOException
    {
        // 200 characters plus the encoding byte make a frame size of 201, above 127, so the plain
        // and syncsafe byte forms differ.
        char[] chars = new char[200];
        Arrays.fill(chars, 'a');
        String longTitle = new String(chars);
        TrackInfo v3 = new TrackInfo(read(3, frame(3, "TIT2", 0, text(longTitle)), frame(3, "TYER", 0, text("2020"))));
        assertEquals(longTitle, v3.title);
        assertEquals("2020", v3.date);
        // This version 4 tag has both TYER and TDRC, and the expected date is the TDRC value.
        TrackResult result = read(4, frame(4, "TIT2", 0, text(longTitle)), frame(4, "TYER", 0, text("2020")),
                frame(4, "TDRC", 0, text("2021-05-01")));
        assertEquals(0, result.code);
        assertEquals(longTitle, new TrackInfo(result).title);
        assertEquals("2021-05-01", new TrackInfo(result).date);
    }

    @Test
    public void decodesTheFourTextEncodingsWithoutTheirTerminators() throws IOException
    {
        // Encoding 1 is UTF-16 with a byte order mark, and FF FE marks little-endian.
        byte[] utf16 = "Ĝoyang\0".getBytes(StandardCharsets.UTF_16LE);
        byte[] bom = new byte[utf16.length + 2];
        bom[0] = (byte) 0xff;
        bom[1] = (byte) 0xfe;
        System.arraycopy(utf16, 0, bom, 2, utf16.length);
        TrackInfo info = new TrackInfo(read(3, frame(3, "TIT2", 0, text("Café\0")), frame(3, "TPE1", 1, bom),
                frame(3, "TCON", 2, "Dangdut ♪".getBytes(StandardCharsets.UTF_16BE)),
                frame(3, "TCOP", 3, "© Lordalio\0".getBytes(StandardCharsets.UTF_8))));
        assertEquals("Café", info.title);
        assertEquals("Ĝoyang", info.author);
        assertEquals("Dangdut ♪", info.genre);
        assertEquals("© Lordalio", info.copyright);
    }

    @Test
    public void reportsNoTag() throws IOException
    {
        assertEquals(TrackRequest.ERROR_NO_TAG, TrackRequest.read(new ByteArrayInputStream(text("no tag, just sound"))).code);
        // Just the three magic bytes, with no version, flags or size, also count as no tag.
        assertEquals(TrackRequest.ERROR_NO_TAG, TrackRequest.read(new ByteArrayInputStream(text("ID3"))).code);
        // ID3v2.2 is not read
        assertEquals(TrackRequest.ERROR_NO_TAG, read(2, frame(3, "TIT2", 0, text("Title"))).code);
        // neither a user text frame nor a picture is a text frame
        TrackResult result = read(3, frame(3, "TXXX", 0, text("key\0value")), frame(3, "APIC", 0, text("image/png\0")));
        assertEquals(TrackRequest.ERROR_NO_TAG, result.code);
        assertTrue(result.frames.isEmpty());
    }
}
