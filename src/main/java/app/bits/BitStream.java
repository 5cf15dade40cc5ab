package app.bits;

/** The Speex bit packer (JSpeex's Bits) under the name the quantiser uses. */
public class BitStream extends org.xiph.speex.Bits {}
