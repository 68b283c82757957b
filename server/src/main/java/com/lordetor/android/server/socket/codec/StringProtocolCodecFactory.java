/*
 * Sets the string decoder for every incoming buffer and the string encoder for outgoing String
 * messages, which is what the relay writes.
 */
package com.lordetor.android.server.socket.codec;

import org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory;

public class StringProtocolCodecFactory extends DemuxingProtocolCodecFactory {
	
	public StringProtocolCodecFactory() {
		super.addMessageDecoder(StringReceiveMessageDecoder.class);
		super.addMessageEncoder(String.class, StringSendMessageEncoder.class);
	}
	
}
