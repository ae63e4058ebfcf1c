// Stand-in for the Titanium SDK's TiBlob, which no registry serves: a blob of bytes.
package org.appcelerator.titanium;

public class TiBlob {
	private final byte[] data;

	private TiBlob(byte[] data) {
		this.data = data;
	}

	public static TiBlob blobFromData(byte[] data) {
		return new TiBlob(data);
	}

	public byte[] getBytes() {
		return data;
	}
}
