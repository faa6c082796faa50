/*
 * Collects a TestSession's results into a JSON report and sends it as one email through JavaMail
 * over SMTP. Each recorded short[] audio buffer becomes a named binary attachment. sendReport
 * builds the JSON and the attachment list in matching order, then calls sendMail. sendMail puts
 * the JSON text in the first MIME part and each attachment in its own part. sendToServer writes
 * the same title, content and attachments as tagged, length-prefixed records over a TCP socket.
 */
package com.talnolix.ivrjack.test;

import android.os.Build;

import com.talnolix.ivrjack.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MailReporter {
    private static final Logger LOG = Logger.getLogger("test mail");
    
    /**
     * Inner (non-static) class handed to Session, so the mail session can fetch the SMTP login
     * when mail.smtp.auth is on.
     */
    class SmtpAuthenticator extends Authenticator
    {
        @Override
        protected PasswordAuthentication getPasswordAuthentication()
        {
            return new PasswordAuthentication("", "SMTP_PASSWORD_PLACEHOLDER");
        }
    }
    
    /**
     * In-memory DataSource, so DataHandler can stream the bytes into a MIME part without a file.
     */
    static class AudioAttachment implements DataSource
    {
        private String name;
        private byte[] data;
        
        public AudioAttachment(String name, byte[] data)
        {
            this.name = name;
            this.data = data;
        }
        
        /**
         * Writes each sample as two big-endian bytes through DataOutputStream, so the array is
         * twice the sample count: 0x1234 becomes 0x12, 0x34, and -1 becomes 0xFF, 0xFF.
         */
        public AudioAttachment(String name, short[] memoryData) throws IOException
        {
            this.name = name;
            
            ByteArrayOutputStream baos = new ByteArrayOutputStream(memoryData.length * 2);
            DataOutputStream dos = new DataOutputStream(baos);
            
            for(short s: memoryData)
            {
                dos.writeShort(s);
            }
            
            this.data = baos.toByteArray();
        }
        
        public int size()
        {
            return this.data.length;
        }
        
        public byte[] getData()
        {
            return this.data;
        }

        @Override
        public String getContentType() {
            return "application/octet-stream";
        }

        @Override
        public InputStream getInputStream() {
            // A new stream on each call lets the data be read more than once.
            return new ByteArrayInputStream(this.data);
        }

        @Override
        public String getName() {
            return this.name;
        }

        @Override
        public OutputStream getOutputStream() {
            return null;
        }
    }
    
    /**
     * Each record is 0xAA, a type byte, a 2-byte big-endian length and that many bytes. Type 1
     * carries the title, 2 the content, and 3 an attachment name followed by a 4-byte big-endian
     * size and the raw data. A final 0xAA 0x00 ends the stream, and the title "abc" goes out as AA
     * 01 00 03 61 62 63.
     */
    private void sendToServer(String title, String content, List audioData) throws IOException
    {
        Socket socket = null;
        OutputStream out = null;
        
        try
        {
            socket = new Socket();
            // Connect gives up after 5000 ms with an exception that propagates once the finally
            // block has closed what was opened.
            socket.connect(new InetSocketAddress("", 10001), 5000);
            out = socket.getOutputStream();
            
            byte[] header = new byte[] {(byte)0xaa, (byte)0x01};
            byte[] len = new byte[2];
            byte[] tmp = title.getBytes("UTF-8");
            
            // The 2-byte length holds at most 65535 UTF-8 bytes; 300 bytes are written as 0x01,
            // 0x2C.
            len[0] = (byte)((tmp.length >> 8) & 0xff);
            len[1] = (byte)(tmp.length & 0xff);
            out.write(header);
            out.write(len);
            out.write(tmp);
            
            
            header[1] = 0x02;
            tmp = content.getBytes("UTF-8");
            len[0] = (byte)((tmp.length >> 8) & 0xff);
            len[1] = (byte)(tmp.length & 0xff);
            out.write(header);
            out.write(len);
            out.write(tmp);
          
            for(Object data: audioData)
            {
            	// audioData is a raw List, so each element is cast, and anything other than
            	// AudioAttachment throws ClassCastException.
            	AudioAttachment a = (AudioAttachment)data;
                header = new byte[]{(byte)0xAA, (byte)0x03};
                len = new byte[2];
                
                tmp = a.getName().getBytes("UTF-8");
                len[0] = (byte)((tmp.length >> 8) & 0xff);
                len[1] = (byte)(tmp.length & 0xff);
                out.write(header);
                out.write(len);
                out.write(tmp);
                
                // The attachment size takes four bytes, high byte first: 70000 bytes are sent as
                // 00 01 11 70.
                len = new byte[4];
                len[0] = (byte)((a.size() >> 24) & 0xff);
                len[1] = (byte)((a.size() >> 16) & 0xff);
                len[2] = (byte)((a.size() >> 8) & 0xff);
                len[3] = (byte)(a.size() & 0xff);
                out.write(len);
                out.write(a.getData());
            }
            
            // header now refers to the last array written, which starts with 0xAA either way;
            // clearing the type byte produces the 0xAA 0x00 terminator.
            header[1] = 0;
            out.write(header);
        }
        finally
        {
            // Close failures are swallowed, so they never replace an exception thrown while
            // writing.
            if(out != null)
            {
                try
                {
                    out.close();
                }
                catch(IOException e)
                {
                }
            }
            
            if(socket != null)
            {
                try
                {
                    socket.close();
                }
                catch(IOException e2)
                {
                }
            }
        }
    }
    
    /**
     * Counts every non-null operation and whether it passed. It adds one attachment per audio
     * buffer, under the same name that goes into the JSON.
     */
    public void sendReport(TestSession session) throws IOException, MessagingException, JSONException
    {
        // Raw list of AudioAttachment, in the order their names appear in the JSON.
        List audio = new ArrayList();
        JSONObject root = new JSONObject();
        
        root.put("version", session.version);
        root.put("app", session.app);
        root.put("model", session.model);
        root.put("protocol", session.protocol);
        root.put("protocolDown", session.protocolDown);
        root.put("isVolumnMax", session.volumeMax);
        
        JSONObject mobile = new JSONObject();
        
        // Device details read from android.os.Build.
        mobile.put("fingerPrint", Build.FINGERPRINT);
        mobile.put("model", Build.MODEL);
        mobile.put("product", Build.PRODUCT);
        mobile.put("board", Build.BOARD);
        mobile.put("bootloader", Build.BOOTLOADER);
        mobile.put("brand", Build.BRAND);
        mobile.put("device", Build.DEVICE);
        mobile.put("display", Build.DISPLAY);
        mobile.put("hardware", Build.HARDWARE);
        mobile.put("host", Build.HOST);
        mobile.put("", Build.ID);
        mobile.put("manu", Build.MANUFACTURER);
        mobile.put("tags", Build.TAGS);
        mobile.put("type", Build.TYPE);
        mobile.put("user", Build.USER);
        mobile.put("version", Build.VERSION.RELEASE);
        
        root.put("mobile", mobile);
        
        int totalCount = 0;
        int passedCount = 0;
        
        if(session.recognizeOp != null)
        {
            // The single recognize operation counts as one test, and its buffers are named
            // recognizeAudio-01.snd, recognizeAudio-02.snd and so on.
            ++totalCount;
            
            if(session.recognizeOp.success)
            {
                ++passedCount;
            }
            
            JSONObject recognizeOperate = new JSONObject();
            
            recognizeOperate.put("cmd", session.recognizeOp.cmd);
            recognizeOperate.put("success", session.recognizeOp.success);
            
            JSONArray recognizeAudioInfo = new JSONArray();
            
            int audioIdx = 1;
            
            for(short[] audioBuf: session.recognizeOp.audioDatas)
            {
                String name = String.format("recognizeAudio-%02d.snd", audioIdx);
                
                audio.add(new AudioAttachment(name, audioBuf));
               
                recognizeAudioInfo.put(name);
                ++audioIdx;
            }
            
            recognizeOperate.put("audioDatas", recognizeAudioInfo);
            
            root.put("recognize", recognizeOperate);
        }
        
        JSONArray operates = new JSONArray();
        int audioIdx = 1;
        
        // Walks the ring from operateIndex, the oldest slot once it is full: with 6 slots and
        // operateIndex 2 the order is 2, 3, 4, 5, 0, 1. Null slots are skipped and not counted.
        for(int i = 0; i < session.operates.length; ++i)
        {
            TestOperation operate = session.operates[(session.operateIndex + i) % session.operates.length];
            
            if(operate != null)
            {
                ++totalCount;
                
                if(operate.success)
                {
                    ++passedCount;
                }
                
                JSONObject o = new JSONObject();
                
                o.put("success", operate.success);
                o.put("cmd", operate.cmd);
                
                JSONArray arrAudioName = new JSONArray();
                
                // audioIdx runs across all operations and innerAudioIdx restarts for each one. Two
                // operations with two buffers each give operateAudio01-01, 02-02, 03-01 and 04-02,
                // and the first number keeps the names distinct.
                int innerAudioIdx = 1;
                for(short[] audioBuf: operate.audioDatas)
                {
                    String name = String.format("operateAudio%02d-%02d.snd", audioIdx, innerAudioIdx);
                    
                    audio.add(new AudioAttachment(name, audioBuf));
                    
                    ++innerAudioIdx;                
                    ++audioIdx;
                    
                    arrAudioName.put(name);
                }
                
                o.put("audioDatas", arrAudioName);
                operates.put(o);
            }
        }
        
        root.put("operates", operates);
        

        JSONArray recognizes = new JSONArray();
        // Restarts at 1 for this list; the recognizeAudio prefix and the hyphen position keep
        // these names apart from the operate names and the single recognize names.
        audioIdx = 1;
        
        for(int i = 0; i < session.recognizes.length; ++i)
        {
            TestOperation operate = session.recognizes[(session.recognizeIndex + i) % session.recognizes.length];
            
            if(operate != null)
            {
                ++totalCount;
                
                if(operate.success)
                {
                    ++passedCount;
                }
                
                JSONObject o = new JSONObject();
                
                o.put("success", operate.success);
                o.put("cmd", operate.cmd);
                
                JSONArray audioNames = new JSONArray();
                int innerAudioIdx = 1;
                
                for(short[] audioBuf: operate.audioDatas)
                {
                    String name = String.format("recognizeAudio%02d-%02d.snd", audioIdx, innerAudioIdx);
                    
                    audio.add(new AudioAttachment(name, audioBuf));
                    
                    ++audioIdx;
                    ++innerAudioIdx;
                    audioNames.put(name);
                }
                
                o.put("audioDatas", audioNames);
                recognizes.put(o);
            }
        }
        
        root.put("recognizes", recognizes);
        
        // The result field is formatted from passedCount and totalCount, plus an argument chosen
        // by whether every counted operation passed.
        root.put("result", String.format("", passedCount == totalCount ? "" : "", passedCount, totalCount));
        
        // The body is the JSON printed with an indent of 4 spaces per level.
        this.sendMail(String.format("", session.version, Build.MODEL, Build.VERSION.RELEASE, passedCount, totalCount), 
                root.toString(4), audio);
    }
    
    /**
     * Sends one multipart message: a UTF-8 plain-text part with content, then one part per
     * attachment, named by its getName. Failures surface as MessagingException.
     */
    public void sendMail(String title, String content, List audio) throws MessagingException
    {
        Properties props = new Properties();
        
        props.put("mail.smtp.host", "");
        props.put("mail.smtp.auth", "true");
        
        // getDefaultInstance returns the shared default session, so the properties and
        // authenticator from the first call stay in force for later calls.
        Session session = Session.getDefaultInstance(props, new SmtpAuthenticator());
        
        MimeMessage m = new MimeMessage(session);
        InternetAddress from = new InternetAddress("");
        InternetAddress to = new InternetAddress("");
        
        m.setFrom(from);
        m.addRecipient(Message.RecipientType.TO, to);
        m.setSubject(title);
        
        Multipart multipart = new MimeMultipart();
        
        MimeBodyPart bodyPart = new MimeBodyPart();
        
        bodyPart.setContent(content, "text/plain;charset=utf-8");
        multipart.addBodyPart(bodyPart);
        
        for(Object obj: audio)
        {
        	// The same raw-list cast as in sendToServer; each element must be an AudioAttachment.
        	AudioAttachment a = (AudioAttachment)obj;
        	
            bodyPart = new MimeBodyPart();
            
            // The DataHandler takes the application/octet-stream content type from the attachment.
            DataHandler dh = new DataHandler(a);

            bodyPart.setDataHandler(dh);
            bodyPart.setFileName(a.getName());
            multipart.addBodyPart(bodyPart);
        }
        
        m.setContent(multipart);
        Transport.send(m);
    }
}
