/*
 * Rebuilds PNG images from a packed resource that stores each image as a name-indexed list of
 * chunks, without the usual header and trailer. loadImage opens the pack named at construction and
 * walks the index with the little-endian and length-prefixed string readers. It then skips to the
 * matching entry and writes a signature, each chunk (its size turned big-endian, its type looked
 * up from a one-byte code) and a fixed trailer into a buffer that Image.createImage decodes. Each
 * read and skip helper adds to the shared position counter, which the index walk compares against
 * entry offsets, so stream access goes through those helpers.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UTFDataFormatException;

import javax.microedition.lcdui.Image;

public final class PngLoader {

	/**
	 * Bytes consumed from the current pack stream since loadImage reset it to 0; index offsets are
	 * compared against it, so it stays correct only while reads go through the helpers below.
	 */
	private int position;
	private final String resourcePath;

	private static final byte[] PNG_SIGNATURE = new byte[] {
	-119, 80, 78, 71, 13, 10, 26, 10
	};

	/**
	 * Appended after the last chunk, so packed entries carry no end chunk of their own.
	 */
	private static final byte[] IEND_TRAILER = new byte[] {
			0,0,0,0,	73,69,78,68,	(byte) 0xAE, 0x42, 0x60, (byte) 0x82
	};

	/**
	 * Chunk type names indexed by the one-byte code stored before each packed chunk: code 0 gives
	 * IHDR, 11 gives IDAT and 19 gives IEND.
	 */
	private static final byte[][] CHUNK_TYPES = new byte[][] { new byte[] { (byte) 'I', (byte) 'H', (byte) 'D', (byte) 'R' },
			new byte[] { (byte) 'c', (byte) 'H', (byte) 'R', (byte) 'M' }, new byte[] { (byte) 'g', (byte) 'A', (byte) 'M', (byte) 'A' },
			new byte[] { (byte) 's', (byte) 'B', (byte) 'I', (byte) 'T' }, new byte[] { (byte) 'P', (byte) 'L', (byte) 'T', (byte) 'E' },
			new byte[] { (byte) 'b', (byte) 'K', (byte) 'G', (byte) 'D' }, new byte[] { (byte) 'h', (byte) 'I', (byte) 'S', (byte) 'T' },
			new byte[] { (byte) 't', (byte) 'R', (byte) 'N', (byte) 'S' }, new byte[] { (byte) 'o', (byte) 'F', (byte) 'F', (byte) 's' },
			new byte[] { (byte) 'p', (byte) 'H', (byte) 'Y', (byte) 's' }, new byte[] { (byte) 's', (byte) 'C', (byte) 'A', (byte) 'L' },
			new byte[] { (byte) 'I', (byte) 'D', (byte) 'A', (byte) 'T' }, new byte[] { (byte) 't', (byte) 'I', (byte) 'M', (byte) 'E' },
			new byte[] { (byte) 't', (byte) 'E', (byte) 'X', (byte) 't' }, new byte[] { (byte) 'z', (byte) 'T', (byte) 'X', (byte) 't' },
			new byte[] { (byte) 'f', (byte) 'R', (byte) 'A', (byte) 'c' }, new byte[] { (byte) 'g', (byte) 'I', (byte) 'F', (byte) 'g' },
			new byte[] { (byte) 'g', (byte) 'I', (byte) 'F', (byte) 't' }, new byte[] { (byte) 'g', (byte) 'I', (byte) 'F', (byte) 'x' },
			new byte[] { (byte) 'I', (byte) 'E', (byte) 'N', (byte) 'D' } };

	public PngLoader(final String fileName) {
		this.resourcePath = fileName;
	}

	/**
	 * Opens the resource only to see whether a stream comes back, then closes it; a failure while
	 * closing is ignored and still counts as found.
	 */
	public static final boolean resourceExists(final String fileName) {
		final InputStream in = fileName.getClass().getResourceAsStream(fileName);
		if(in != null){
			try {
				in.close();
			} catch (final IOException e) {
			}
			return true;
		}
		return false;
	}

	// The pack holds an index of (offset, name) entries; the matching entry's
	// chunks are reassembled into a complete PNG with signature and IEND trailer.
	public final Image loadImage(final String fileName) {
		Image image = null;
		final InputStream in = this.getClass().getResourceAsStream(this.resourcePath);

		// Each call reopens the pack, so the counter starts over from its first byte.
		this.position = 0;

		try {
			// The first 4 bytes of the pack are not used by this reader.
			this.skipFully(in, 4);

			// Starts unbounded so the first entry can be read at all; after that it holds the
			// first entry's offset, which is where the index ends.
			int fileLength = Integer.MAX_VALUE;
			String name = null;
			while (this.position < fileLength) {
				final int fileNum  = this.readIntLE(in);

				// the first entry's offset marks the end of the index
				if (name == null) {
					fileLength = fileNum;
				}
				name = this.readUTF(in);

				// On a match fileLength is reused to hold this entry's offset, an absolute byte
				// position in the pack. For example, if the name ends at position 30 and the entry
				// starts at 120, the skip below moves 90 bytes.
				if (name.equals(fileName)) {
					fileLength = fileNum;
					break;
				}
				name = "";
			}
			if (name == "") {
				System.out.println("no such png");
				return null;
			}
			this.skipFully(in, fileLength - this.position);

			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(PngLoader.PNG_SIGNATURE);

			// One byte gives the number of chunks in this entry; each is stored as a type code, a
			// little-endian size, then size data bytes plus 4 CRC bytes.
			final byte chunkCount = this.readByte(in);
			byte[][] chunks = new byte[chunkCount][];

			for (int i = 0; i < chunkCount; i++) {
				final byte chunkType = this.readByte(in);
				final byte[] chunkId = PngLoader.CHUNK_TYPES[chunkType];
				final int chunkSize = this.readIntLE(in);

				// The type names are kept only for the diagnostic dump printed if decoding fails.
				chunks[i] = chunkId;

				// Writes the size most significant byte first, as PNG requires; a stored size of
				// 13 becomes 0, 0, 0, 13.
				final byte[] sizeBytes = new byte[4];
				for (int j = 0; j < 4; j++) {
					sizeBytes[j] = (byte) (chunkSize >>> 24 - j * 8);
				}
				out.write(sizeBytes);

				out.write(chunkId);
				// chunk data followed by its CRC
				final byte[]  chunkData= new byte[chunkSize + 4];
				// The stored CRC is copied as it is, not recomputed.
				this.readFully(in, chunkData);
				out.write(chunkData);
			}

			out.write(PngLoader.IEND_TRAILER);

			final byte[] imgByte = out.toByteArray();
			try {
				// On a decode failure the entry name, chunk types and total length are printed and
				// the method returns null.
				image = Image.createImage(imgByte, 0, imgByte.length);
			} catch (final IllegalArgumentException e) {
				System.out.println(new StringBuffer().append("<----------[EXTRACT IMAGE ERROR] ").append(fileName).append(" ----------->").toString());
				System.out.println(new StringBuffer().append("File:").append(fileName).append(" FileName:").append(name).toString());
				for (int i = 0; i < chunkCount; i++) {
					System.out.println(new StringBuffer().append("CHUNK: ").append(new String(chunks[i])).toString());
				}
				System.out.println(new StringBuffer().append("Length:").append(imgByte.length).toString());
			}

		} catch (final IOException e1) {
			// Read errors, including end of stream inside the entry, are printed and leave the
			// result null; the stream is closed either way.
			e1.printStackTrace();
		} finally {
			try {
				in.close();
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}

		return (image);
	}

	/**
	 * Counts one byte even at end of stream, when read returns -1; callers turn a negative result
	 * into EOFException.
	 */
	private int readUnsignedByte(final InputStream in) throws IOException {
		this.position++;
		return in.read();
	}

	private final int readInto(final InputStream in, final byte[] buf) throws IOException {
		this.position += buf.length;
		return in.read(buf, 0, buf.length);
	}

	/**
	 * Advances position by the count actually read, which may be less than len.
	 */
	private final int readIntoRange(final InputStream in, final byte[] buf, final int off, final int len)
			throws IOException {
		final int bytesRead = in.read(buf, off, len);
		this.position += bytesRead;
		return bytesRead;
	}

	/**
	 * Loops because skip may move fewer bytes than asked; stops early when a skip returns 0 or
	 * less and returns the smaller total.
	 */
	private final int skipFully(final InputStream in, final int n) throws IOException {
		int totalSkipped = 0;
		int skipped = 0;

		while ((totalSkipped < n) && ((skipped = (int) this.skipCounted(in, n - totalSkipped)) > 0)) {
			totalSkipped += skipped;
		}

		return totalSkipped;
	}

	private final byte readByte(final InputStream inputStream) throws IOException {
		final int ch = this.readUnsignedByte(inputStream);

		if (ch < 0) {
			throw new EOFException();
		}

		return (byte) (ch);
	}

	/**
	 * Little-endian: bytes 0x10, 0x00, 0x00, 0x00 give 16. End of stream on any byte makes the OR
	 * negative.
	 */
	private final int readIntLE(final InputStream in) throws IOException {
		final int ch1 = this.readUnsignedByte(in);
		final int ch2 = this.readUnsignedByte(in);
		final int ch3 = this.readUnsignedByte(in);
		final int ch4 = this.readUnsignedByte(in);

		if ((ch1 | ch2 | ch3 | ch4) < 0) {
			throw new EOFException();
		}

		return ((ch4 << 24) + (ch3 << 16) + (ch2 << 8) + (ch1 << 0));
	}

	/**
	 * Reads a one- or two-byte length, then decodes that many bytes as UTF-8 sequences of one to
	 * three bytes per char. Length bytes 0x85, 0x01 give 5 | 1 << 7 = 133.
	 */
	private final String readUTF(final InputStream in) throws IOException {
		int utflen;

		// length takes a second byte when the first one is 128 or more; the first keeps its low
		// seven bits and the second gives the bits above them
		if ((utflen = this.readUnsignedByte(in)) >= 128) {
			utflen = (utflen & 0x7F) | this.readUnsignedByte(in) << 7;
		}

		int c;
		int c2;
		int c3;
		int count;
		int chararr_count;

		// Sized by the byte count, the most chars possible, since each char takes at least one
		// byte.
		final char[] str = new char[utflen];
		final byte[] bytearr = new byte[utflen];
		count = 0;
		chararr_count = 0;
		this.readFully(in, bytearr);

		while (count < utflen) {
			c = bytearr[count] & 0xFF;
			switch (c >> 4) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
				// 0xxxxxxx
				count++;
				str[chararr_count++] = (char) c;
				break;
			case 12:
			case 13:
				// 110x xxxx 10xx xxxx
				count += 2;
				if (count > utflen) {
					throw new UTFDataFormatException();
				}
				c2 = bytearr[count - 1];
				if ((c2 & 0xC0) != 0x80) {
					throw new UTFDataFormatException();
				}
				str[chararr_count++] = (char) (((c & 0x1F) << 6) | (c2 & 0x3F));
				break;
			case 14:
				// 1110 xxxx 10xx xxxx 10xx xxxx
				count += 3;
				if (count > utflen) {
					throw new UTFDataFormatException();
				}
				c2 = bytearr[count - 2];
				c3 = bytearr[count - 1];
				if (((c2 & 0xC0) != 0x80) || ((c3 & 0xC0) != 0x80)) {
					throw new UTFDataFormatException();
				}
				str[chararr_count++] = (char) (((c & 0x0F) << 12) | ((c2 & 0x3F) << 6) | ((c3 & 0x3F) << 0));
				break;
			default:
				// 10xx xxxx, 1111 xxxx
				throw new UTFDataFormatException();
			}
		}
		// The number of chars produced may be less than utflen
		return new String(str, 0, chararr_count);
	}

	private void readFully(final InputStream in, final byte[] buf) throws IOException {
		this.readFullyRange(in, buf, 0, buf.length);
	}

	/**
	 * Loops until len bytes arrive, since one read may return fewer; end of stream before that
	 * throws EOFException.
	 */
	private void readFullyRange(final InputStream in, final byte[] buf, final int off, final int len)
			throws IOException {
		if (len < 0) {
			throw new IndexOutOfBoundsException();
		}

		int totalBytesRead = 0;
		int bytesRead = 0;

		while (totalBytesRead < len) {
			bytesRead = this.readIntoRange(in, buf, off + totalBytesRead, len - totalBytesRead);

			if (bytesRead < 0) {
				throw new EOFException();
			}

			totalBytesRead += bytesRead;
		}
	}

	/**
	 * Adds the amount actually skipped, not the amount asked for, to position.
	 */
	private long skipCounted(final InputStream in, final long n) throws IOException {
		final long skipped = in.skip(n);
		this.position += skipped;
		return skipped;
	}

}
