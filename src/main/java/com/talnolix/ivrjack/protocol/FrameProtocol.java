/*
 * AudioReader takes decoded bytes as a reply only when this returns 0.
 */
package com.talnolix.ivrjack.protocol;

public interface FrameProtocol
{
    /**
     * @return 0 when the bytes hold a frame, otherwise an error code.
     */
    int parseWithFallback(byte[] bytes);
}
