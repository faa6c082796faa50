/*
 * Pins down the RU01 frame layout on both sides. FrameParser.parseChecked reads a reply of status,
 * length, command, payload and checksum, keeps the payload and returns 0 or a negative code, and
 * ProtocolFrame.toBytes lays out a request. The expected byte arrays fix both layouts, including
 * lengths of 0x80 and more, which a signed byte cannot hold.
 */
package com.talnolix.ivrjack.ru01.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talnolix.ivrjack.algorithm.Checksum;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class FrameTest
{
    // status, length, command, payload 00 00 12, checksum of length, command and payload
    private static final byte[] REPLY = { 0x01, 0x03, 0x07, 0x00, 0x00, 0x12, 0x1c };

    private static int parse(byte[] bytes, int command)
    {
        return new FrameParser().parseChecked(bytes, (byte) command);
    }

    @Test
    public void parsesAReplyAndChecksItsCommand()
    {
        FrameParser parser = new FrameParser();
        assertEquals(0, parser.parseChecked(REPLY, (byte) 7));
        assertArrayEquals(new byte[] { 0x00, 0x00, 0x12 }, parser.payload);
        // The same reply checked against command 5 is rejected with -5.
        assertEquals(-5, parse(REPLY, 5));

        // a length of 0x80 or more, and then none, replace the earlier payload
        byte[] longReply = new byte[0x82 + 4];
        longReply[0] = 0x01;
        longReply[1] = (byte) 0x82;
        longReply[2] = 0x07;
        longReply[3] = 0x2a;
        // The checksum starts at index 1 and covers the length, the command and 0x82 payload
        // bytes.
        longReply[longReply.length - 1] = Checksum.calculate(longReply, 1, 0x82 + 2);
        assertEquals(0, parser.parseChecked(longReply, (byte) 7));
        assertEquals(0x82, parser.payload.length);
        assertEquals(0x2a, parser.payload[0]);
        // Status, zero length and command with no checksum byte still parse, and they empty the
        // payload.
        assertEquals(0, parser.parseChecked(new byte[] { 0x01, 0x00, 0x07 }, (byte) 7));
        assertEquals(0, parser.payload.length);
    }

    @Test
    public void fallbackMendsOrRestoresTheStatusByte()
    {
        byte[] damaged = REPLY.clone();
        // 0x7f is not the status 0x01, yet the fallback still accepts the frame.
        damaged[0] = 0x7f;
        assertEquals(0, parse(damaged, 7));
        byte[] missing = new byte[REPLY.length - 1];
        System.arraycopy(REPLY, 1, missing, 0, missing.length);
        // The frame also parses with its status byte missing entirely.
        assertEquals(0, parse(missing, 7));
    }

    @Test
    public void rejectsABadChecksumAShortFrameAndAnErrorStatus()
    {
        byte[] bad = REPLY.clone();
        // 0x1c is the byte sum 03 + 07 + 00 + 00 + 12, so 0x1d fails the check.
        bad[6] = 0x1d;
        assertEquals(-4, parse(bad, 7));
        // The length says 5, but only one payload byte is present, which gives -3.
        assertEquals(-3, parse(new byte[] { 0x01, 0x05, 0x07, 0x00 }, 7));
        FrameParser parser = new FrameParser();
        // A 0xfe status with zero length and command 0 must leave the parser invalid.
        parser.parseWithFallback(new byte[] { (byte) 0xfe, 0x00, 0x00 });
        assertTrue(parser.isInvalid());
    }

    @Test
    public void requestBytes()
    {
        assertArrayEquals(new byte[] { 0x01, 0x00, 0x01 }, new ProtocolFrame((byte) 1).toBytes());
        ProtocolFrame frame = new ProtocolFrame((byte) 7);
        frame.setData(new byte[] { 3, 0, 2 });
        // Three data bytes give length 4, then 0x0b = 7 + 4, then the data, then a last byte of 5.
        assertArrayEquals(new byte[] { 0x07, 0x04, 0x0b, 3, 0, 2, 5 }, frame.toBytes());
        byte[] data = new byte[130];
        data[129] = 9;
        frame.setData(data);
        byte[] bytes = frame.toBytes();
        // 130 data bytes give three header bytes, the data and one last byte, 134 in all, with
        // length byte 131.
        assertEquals(134, bytes.length);
        assertEquals((byte) 131, bytes[1]);
        // Data starts at index 3, so data[129] lands at 132.
        assertEquals(9, bytes[132]);
    }

    @Test
    public void runDemoPrintsFourResults()
    {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            FrameParser.runDemo(new String[0]);
        } finally {
            System.setOut(out);
        }
        // Carriage returns are dropped so the text matches on any line separator.
        assertEquals("bytes1: -1\nbytes2: -1\nbytes3: -1\nbytes4: -1\n", printed.toString().replace("\r", ""));
    }
}
