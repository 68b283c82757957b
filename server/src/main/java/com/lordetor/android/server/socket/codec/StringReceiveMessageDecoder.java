/*
 * Turns raw incoming bytes into a String as soon as any arrive, with no framing.
 */
package com.lordetor.android.server.socket.codec;

import java.nio.charset.Charset;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoder;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

public class StringReceiveMessageDecoder implements MessageDecoder {
	
	@Override
	public MessageDecoderResult decodable(IoSession session, IoBuffer buffer) {
		// Any byte present is enough to claim the buffer, and only an empty buffer waits.
		if (buffer.remaining() > 0) return MessageDecoderResult.OK;
		else return MessageDecoderResult.NEED_DATA;
	}
	
	@Override
	public MessageDecoderResult decode(IoSession session, IoBuffer buffer, ProtocolDecoderOutput out) throws Exception {
		if (buffer.remaining() > 0) {
			// A fresh UTF-8 decoder is made on each call, so no decoder state carries over between
			// buffers.
			out.write(buffer.getString(Charset.forName("UTF-8").newDecoder()));
		}
		
		return MessageDecoderResult.OK;
	}
	
	@Override
	public void finishDecode(IoSession session, ProtocolDecoderOutput out) throws Exception {}
	
}
