/*
 * Resolves a workspace against the stand-in repository in stubs/repository, from disk and over a
 * loopback HTTP server that serves a copy of it with ETag validators, the way the command line
 * wires the repository access. Each test works on its own copy and cache directory.
 */
package guru.interlis.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import guru.interlis.compiler.CompilationOutcome;
import guru.interlis.compiler.CompilerEngines;
import guru.interlis.compiler.ModelSelector;
import guru.interlis.diagnostics.Diagnostic;
import guru.interlis.diagnostics.DiagnosticLanguage;
import guru.interlis.diagnostics.DiagnosticMessageFormatter;
import guru.interlis.diagnostics.Severity;
import guru.interlis.execution.CancellationToken;
import guru.interlis.execution.OperationCancelledException;
import guru.interlis.source.SourceId;
import guru.interlis.workspace.AnalysisRequest;
import guru.interlis.workspace.SourceChange;
import guru.interlis.workspace.SourceExpectation;
import guru.interlis.workspace.SourceUpdate;
import guru.interlis.workspace.Workspace;
import guru.interlis.workspace.WorkspaceCompileRequest;
import guru.interlis.workspace.WorkspaceConfiguration;
import guru.interlis.workspace.Workspaces;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Checks end to end how the closure service resolves the imports of one Main model. Each test
 * copies the repository into its own temp directory and builds a workspace holding only Main. It
 * resolves Main either from the copy's file URI or through a loopback HttpServer, then applies the
 * prepared update and compiles. Cache observations go to events and server hits go to requests,
 * and tests assert on both. These fields are per test instance: run clears events before each
 * resolution, and tests that reuse requests clear it themselves.
 */
class RepositoryClosureServiceTest {
  /**
   * Main imports Roads and Deep and uses Deep.Marker, so both must be resolved before it compiles;
   * the closure also pulls in Base-2024.ili, the third file the first test expects.
   */
  private static final String MAIN = """
      INTERLIS 2.3;
      MODEL Main (en) AT "http://localhost/stand-in" VERSION "2024-01-01" =
        IMPORTS Roads, Deep;
        TOPIC Survey =
          CLASS Spot =
            Marker : Deep.Marker;
          END Spot;
        END Survey;
      END Main.
      """;

  /**
   * JUnit gives each test a fresh directory, which holds the repository copy, the cache
   * directories and the work path of Main.
   */
  @TempDir Path temp;
  /**
   * Set only by serve; tests that read from disk leave it null, which stop must tolerate.
   */
  private HttpServer server;
  /**
   * Synchronized because the server handles each exchange on its own virtual thread while the test
   * thread reads and clears the list.
   */
  private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
  private final List<RepositoryCacheObservation> events = Collections.synchronizedList(new ArrayList<>());

  @AfterEach void stop() {
    // A delay of zero stops the server without waiting for open exchanges, such as a pending /slow
    // handler.
    if (server != null) server.stop(0);
  }

  @Test void directoryRepositoryResolvesTheClosureAndTheUpdateCompiles() throws IOException {
    Path repository = copy();
    try (Workspace workspace = workspace(MAIN)) {
      var prepared = prepared(resolve(workspace, directory(repository), RepositoryCacheConfiguration.disabled(), Optional.empty()));
      // Updates carry file URIs; only their file names are compared, in the order the closure
      // service returns them.
      assertEquals(List.of("Roads.ili", "Deep.ili", "Base-2024.ili"), prepared.updates().stream()
          .map(update -> Path.of(URI.create(update.source().value())).getFileName().toString()).toList());
      // Until the update is applied the workspace holds only Main, whose imports cannot compile.
      prepared.apply(workspace);
      assertCompiles(workspace);
    }
  }

  @Test void httpRepositoryFollowsSiteLinksAndTheUpdateCompiles() throws IOException {
    String base = serve(copy());
    try (Workspace workspace = workspace(MAIN)) {
      var prepared = prepared(resolve(workspace, base, RepositoryCacheConfiguration.disabled(), Optional.empty()));
      // serve returns a base ending in a slash, so this is the URL of Deep.ili under the child
      // repository reached through the site link.
      assertTrue(prepared.updates().stream().anyMatch(update -> update.source().value().equals(base + "child/Deep.ili")));
      // The log holds paths without host, so this shows the root ilisite.xml was read and its link
      // to child/ilimodels.xml followed.
      assertTrue(requests.contains("/ilisite.xml") && requests.contains("/child/ilimodels.xml"));
      prepared.apply(workspace);
      assertCompiles(workspace);
    }
  }

  @Test void modelInNoRepositoryIsRejectedAsNotFound() throws IOException {
    Path repository = copy();
    // The attribute that used Deep.Marker is replaced too, so the only problem left is the
    // unresolved Nowhere import.
    try (Workspace workspace = workspace(MAIN.replace("IMPORTS Roads, Deep;", "IMPORTS Roads, Nowhere;")
        .replace("Marker : Deep.Marker;", "Code : TEXT*3;"))) {
      var rejected = assertInstanceOf(RepositoryResolutionOutcome.Rejected.class,
          resolve(workspace, directory(repository), RepositoryCacheConfiguration.disabled(), Optional.empty()));
      assertEquals(RepositoryProblem.Reason.NOT_FOUND, rejected.problems().getFirst().reason());
      assertEquals("Nowhere", rejected.problems().getFirst().modelName());
      Diagnostic first = rejected.diagnostics().getFirst();
      assertEquals("ILI-RES-0001", first.code().value());
      // A range is present because located attaches the name range of Main's import site to the
      // ILI-RES-0001 diagnostic.
      assertTrue(first.primaryRange().isPresent());
    }
  }

  @Test void indexEntriesThatDoNotMatchTheModelFileAreRejected() throws IOException {
    Path repository = copy();
    String index = Files.readString(repository.resolve("ilimodels.xml"));
    // The Roads entry's version is changed to differ from the one in Roads.ili; the search text
    // must match the copied index exactly, otherwise nothing is replaced and the expected reason
    // is not reached.
    Files.writeString(repository.resolve("ilimodels.xml"), index.replace(
        "<File>Roads.ili</File>\n        <Version>2024-01-01</Version>", "<File>Roads.ili</File>\n        <Version>2023-01-01</Version>"));
    assertEquals(RepositoryProblem.Reason.VERSION_MISMATCH, rejection(directory(repository), Map.of()));
    // The regex picks the first md5 that ends the last entry before a closing tag and swaps in a
    // value unequal to that file's MD5, which the service rejects as PIN_MISMATCH.
    Files.writeString(repository.resolve("ilimodels.xml"), index.replaceFirst("<md5>[0-9a-f]{32}</md5>\n      </IliRepository09.RepositoryIndex.ModelMetadata>\n    </",
        "<md5>00000000000000000000000000000000</md5>\n      </IliRepository09.RepositoryIndex.ModelMetadata>\n    </"));
    assertEquals(RepositoryProblem.Reason.PIN_MISMATCH, rejection(directory(repository), Map.of()));
  }

  @Test void modelAndSourcePinsMustMatchTheLoadedBytes() throws IOException {
    Path repository = copy();
    // Pins are keyed by the file URI string, which is the id the file loader gives Roads.ili.
    SourceId roads = new SourceId(repository.resolve("Roads.ili").toUri().toString());
    var digest = ContentDigest.sha256(Files.readAllBytes(repository.resolve("Roads.ili")));
    // Digest of a single byte, so it cannot equal the digest of Roads.ili.
    var wrong = ContentDigest.sha256(new byte[] {1});
    try (Workspace workspace = workspace(MAIN)) {
      var pin = new ModelPin("Roads", "2024-01-01", roads, digest);
      // Both the model pin and the source pin carry the real digest, so resolution succeeds and
      // the lock keeps the model pin.
      var options = new RepositoryResolveOptions(config(directory(repository), false), Map.of("Roads", pin),
          Map.of(roads, digest), Optional.empty());
      var prepared = prepared(HostRepositories.createObserved(temp, RepositoryCacheConfiguration.disabled(), events::add,
          new RepositoryProxyConfiguration.Direct()).closureService().resolve(workspace, request(workspace), options, CancellationToken.none()));
      assertTrue(prepared.lock().models().get("Roads").contains(pin));
    }
    // A wrong source pin alone, without any model pin, is enough for PIN_MISMATCH.
    assertEquals(RepositoryProblem.Reason.PIN_MISMATCH, rejection(directory(repository), Map.of(roads, wrong)));
  }

  @Test void aLockReplaysTheSameSourcesAndRejectsChangedOnes() throws IOException {
    Path repository = copy();
    ResolutionLock lock;
    List<SourceUpdate> first;
    try (Workspace workspace = workspace(MAIN)) {
      var prepared = prepared(resolve(workspace, directory(repository), RepositoryCacheConfiguration.disabled(), Optional.empty()));
      // Encoding and decoding first makes the replay use the lock as it would be persisted; the
      // equality check below then also shows the round trip loses nothing.
      lock = new ResolutionLockCodec().decode(new ResolutionLockCodec().encode(prepared.lock()));
      first = prepared.updates();
    }
    try (Workspace workspace = workspace(MAIN)) {
      var replayed = prepared(resolve(workspace, directory(repository), RepositoryCacheConfiguration.disabled(), Optional.of(lock)));
      assertEquals(first, replayed.updates());
      assertEquals(lock, replayed.lock());
    }
    // One appended newline changes the bytes of Roads.ili, so the digest recorded in the lock no
    // longer matches and the replay is rejected with LOCK_MISMATCH.
    Files.writeString(repository.resolve("Roads.ili"), Files.readString(repository.resolve("Roads.ili")) + "\n");
    try (Workspace workspace = workspace(MAIN)) {
      var rejected = assertInstanceOf(RepositoryResolutionOutcome.Rejected.class,
          resolve(workspace, directory(repository), RepositoryCacheConfiguration.disabled(), Optional.of(lock)));
      assertEquals(RepositoryProblem.Reason.LOCK_MISMATCH, rejected.problems().getFirst().reason());
    }
  }

  @Test void secondRunsAndOfflineRunsAreServedFromTheCache() throws IOException {
    String base = serve(copy());
    Path cache = temp.resolve("cache");
    // With an empty cache every load downloads, so DOWNLOAD is the only distinct event.
    run(base, RepositoryCacheConfiguration.at(cache), false);
    assertEquals(List.of(RepositoryCacheEvent.DOWNLOAD), kinds());
    requests.clear();
    // Within the default freshness the second run sends no request at all and every load is a
    // FRESH_HIT.
    run(base, RepositoryCacheConfiguration.at(cache), false);
    assertEquals(List.of(), requests);
    assertEquals(List.of(RepositoryCacheEvent.FRESH_HIT), kinds());
    // With Duration.ZERO the cached index is revalidated with If-None-Match; its ETag still
    // matches, so the server sends 304 and the loader reports NOT_MODIFIED.
    run(base, new RepositoryCacheConfiguration(Optional.of(cache), Duration.ZERO), false);
    assertTrue(requests.contains("/ilimodels.xml If-None-Match"));
    assertTrue(kinds().contains(RepositoryCacheEvent.NOT_MODIFIED));
    requests.clear();
    // Offline, the cache filled above serves everything without a single request.
    run(base, RepositoryCacheConfiguration.at(cache), true);
    assertEquals(List.of(), requests);
    assertEquals(List.of(RepositoryCacheEvent.OFFLINE_HIT), kinds());
    try (Workspace workspace = workspace(MAIN)) {
      // Offline with a cache directory that holds nothing, there is nothing to serve, so the
      // rejection carries load reason OFFLINE.
      var rejected = assertInstanceOf(RepositoryResolutionOutcome.Rejected.class, HostRepositories.createObserved(temp,
          RepositoryCacheConfiguration.at(temp.resolve("empty")), events::add, new RepositoryProxyConfiguration.Direct())
          .closureService().resolve(workspace, request(workspace), RepositoryResolveOptions.defaults(config(base, true)), CancellationToken.none()));
      assertEquals(Optional.of(SourceLoadException.Reason.OFFLINE), rejected.problems().getFirst().loadReason());
    }
  }

  @Test void anUnwritableCacheIsReportedOnceAndTheRunGoesOn() throws IOException {
    String base = serve(copy());
    // A regular file stands where the cache directory should be, so the cache cannot be written;
    // run still asserts that the update compiles.
    Path blocked = Files.writeString(temp.resolve("not-a-directory"), "");
    run(base, RepositoryCacheConfiguration.at(blocked), false);
    // Several loads happen in the run, yet WRITE_UNAVAILABLE must be observed exactly once.
    assertEquals(1, events.stream().filter(event -> event.event() == RepositoryCacheEvent.WRITE_UNAVAILABLE).count());
    Diagnostic warning = RepositoryDiagnostics.cacheUnavailable();
    assertEquals(Severity.WARNING, warning.severity());
    assertTrue(new DiagnosticMessageFormatter().format(warning, DiagnosticLanguage.DE).text().contains("Cache"));
  }

  @Test void httpLoadsFollowRedirectsAndFailOnStatusSizeTimeAndCancellation() throws IOException {
    String base = serve(copy());
    // Built directly with no cache directory and an observer that ignores events, so every load
    // goes to the server.
    var loader = new HttpSourceLoader(new RepositoryProxyConfiguration.Direct(), Optional.empty(), Duration.ZERO, (event, source) -> { });
    FetchPolicy policy = config(base, false).fetchPolicy();
    // /moved answers 302 to /Roads.ili; the loaded source keeps the requested URL as its id while
    // its text is that of Roads.
    LoadedSource moved = loader.load(new SourceLocator(base + "moved"), policy, CancellationToken.none());
    assertEquals(base + "moved", moved.sourceId().value());
    assertTrue(moved.text().contains("MODEL Roads"));
    assertEquals(SourceLoadException.Reason.NOT_FOUND, assertThrows(SourceLoadException.class,
        () -> loader.load(new SourceLocator(base + "Missing.ili"), policy, CancellationToken.none())).reason());
    assertEquals(SourceLoadException.Reason.IO_FAILURE, assertThrows(SourceLoadException.class,
        () -> loader.load(new SourceLocator(base + "Road s.ili"), policy, CancellationToken.none())).reason());
    // A limit of 10 bytes is below the size of Roads.ili, so the body is refused as TOO_LARGE.
    assertEquals(SourceLoadException.Reason.TOO_LARGE, assertThrows(SourceLoadException.class, () -> loader.load(
        new SourceLocator(base + "Roads.ili"), new FetchPolicy(false, 10, Duration.ofSeconds(5), Duration.ofSeconds(5),
            Optional.empty()), CancellationToken.none())).reason());
    // /slow waits 1000 ms before answering, past the 200 ms given here, so the load ends with
    // TIMEOUT.
    assertEquals(SourceLoadException.Reason.TIMEOUT, assertThrows(SourceLoadException.class, () -> loader.load(
        new SourceLocator(base + "slow"), new FetchPolicy(false, 1000, Duration.ofSeconds(5), Duration.ofMillis(200),
            Optional.empty()), CancellationToken.none())).reason());
    long started = System.nanoTime();
    // The token turns cancelled after 100 ms (100_000_000 ns), before /slow answers, so the load
    // throws OperationCancelledException rather than a SourceLoadException.
    assertThrows(OperationCancelledException.class, () -> loader.load(new SourceLocator(base + "slow"), policy,
        () -> System.nanoTime() - started > 100_000_000L));
  }

  @Test void refreshKeepsThePreviousCatalogWhileNothingChanged() throws IOException {
    Path repository = copy();
    var service = new RepositoryRefreshService(new RepositoryClient(new FileSourceLoader(temp), new RepositoryIndexReader()));
    RepositoryConfig config = config(directory(repository), false);
    RepositoryCatalog previous = service.refresh(config, Optional.empty(), CancellationToken.none());
    // The copied index yields three selectable candidates.
    assertEquals(3, previous.candidates().size());
    // With an unchanged revision the refresh hands back the very same previous catalog instance.
    assertSame(previous, service.refresh(config, Optional.of(previous), CancellationToken.none()));
    // An appended newline leaves the models unchanged but changes the byte digest, and with it the
    // revision.
    Files.writeString(repository.resolve("ilimodels.xml"), Files.readString(repository.resolve("ilimodels.xml")) + "\n");
    assertNotEquals(previous.revision(), service.refresh(config, Optional.of(previous), CancellationToken.none()).revision());
  }

  /** The distinct cache events of the last run. */
  private List<RepositoryCacheEvent> kinds() {
    // distinct keeps first-seen order, so a run of many downloads gives the single entry DOWNLOAD.
    return events.stream().map(RepositoryCacheObservation::event).distinct().toList();
  }

  /** Resolves over HTTP with the given cache, applies the update and compiles. */
  private void run(String base, RepositoryCacheConfiguration cache, boolean offline) {
    // Cleared first so that kinds and event counts describe only this run.
    events.clear();
    try (Workspace workspace = workspace(MAIN)) {
      var outcome = HostRepositories.createObserved(temp, cache, events::add, new RepositoryProxyConfiguration.Direct())
          .closureService().resolve(workspace, request(workspace),
              RepositoryResolveOptions.defaults(config(base, offline)), CancellationToken.none());
      prepared(outcome).apply(workspace);
      assertCompiles(workspace);
    }
  }

  private RepositoryProblem.Reason rejection(String base, Map<SourceId, ContentDigest> sourcePins) {
    try (Workspace workspace = workspace(MAIN)) {
      // Cache disabled, no model pins and no lock; only the given source pins apply, and the
      // reason of the first problem is returned.
      return assertInstanceOf(RepositoryResolutionOutcome.Rejected.class, HostRepositories.createObserved(temp,
          RepositoryCacheConfiguration.disabled(), events::add, new RepositoryProxyConfiguration.Direct()).closureService()
          .resolve(workspace, request(workspace), new RepositoryResolveOptions(config(base, false), Map.of(), sourcePins,
              Optional.empty()), CancellationToken.none())).problems().getFirst().reason();
    }
  }

  private RepositoryResolutionOutcome resolve(Workspace workspace, String base, RepositoryCacheConfiguration cache,
      Optional<ResolutionLock> lock) {
    return HostRepositories.createObserved(temp, cache, events::add, new RepositoryProxyConfiguration.Direct())
        .closureService().resolve(workspace, request(workspace),
            new RepositoryResolveOptions(config(base, false), Map.of(), Map.of(), lock), CancellationToken.none());
  }

  private static PreparedRepositoryUpdate prepared(RepositoryResolutionOutcome outcome) {
    if (outcome instanceof RepositoryResolutionOutcome.Rejected rejected) {
      // A rejection becomes an AssertionError listing problems, steps and diagnostics, so a
      // failing test shows why resolution stopped.
      throw new AssertionError(rejected.problems() + " " + rejected.steps() + " " + rejected.diagnostics());
    }
    return assertInstanceOf(RepositoryResolutionOutcome.Prepared.class, outcome).update();
  }

  private static RepositoryConfig config(String base, boolean offline) {
    var defaults = FetchPolicy.defaults();
    // The index locator is base plus "ilimodels.xml", so base must end in a slash; both serve and
    // directory supply one.
    return new RepositoryConfig(List.of(new RepositorySource(new RepositoryBase(URI.create(base)),
        new SourceLocator(base + "ilimodels.xml"))), new FetchPolicy(offline, defaults.maxBytes(),
        Duration.ofSeconds(5), Duration.ofSeconds(5), Optional.of(Duration.ofSeconds(20))));
  }

  private static String directory(Path repository) {
    // Path.toUri adds a trailing slash for an existing directory, which config relies on.
    return repository.toUri().toString();
  }

  private Workspace workspace(String main) {
    Workspace workspace = Workspaces.create(CompilerEngines.create(), WorkspaceConfiguration.defaults());
    // The Absent expectation requires that no Main source exists yet in the new workspace.
    workspace.update(new SourceUpdate(mainId(), new SourceExpectation.Absent(), new SourceChange.Replace(main)));
    return workspace;
  }

  private SourceId mainId() {
    // Only an id: the work directory is never created and Main lives solely in the workspace.
    return new SourceId(temp.resolve("work/Main.ili").toUri().toString());
  }

  private AnalysisRequest request(Workspace workspace) {
    // The request pins the workspace's current revision, so it must be built after any change it
    // should see.
    return new AnalysisRequest(workspace.currentRevision(), List.of(new ModelSelector.BySource(mainId())));
  }

  private void assertCompiles(Workspace workspace) {
    var outcome = workspace.compile(new WorkspaceCompileRequest(workspace.currentRevision(),
        List.of(new ModelSelector.BySource(mainId()))), CancellationToken.none());
    // The outcome's toString is the failure message, which shows the diagnostics when compilation
    // does not succeed.
    assertInstanceOf(CompilationOutcome.Succeeded.class, outcome, outcome::toString);
  }

  private Path copy() throws IOException {
    // Resolved from the working directory, so stubs must sit beside the module directory the tests
    // run in.
    Path source = Path.of("..", "stubs", "repository").toAbsolutePath().normalize();
    Path target = temp.resolve("repository");
    try (Stream<Path> files = Files.walk(source)) {
      // Files.walk yields a directory before its contents, so each directory, including target
      // itself, exists before its files are copied.
      for (Path file : files.toList()) Files.copy(file, target.resolve(source.relativize(file).toString()));
    }
    return target;
  }

  /** A static file server on loopback that answers If-None-Match with 304 and logs each request. */
  private String serve(Path root) throws IOException {
    // Port 0 lets the system pick a free port; backlog 0 asks for the default backlog.
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    // One virtual thread per exchange, so a sleeping /slow handler does not hold up other
    // requests.
    server.setExecutor(Executors.newVirtualThreadPerTaskExecutor());
    server.createContext("/moved", exchange -> {
      exchange.getResponseHeaders().add("Location", "/Roads.ili");
      // Length -1 sends the redirect without a body.
      exchange.sendResponseHeaders(302, -1);
      exchange.close();
    });
    server.createContext("/slow", exchange -> {
      try {
        Thread.sleep(1000);
        exchange.sendResponseHeaders(200, -1);
      } catch (InterruptedException stopped) {
        // An interrupt ends the wait without a response; the flag is restored before the exchange
        // is closed.
        Thread.currentThread().interrupt();
      }
      exchange.close();
    });
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      String validator = exchange.getRequestHeaders().getFirst("If-None-Match");
      requests.add(path + (validator == null ? "" : " If-None-Match"));
      // A path that normalizes to outside the copy fails the startsWith check and gets 404, like a
      // missing file.
      Path file = root.resolve(path.substring(1)).normalize();
      if (!file.startsWith(root) || !Files.isRegularFile(file)) {
        exchange.sendResponseHeaders(404, -1);
      } else {
        byte[] body = Files.readAllBytes(file);
        // The ETag is the quoted SHA-256 of the body, so it changes exactly when the file's bytes
        // change.
        String etag = '"' + ContentDigest.sha256(body).value() + '"';
        exchange.getResponseHeaders().add("ETag", etag);
        if (etag.equals(validator)) {
          // A matching validator gets 304 with no body, which the loader reports as NOT_MODIFIED.
          exchange.sendResponseHeaders(304, -1);
        } else {
          exchange.sendResponseHeaders(200, body.length);
          exchange.getResponseBody().write(body);
        }
      }
      exchange.close();
    });
    server.start();
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
  }
}
