/*
 * Quantizer variant whose addSuppressed override ignores both arguments and records nothing.
 */
package app.encoding;

import app.common.LspQuantizer;

public final class NoSuppression extends LspQuantizer {

  @Override
  public final void addSuppressed(Throwable throwable, Throwable toSuppress) {}
}
