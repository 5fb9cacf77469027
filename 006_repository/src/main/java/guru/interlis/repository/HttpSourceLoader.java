/*
 * Loads sources over HTTP(S) with java.net.http, through the configured proxy. Connecting is
 * limited by the connect timeout, each wait for response bytes by the read (idle) timeout, and the
 * whole request, redirects included, by the request timeout when one is set. Redirects are
 * followed by hand, at most five, so the source id stays the locator that was asked for. A body
 * larger than the byte limit fails as soon as its length is known. Cancellation is polled while
 * waiting, and the exchange is abandoned when it is requested.
 *
 * With a cache directory, every load makes one cache decision. A cached body whose MD5 matches
 * the index, or a cached metadata file younger than the freshness period, is served without a
 * request (FRESH_HIT). An older one is revalidated with If-None-Match / If-Modified-Since and
 * served again on 304 (NOT_MODIFIED). Otherwise the body is downloaded (DOWNLOAD) and stored,
 * unless the server says no-store. Offline, only cached bodies are served, whatever their age
 * (OFFLINE_HIT, OFFLINE_MISS).
 */
package guru.interlis.repository;

import guru.interlis.execution.CancellationToken;
import guru.interlis.execution.OperationCancelledException;
import guru.interlis.source.SourceId;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpHeaders;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.Instant;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Flow;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/** Loads http and https locators, optionally through the repository cache. */
public final class HttpSourceLoader implements SourceLoader {
  private static final int MAX_REDIRECTS = 5;
  private static final long POLL_MILLIS = 50;
  private static final Object END = new Object();

  private final RepositoryProxyConfiguration proxy;
  private final Optional<DirectoryContentStore> cache;
  private final Duration freshness;
  private final CacheObservations observations;
  /** The connect timeout can only be set per client, so there is one client per timeout. */
  private final Map<Duration, HttpClient> clients = new ConcurrentHashMap<>();

  /** No cache, the system's proxy settings and no observer. */
  public HttpSourceLoader() {
    this(new RepositoryProxyConfiguration.SystemDefault(), Optional.empty(), Duration.ZERO, (event, source) -> { });
  }

  HttpSourceLoader(RepositoryProxyConfiguration proxy, Optional<DirectoryContentStore> cache,
      Duration freshness, CacheObservations observations) {
    this.proxy = Objects.requireNonNull(proxy, "proxy");
    this.cache = Objects.requireNonNull(cache, "cache");
    this.freshness = Objects.requireNonNull(freshness, "freshness");
    this.observations = Objects.requireNonNull(observations, "observations");
  }

  @Override
  public LoadedSource load(SourceLocator locator, FetchPolicy policy, CancellationToken token) {
    return load(locator, policy, RepositoryCacheRequest.unconditional(), token);
  }

  @Override
  public LoadedSource load(SourceLocator locator, FetchPolicy policy, RepositoryCacheRequest request,
      CancellationToken token) {
    Objects.requireNonNull(request, "request");
    if (policy.offline()) return loadCached(locator, policy, token);
    token.throwIfCancellationRequested();
    String url = locator.location();
    SourceId id = new SourceId(url);
    Optional<DirectoryContentStore.Entry> entry = cache.flatMap(store -> store.entry(url));
    Optional<byte[]> cached = entry.flatMap(value -> cache.orElseThrow().lookup(value.digest()))
        .map(VerifiedContent::bytes);
    if (entry.isPresent() && cached.isEmpty()) {
      observations.publish(RepositoryCacheEvent.CACHE_MISS, id);
      entry = Optional.empty();
    }
    boolean revalidate = cached.isPresent() && request.kind() != RepositoryCacheRequest.Kind.UNCONDITIONAL;
    if (revalidate && (request.expectedMd5().filter(md5 -> md5.equalsIgnoreCase(md5(cached.orElseThrow()))).isPresent()
        || Duration.between(entry.orElseThrow().fetched(), Instant.now()).compareTo(freshness) < 0)) {
      observations.publish(RepositoryCacheEvent.FRESH_HIT, id);
      return source(id, cached.orElseThrow(), "http-cache");
    }
    URI uri;
    try {
      uri = URI.create(url);
    } catch (IllegalArgumentException invalid) {
      throw new SourceLoadException(SourceLoadException.Reason.IO_FAILURE, "invalid URL", invalid);
    }
    Response response = fetch(uri, revalidate ? entry : Optional.empty(), policy, token);
    if (response.status() == 304) {
      var previous = entry.orElseThrow();
      observations.publish(RepositoryCacheEvent.NOT_MODIFIED, id);
      cache.orElseThrow().record(url, new DirectoryContentStore.Entry(previous.etag(), previous.lastModified(),
          Instant.now(), previous.digest()));
      return source(id, cached.orElseThrow(), "http-cache");
    }
    byte[] bytes = response.body();
    boolean noStore = response.headers().allValues("Cache-Control").stream()
        .anyMatch(value -> value.toLowerCase(Locale.ROOT).contains("no-store"));
    LoadedSource loaded = source(id, bytes, noStore ? "http-no-store" : "http");
    if (cache.isPresent()) {
      observations.publish(RepositoryCacheEvent.DOWNLOAD, id);
      if (!noStore) {
        ContentDigest digest = ContentDigest.sha256(bytes);
        cache.orElseThrow().put(new VerifiedContent(id, digest, bytes));
        cache.orElseThrow().record(url, new DirectoryContentStore.Entry(
            response.headers().firstValue("ETag"), response.headers().firstValue("Last-Modified"),
            Instant.now(), digest));
      }
    }
    return loaded;
  }

  /** Serves the newest cached body of the URL, whatever its age; never touches the network. */
  @Override
  public LoadedSource loadCached(SourceLocator locator, FetchPolicy policy, CancellationToken token) {
    Objects.requireNonNull(locator);
    Objects.requireNonNull(policy);
    token.throwIfCancellationRequested();
    if (!policy.offline()) {
      throw new IllegalArgumentException("cached loading requires offline policy");
    }
    SourceId id = new SourceId(locator.location());
    Optional<byte[]> cached = cache.flatMap(store -> store.entry(id.value()).flatMap(entry -> store.lookup(entry.digest())))
        .map(VerifiedContent::bytes);
    if (cached.isEmpty()) {
      observations.publish(RepositoryCacheEvent.OFFLINE_MISS, id);
      throw new SourceLoadException(SourceLoadException.Reason.OFFLINE, "verified content unavailable offline", null);
    }
    observations.publish(RepositoryCacheEvent.OFFLINE_HIT, id);
    return source(id, cached.orElseThrow(), "http-cache");
  }

  /**
   * Sends the request, following redirects, and returns either a 304 or a 200 with the whole
   * body; every other outcome throws.
   */
  private Response fetch(URI uri, Optional<DirectoryContentStore.Entry> validators,
      FetchPolicy policy, CancellationToken token) {
    HttpClient client = clients.computeIfAbsent(policy.connectTimeout(), timeout -> HttpClient.newBuilder()
        .connectTimeout(timeout).proxy(proxy.selector()).followRedirects(HttpClient.Redirect.NEVER).build());
    long started = System.nanoTime();
    URI target = uri;
    for (int hop = 0; ; hop++) {
      HttpRequest.Builder builder;
      try {
        builder = HttpRequest.newBuilder(target).GET();
      } catch (IllegalArgumentException invalid) {
        throw new SourceLoadException(SourceLoadException.Reason.IO_FAILURE, "invalid URL", invalid);
      }
      policy.requestTimeout().ifPresent(builder::timeout);
      validators.flatMap(DirectoryContentStore.Entry::etag).ifPresent(value -> builder.header("If-None-Match", value));
      validators.flatMap(DirectoryContentStore.Entry::lastModified).ifPresent(value -> builder.header("If-Modified-Since", value));
      CompletableFuture<HttpResponse<Flow.Publisher<List<ByteBuffer>>>> pending =
          client.sendAsync(builder.build(), HttpResponse.BodyHandlers.ofPublisher());
      HttpResponse<Flow.Publisher<List<ByteBuffer>>> response = await(pending, policy, started, token);
      Body body = new Body();
      response.body().subscribe(body);
      int status = response.statusCode();
      if (status == 200) {
        byte[] bytes = read(body, response.headers().firstValueAsLong("Content-Length").orElse(-1), policy, started, token);
        return new Response(status, bytes, response.headers());
      }
      body.cancel();
      Optional<String> location = response.headers().firstValue("Location");
      if (Set.of(301, 302, 303, 307, 308).contains(status) && location.isPresent()) {
        if (hop == MAX_REDIRECTS) {
          throw new SourceLoadException(SourceLoadException.Reason.REDIRECT_LIMIT, "too many redirects", null);
        }
        try {
          target = target.resolve(location.orElseThrow());
        } catch (IllegalArgumentException invalid) {
          throw new SourceLoadException(SourceLoadException.Reason.IO_FAILURE, "invalid redirect", invalid);
        }
        continue;
      }
      if (status == 304 && validators.isPresent()) return new Response(status, new byte[0], response.headers());
      throw new SourceLoadException(switch (status) {
        case 404, 410 -> SourceLoadException.Reason.NOT_FOUND;
        case 401, 403, 407 -> SourceLoadException.Reason.ACCESS_DENIED;
        default -> SourceLoadException.Reason.IO_FAILURE;
      }, "HTTP status " + status, null);
    }
  }

  /** Waits for the response headers, polling for cancellation and the time limits. */
  private static <T> HttpResponse<T> await(CompletableFuture<HttpResponse<T>> pending, FetchPolicy policy,
      long started, CancellationToken token) {
    long waiting = System.nanoTime();
    while (true) {
      if (token.isCancellationRequested()) {
        pending.cancel(true);
        throw new OperationCancelledException(token.reason());
      }
      try {
        return pending.get(POLL_MILLIS, TimeUnit.MILLISECONDS);
      } catch (TimeoutException slow) {
        if (expired(policy, started, waiting)) {
          pending.cancel(true);
          throw new SourceLoadException(SourceLoadException.Reason.TIMEOUT, "request timed out", null);
        }
      } catch (ExecutionException failure) {
        throw new SourceLoadException(failure.getCause() instanceof HttpTimeoutException
            ? SourceLoadException.Reason.TIMEOUT : SourceLoadException.Reason.IO_FAILURE,
            "request failed", failure.getCause());
      } catch (InterruptedException interrupted) {
        Thread.currentThread().interrupt();
        pending.cancel(true);
        throw new SourceLoadException(SourceLoadException.Reason.IO_FAILURE, "interrupted", interrupted);
      }
    }
  }

  /** Collects the body, enforcing the byte limit, the idle and total time limits and cancellation. */
  private static byte[] read(Body body, long length, FetchPolicy policy, long started, CancellationToken token) {
    boolean complete = false;
    try {
      if (length > policy.maxBytes()) {
        throw new SourceLoadException(SourceLoadException.Reason.TOO_LARGE, "source exceeds byte limit", null);
      }
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      long active = System.nanoTime();
      while (true) {
        if (token.isCancellationRequested()) throw new OperationCancelledException(token.reason());
        Object item = body.queue.poll(POLL_MILLIS, TimeUnit.MILLISECONDS);
        if (item == null) {
          if (expired(policy, started, active)) {
            throw new SourceLoadException(SourceLoadException.Reason.TIMEOUT, "read timed out", null);
          }
        } else if (item == END) {
          complete = true;
          return out.toByteArray();
        } else if (item instanceof Throwable failure) {
          complete = true;
          throw new SourceLoadException(failure instanceof HttpTimeoutException
              ? SourceLoadException.Reason.TIMEOUT : SourceLoadException.Reason.IO_FAILURE, "read failed", failure);
        } else {
          for (Object buffer : (List<?>) item) {
            byte[] chunk = new byte[((ByteBuffer) buffer).remaining()];
            ((ByteBuffer) buffer).get(chunk);
            out.write(chunk, 0, chunk.length);
          }
          if (out.size() > policy.maxBytes()) {
            throw new SourceLoadException(SourceLoadException.Reason.TOO_LARGE, "source exceeds byte limit", null);
          }
          active = System.nanoTime();
        }
      }
    } catch (InterruptedException interrupted) {
      Thread.currentThread().interrupt();
      throw new SourceLoadException(SourceLoadException.Reason.IO_FAILURE, "interrupted", interrupted);
    } finally {
      if (!complete) body.cancel();
    }
  }

  /** The total limit runs from the first request; the idle limit from the last bytes received. */
  private static boolean expired(FetchPolicy policy, long started, long active) {
    long now = System.nanoTime();
    return now - active > policy.readTimeout().toNanos()
        || policy.requestTimeout().filter(limit -> now - started > limit.toNanos()).isPresent();
  }

  private static LoadedSource source(SourceId id, byte[] bytes, String origin) {
    return new LoadedSource(id, FileSourceLoader.decode(bytes), ContentDigest.sha256(bytes).value(), origin);
  }

  private static String md5(byte[] bytes) {
    try {
      return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(bytes));
    } catch (NoSuchAlgorithmException impossible) {
      throw new IllegalStateException(impossible);
    }
  }

  private record Response(int status, byte[] body, HttpHeaders headers) {}

  /** Hands the body's chunks to the reading thread through a queue; cancel abandons the exchange. */
  private static final class Body implements Flow.Subscriber<List<ByteBuffer>> {
    final LinkedBlockingQueue<Object> queue = new LinkedBlockingQueue<>();
    private Flow.Subscription subscription;
    private boolean cancelled;

    @Override public synchronized void onSubscribe(Flow.Subscription value) {
      subscription = value;
      if (cancelled) value.cancel(); else value.request(Long.MAX_VALUE);
    }

    @Override public void onNext(List<ByteBuffer> items) { queue.add(items); }

    @Override public void onError(Throwable failure) { queue.add(failure); }

    @Override public void onComplete() { queue.add(END); }

    synchronized void cancel() {
      cancelled = true;
      if (subscription != null) subscription.cancel();
    }
  }
}
