package com.talnolix.ivrjack.ru01.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
        assertEquals(-5, parse(REPLY, 5));
    }

    @Test
    public void fallbackMendsOrRestoresTheStatusByte()
    {
        byte[] damaged = REPLY.clone();
        damaged[0] = 0x7f;
        assertEquals(0, parse(damaged, 7));
        byte[] missing = new byte[REPLY.length - 1];
        System.arraycopy(REPLY, 1, missing, 0, missing.length);
        assertEquals(0, parse(missing, 7));
    }

    @Test
    public void rejectsABadChecksumAShortFrameAndAnErrorStatus()
    {
        byte[] bad = REPLY.clone();
        bad[6] = 0x1d;
        assertEquals(-4, parse(bad, 7));
        assertEquals(-3, parse(new byte[] { 0x01, 0x05, 0x07, 0x00 }, 7));
        FrameParser parser = new FrameParser();
        parser.parseWithFallback(new byte[] { (byte) 0xfe, 0x00, 0x00 });
        assertTrue(parser.isInvalid());
    }

    @Test
    public void requestBytes()
    {
        assertArrayEquals(new byte[] { 0x01, 0x00, 0x01 }, new ProtocolFrame((byte) 1).toBytes());
        ProtocolFrame frame = new ProtocolFrame((byte) 7);
        frame.setData(new byte[] { 3, 0, 2 });
        assertArrayEquals(new byte[] { 0x07, 0x04, 0x0b, 3, 0, 2, 5 }, frame.toBytes());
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
        assertEquals("bytes1: -1\nbytes2: -1\nbytes3: -1\nbytes4: -1\n", printed.toString().replace("\r", ""));
    }
}
