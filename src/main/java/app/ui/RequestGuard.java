package app.ui;

public final class RequestGuard {
  public long requestId;

  // True when the stamp belongs to the current request and carries the same trimmed text
  public synchronized boolean isCurrent(StampedText requestStamp, String guardedRequestId) {
      // A null id is compared as "". Only the argument is trimmed; the stamp's own text is
      // compared exactly as stored.
      return requestStamp != null && requestStamp.timestamp == requestId
          && requestStamp.text.equals(guardedRequestId == null ? "" : guardedRequestId.trim());
  }
}
