/*
 * Turns locators into loaded content; implementers supply the three-argument load, and the
 * defaults add a cache-request variant and an offline cache lookup.
 */
package guru.interlis.repository;

import guru.interlis.execution.CancellationToken;

import java.util.Objects;

/** Loads bytes for opaque locators. */
public interface SourceLoader {
  LoadedSource load(SourceLocator locator, FetchPolicy policy, CancellationToken token);

  /** Loads with cache directives scoped to one request. */
  default LoadedSource load(SourceLocator locator, FetchPolicy policy,
      RepositoryCacheRequest request, CancellationToken token) {
    Objects.requireNonNull(request, "request");
    // The request is checked for null and then ignored.
    return load(locator, policy, token);
  }

  /** Loads verified content from the loader's own cache; by default none is available offline. */
  default LoadedSource loadCached(SourceLocator locator, FetchPolicy policy,
      CancellationToken token) {
    Objects.requireNonNull(locator);
    Objects.requireNonNull(policy);
    Objects.requireNonNull(token);
    // Cancellation is checked before the policy; an offline call always ends in OFFLINE here.
    token.throwIfCancellationRequested();
    if (!policy.offline()) {
      throw new IllegalArgumentException("cached loading requires offline policy");
    }
    throw new SourceLoadException(
        SourceLoadException.Reason.OFFLINE, "verified content unavailable offline", null);
  }
}
