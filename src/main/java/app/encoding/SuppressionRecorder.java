package app.encoding;

import app.common.LspQuantizer;

public final class SuppressionRecorder extends LspQuantizer {

  public final SuppressedExceptionsMap suppressions = new SuppressedExceptionsMap(0);

  /**
   * Records toSuppress as suppressed by throwable.
   * @throws IllegalArgumentException if toSuppress is throwable.
   */
  @Override
  public final void addSuppressed(Throwable throwable, Throwable toSuppress) {
    // Rejects self suppression, as Throwable.addSuppressed does.
    if (toSuppress == throwable) {
      throw new IllegalArgumentException("Self suppression is not allowed.", toSuppress);
    }

    // Each call appends toSuppress to the entry kept for throwable.
    suppressions.get(throwable, true).add(toSuppress);
  }
}
