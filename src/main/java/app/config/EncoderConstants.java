package app.config;

/** Constant that UnknownTypeEncoder reads (and does not use). */
public final class EncoderConstants {
  public static final int VALUE = 0;
}
