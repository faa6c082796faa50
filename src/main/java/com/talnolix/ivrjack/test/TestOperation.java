/*
 * One logged exchange: the command byte, whether a reply came, and every recording AudioReader
 * kept for it.
 */
package com.talnolix.ivrjack.test;

import java.util.ArrayList;
import java.util.List;

public class TestOperation
{
    public byte cmd;
    public boolean success;
    public List<short[]> audioDatas = new ArrayList<short[]>();

    public TestOperation(byte cmd)
    {
        this.cmd = cmd;
    }
}
