/**
 * Reads tag-length-value elements from a byte array through one cursor, position, that only moves
 * forward. Each typed read calls expectTag, which checks the tag byte, decodes the length and
 * returns the element's end offset. The read then consumes the content and leaves the cursor at
 * that end. Optional fields are probed with peekTag or hasTagBefore before reading. A wrong tag or
 * a length past the data throws RuntimeException.
 */
public class BinaryReader {
	
	 private byte[] data;
	 protected int position;
	
	 public BinaryReader(byte[] data) {
	        this.data = data;
	    }
	 
	 // Peeks at the current byte without advancing.
	 public final int peekTag() {
	     // Returns -1 at the end of the data, so hasTagBefore fails there without indexing past
	     // the array.
	     if (this.position >= this.data.length) {
	         return -1;
	     }
	
	     return this.data[this.position] & 255;
	    }
	 
	 public final boolean hasTagBefore(int tag, int end) {
	     return this.position < end && peekTag() == tag;
	    }
	 
	 protected final void skipHeader(int offset) {
	     this.position = offset;
	 }
	 
	public final int expectTag(int tag) {
	     if ((this.data[this.position++] & 255) != tag) {
	         throw new RuntimeException();
	     }
	     else {
	         int length = this.readLength();
	         if (length < 0 || length > this.data.length - this.position) {
	             throw new RuntimeException();
	         }
	         // The end offset is absolute: for example, length 3 with content starting at 10 gives
	         // 13.
	         return length + this.position;
	     }
	 }
	
	// Short form: a single byte; long form: low 7 bits give the count of following length bytes.
	private int readLength() {
	     int length = 0;
	     int first = this.data[this.position++];
	     int count;
	     // A byte with the high bit set is negative here; for example, 0x82 0x01 0x00 reads two
	     // length bytes, giving 256.
	     if (first < 0) {
	         for (count = first & 127; count-- > 0; length = (length << 8) + (this.data[this.position++] & 255)) {
	         }
	
	         first = length;
	     }
	
	     return first;
	 }
	 
	public final void seek(int position) {
	     // Moving backwards throws, so a caller that read past an element's end is caught here.
	     if (this.position > position) {
	         throw new RuntimeException();
	     }
	     else {
	         this.position = position;
	     }
	 }
	
	public final boolean readBoolean(int tag) {
	     int end = this.expectTag(tag);
	     if (end - this.position != 1) {
	         throw new RuntimeException();
	     }
	     else {
	         return this.data[this.position++] != 0;
	     }
	 }
	
	public final int readTaggedInt(int tag) {
	     int remaining = this.expectTag(tag) - this.position;
	     // Sign-extend from the first content byte.
	     long value = this.data[this.position] < 0 ? -1L : 0L;
	
	     // For example, content 0xFF 0x7F gives -256|0xFF = -1, then -256|0x7F = -129.
	     for (; remaining-- > 0; value = value << 8 | (long) (this.data[this.position++] & 255)) {
	     }
	
	     return (int) value;
	 }
		
	public final int readInteger() {
	     return this.readTaggedInt(2);
	 }
	
	public final byte[] readTaggedBytes(int tag) {
	     int end = this.expectTag(tag);
	     byte[] bytes = new byte[end - this.position];
	     System.arraycopy(this.data, this.position, bytes, 0, bytes.length);
	     this.position = end;
	     return bytes;
	 }
	
	public final byte[] readBytes() {
	     return this.readTaggedBytes(4);
	 }
	
	public final int readEnumerated() {
	     return this.readTaggedInt(10);
	 }
	
	public final String readTaggedString(int tag) {
	     int end = this.expectTag(tag);
	     String text = MXit.decodeString(this.data, this.position, end - this.position);
	     this.position = end;
	     return text;
	 }
	
	public final String readString() {
	     return this.readTaggedString(12);
	 }
	
	public final void skipElement() {
	     int tag = this.peekTag();
	     // Jumps over the current element, whatever its tag, without decoding its content.
	     this.position = this.expectTag(tag);
	 }
	
	 
	
	
}
