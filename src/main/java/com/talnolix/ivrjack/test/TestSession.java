/*
 * Holds the metadata and latest results of a test run for MailReporter to report. addOperate
 * routes each TestOperation by cmd. cmd 1 replaces the single recognizeOp, cmd -95 goes into the
 * 4-slot recognizes ring, and every other cmd goes into the 6-slot operates ring. Each ring index
 * points at the next slot to write, which is also the oldest entry once the ring is full. reset
 * clears all results and both indices.
 */
package com.talnolix.ivrjack.test;

import android.content.Context;

import com.talnolix.ivrjack.log.Logger;

public class TestSession
{
    private static final Logger LOG = Logger.getLogger("testObjects");
    
    public String app;
    public final String version = "0.5";
    public String model;
    public String protocol;
    public String protocolDown;
    public boolean volumeMax;  // 手机音量是否调到最大
    

    /**
     * Ring buffers; null slots are unused and skipped by the report.
     */
    public TestOperation[] operates = new TestOperation[6];
    public TestOperation[] recognizes = new TestOperation[4];
    
    public TestOperation recognizeOp;
    
    public int operateIndex = 0;
    public int recognizeIndex = 0;
    
    public TestSession(String model, String protocol, String pd, Context context)
    {
        this.model = model;
        this.protocol = protocol;
        this.protocolDown = pd;        
        // app is the package name of the given Context.
        this.app = context.getPackageName();
    }
    
    /**
     * Clears only the results; the model, protocol and volume fields stay.
     */
    public void reset()
    {
        this.recognizeOp = null;
        
        for(int i = 0; i < this.operates.length; ++i)
        {
            this.operates[i] = null;
        }
        
        for(int i = 0; i < this.recognizes.length; ++i)
        {
            this.recognizes[i] = null;
        }
        
        this.operateIndex = 0;
        this.recognizeIndex = 0;
    }
    
    public void addOperate(TestOperation op)
    {
        if(op.cmd == 1)
        {
            this.recognizeOp = op;
        }
        else if(op.cmd == -95)
        {
            this.recognizes[this.recognizeIndex] = op;
            // Wraps to 0 after slot 3, so a fifth entry overwrites the first.
            this.recognizeIndex = (this.recognizeIndex + 1) % this.recognizes.length;
        }
        else
        {
        	LOG.debug("add operate test");
            this.operates[this.operateIndex] = op;
            // After seven adds, slot 0 holds the seventh and operateIndex is 1, so reading from
            // operateIndex gives the entries oldest first.
            this.operateIndex = (this.operateIndex + 1) % this.operates.length;
        }
    }
}
