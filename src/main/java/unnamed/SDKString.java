/*
 * Holds a string as bytes in data, starting at offset and running for length characters. The low
 * seven bits of flags name an encoding and the high bit marks a writable buffer. Encoding 0 keeps
 * big-endian 16-bit characters; the others keep one byte each, with codes above 127 mapped through
 * Font2.encodeChar and Font2.decodeChar. Buffers built with the capacity constructor accept
 * appends and setCharAt, while strings from the other constructors, substring and replace refuse
 * them. convertBytes does the copying and widening for append, appendInt and replace, and every
 * log call is guarded by SdkFlags.isLoggingEnabled.
 */
package unnamed;

public final class SDKString
  {
    /**
     * Set only when logging is enabled, and read only inside logging branches.
     */
    private static String logPrefix;
    public byte[]        data;
    public byte          flags;
    /**
     * Byte index in data where character 0 starts; substrings share data and differ only in offset
     * and length.
     */
    public int           offset;
    /**
     * Counts characters, not bytes; encoding 0 uses twice as many bytes.
     */
    public short         length;
    /**
     * Scratch space for appendInt, created on first use; 11 bytes fit a sign plus the ten digits
     * of any int.
     */
    private byte[]       digitBuffer;
    
    // Encoding 0 stores two bytes per character; other encodings store one byte per character.
    private static int convertBytes(final byte[] source, int sourceOffset, final byte[] target, int targetOffset, final short count, final int sourceEncoding, final int targetEncoding) {
        if (SdkFlags.isLoggingEnabled() && sourceEncoding != targetEncoding && sourceEncoding != 1 && targetEncoding != 0) {
            Font2.log(new StringBuffer(String.valueOf(SDKString.logPrefix)).append("convertBytes::method does not support copy from encoding: ").append(sourceEncoding).append(" to encoding: ").append(targetEncoding).append("; please contact the SDK team as this scenario ").append("should be protected in all public methods!").toString(), 4);
        }
        final int byteCount = (targetEncoding == 0) ? (count << 1) : count;
        // One-byte text going into encoding 0 takes the loop: each byte becomes a big-endian pair,
        // with codes above 127 decoded first. Matching encodings, and copies from encoding 1 into
        // a one-byte target, are copied unchanged.
        if (sourceEncoding != targetEncoding && (sourceEncoding != 1 || targetEncoding == 0)) {
            for (int i = sourceOffset; i < sourceOffset + count; ++i) {
                short value;
                if ((value = (short)(source[i] & 0xFF)) > 127) {
                    value = Font2.decodeChar(value);
                }
                target[targetOffset++] = (byte)(value >> 8);
                target[targetOffset++] = (byte)value;
            }
        }
        else {
            System.arraycopy(source, sourceOffset, target, targetOffset, byteCount);
        }
        return byteCount;
    }
    
    public SDKString() {
        super();
    }
    
    public SDKString(final String s) {
        super();
        // Encoding 1 with the high bit clear, so the result is immutable. Each char is cut to its
        // low byte, and those above 127 are only logged.
        this.flags = 1;
        this.offset = 0;
        this.length = (short)s.length();
        this.data = new byte[this.length];
        for (int i = 0; i < this.length; ++i) {
            this.data[i] = (byte)s.charAt(i);
            if (s.charAt(i) > '\u007f' && SdkFlags.isLoggingEnabled()) {
                Font2.log(new StringBuffer(String.valueOf(SDKString.logPrefix)).append("constructor::char: ").append(s.charAt(i)).append(" at index: ").append(i).append(" of String: ").append(s).append(" is above ASCII range, it's representation is undefined!").toString(), 3);
            }
        }
    }
    
    public SDKString(final char[] chars, final int start, final int count) {
        super();
        // Encoding 0 with the high bit clear, so the result is immutable.
        this.flags = 0;
        this.offset = 0;
        this.length = (short)count;
        this.data = new byte[count << 1];
        // Characters start to start + count - 1 fill the string from its first character.
        for (int i = 0; i < count; ++i) {
            final int index = i << 1;
            this.data[index] = (byte)(chars[start + i] >> 8);
            this.data[index + 1] = (byte)chars[start + i];
        }
    }
    
    public SDKString(final int capacity, final int encoding) {
        super();
        if (SdkFlags.isLoggingEnabled()) {
            Font2.log(new StringBuffer(String.valueOf(SDKString.logPrefix)).append("constructor::creating an empty SDKString for use as a buffer w/ capacity: ").append(capacity).append(" ,encoding: ").append(encoding).toString(), 1);
        }
        // Sets the high bit over the encoding; for example, encoding 1 gives flags 0x81, which is
        // -127 as a byte.
        this.flags = (byte)(encoding | 0xFFFFFF80);
        // capacity counts characters, so 10 in encoding 0 reserves 20 bytes.
        this.data = new byte[(encoding == 0) ? (capacity << 1) : capacity];
        this.offset = 0;
        this.length = 0;
    }
    
    // The high bit of the flags marks a mutable buffer.
    public final boolean isMutable() {
        // The byte is sign-extended, so any flags with the high bit set are negative and pass this
        // mask.
        if ((this.flags & 0xFFFFFF80) != 0x0) {
            return true;
        }
        return false;
    }
    
    public final SDKString append(final SDKString sdkString) {
        if (SdkFlags.isLoggingEnabled()) {
            Font2.log(new StringBuffer(String.valueOf(SDKString.logPrefix)).append("append::appending str: ").append(sdkString.toString()).append(" onto this: ").append(this.toString()).toString(), 1);
        }
        // An immutable target is returned unchanged, with at most a log entry.
        if (!this.isMutable()) {
            if (SdkFlags.isLoggingEnabled()) {
                Font2.log(new StringBuffer(String.valueOf(SDKString.logPrefix)).append("append::this is not a mutable SDKString, cannot append. ").append("To create a mutable (buffer) SDKString, use SDKString(int,int)").toString(), 4);
            }
            return this;
        }
        final byte encoding = (byte)this.getEncoding();
        final byte otherEncoding = (byte)sdkString.getEncoding();
        // Accepted pairs are equal encodings, an encoding-1 source or an encoding-0 target; any
        // other pair leaves this string unchanged.
        if (otherEncoding != encoding && otherEncoding != 1 && encoding != 0) {
            if (SdkFlags.isLoggingEnabled()) {
                Font2.log(new StringBuffer(String.valueOf(SDKString.logPrefix)).append("append::unable to append SDKString w/ encoding: ").append(otherEncoding).append(" onto SDKString w/ encoding: ").append(encoding).toString(), 4);
            }
            return this;
        }
        // Writes after the last character, measured in bytes for this encoding.
        final int writePosition = this.offset + ((encoding == 0) ? (this.length << 1) : this.length);
        if (SdkFlags.isLoggingEnabled()) {
            final int bytesPerChar = (encoding == 0) ? 2 : 1;
            // The buffer is never grown. This check only logs, and an append past capacity throws
            // an index exception inside the copy.
            if (writePosition + sdkString.length * bytesPerChar > this.data.length) {
                Font2.log(new StringBuffer(String.valueOf(SDKString.logPrefix)).append("append::buffer overflow; ").append("this buffer has size(bytes): ").append(this.data.length).append(" , and contained: ").append(writePosition).append(" bytes").append(" prior to appending str: ").append(sdkString.toString()).append(" containing ").append(sdkString.length * bytesPerChar).append(" bytes").toString(), 4);
            }
        }
        convertBytes(sdkString.data, sdkString.offset, this.data, writePosition, sdkString.length, otherEncoding, encoding);
        // length counts characters, so it grows by the appended string's length whatever the
        // encodings.
        this.length += sdkString.length;
        return this;
    }
    
    public final SDKString appendString(final String s) {
        if (SdkFlags.isLoggingEnabled()) {
            Font2.log(new StringBuffer(String.valueOf(SDKString.logPrefix)).append("append::appending JAVA str: ").append(s).append(" onto this: ").append(this.toString()).toString(), 1);
        }
        if (!this.isMutable()) {
            if (SdkFlags.isLoggingEnabled()) {
                Font2.log(new StringBuffer(String.valueOf(SDKString.logPrefix)).append("append::append called on an immutable SDKString").toString(), 4);
            }
            return this;
        }
        final int start = this.length;
        // length is raised before the loop so that each setCharAt index lies inside the string for
        // its bounds log.
        this.length += s.length();
        for (int i = 0; i < s.length(); ++i) {
            // For one-byte encodings, setCharAt encodes characters above 127.
            this.setCharAt(start + i, s.charAt(i));
        }
        return this;
    }
    
    public final SDKString appendInt(final int value) {
        if (SdkFlags.isLoggingEnabled()) {
            Font2.log(new StringBuffer(String.valueOf(SDKString.logPrefix)).append("append::appending int: ").append(value).append(" onto this: ").append(this.toString()).toString(), 1);
        }
        if (!this.isMutable()) {
            if (SdkFlags.isLoggingEnabled()) {
                Font2.log(new StringBuffer(String.valueOf(SDKString.logPrefix)).append("append::append called on an immutable SDKString").toString(), 4);
            }
            return this;
        }
        if (this.digitBuffer == null) {
            this.digitBuffer = new byte[11];
        }
        // Starts at the last slot so that a value of 0 still emits one '0'; the loop moves it to
        // the leftmost nonzero digit.
        int firstDigit = 10;
        long magnitude;
        // Working in a long lets Integer.MIN_VALUE negate to 2147483648 without overflow.
        if ((magnitude = value) < 0L) {
            magnitude = -magnitude;
        }
        for (int i = 10; i >= 0; --i) {
            // Fills all 11 slots from right to left; OR-ing 48 with a digit from 0 to 9 gives its
            // ASCII code.
            this.digitBuffer[i] = (byte)(48L | magnitude % 10L);
            magnitude /= 10L;
            if (this.digitBuffer[i] != 48) {
                firstDigit = i;
            }
        }
        // For example, -305 leaves digits in slots 8 to 10, so firstDigit is 8, the minus sign
        // goes in slot 7 and the count is 4.
        if (value < 0) {
            this.digitBuffer[--firstDigit] = 45;
        }
        final short digitCount = (short)(11 - firstDigit);
        final byte encoding = (byte)this.getEncoding();
        // The digits are ASCII, so they are converted as encoding 1 into this buffer's encoding at
        // its end.
        convertBytes(this.digitBuffer, firstDigit, this.data, this.offset + ((encoding == 0) ? (this.length << 1) : this.length), digitCount, 1, encoding);
        this.length += digitCount;
        return this;
    }
    
    public final void setCharAt(final int index, final char c) {
        if (!this.isMutable()) {
            if (SdkFlags.isLoggingEnabled()) {
                Font2.log(new StringBuffer(String.valueOf(SDKString.logPrefix)).append("setCharAt::this method cannot be called on an immutable").append("SDKString.  To create a mutable (buffer) SDKString, use SDKString(int,int)").toString(), 4);
            }
            return;
        }
        if (SdkFlags.isLoggingEnabled()) {
            Font2.log(new StringBuffer(String.valueOf(SDKString.logPrefix)).append("setCharAt::setting the char at index: ").append(index).append(" of SDKString (mutable): ").append(this.toString()).append(" to: ").append(c).toString(), 1);
            if (index >= this.length || index < 0) {
                Font2.log(new StringBuffer(String.valueOf(SDKString.logPrefix)).append("setCharAt::index out of bounds: ").append(index).append(" , this.length(): ").append(this.length).toString(), 4);
            }
        }
        final byte encoding = (byte)this.getEncoding();
        short code;
        // For one-byte encodings, a char above 127 goes through Font2.encodeChar and its low byte
        // is stored; encoding 0 stores the char as it is.
        if ((code = (short)c) > 127 && encoding != 0) {
            code = Font2.encodeChar(code);
        }
        int position;
        // Encoding 0 writes the high byte, then the low byte. The index is not checked except in
        // the logging branch.
        if (encoding == 0) {
            position = this.offset + (index << 1);
            this.data[position++] = (byte)(code >> 8);
        }
        else {
            position = this.offset + index;
        }
        this.data[position] = (byte)code;
    }
    
    public final char charAt(final int index) {
        short code;
        // In one-byte encodings, codes above 127 are decoded back through Font2.decodeChar.
        if ((code = this.rawCharAt(index)) > 127 && this.getEncoding() != 0) {
            return (char)Font2.decodeChar(code);
        }
        return (char)code;
    }
    
    public final short rawCharAt(final int index) {
        // Encoding 0 joins two bytes big-endian; the other encodings read one unsigned byte.
        if (this.getEncoding() == 0) {
            final int position = this.offset + (index << 1);
            return (short)((this.data[position] & 0xFF) << 8 | (this.data[position + 1] & 0xFF));
        }
        return (short)(this.data[this.offset + index] & 0xFF);
    }
   
    
    // Replaces each backslash followed by a character from '0' to 'Z' with replacements[character - '0'];
    // a doubled backslash yields a single backslash.
    public final SDKString replace(final SDKString[] replacements) {
        // The result's encoding starts as this one without the mutable bit. Any non-null
        // replacement with a different encoding other than 1 switches it to 0, the two-byte form.
        final byte sourceEncoding = (byte)(this.flags & 0x7F);
        SDKString result;
        (result = new SDKString()).flags = sourceEncoding;
        result.offset = 0;
        int extra = 0;
        for (int i = 0; i < replacements.length; ++i) {
            if (replacements[i] != null) {
                // The first size guess assumes each replacement is used once in place of a
                // two-character escape. It is floored at 0, and the array is grown or trimmed
                // later as needed.
                extra += replacements[i].length - 2;
                final byte replacementEncoding;
                if ((replacementEncoding = (byte)(replacements[i].flags & 0x7F)) != result.flags && replacementEncoding != 1) {
                    result.flags = 0;
                }
            }
        }
        final int resultShift = (result.flags == 0) ? 1 : 0;
        if (extra < 0) {
            extra = 0;
        }
        // Addition binds before the shift, so this is (extra + length) bytes, doubled for encoding
        // 0.
        result.data = new byte[extra + this.length << resultShift];
        int written = 0;
        int index = 0;
        int segmentStart = 0;
        final int sourceShift = (sourceEncoding == 0) ? 1 : 0;
        while (index < this.length) {
            short ch;
            if (sourceEncoding == 0) {
                final int position = this.offset + (index << sourceShift);
                ch = (short)((this.data[position] & 0xFF) << 8 | (this.data[position + 1] & 0xFF));
                ++index;
            }
            else {
                ch = (short)(this.data[this.offset + index++] & 0xFF);
            }
            // On a backslash (92), the text since segmentStart is flushed before the escape is
            // handled.
            if (ch == 92) {
                final short segmentLength = (short)(index - 1 - segmentStart);
                if (written + (segmentLength << resultShift) > result.data.length) {
                    final byte[] grown = new byte[written + (segmentLength << resultShift)];
                    System.arraycopy(result.data, 0, grown, 0, written);
                    result.data = grown;
                }
                written += convertBytes(this.data, this.offset + (segmentStart << sourceShift), result.data, written, (short)(index - 1 - segmentStart), sourceEncoding, result.flags);
                // segmentStart moves onto the backslash, so a backslash not followed by a
                // recognised character stays in the next segment.
                segmentStart = index - 1;
                if (index < this.length) {
                    short next;
                    if (sourceEncoding == 0) {
                        final int nextPosition = this.offset + (index << sourceShift);
                        next = (short)((this.data[nextPosition] & 0xFF) << 8 | (this.data[nextPosition + 1] & 0xFF));
                    }
                    else {
                        next = (short)(this.data[this.offset + index] & 0xFF);
                    }
                    // A doubled backslash restarts the segment at the second one and skips it, so
                    // one backslash is copied later.
                    if (next == 92) {
                        segmentStart = index;
                        ++index;
                    }
                    else if (next >= 48 && next <= 90) {
                        final int slot = next - 48;
                        if (SdkFlags.isLoggingEnabled() && (slot < 0 || slot >= replacements.length || replacements[slot] == null)) {
                            Font2.log(new StringBuffer(String.valueOf(SDKString.logPrefix)).append("replace::replacement string missing: SDKString repl[").append(slot).append("]; it is").append(" needed to replace: ").append(this.toString()).toString(), 4);
                        }
                        if (written + (replacements[slot].length << resultShift) > result.data.length) {
                            final byte[] grown = new byte[written + (replacements[slot].length << resultShift)];
                            System.arraycopy(result.data, 0, grown, 0, written);
                            result.data = grown;
                        }
                        written += convertBytes(replacements[slot].data, replacements[slot].offset, result.data, written, replacements[slot].length, (byte)(replacements[slot].flags & 0x7F), result.flags);
                        segmentStart = index + 1;
                        ++index;
                    }
                }
            }
        }
        // Copies the remaining text, including a trailing lone backslash.
        final short tailLength = (short)(index - segmentStart);
        if (written + (tailLength << resultShift) > result.data.length) {
            final byte[] grown = new byte[written + (tailLength << resultShift)];
            System.arraycopy(result.data, 0, grown, 0, written);
            result.data = grown;
        }
        // Trims the array when the size guess was too large, so data.length equals the bytes
        // written.
        if ((written += convertBytes(this.data, this.offset + (segmentStart << sourceShift), result.data, written, tailLength, sourceEncoding, result.flags)) < result.data.length) {
            final byte[] trimmed = new byte[written];
            System.arraycopy(result.data, 0, trimmed, 0, written);
            result.data = trimmed;
        }
        // The character count is the byte count, halved for encoding 0.
        result.length = (short)(written >> resultShift);
        return result;
    }
    
    public final String toString() {
        // Builds a Java string through charAt, so one-byte codes above 127 come back decoded.
        final StringBuffer sb = new StringBuffer(this.length);
        for (int i = 0; i < this.length; ++i) {
            sb.append(this.charAt(i));
        }
        return sb.toString();
    }
    
    public final int getEncoding() {
        return this.flags & 0x7F;
    }
    
    /**
     * Returns a view that shares this data array and covers characters start to end - 1; nothing
     * is copied.
     */
    public final SDKString substring(final int start, final int end) {
        if (SdkFlags.isLoggingEnabled() && (start < 0 || end < start || end > this.length)) {
            Font2.log(new StringBuffer(String.valueOf(SDKString.logPrefix)).append("substring::1 or both indeces out of bounds, startIndex: ").append(start).append(" ,endIndex: ").append(end).append(" for string: ").append(this.toString()).toString(), 4);
        }
        SDKString sdkString;
        (sdkString = new SDKString()).flags = (byte)this.getEncoding();
        final int bytesPerChar = (sdkString.flags == 0) ? 2 : 1;
        sdkString.length = (short)(end - start);
        // The offset is in bytes, so start 2 in encoding 0 adds 4.
        sdkString.offset = this.offset + start * bytesPerChar;
        sdkString.data = this.data;
        return sdkString;
    }
    
    public final SDKString replaceWithInt(final int value) {
        // Wraps the value as slot 0, so each \0 in this string becomes its decimal digits.
        return this.replace(new SDKString[] { new SDKString(new StringBuffer().append(value).toString()) });
    }
    
    public final SDKString replaceWithString(final String s) {
        // Fills slot 0 with the given text in encoding 1, so \0 escapes take that text.
        return this.replace(new SDKString[] { new SDKString(s) });
    }
    
    public final SDKString replaceWith(final SDKString sdkString) {
        return this.replace(new SDKString[] { sdkString });
    }
    
    static {
        SDKString.logPrefix = null;
        if (SdkFlags.isLoggingEnabled()) {
            SDKString.logPrefix = "SDKString::";
        }
    }
}
