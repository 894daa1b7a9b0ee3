package com.velnodor.suregna.blekit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.velnodor.suregna.blekit.bean.BleCmdResult;
import com.velnodor.suregna.blekit.bean.BleImageDataRequest;
import com.velnodor.suregna.blekit.bean.BleImageLengthResult;
import com.velnodor.suregna.blekit.bean.BleResponse;

import org.junit.Test;

import java.util.Arrays;
import java.util.zip.CRC32;

public class BleFrameTest {

    /**
     * A box reply as the reader expects it: [cmd][length][code][body][CRC32 of body], the length
     * counting code, body and CRC. The body and CRC come from the app's own framing.
     */
    private static byte[] reply(String cmd, int code, byte[] body) {
        byte[] framed = BleRequestUtil.getBleRequest(cmd, body);
        byte[] reply = new byte[framed.length + 1];
        System.arraycopy(framed, 0, reply, 0, 4);
        System.arraycopy(ByteUtils.intToBytes(body.length + 5), 0, reply, 4, 4);
        reply[8] = (byte) code;
        System.arraycopy(framed, 8, reply, 9, framed.length - 8);
        return reply;
    }

    /**
     * What BleKitCommandManager does with a one-notification reply, then the parse BleKitCmdUtil
     * reads.
     */
    private static BleResponse receive(String cmd, byte[] value) {
        BleCmdResult cmdResult = new BleCmdResult();
        cmdResult.setCmd(cmd);
        int length = cmdResult.getLength(value);
        byte[] data = Arrays.copyOfRange(value, 8, 8 + length);
        cmdResult.setData(data);
        cmdResult.setCode(BleResponseUtil.crc32(data) ? 888 : 803);
        BleResponse response = new BleResponse();
        response.setBleCmdResult(cmdResult);
        return response;
    }

    private static byte[] imageLengthBody() {
        byte[] body = new byte[13];
        body[0] = (byte) 200;
        System.arraycopy(ByteUtils.intToBytes(70000), 0, body, 1, 4);
        body[5] = 7;
        System.arraycopy("tok-123".getBytes(), 0, body, 6, 7);
        return body;
    }

    @Test
    public void requestFrameIsReadBackByTheAppsReader() {
        byte[] frame = BleRequestUtil.getBleRequest("GIMG", new BleImageDataRequest(4096, 2048));
        assertEquals(20, frame.length);
        assertEquals("GIMG", new String(frame, 0, 4));
        BleCmdResult gimg = new BleCmdResult();
        gimg.setCmd("GIMG");
        assertEquals(12, gimg.getLength(frame));
        assertEquals(4096, BleCommonUtil.bytesToInt(frame, 8));
        assertEquals(2048, BleCommonUtil.bytesToInt(frame, 12));
        CRC32 crc = new CRC32();
        crc.update(frame, 8, 8);
        assertEquals((int) crc.getValue(), BleCommonUtil.bytesToInt(frame, 16));

        BleCmdResult nwif = new BleCmdResult();
        nwif.setCmd("NWIF");
        assertEquals(-1, nwif.getLength(frame));
        assertArrayEquals(new byte[]{'N', 'W', 'S', 'T', 0, 0, 0, 0}, BleRequestUtil.getBleRequest("NWST"));
    }

    @Test
    public void goodReplyIsParsed() {
        BleResponse response = receive("IMGL", reply("IMGL", 200, imageLengthBody()));
        assertEquals(888, response.getBleCmdResult().getCode());
        BleImageLengthResult result = (BleImageLengthResult) response.getBleResult();
        assertEquals(200, result.getCode());
        assertEquals(200, result.getResult());
        assertEquals(70000, result.getLength());
        assertEquals("tok-123", result.getToken());
    }

    @Test
    public void replyWithBadCrcIsRejected() {
        byte[] changedBody = reply("IMGL", 200, imageLengthBody());
        changedBody[11] ^= 0x01;
        BleResponse response = receive("IMGL", changedBody);
        assertEquals(803, response.getBleCmdResult().getCode());
        assertNull(response.getBleResult());

        byte[] changedCrc = reply("IMGL", 200, imageLengthBody());
        changedCrc[changedCrc.length - 1] ^= 0x40;
        assertEquals(803, receive("IMGL", changedCrc).getBleCmdResult().getCode());
    }
}
