/*
 * Picks a loader from the text of the locator: http and https go to the HTTP loader, file URIs and
 * locations without a scheme go to the file loader, and any other scheme is refused.
 */
package guru.interlis.repository;

import guru.interlis.execution.CancellationToken;

import java.nio.file.Path;
import java.util.Objects;

/** Delegates file-like locators to a file loader and http(s) URIs to an HTTP loader. */
public final class RoutingSourceLoader implements SourceLoader {
  private final SourceLoader files;
  private final SourceLoader http;

  public RoutingSourceLoader(Path workingDirectory) {
    this(new FileSourceLoader(workingDirectory), new HttpSourceLoader());
  }

  public RoutingSourceLoader(SourceLoader files, SourceLoader http) {
    this.files = Objects.requireNonNull(files, "files");
    this.http = Objects.requireNonNull(http, "http");
  }

  @Override
  public LoadedSource load(SourceLocator locator, FetchPolicy policy, CancellationToken token) {
    // An unconditional cache request makes this call take the same route as the four-argument
    // form.
    return load(locator, policy, RepositoryCacheRequest.unconditional(), token);
  }

  @Override
  public LoadedSource load(SourceLocator locator, FetchPolicy policy,
      RepositoryCacheRequest request, CancellationToken token) {
    Objects.requireNonNull(request, "request");
    String location = locator.location();
    if (location.startsWith("https:") || location.startsWith("http:")) {
      return http.load(locator, policy, request, token);
    }
    // A leading scheme such as ftp: ends in IO_FAILURE; only the HTTP loader receives the cache
    // request, and the file loader is called without it.
    if (location.matches("[a-zA-Z][a-zA-Z0-9+.-]*:.*") && !location.startsWith("file:")) {
      throw new SourceLoadException(SourceLoadException.Reason.IO_FAILURE,
          "unsupported source scheme", null);
    }
    return files.load(locator, policy, token);
  }

  @Override
  public LoadedSource loadCached(SourceLocator locator, FetchPolicy policy,
      CancellationToken token) {
    String location = Objects.requireNonNull(locator).location();
    if (location.startsWith("https:") || location.startsWith("http:")) {
      return http.loadCached(locator, policy, token);
    }
    // Other locations use the interface default, which never returns content.
    return SourceLoader.super.loadCached(locator, policy, token);
  }
}
