/*
 * Fallback ObjectEncoder, shared through INSTANCE, that never encodes: every call throws an
 * EncodingException naming the object's canonical class name.
 */
package app.encoding;

import app.config.EncoderConstants;
import com.google.firebase.encoders.EncodingException;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;

public final class UnknownTypeEncoder implements ObjectEncoder<Object> {
  public static final UnknownTypeEncoder INSTANCE = new UnknownTypeEncoder();

  @Override
  public void encode(Object obj, ObjectEncoderContext ctx) {
    int ignored = EncoderConstants.VALUE;
    // obj must be non-null, since its class is read for the message.
    throw new EncodingException(new StringBuilder(51).append("Couldn't find encoder for type ").append(obj.getClass().getCanonicalName()).toString());
  }
}
