/*
 * Writes a binary track: a header (int version, long timestamp/1000), then fixed-point records
 * with eight fractional bits, so a value is multiplied by 256 (lat 52.5 becomes 13440). Points and
 * samples both take 10 bytes; a sample holds -1 where a point holds its timestamp.
 */
package com.allalix.moves.util;

import com.allalix.moves.log.LogHelper;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class HeaderDataOutputStream extends DataOutputStream {

	private static final String logTag = LogHelper.tagFor(HeaderDataOutputStream.class);

	private boolean headerWritten;

	public HeaderDataOutputStream(OutputStream out) {
		super(out);
	}

	public void writeHeader(int version, long timestamp) throws IOException {
		if (headerWritten) {
			throw new IOException("header is already written");
		}
		writeInt(version);
		// Integer division truncates, so 1500 becomes 1.
		writeLong(timestamp / 1000);
		headerWritten = true;
	}

	public void writePoint(double timestamp, float lat, float lon, float acc) throws IOException {
		writeInt((int) (timestamp * 256));
		writeShort((short) (lat * 256));
		writeShort((short) (lon * 256));
		writeShort((short) (acc * 256));
	}

	public void writeSample(double timestamp) throws IOException {
		writeInt(-1);
		writeInt((int) (256 * timestamp));
		writeShort(0);
	}
}
