package com.lordetor.android.server.socket.codec;

import java.nio.charset.Charset;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.demux.MessageEncoder;

public class StringSendMessageEncoder implements MessageEncoder<String> {
	
	@Override
	public void encode(IoSession session, String message, ProtocolEncoderOutput out) throws Exception {
		// Sends the text as UTF-8 bytes with no terminator or length, as the decoder expects.
		out.write(IoBuffer.wrap(message.getBytes(Charset.forName("UTF-8"))));
	}
	
}
