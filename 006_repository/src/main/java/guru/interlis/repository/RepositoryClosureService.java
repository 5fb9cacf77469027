/*
 * Turns a workspace capture into either a prepared update that adds every repository model the
 * captured roots import, or a rejected, cancelled or stale outcome. The captured sources are
 * copied into a private staging workspace. Resolution then runs in rounds: each round recaptures
 * staging, picks one pending import, finds candidates through a legacy catalog, a locked catalog
 * or a live search, loads the chosen file through the verifying loader, and stages it. Every load
 * checks pins, lock entries, digests and size budgets, and records the result in a map the round
 * loop reads back. When nothing is pending, index digests and model pins are folded into a
 * resolution lock and resolver catalog. Failure context is kept up to date throughout, so any
 * rejection can be reported with sites, steps and sources.
 */
package guru.interlis.repository;

import guru.interlis.compiler.CompilerEngines;
import guru.interlis.compiler.ImportSite;
import guru.interlis.compiler.ModelLocation;
import guru.interlis.compiler.ModelSelector;
import guru.interlis.diagnostics.Diagnostic;
import guru.interlis.execution.CancellationReason;
import guru.interlis.execution.CancellationToken;
import guru.interlis.execution.OperationCancelledException;
import guru.interlis.model.LanguageVersion;
import guru.interlis.source.SourceId;
import guru.interlis.source.SourceRange;
import guru.interlis.source.SourceText;
import guru.interlis.syntax.ModelSyntax;
import guru.interlis.syntax.SyntaxSnapshot;
import guru.interlis.workspace.AnalysisRequest;
import guru.interlis.workspace.SourceChange;
import guru.interlis.workspace.SourceExpectation;
import guru.interlis.workspace.SourceUpdate;
import guru.interlis.workspace.UpdateRejectedException;
import guru.interlis.workspace.Workspace;
import guru.interlis.workspace.WorkspaceCapture;
import guru.interlis.workspace.WorkspaceConfiguration;
import guru.interlis.workspace.WorkspaceRevision;
import guru.interlis.workspace.Workspaces;
import guru.interlis.workspace.resolution.PendingSourceRequest;
import guru.interlis.workspace.resolution.ResolutionDependency;
import guru.interlis.workspace.resolution.ResolutionPolicy;
import guru.interlis.workspace.resolution.ResolverCatalog;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;

/** Resolves INTERLIS model repositories into verified, workspace-private sources. */
public final class RepositoryClosureService {
  /**
   * Underlying loader; the verifying loader delegates to it for every online load and for offline
   * loads that have no byte pin.
   */
  private final SourceLoader loader;
  /**
   * Holds verified bytes keyed by digest; offline pinned loads read from it, and successful loads
   * write to it unless the source origin forbids storing.
   */
  private final ContentStore store;
  /**
   * Receives offline hit or miss events, published only when a pinned source is looked up in the
   * store.
   */
  private final CacheObservations cacheObserver;

  public RepositoryClosureService(SourceLoader loader, ContentStore store) {
    // Uses a no-op cache observer.
    this(loader, store, event -> {}); }
  public RepositoryClosureService(SourceLoader loader, ContentStore store, Consumer<RepositoryCacheEvent> cacheObserver) {
    // Adapts a plain event consumer into the observation form used internally.
    this(loader, store, CacheObservations.legacy(cacheObserver)); }
  /**
   * A static factory rather than another constructor, because a second constructor taking a
   * differently typed Consumer would have the same erasure as the one above.
   */
  public static RepositoryClosureService observed(SourceLoader loader,
      ContentStore store, Consumer<RepositoryCacheObservation> observer) {
    return new RepositoryClosureService(loader, store, CacheObservations.detailed(observer)); }
  /**
   * Every public entry point ends here; loader and store must be non-null.
   */
  private RepositoryClosureService(SourceLoader loader, ContentStore store, CacheObservations cacheObserver) {
    this.cacheObserver = cacheObserver;
    this.loader = Objects.requireNonNull(loader, "loader");
    this.store = Objects.requireNonNull(store, "store");
  }

  /**
   * Same as the observer-taking overload, with observations discarded.
   */
  public RepositoryResolutionOutcome resolve(Workspace workspace, AnalysisRequest request,
      RepositoryResolveOptions options, CancellationToken token) {
    return resolve(workspace, request, options, event -> {}, token);
  }

  /** Resolves from one private capture and returns a prepared update for the whole closure. */
  public RepositoryResolutionOutcome resolve(Workspace workspace, AnalysisRequest request,
      RepositoryResolveOptions options, Consumer<RepositoryResolutionObservation> observer,
      CancellationToken token) {
    // All arguments are checked before the workspace is captured, so a null fails without doing
    // any work.
    Objects.requireNonNull(observer, "observer");
    Objects.requireNonNull(workspace, "workspace");
    Objects.requireNonNull(request, "request");
    Objects.requireNonNull(options, "options");
    Objects.requireNonNull(token, "token");
    try {
      final var config = workspace.configuration();
      // The capture fixes the workspace revision that the whole resolution runs against.
      final var capture = workspace.capture(request, token);
      final var outcome = resolveCaptured(workspace, capture, config, options, observer, token);
      // If the workspace moved on while resolving, any outcome is replaced by Stale, carrying the
      // captured revision and the current one, because the prepared update would target an
      // outdated revision.
      return workspace.currentRevision().equals(capture.workspaceRevision())
          ? outcome : stale(workspace, capture.workspaceRevision());
    } catch (OperationCancelledException e) { return new RepositoryResolutionOutcome.Cancelled(e.reason());
    }
  }

  /**
   * Resolves against a capture the caller already holds; unlike resolve, it does no staleness
   * check against the current revision.
   */
  public RepositoryResolutionOutcome resolveCaptured(Workspace workspace, WorkspaceCapture initial,
      WorkspaceConfiguration originalConfig, RepositoryResolveOptions options, CancellationToken token) {
    return resolveCaptured(workspace, initial, originalConfig, options, event -> {}, token);
  }

  /**
   * Core loop. Every failure path converts to an outcome value except UpdateRejectedException,
   * which propagates to the caller.
   */
  private RepositoryResolutionOutcome resolveCaptured(Workspace workspace, WorkspaceCapture initial,
      WorkspaceConfiguration originalConfig, RepositoryResolveOptions options,
      Consumer<RepositoryResolutionObservation> observer, CancellationToken token) {
    // Observers are best-effort presentation callbacks, never compilation policy.
    Consumer<RepositoryResolutionObservation> safeObserver=event->{
      // Only RuntimeException is swallowed; an Error thrown by the observer still propagates.
      try { observer.accept(event); } catch (RuntimeException ignored) { }};
    Objects.requireNonNull(workspace, "workspace");
    Objects.requireNonNull(initial, "initial");
    Objects.requireNonNull(originalConfig, "originalConfig");
    Objects.requireNonNull(options, "options");
    Objects.requireNonNull(token, "token");
    // Stored in the prepared update as the revision the update expects to apply on.
    final var expected = initial.workspaceRevision();
    // Sources attached to a rejection. They are refreshed from each staging capture, and the
    // original sources are put last so they win on an id collision.
    final var failureSources=new java.util.LinkedHashMap<SourceId,SourceText>();
    final var originalSources=new java.util.LinkedHashMap<SourceId,SourceText>();
    final var failureSites = new ArrayList<ImportSite>();
    final var failureSteps = new ArrayList<RepositorySearchStep>();
    // The failing model and source are updated as the loop advances; the catch blocks use them to
    // fill fields a thrown problem left empty.
    final var failureDiagnostics=new ArrayList<Diagnostic>(); var failureModel = ""; SourceId failureSource = null;
    try {
      token.throwIfCancellationRequested();
      failureSources.putAll(initial.request().sources().sources());
      originalSources.putAll(failureSources);
      // Copies of the policy maps, so pins and ranks added during resolution never touch the
      // original configuration.
      final var selections = new LinkedHashMap<>(originalConfig.resolutionPolicy().modelSelections());
      final var ranks = new LinkedHashMap<>(originalConfig.resolutionPolicy().sourcePriorities());
      // Explicit pins take precedence over the lock: an explicit pin must be one of the lock's
      // versions for that model. A lock group with exactly one entry becomes an implicit pin.
      final var pins = new LinkedHashMap<>(options.modelPins());
      options.lock().ifPresent(lock -> lock.models().forEach((name, group) -> {
        final var explicit = pins.get(name); if (explicit != null && !group.contains(explicit))
          reject(RepositoryProblem.Reason.LOCK_MISMATCH, name); if (group.size() == 1) pins.putIfAbsent(name, group.getFirst()); }));
      // Each pin becomes the model's selection. An existing selector must be compatible, and the
      // pin's selector then overwrites it; for example, a versionless selector for A is replaced
      // by the pin's versioned one. The reported reason depends on whether the pin was explicit or
      // came from the lock.
      pins.forEach((name, pin) -> {
        final var previousSelector = selections.putIfAbsent(name, pin.selector());
        if (previousSelector != null && !compatible(previousSelector, pin.selector()))
          reject(options.modelPins().containsKey(name) ? RepositoryProblem.Reason.PIN_MISMATCH : RepositoryProblem.Reason.LOCK_MISMATCH, name);
        selections.put(name, pin.selector()); });
      // Byte pins gather explicit source pins, model pin digests, lock model digests and lock
      // index digests; addPin rejects two different digests for the same source.
      final var bytePins = new LinkedHashMap<>(options.sourcePins());
      pins.values().forEach(pin -> addPin(bytePins, pin.source(), pin.digest()));
      options.lock().ifPresent(lock -> lock.models().values().forEach(group ->
        group.forEach(pin -> addPin(bytePins, pin.source(), pin.digest()))));
      options.lock().ifPresent(lock -> lock.indexes().forEach((id, digest) -> addPin(bytePins, id, digest)));
      // The loader is given its own policy, token and total-text budget, and ignores those passed
      // by its callers.
      final var verified = new VerifiedLoader(bytePins, options.lock(), options.repositories().fetchPolicy(), token,
          originalConfig.compilerOptions().budget().maxTotalSourceUtf16Length());
      // Only a format-1 lock selects the legacy catalog path; with no lock the live search path is
      // used.
      final var legacy = options.lock().map(lock -> lock.formatVersion() == 1).orElse(false);
      final var search = new RepositorySearch(verified, options.repositories(), token,
          originalConfig.compilerOptions().budget().maxSemanticWorkUnits(),
          originalConfig.compilerOptions().budget().maxDiagnostics(), safeObserver);
      // The steps counter is shared by rounds and legacy candidate scans, and is compared against
      // the semantic work budget.
      RepositoryCatalog catalog = null; LockedRepositoryCatalog lockedCatalog = null; var steps = 0L;
      // Index digests start from the lock; with no lock they are seeded from earlier
      // resolver-catalog entries.
      var indexDigests=new LinkedHashMap<SourceId,ContentDigest>(); options.lock().ifPresent(lock->indexDigests.putAll(lock.indexes()));
      if(options.lock().isEmpty()) originalConfig.resolverCatalog().entries().forEach((key,digest)->{
        // Only entries shaped index:<id> with a 64-character lowercase hex value are taken;
        // substring(6) strips the 6-character prefix, so index:a/ilimodels.xml yields the source
        // id a/ilimodels.xml.
        if(key.startsWith("index:") && digest.matches("[0-9a-f]{64}")) indexDigests.put(new SourceId(key.substring(6)),new ContentDigest("sha256",digest));});
      var resolverCatalog = originalConfig.resolverCatalog();
      // Repository sources accepted so far, in selection order; these become the updates of the
      // prepared result.
      final var added = new LinkedHashMap<SourceId, LoadedSource>();
      final var selectedPins = new LinkedHashMap<String, List<ModelPin>>(); final var trace = new ArrayList<String>();
      var configuration = configuration(originalConfig, selections, ranks, resolverCatalog);
      // All work happens in a throwaway staging workspace closed by try-with-resources; the
      // caller's workspace is never modified here.
      try (final var staging = Workspaces.create(CompilerEngines.create(), configuration)) {
        // Seeds staging with the captured sources as additions to an empty workspace.
        for (final var source : initial.request().sources().sources().values())
          staging.update(update(source.id(), source.text()));
        // Each round either completes, restarts after building the legacy catalog, or stages
        // exactly one new source.
        rounds: while (true) {
          token.throwIfCancellationRequested(); steps++;
          // Bounds the number of rounds: with a budget of 100, the 101st round cancels with
          // RESOURCE_LIMIT.
          if (steps > originalConfig.compilerOptions().budget().maxSemanticWorkUnits())
            throw new OperationCancelledException(CancellationReason.RESOURCE_LIMIT);
          // Recaptured every round so the pending imports reflect every source staged so far.
          final var capture = staging.capture(new AnalysisRequest(staging.currentRevision(), initial.request().roots()), token);
          failureSources.clear(); failureSources.putAll(capture.request().sources().sources()); failureSources.putAll(originalSources); failureSteps.clear();
          // A format-2 lock reports its recorded search steps; otherwise the steps of the live
          // search are reported.
          failureSteps.addAll(options.lock().filter(lock -> lock.formatVersion() == 2).map(ResolutionLock::steps).orElse(search.steps()));
          if (capture.resolution().complete()) {
            safeObserver.accept(new RepositoryResolutionObservation.VerificationStarted());
            // On the non-legacy path the resolver catalog is rebuilt from scratch with the index
            // digests actually used.
            if(!legacy){
              // The seen map holds indexes and models alike; excluding added model sources leaves
              // the indexes, whose digests get recorded.
              verified.seen.forEach((id,source)->{ if(!added.containsKey(id)) indexDigests.put(id,new ContentDigest("sha256",source.byteSha256())); });
              // Map equality: a supplied lock must list exactly the index digests that were seen,
              // with no extras and no missing entries.
              if(options.lock().isPresent() && !options.lock().orElseThrow().indexes().equals(indexDigests)) reject(RepositoryProblem.Reason.LOCK_MISMATCH,failureModel);
              // A sorted map keeps the catalog entries in a deterministic order, starting with a
              // fixed profile entry.
              final var entries=new TreeMap<String,String>(); entries.put("repository-profile",ResolutionLock.ILI2C_PROFILE);
              indexDigests.forEach((id,digest)->entries.put("index:"+id.value(),digest.value()));
              // Resolution warnings derived from the search steps are appended to the original
              // diagnostics, and duplicates are dropped.
              final var warnings=new ArrayList<Diagnostic>(originalConfig.resolutionDiagnostics());
              warnings.addAll(RepositoryDiagnostics.warnings(options.lock().filter(lock -> lock.formatVersion() == 2).map(ResolutionLock::steps).orElse(search.steps())));
              configuration=new WorkspaceConfiguration(originalConfig.compilerOptions(),new ResolutionPolicy(originalConfig.resolutionPolicy().preferWorkspaceSource(),selections,ranks),
                  new ResolverCatalog(entries),originalConfig.cacheLimits(),warnings.stream().distinct().toList());
            }
            // Fills selectedPins from the final capture and may still reject on a pin or lock
            // conflict.
            recordSelected(capture, ranks.keySet(), pins, options.sourcePins(), options.lock(), selectedPins);
            trace.addAll(capture.resolution().trace().decisions());
            // A lock stored by an earlier run is decoded so its steps and unavailable indexes
            // carry over into the new lock.
            final var previousLock=originalConfig.resolverCatalog().entries().get("repository-lock");
            final var previous=previousLock==null?null:new ResolutionLockCodec().decode(previousLock);
            final var combinedSteps=new ArrayList<RepositorySearchStep>(); final var combinedUnavailable=new LinkedHashMap<SourceId,SourceLoadException.Reason>();
            if(previous!=null){combinedSteps.addAll(previous.steps()); combinedUnavailable.putAll(previous.unavailable());} combinedSteps.addAll(search.steps());
            // An index that was unavailable earlier but has now been read is removed from the
            // unavailable set.
            combinedUnavailable.putAll(search.unavailable()); combinedUnavailable.keySet().removeAll(indexDigests.keySet());
            // When a lock was supplied, its own steps and unavailable entries are reused, so that
            // the rebuilt lock can compare equal to it below.
            final var lock=legacy?new ResolutionLock(selectedPins,indexDigests)
                :ResolutionLock.current(selectedPins,indexDigests,options.lock().map(ResolutionLock::steps).orElse(combinedSteps),
                    options.lock().map(ResolutionLock::unavailable).orElse(combinedUnavailable));
            // The encoded lock is stored in the catalog under repository-lock, so a later run can
            // decode it.
            if(!legacy){final var entries=new TreeMap<>(configuration.resolverCatalog().entries()); entries.put("repository-lock",new ResolutionLockCodec().encode(lock));
              configuration=new WorkspaceConfiguration(configuration.compilerOptions(),configuration.resolutionPolicy(),new ResolverCatalog(entries),configuration.cacheLimits(),configuration.resolutionDiagnostics());}
            // A supplied non-legacy lock must reproduce exactly, not just contain the selected
            // pins.
            if(!legacy && options.lock().isPresent() && !lock.equals(options.lock().orElseThrow()))
              reject(RepositoryProblem.Reason.LOCK_MISMATCH,failureModel);
            // Each added source is written as an addition that expects the source to be absent in
            // the target workspace.
            final var updates = added.values().stream().map(source -> update(source.sourceId(), source.text())).toList();
            return new RepositoryResolutionOutcome.Prepared(new PreparedRepositoryUpdate(
                workspace, expected, updates, configuration, originalConfig.fullFingerprint(), lock, trace));
          }
          // A resolution that is incomplete yet has nothing left to fetch cannot progress, so the
          // captured sources are rejected.
          if (capture.resolution().pendingFetches().isEmpty()) reject(RepositoryProblem.Reason.INVALID_SOURCE, "");
          // On the legacy path the catalog is read once from all configured indexes; then the
          // round restarts so staging sees the new catalog.
          if (legacy && catalog == null) {
            catalog = new RepositoryClient(verified, new RepositoryIndexReader()).catalog(options.repositories(), token);
            if (!catalog.failures().isEmpty()) reject(RepositoryProblem.Reason.INDEX_FAILURE, "");
            indexDigests.clear(); for (final var index : options.repositories().sources()) {
              // Each configured index must have passed the verifying loader while the catalog was
              // read; its digest comes from that load.
              final var id=new SourceId(index.indexLocator().location()); final var source=verified.seen.get(id);
              if (source == null) reject(RepositoryProblem.Reason.INDEX_FAILURE, ""); if(options.lock().isPresent() && !options.lock().orElseThrow().indexes().containsKey(id)) reject(RepositoryProblem.Reason.LOCK_MISMATCH,"");
              indexDigests.put(id,new ContentDigest("sha256",source.byteSha256()));
            }
            final var entries=new TreeMap<String,String>(); entries.put("repository-catalog", catalog.revision());
            indexDigests.forEach((id,digest)->entries.put("index:"+id.value(),digest.value()));
            resolverCatalog = new ResolverCatalog(entries);
            // Staging is reconfigured at its current revision, then the round restarts; the
            // restart still counts against the round budget.
            configuration = configuration(originalConfig, selections, ranks, resolverCatalog); staging.configure(configuration, staging.currentRevision());
            continue rounds;
          }
          // Effectively final copy of the catalog for use in the lambdas below; it is null outside
          // the legacy path.
          final var available = catalog; var progress = false;
          // Only the first pending fetch is handled per round; the next capture re-evaluates the rest.
          for (final var pending : capture.resolution().pendingFetches()) {
            token.throwIfCancellationRequested(); failureSites.clear();
            // Collects the import sites of every pending entry for the same model, version and
            // locators, so a rejection points at all of them.
            capture.resolution().pendingFetches().stream().filter(item -> item.modelName().equals(pending.modelName())
                && item.modelVersion().equals(pending.modelVersion())
                && item.possibleLocators().equals(pending.possibleLocators()))
                .flatMap(item -> item.importSites().stream()).distinct().forEach(failureSites::add);
            // Failure context is reset for each pending model; a pending entry without a model
            // name is reported as NOT_FOUND.
            failureDiagnostics.clear(); failureModel = pending.modelName(); failureSource = null; if (pending.modelName().isEmpty()) reject(RepositoryProblem.Reason.NOT_FOUND, "");
            // Prefers the selector recorded by a negative dependency for the same name and
            // version, since it may carry a source hint; otherwise builds a selector without a
            // hint.
            final var query = capture.resolution().negativeDependencies().stream().map(dependency -> dependency.selector())
                .flatMap(selector -> selector instanceof ModelSelector.ByName named ? java.util.stream.Stream.of(named) : java.util.stream.Stream.empty())
                .filter(item -> item.modelName().equals(pending.modelName()) && item.modelVersion().equals(pending.modelVersion()))
                .findFirst().orElse(new ModelSelector.ByName(pending.modelName(), pending.modelVersion(), Optional.empty()));
            // A pinned model may only be queried with a selector compatible with its pin.
            final var pin = pins.get(query.modelName()); if (pin != null && !compatible(query, pin.selector())) reject(options.modelPins().containsKey(query.modelName())?RepositoryProblem.Reason.PIN_MISMATCH:RepositoryProblem.Reason.LOCK_MISMATCH, query.modelName());
            // A model that the staging resolution already found ambiguous under this exact
            // selector is rejected rather than searched again.
            if (capture.resolution().negativeDependencies().stream().anyMatch(dependency->dependency.selector().equals(query) && dependency.kind()==ResolutionDependency.Kind.AMBIGUOUS)) reject(RepositoryProblem.Reason.AMBIGUOUS,query.modelName());
            // Under a lock, every model that needs fetching must be listed in it.
            if(options.lock().isPresent() && !options.lock().orElseThrow().models().containsKey(query.modelName())) reject(RepositoryProblem.Reason.LOCK_MISMATCH,query.modelName());
            List<ModelCandidate> matching;
            if (legacy) {
              // The legacy path charges one step per catalog candidate scanned, so large catalogs
              // consume the work budget.
              steps += available.candidates().size(); if(steps>originalConfig.compilerOptions().budget().maxSemanticWorkUnits()) throw new OperationCancelledException(CancellationReason.RESOURCE_LIMIT);
              // Keeps candidates with the same name, the requested version and hint when present,
              // and a schema language of ILI 2.3 or 2.4.
              matching = available.candidates().stream().filter(candidate -> candidate.metadata().name().equals(query.modelName()))
                  .filter(candidate -> query.modelVersion().filter(version -> !version.equals(candidate.metadata().version())).isEmpty())
                  .filter(candidate -> query.sourceHint().filter(hint -> !hint.value().equals(candidate.metadata().location().toString())).isEmpty())
                  .filter(candidate -> Set.of("ili2_3", "ili2_4").contains(candidate.metadata().schemaLanguage())).toList();
            } else {
              // Language of the importing model, taken from the parsed syntax of the first import
              // site's source; empty when that syntax is missing.
              final var language=pending.importSites().stream().findFirst().flatMap(site->{final var syntax=capture.reuse().previousSyntax().get(site.nameRange().source());
                return syntax==null ? Optional.<LanguageVersion>empty() : syntax.root().models().stream().filter(model->model.name().equals(site.importingModel())).map(model->model.languageVersion()).findFirst();});
              // Fallback: the languages of staged models that are translations of the queried
              // model, matching its version when one is requested.
              final var previousLanguage=language.isEmpty()?capture.reuse().previousSyntax().values().stream().flatMap(syntax->syntax.root().models().stream())
                .filter(model->model.translationSource().filter(name->name.text().equals(query.modelName())).isPresent())
                .filter(model->query.modelVersion().isEmpty()||model.translationVersion().equals(query.modelVersion()))
                .map(model->model.languageVersion()).distinct().toList():List.<LanguageVersion>of();
              // The fallback is used only if exactly one distinct language was found; two
              // candidate languages give no language at all.
              final var effectiveLanguage=language.isPresent()?language:previousLanguage.size()==1?Optional.of(previousLanguage.getFirst()):Optional.<LanguageVersion>empty();
              if (options.lock().filter(lock -> lock.formatVersion()==2).isPresent()) {
                // Created lazily on the first fetch under a format-2 lock, then reused for the
                // rest of the run.
                if (lockedCatalog == null) lockedCatalog=new LockedRepositoryCatalog(options.lock().orElseThrow(), options.repositories(), verified, token);
                matching = lockedCatalog.select(query, effectiveLanguage, options.lock().orElseThrow());
                if (matching.isEmpty()) reject(RepositoryProblem.Reason.LOCK_MISMATCH,query.modelName());
              } else {try{matching=search.find(query, effectiveLanguage).map(List::of).orElse(List.of()); } finally {failureSteps.clear();failureSteps.addAll(search.steps());}}
            }
            if (matching.isEmpty()) {
              // Order of classification: an index failure, then an unavailable index other than
              // NOT_FOUND, then a version mismatch, and finally NOT_FOUND.
              if(!legacy && search.hasIndexFailures()) reject(RepositoryProblem.Reason.INDEX_FAILURE,query.modelName());
              final var unavailable=search.unavailableIndexes().values().stream().filter(value->value!=SourceLoadException.Reason.NOT_FOUND).findFirst();
              if(!legacy&&unavailable.isPresent()){
                final var source=search.unavailableIndexes().entrySet().stream().filter(entry->entry.getValue()==unavailable.orElseThrow()).findFirst().orElseThrow();
                // Reports the first unavailable index whose reason is not NOT_FOUND, naming that
                // index as the source.
                throw new Rejection(new RepositoryProblem(RepositoryProblem.Reason.LOAD_FAILURE,query.modelName(),List.of(),Optional.of(source.getValue()),Optional.of(source.getKey()),List.of()));
              }
              // VERSION_MISMATCH means some candidate has the right name (and hint, on the legacy
              // path) but not the requested version.
              final var reason=!legacy?(search.hasOtherVersion(query)?RepositoryProblem.Reason.VERSION_MISMATCH:RepositoryProblem.Reason.NOT_FOUND)
                  :(available.candidates().stream().anyMatch(candidate->candidate.metadata().name().equals(query.modelName())&&query.sourceHint().filter(hint->!hint.value().equals(candidate.metadata().location().toString())).isEmpty()
                      &&query.modelVersion().filter(version->!version.equals(candidate.metadata().version())).isPresent())
                  ?RepositoryProblem.Reason.VERSION_MISMATCH:RepositoryProblem.Reason.NOT_FOUND);
              reject(reason,query.modelName());
            }
            // Under a lock, only candidates whose version and location both equal one of the
            // model's locked pins remain.
            if(options.lock().isPresent()){final var allowed=options.lock().orElseThrow().models().get(query.modelName());
              final var selected=matching.stream().filter(candidate->allowed.stream().anyMatch(allowedPin->allowedPin.modelVersion().equals(candidate.metadata().version())&&allowedPin.source().value().equals(candidate.metadata().location().toString()))).toList();
              if(selected.isEmpty()) reject(RepositoryProblem.Reason.LOCK_MISMATCH,query.modelName()); matching=selected; }
            // The lowest priority number wins. With priorities 2, 1 and 1, best is 1 and two
            // candidates remain; if their metadata is identical the selection is unique, otherwise
            // it is AMBIGUOUS.
            final var best=matching.stream().mapToInt(ModelCandidate::priority).min().orElseThrow();
            final var metadata=matching.stream().filter(candidate->candidate.priority()==best).map(ModelCandidate::metadata).distinct().toList();
            if (metadata.size() != 1) throw new Rejection(new RepositoryProblem(RepositoryProblem.Reason.AMBIGUOUS,query.modelName(),
                metadata.stream().map(item -> new SourceId(item.location().toString())).distinct().toList(), Optional.empty(), Optional.empty(), metadata));
            final var selected = metadata.getFirst(); final var sourceId = new SourceId(selected.location().toString());
            if(options.lock().isPresent() && !options.lock().orElseThrow().models().containsKey(query.modelName())) reject(RepositoryProblem.Reason.LOCK_MISMATCH,query.modelName());
            // A source id already in staging cannot be added again, because updates expect the
            // source to be absent.
            if (staging.source(sourceId).isPresent()) reject(RepositoryProblem.Reason.INVALID_SOURCE,query.modelName());
            // The failing source is set before loading, so that a load failure names it.
            failureSource = sourceId; final var source = verified.load(new SourceLocator(sourceId.value()), options.repositories().fetchPolicy(),
                RepositoryCacheRequest.model(selected.md5()), token);
            // When the index gives an MD5, it is compared case-insensitively with the MD5 of the
            // loaded text's UTF-8 bytes.
            selected.md5().ifPresent(md5 -> {try {
              final var actual = HexFormat.of().formatHex(MessageDigest.getInstance("MD5")
                  .digest(source.text().getBytes(StandardCharsets.UTF_8)));
              if (!md5.equalsIgnoreCase(actual)) reject(RepositoryProblem.Reason.PIN_MISMATCH, selected.name());
            } catch (final NoSuchAlgorithmException impossible) {throw new IllegalStateException(impossible);}});
            staging.update(update(sourceId, source.text()));
            // Recapture parses the staged file; its syntax is looked up by the new source id.
            final var verify = staging.capture(new AnalysisRequest(staging.currentRevision(), initial.request().roots()), token);
            final var syntax = verify.reuse().previousSyntax().get(sourceId);
            failureSources.putAll(verify.request().sources().sources());
            failureSources.putAll(originalSources);
            // Parse diagnostics are kept so that a later rejection in this round reports them too.
            failureDiagnostics.addAll(syntax.diagnostics());
            // The file must declare exactly one model matching the index metadata in name, version
            // and schema language.
            final var models = syntax.root().models().stream().filter(item -> item.name().equals(selected.name())
                && item.modelVersion().equals(selected.version())
                && schemaLanguage(item.languageVersion()).equals(selected.schemaLanguage())).toList();
            // Reported as a version mismatch only if a model of that name exists, but under
            // another version.
            if(models.isEmpty()&&syntax.root().models().stream().anyMatch(item->item.name().equals(selected.name())&&!item.modelVersion().equals(selected.version()))) reject(RepositoryProblem.Reason.VERSION_MISMATCH,selected.name());
            // A partial parse, or leftover input, makes the file invalid even when its model
            // matched.
            if (models.size() != 1 || !syntax.coverage().parseComplete() || !syntax.consumedEntireInput())
              reject(RepositoryProblem.Reason.INVALID_SOURCE, selected.name());
            // The new source's rank is the winning priority, so staging resolution prefers it as
            // the index did.
            added.put(sourceId, source); ranks.put(sourceId, best);
            configuration = configuration(originalConfig, selections, ranks, resolverCatalog);
            staging.configure(configuration, staging.currentRevision());
            // Stops after one selection; the next round recaptures staging and re-evaluates every
            // remaining import.
            trace.add("selected " + selected.name() + " version " + selected.version()
                + " priority " + best); progress = true; break;
          }
          // Reached only if no pending import led to a selection.
          if (!progress) reject(RepositoryProblem.Reason.NOT_FOUND, "");
        }
      }
    } catch (OperationCancelledException cancelled) {return new RepositoryResolutionOutcome.Cancelled(cancelled.reason());
    } catch (UpdateRejectedException stale) {throw stale;
    } catch (RepositorySearch.AmbiguousSelection ambiguous) {
      // The ambiguity comes from the search itself, which lists the candidate models.
      final var problem = new RepositoryProblem(RepositoryProblem.Reason.AMBIGUOUS, ambiguous.model,
          ambiguous.candidates.stream().map(item -> new SourceId(item.location().toString())).toList(),
          Optional.empty(), Optional.empty(), ambiguous.candidates);
      return rejected(problem, failureSites, failureSteps, failureSources, failureDiagnostics,
          originalConfig.compilerOptions().budget().maxDiagnostics());
    } catch (RepositoryIndexException failure) {
      // An index read failure is reported against the model being fetched at the time.
      final var problem = new RepositoryProblem(RepositoryProblem.Reason.INDEX_FAILURE,
          failureModel, List.of(), Optional.empty());
      return rejected(problem, failureSites, failureSteps, failureSources, failureDiagnostics,
          originalConfig.compilerOptions().budget().maxDiagnostics());
    } catch (SourceLoadException failure) {
      // The failing source is the one set just before the load, or is absent if the failure came
      // before any model load.
      final var problem = new RepositoryProblem(RepositoryProblem.Reason.LOAD_FAILURE,
          failureModel, List.of(), Optional.of(failure.reason()), Optional.ofNullable(failureSource), List.of());
      return rejected(problem, failureSites, failureSteps, failureSources, failureDiagnostics,
          originalConfig.compilerOptions().budget().maxDiagnostics());
    } catch (Rejection rejected) {
      // Fills in the current model and source when the thrown problem left them empty, as
      // reject(..., "") calls do.
      var problem = rejected.problem; if(problem.modelName().isEmpty()) problem=new RepositoryProblem(problem.reason(),failureModel,problem.candidates(),problem.loadReason(),problem.source(),problem.candidateModels());
      if(problem.source().isEmpty() && failureSource != null) problem=new RepositoryProblem(problem.reason(),problem.modelName(),problem.candidates(),problem.loadReason(),Optional.of(failureSource),problem.candidateModels());
      return rejected(problem, failureSites, failureSteps, failureSources, failureDiagnostics,
          originalConfig.compilerOptions().budget().maxDiagnostics());
    }
  }

  /**
   * Builds the Rejected outcome. If the report would exceed the diagnostic budget, the outcome is
   * Cancelled with RESOURCE_LIMIT instead.
   */
  private static RepositoryResolutionOutcome rejected(RepositoryProblem problem, List<ImportSite> sites,
      List<RepositorySearchStep> steps, Map<SourceId,SourceText> sources, List<Diagnostic> sourceDiagnostics,
      int maxDiagnostics) {
    // Import sites are re-pointed to the revision of the reported source text, so ranges match the
    // sources shipped with the rejection; sites whose source is not reported are kept as they are.
    final var rebased=sites.stream().map(site->{final var range=site.nameRange();final var source=sources.get(range.source());return source==null?site:new ImportSite(new SourceRange(range.source(),source.revision(),range.startOffset(),range.endOffset()),site.importingModel(),site.importedModel());}).toList();
    // Rejection diagnostics come first, followed by the parse diagnostics of the failing source.
    final var diagnostics=new ArrayList<>(RepositoryDiagnostics.rejection(problem,rebased,steps));diagnostics.addAll(sourceDiagnostics);
    if(diagnostics.size()>maxDiagnostics) return new RepositoryResolutionOutcome.Cancelled(CancellationReason.RESOURCE_LIMIT);
    return new RepositoryResolutionOutcome.Rejected(List.of(problem), diagnostics, sources, steps);
  }
  /**
   * Same name is required; version and hint each match if either side leaves it empty. For example
   * A with no version is compatible with A 1.0, but A 1.0 and A 2.0 are not.
   */
  private static boolean compatible(final ModelSelector.ByName left, final ModelSelector.ByName right) {
    return left.modelName().equals(right.modelName())
        && (left.modelVersion().isEmpty() || right.modelVersion().isEmpty()
            || left.modelVersion().equals(right.modelVersion()))
        && (left.sourceHint().isEmpty() || right.sourceHint().isEmpty()
            || left.sourceHint().equals(right.sourceHint()));
  }
  /**
   * Keeps the original compiler options, cache limits and workspace-source preference, and
   * replaces the selections, ranks and catalog.
   */
  private static WorkspaceConfiguration configuration(WorkspaceConfiguration original,
      Map<String, ModelSelector.ByName> selections, Map<SourceId, Integer> ranks, ResolverCatalog catalog) {
    return new WorkspaceConfiguration(original.compilerOptions(), new ResolutionPolicy(
        original.resolutionPolicy().preferWorkspaceSource(), selections, ranks),
        catalog, original.cacheLimits());
  }
  /**
   * The Absent expectation makes each update an addition that fails if the source already exists.
   */
  private static SourceUpdate update(SourceId source, String text) {
    return new SourceUpdate(source, new SourceExpectation.Absent(), new SourceChange.Replace(text));
  }
  private static RepositoryResolutionOutcome stale(Workspace workspace, WorkspaceRevision expected) {
    return new RepositoryResolutionOutcome.Stale(expected, workspace.currentRevision());
  }
  /**
   * Every language other than ILI23 maps to ili2_4.
   */
  private static String schemaLanguage(LanguageVersion language) {
    return language == LanguageVersion.ILI23 ? "ili2_3" : "ili2_4"; }
  /**
   * Builds per-model pins for the final closure from resolved dependency candidates plus the
   * roots. It skips purely local models with no pin, and rejects any conflict with source pins,
   * explicit pins or the lock.
   */
  private static void recordSelected(WorkspaceCapture capture, Set<SourceId> remote, Map<String,ModelPin> requested,
      Map<SourceId,ContentDigest> sourcePins, Optional<ResolutionLock> lock, Map<String,List<ModelPin>> selected) {
    final var locations=new ArrayList<ModelLocation>(); capture.resolution().dependencies().forEach(dependency->locations.addAll(dependency.candidates()));
    // A source root contributes every model in its parsed source; a name root contributes each
    // staged model matching its name, and its hint and version when present.
    for(final var root:capture.request().roots()) if(root instanceof ModelSelector.BySource source){final var syntax=capture.reuse().previousSyntax().get(source.source());
      if(syntax!=null)for(final var model:syntax.root().models())locations.add(new ModelLocation(syntax.source().id(),syntax.source().revision(),model.name(),Optional.of(model.modelVersion()),model.range().startOffset()));
    }else{final var byName=(ModelSelector.ByName)root;for(final var syntax:capture.reuse().previousSyntax().values())for(final var model:syntax.root().models())
      if(model.name().equals(byName.modelName())&&byName.sourceHint().filter(id->!id.equals(syntax.source().id())).isEmpty()&&byName.modelVersion().filter(version->!version.equals(model.modelVersion())).isEmpty())
        locations.add(new ModelLocation(syntax.source().id(),syntax.source().revision(),model.name(),Optional.of(model.modelVersion()),model.range().startOffset()));
    }
    for (final var location : locations) {
      // A location counts as remote if its source was ranked by this resolution or its model is
      // named in the lock.
      final var remoteSource=remote.contains(location.source())||lock.map(value->value.models().containsKey(location.modelName())).orElse(false);
      // The pin digest is the SHA-256 of the staged text encoded as UTF-8.
      final var source=capture.request().sources().sources().get(location.source()); final var pin=new ModelPin(location.modelName(),location.modelVersion().orElse(""),location.source(),ContentDigest.sha256(source.text().getBytes(StandardCharsets.UTF_8)));
      final var sourcePin=sourcePins.get(location.source()); if(sourcePin!=null && !sourcePin.equals(pin.digest())) reject(RepositoryProblem.Reason.PIN_MISMATCH,pin.modelName());
      // Local sources are skipped unless a source pin or an explicit model pin asks for them.
      if(!remoteSource&&sourcePin==null&&!requested.containsKey(location.modelName())) continue;
      final var prior=requested.get(pin.modelName()); if(prior!=null&&!prior.equals(pin)) reject(RepositoryProblem.Reason.PIN_MISMATCH,pin.modelName());
      // A remote model must appear exactly, version, source and digest included, among the lock's
      // pins for that name.
      if(remoteSource&&lock.isPresent()&&!lock.orElseThrow().models().getOrDefault(pin.modelName(),List.of()).contains(pin)) reject(RepositoryProblem.Reason.LOCK_MISMATCH,pin.modelName());
      // A model may collect several distinct pins, one per location, without duplicates.
      final var pins=selected.computeIfAbsent(pin.modelName(),ignored->new ArrayList<>()); if(!pins.contains(pin)) pins.add(pin);
    }
  }
  /**
   * The first digest for a source stays; a second, different one is a pin mismatch.
   */
  private static void addPin(Map<SourceId,ContentDigest> pins,SourceId source,ContentDigest digest){final var previous=pins.putIfAbsent(source,digest);if(previous!=null&&!previous.equals(digest))reject(RepositoryProblem.Reason.PIN_MISMATCH,"");}

  /**
   * Always throws, which lets lambdas abort the whole resolution; the catch blocks fill in a
   * missing model name.
   */
  private static void reject(RepositoryProblem.Reason reason, String model) {
    throw new Rejection(new RepositoryProblem(reason, model, List.of(), Optional.empty()));
  }

  /**
   * Unchecked, so it can leave lambdas and loader callbacks; its message is the reason name.
   */
  private static final class Rejection extends RuntimeException {
    final RepositoryProblem problem;
    Rejection(final RepositoryProblem problem) { super(problem.reason().name()); this.problem = problem;
    }
  }

  /**
   * Wraps the outer loader and store with pin, lock and budget checks. Its seen map is shared with
   * the round loop as the record of every loaded source.
   */
  private final class VerifiedLoader implements SourceLoader {
    final Map<SourceId, ContentDigest> pins;
    /**
     * totalText accumulates the UTF-16 length of each distinct source loaded.
     */
    final Optional<ResolutionLock> lock; final FetchPolicy policy; final CancellationToken token; final long maxTotalText; long totalText;
    final Map<SourceId, LoadedSource> seen = new LinkedHashMap<>();
    VerifiedLoader(final Map<SourceId, ContentDigest> pins, final Optional<ResolutionLock> lock,final FetchPolicy policy,final CancellationToken token,final long maxTotalText) {
      // The pins are copied at construction, so byte pins added to the source map afterwards do
      // not reach the loader.
      this.pins = Map.copyOf(pins); this.lock=lock; this.policy=policy; this.token=token; this.maxTotalText=maxTotalText;
    }

    /**
     * Callers' policy and token are ignored in favour of the loader's own; plain loads are treated
     * as metadata requests.
     */
    @Override public LoadedSource load(final SourceLocator locator, final FetchPolicy ignored,
        final CancellationToken ignoredToken) {
      return load(locator, policy, RepositoryCacheRequest.metadata(), token);
    }

    @Override public LoadedSource load(final SourceLocator locator, final FetchPolicy ignored,
        final RepositoryCacheRequest request, final CancellationToken ignoredToken) {
      Objects.requireNonNull(request, "request");
      token.throwIfCancellationRequested(); final var id = new SourceId(locator.location());
      final var expected = pins.get(id); final LoadedSource source;
      // Under a format-2 lock, an input recorded as unavailable fails with its recorded reason,
      // and any input the lock does not list is rejected.
      if(lock.filter(value->value.formatVersion()==2).isPresent()){final var value=lock.orElseThrow();
        final var unavailable=value.unavailable().get(id); if(unavailable!=null)
          throw new SourceLoadException(unavailable,"locked repository input unavailable",null);
        final var listed=value.indexes().containsKey(id)||value.models().values().stream().flatMap(List::stream).anyMatch(pin->pin.source().equals(id));
        if(!listed) reject(RepositoryProblem.Reason.LOCK_MISMATCH,"");}
      if (policy.offline()) {
        // Offline and unpinned, the underlying loader decides what cached content to return.
        if (expected == null) source = loader.loadCached(locator, policy, token);
        else try {
          final var entry = store.lookup(expected);
          // The hit or miss event is published before a miss fails.
          cacheObserver.publish(entry.isPresent()?RepositoryCacheEvent.OFFLINE_HIT:RepositoryCacheEvent.OFFLINE_MISS,id);
          final var content = entry.orElseThrow(() -> new SourceLoadException(
              SourceLoadException.Reason.OFFLINE, "verified content unavailable offline", null));
          final var bytes = content.bytes();
          // Stored bytes are checked against the pin before they are used.
          if (!expected.matches(bytes)) reject(RepositoryProblem.Reason.PIN_MISMATCH, "");
          if (bytes.length > policy.maxBytes()) throw new SourceLoadException(
              SourceLoadException.Reason.TOO_LARGE, "cached source exceeds byte limit", null);
          final String text;
          try {
            // Strict decoding: malformed or unmappable bytes fail instead of being replaced.
            text = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes)).toString();
          } catch (final CharacterCodingException invalid) {
            throw new SourceLoadException(SourceLoadException.Reason.INVALID_ENCODING,
                "invalid cached UTF-8", invalid);
          }
          // The recorded digest is the pin value, already shown to match these bytes.
          source = new LoadedSource(id, text, expected.value(), "verified-cache");
        } catch (final SourceLoadException failure) {
          // Offline failures become rejections naming this source, so they skip the outer
          // SourceLoadException handler and keep the source id.
          throw new Rejection(new RepositoryProblem(RepositoryProblem.Reason.LOAD_FAILURE,
              "", List.of(), Optional.of(failure.reason()), Optional.of(id), List.of()));
        }
      } else source = loader.load(locator, policy, request, token);
      // Re-encodes the returned text and verifies the loader's claimed digest and id against it.
      token.throwIfCancellationRequested(); final var bytes = source.text().getBytes(StandardCharsets.UTF_8);
      final var actual = ContentDigest.sha256(bytes);
      if (!id.equals(source.sourceId()) || !actual.value().equals(source.byteSha256()))
        reject(RepositoryProblem.Reason.INVALID_SOURCE, "");
      // The byte limit also applies online, measured on the re-encoded text.
      if(bytes.length>policy.maxBytes()) throw new Rejection(new RepositoryProblem(RepositoryProblem.Reason.LOAD_FAILURE,"",List.of(),Optional.of(SourceLoadException.Reason.TOO_LARGE)));
      // A pin mismatch is reported as a lock mismatch whenever a lock was supplied.
      if (expected != null && !expected.equals(actual)) reject(
          lock.isPresent() ? RepositoryProblem.Reason.LOCK_MISMATCH
              : RepositoryProblem.Reason.PIN_MISMATCH, "");
      // Only the first load of an id counts, so reloading an index does not exhaust the text
      // budget.
      if(!seen.containsKey(id)){ totalText+=source.text().length(); if(totalText>maxTotalText)
        throw new OperationCancelledException(CancellationReason.RESOURCE_LIMIT); }
      // Reloading an id must give identical bytes, otherwise the source is reported as changed.
      final var replaced = seen.putIfAbsent(id, source);
      if (replaced != null && !replaced.byteSha256().equals(source.byteSha256()))
        reject(RepositoryProblem.Reason.CHANGED_SOURCE, "");
      // Verified bytes are cached under their digest, except when the origin is http-no-store.
      if(!source.origin().equals("http-no-store")) store.put(new VerifiedContent(id, actual, bytes));
      return source;
    }
  }
}
