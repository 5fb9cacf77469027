/*
 * Keeps an in-memory set of source texts under optimistic concurrency and turns them into analyses
 * by the compiler engine. Every mutation checks caller-supplied expected revisions, stages its
 * changes on copies of the maps, and commits only when something changed, which advances a single
 * workspace-wide revision. Analysis and compilation take a capture under the lock, then parse,
 * resolve models and run the engine outside it, so edits may land in the meantime. A result is
 * taken back only while the workspace revision still equals the captured one. Its syntax snapshots
 * then seed the cache that lets the next capture skip reparsing unchanged sources.
 */
package guru.interlis.workspace;

import guru.interlis.compiler.AnalysisBudget;
import guru.interlis.compiler.AnalysisReuse;
import guru.interlis.compiler.AnalysisSnapshot;
import guru.interlis.compiler.CompilationOutcome;
import guru.interlis.compiler.CompilationRequest;
import guru.interlis.compiler.CompilerEngine;
import guru.interlis.compiler.ModelSelector;
import guru.interlis.compiler.SourceSet;
import guru.interlis.diagnostics.Diagnostic;
import guru.interlis.execution.CancellationReason;
import guru.interlis.execution.CancellationToken;
import guru.interlis.execution.OperationCancelledException;
import guru.interlis.execution.RunContext;
import guru.interlis.source.Hex;
import guru.interlis.source.Sha256;
import guru.interlis.source.SourceId;
import guru.interlis.source.SourceRevision;
import guru.interlis.source.SourceText;
import guru.interlis.source.TextEdit;
import guru.interlis.syntax.ParseMode;
import guru.interlis.syntax.ParseOptions;
import guru.interlis.syntax.SyntaxServices;
import guru.interlis.syntax.SyntaxSnapshot;
import guru.interlis.workspace.resolution.DefaultModelResolutionService;
import guru.interlis.workspace.resolution.IncompleteClosure;
import guru.interlis.workspace.resolution.ModelHeader;
import guru.interlis.workspace.resolution.PreparedClosure;
import guru.interlis.workspace.resolution.ResolutionOutcome;
import guru.interlis.workspace.resolution.ResolutionRequest;
import guru.interlis.workspace.resolution.ResolvedClosure;
import guru.interlis.workspace.resolution.SourceInventory;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Public methods are synchronized or lock briefly. The busy flag additionally rejects a
 * same-thread re-entry, which Java's reentrant monitors would otherwise allow.
 */
final class DefaultWorkspace implements Workspace {
  private final CompilerEngine engine;
  /**
   * Identity token stamped into every capture, so acceptAnalysis can reject captures made by a
   * different instance.
   */
  private final Object origin = new Object();
  /**
   * Current texts keyed by id; revisions mirrors their per-source revisions and is replaced
   * together with it on every commit.
   */
  private final Map<SourceId, SourceText> sources = new LinkedHashMap<>();
  private final Map<SourceId, SourceRevision> revisions = new LinkedHashMap<>();
  /**
   * Last revision of each removed source, so re-adding that id continues its numbering instead of
   * restarting; e.g. removed at 3, re-added as 4.
   */
  private final Map<SourceId, SourceRevision> tombstones = new LinkedHashMap<>();
  private WorkspaceConfiguration configuration;
  private WorkspaceRevision revision = WorkspaceRevision.initial();
  private AnalysisSnapshot lastAnalysis;
  /**
   * Parse results taken from the last accepted analysis, in insertion order, which
   * enforceCacheLimits uses as eviction order.
   */
  private final Map<SourceId, SyntaxSnapshot> syntaxCache = new LinkedHashMap<>();
  private boolean closed;
  /**
   * Set by enter and cleared by exit around mutating calls; a nested mutating call from the same
   * thread fails instead of seeing half-staged state.
   */
  private boolean busy;
  /**
   * Counters reported by metrics. They are only changed while holding this object's monitor.
   */
  private long parses;
  private long syntaxReuses;
  private long semanticAnalyses;
  private long accepted;
  private long stale;
  private long evictions;
  private long cancellations;

  DefaultWorkspace(CompilerEngine engine, WorkspaceConfiguration configuration) {
    this.engine = Objects.requireNonNull(engine, "engine");
    this.configuration = Objects.requireNonNull(configuration, "configuration");
  }

  @Override
  public synchronized WorkspaceRevision currentRevision() {
    return revision;
  }

  @Override
  public synchronized WorkspaceState state() {
    return new WorkspaceState(revision, revisions, configuration.semanticFingerprint(), closed);
  }

  @Override
  public synchronized WorkspaceConfiguration configuration() {
    requireOpen();
    return configuration;
  }

  @Override
  public synchronized Optional<SourceText> source(SourceId id) {
    requireOpen();
    return Optional.ofNullable(sources.get(Objects.requireNonNull(id, "id")));
  }

  @Override
  public synchronized UpdateReceipt update(SourceUpdate update) {
    requireOpen();
    enter();
    try {
      return applyChecked(update);
    } finally {
      exit();
    }
  }

  @Override
  public synchronized BatchUpdateReceipt applyBatch(
    List<SourceUpdate> updates,
    WorkspaceRevision expectedRevision
  ) {
    // Keeps the current configuration, and so can never raise a configuration conflict.
    return applyBatch(updates, expectedRevision, configuration);
  }

  @Override
  public synchronized BatchUpdateReceipt applyBatch(
    List<SourceUpdate> updates,
    WorkspaceRevision expectedRevision,
    WorkspaceConfiguration newConfiguration
  ) {
    // Passes the current full fingerprint as the expectation, which makes the configuration check
    // always pass.
    return applyBatch(updates, expectedRevision, newConfiguration, configuration.fullFingerprint());
  }

  @Override
  public synchronized BatchUpdateReceipt applyBatch(
    List<SourceUpdate> updates,
    WorkspaceRevision expectedRevision,
    WorkspaceConfiguration newConfiguration,
    String expectedConfigurationFingerprint
  ) {
    requireOpen();
    enter();
    try {
      Objects.requireNonNull(newConfiguration, "configuration");
      Objects.requireNonNull(expectedConfigurationFingerprint, "expectedConfigurationFingerprint");
      // The configuration check runs before the revision check, so a caller who is stale on both
      // gets the configuration message.
      if (!configuration.fullFingerprint().equals(expectedConfigurationFingerprint)) {
        throw conflict(
          UpdateRejectionCode.VERSION_CONFLICT, "workspace configuration changed",
          Optional.empty(), Optional.empty());
      }
      Objects.requireNonNull(updates, "updates");
      Objects.requireNonNull(expectedRevision, "expectedRevision");
      if (!revision.equals(expectedRevision)) {
        throw conflict(UpdateRejectionCode.VERSION_CONFLICT, "workspace revision changed",
          Optional.empty(), Optional.empty());
      }
      // Duplicates are rejected before anything is staged, because two updates to one id would
      // race over the same staged entry.
      Set<SourceId> seen = new LinkedHashSet<>();
      for (SourceUpdate update : updates) {
        if (!seen.add(update.source())) {
          throw conflict(UpdateRejectionCode.VERSION_CONFLICT,
            "source occurs more than once in batch", Optional.empty(), Optional.empty());
        }
      }
      // Work on copies so that a rejection thrown midway through the loop leaves the live maps
      // untouched: the batch is all or nothing.
      Map<SourceId, SourceText> staged = new LinkedHashMap<>(sources);
      Map<SourceId, SourceRevision> stagedRevisions = new LinkedHashMap<>(revisions);
      List<UpdateReceipt> receipts = new ArrayList<>();
      List<InvalidationReason> reasons = new ArrayList<>();
      WorkspaceRevision previous = revision;
      // Computed up front so every receipt in the batch names the same new revision; exhaustion
      // throws here even when the batch turns out to change nothing.
      WorkspaceRevision next = nextWorkspaceRevision();
      // Only a semantic configuration change invalidates analyses; a change to cache limits alone
      // does not bump the revision.
      boolean changed = !configuration.semanticFingerprint().equals(newConfiguration.semanticFingerprint());
      if (changed) {
        reasons.add(InvalidationReason.CONFIGURATION_CHANGED);
      }
      for (SourceUpdate update : updates) {
        UpdateReceipt receipt = applyTo(staged, stagedRevisions, update, previous, next);
        receipts.add(receipt);
        if (receipt.changed()) {
          changed = true;
          reasons.addAll(receipt.reasons());
        }
      }
      // When no source and no semantic setting changed, the revision stays put and the receipts
      // report previous equal to current.
      if (changed) {
        sources.clear();
        sources.putAll(staged);
        revisions.clear();
        revisions.putAll(stagedRevisions);
        // Ids present again after the commit no longer need their tombstone, since their revision
        // now lives in revisions.
        tombstones.keySet().removeAll(staged.keySet());
        revision = next;
        invalidateLastAnalysis();
      }
      // The new configuration is installed even for an unchanged batch, so its cache limits take
      // effect at once.
      configuration = newConfiguration;
      enforceCacheLimits();
      // Reasons are de-duplicated but keep first-seen order; e.g. two content edits yield one
      // SOURCE_CONTENT_CHANGED.
      return new BatchUpdateReceipt(
        previous, revision, receipts, List.copyOf(new LinkedHashSet<>(reasons)));
    } finally {
      exit();
    }
  }

  @Override
  public synchronized UpdateReceipt remove(SourceId id, SourceRevision expectedRevision) {
    requireOpen();
    enter();
    try {
      Objects.requireNonNull(id, "id");
      Objects.requireNonNull(expectedRevision, "expectedRevision");
      SourceText existing = sources.get(id);
      if (existing == null) {
        throw conflict(UpdateRejectionCode.SOURCE_MISSING, "source is missing",
          Optional.of(expectedRevision), Optional.empty());
      }
      // Removal needs the exact current source revision, so a caller cannot delete text it has not
      // seen.
      if (!existing.revision().equals(expectedRevision)) {
        throw conflict(UpdateRejectionCode.VERSION_CONFLICT, "source revision changed",
          Optional.of(expectedRevision), Optional.of(existing.revision()));
      }
      WorkspaceRevision previous = revision;
      sources.remove(id);
      revisions.remove(id);
      // Remember the removed revision; nextSourceRevision continues from it if the id is added
      // again.
      tombstones.put(id, existing.revision());
      revision = nextWorkspaceRevision();
      invalidateLastAnalysis();
      return new UpdateReceipt(
        id, Optional.of(existing.revision()), Optional.empty(), previous, revision, true,
        List.of(InvalidationReason.SOURCE_REMOVED));
    } finally {
      exit();
    }
  }

  @Override
  public synchronized ConfigurationReceipt configure(
    WorkspaceConfiguration newConfiguration,
    WorkspaceRevision expectedRevision
  ) {
    requireOpen();
    enter();
    try {
      Objects.requireNonNull(newConfiguration, "configuration");
      Objects.requireNonNull(expectedRevision, "expectedRevision");
      if (!revision.equals(expectedRevision)) {
        throw conflict(UpdateRejectionCode.VERSION_CONFLICT, "workspace revision changed",
          Optional.empty(), Optional.empty());
      }
      String oldSemantic = configuration.semanticFingerprint();
      String newSemantic = newConfiguration.semanticFingerprint();
      String oldFull = configuration.fullFingerprint();
      String newFull = newConfiguration.fullFingerprint();
      WorkspaceRevision previous = revision;
      List<InvalidationReason> reasons = new ArrayList<>();
      // The semantic fingerprint covers what affects analysis results; the full one also covers
      // settings such as cache limits, so full can change while semantic stays equal.
      boolean semanticChanged = !oldSemantic.equals(newSemantic);
      boolean anyChanged = !oldFull.equals(newFull);
      configuration = newConfiguration;
      // Limits are enforced before the revision check below, so a tightened cache may evict
      // entries even when nothing semantic changed.
      enforceCacheLimits();
      if (semanticChanged) {
        revision = nextWorkspaceRevision();
        invalidateLastAnalysis();
        reasons.add(InvalidationReason.CONFIGURATION_CHANGED);
      } else if (anyChanged) {
        reasons.add(InvalidationReason.CACHE_LIMIT_CHANGED);
      }
      return new ConfigurationReceipt(
        previous, revision, oldFull, newFull, anyChanged, reasons);
    } finally {
      exit();
    }
  }

  @Override
  public WorkspaceCapture capture(AnalysisRequest request) {
    return capture(request, CancellationToken.none());
  }

  @Override
  public WorkspaceCapture capture(AnalysisRequest request, CancellationToken token) {
    return capture(request, token, ParseMode.EDITOR);
  }

  /**
   * Not synchronized as a whole: state is copied under the lock, and the slow parsing and
   * resolution run on those copies without holding it.
   */
  private WorkspaceCapture capture(
    AnalysisRequest request,
    CancellationToken token,
    ParseMode mode
  ) {
    Objects.requireNonNull(request, "request");
    Objects.requireNonNull(token, "token");
    WorkspaceRevision capturedRevision;
    WorkspaceConfiguration capturedConfiguration;
    Map<SourceId, SourceText> capturedSources;
    Map<SourceId, SyntaxSnapshot> cached;
    AnalysisSnapshot previous;
    synchronized (this) {
      requireOpen();
      // Captures are only made of the revision the caller has seen; a stale request fails rather
      // than analysing text the caller did not expect.
      if (!revision.equals(request.expectedWorkspaceRevision())) {
        throw conflict(
          UpdateRejectionCode.VERSION_CONFLICT, "workspace revision changed",
          Optional.empty(), Optional.empty());
      }
      capturedRevision = revision;
      capturedConfiguration = configuration;
      capturedSources = new LinkedHashMap<>(sources);
      cached = new LinkedHashMap<>(syntaxCache);
      previous = lastAnalysis;
    }
    AnalysisBudget budget = capturedConfiguration.compilerOptions().budget();
    // Both the per-source and the total UTF-16 budgets are checked before any parsing, so an
    // oversized workspace fails fast as a resource cancellation; addExact throws
    // ArithmeticException on long overflow.
    long totalUtf16 = 0L;
    for (SourceText text : capturedSources.values()) {
      token.throwIfCancellationRequested();
      if (text.length() > budget.maxSourceUtf16Length()) {
        throw new OperationCancelledException(CancellationReason.RESOURCE_LIMIT);
      }
      totalUtf16 = Math.addExact(totalUtf16, text.length());
    }
    if (totalUtf16 > budget.maxTotalSourceUtf16Length()) {
      throw new OperationCancelledException(CancellationReason.RESOURCE_LIMIT);
    }
    // These options are part of the reuse test, so a strict compile never reuses a tree parsed in
    // editor mode and vice versa.
    ParseOptions options = new ParseOptions(mode, Optional.empty(), budget);
    Map<SourceId, SyntaxSnapshot> parsed = new LinkedHashMap<>();
    for (SourceText text : capturedSources.values()) {
      token.throwIfCancellationRequested();
      SyntaxSnapshot syntax = cached.get(text.id());
      // A cached tree is reused only when revision, full text and parse options all match; any
      // difference forces a fresh parse.
      if (syntax != null
        && syntax.source().revision().equals(text.revision())
        && syntax.source().text().equals(text.text())
        && syntax.options().equals(options)) {
        // Counters are bumped under a short lock, since the rest of this loop runs unlocked.
        synchronized (this) {
          syntaxReuses++;
        }
      } else {
        synchronized (this) {
          parses++;
        }
        syntax = SyntaxServices.create().parse(text, options, token);
      }
      // Reused trees are checked too, because the budget in force may now be smaller than when
      // they were parsed.
      if (syntax.coverage().budgetExceeded()) {
        throw new OperationCancelledException(CancellationReason.RESOURCE_LIMIT);
      }
      parsed.put(text.id(), syntax);
    }
    // The inventory is built from the captured copies only, so resolution sees one consistent
    // revision even if edits land meanwhile.
    SourceInventory inventory = new SourceInventory(
      capturedRevision, capturedSources, capturedConfiguration.resolverCatalog(), parsed);
    ResolutionOutcome outcome = new DefaultModelResolutionService().prepare(
      new ResolutionRequest(
        request.roots(), capturedConfiguration.resolutionPolicy(), budget,
        inventory.fingerprint().value(), capturedConfiguration.compilerOptions().overlays()),
      () -> inventory, token);
    return switch (outcome) {
      case ResolutionOutcome.Prepared prepared -> {
        PreparedClosure closure = prepared.closure();
        // Diagnostics carried by the configuration are appended to those produced by resolution,
        // and the closure is rebuilt around the enriched source set.
        if (!capturedConfiguration.resolutionDiagnostics().isEmpty()) {
          SourceSet original = closure.sourceSet();
          ArrayList<Diagnostic> diagnostics = new ArrayList<>(original.resolutionDiagnostics());
          diagnostics.addAll(capturedConfiguration.resolutionDiagnostics());
          SourceSet enriched = SourceSet.of(
            original.sources(), original.imports(), diagnostics, original.fingerprint(), original.translations());
          // The rebuild keeps the closure's kind: complete closures stay resolved, incomplete ones
          // keep their pending fetches and negative dependencies.
          closure = closure.complete()
            ? new ResolvedClosure(enriched, closure.trace(), closure.dependencies(), closure.rootLocations())
            : new IncompleteClosure(
              enriched, closure.pendingFetches(), closure.trace(), closure.dependencies(),
              closure.negativeDependencies(), closure.rootLocations());
        }
        // A by-name root matching exactly one header is pinned to that header's version and
        // source. With zero or several candidates, the policy's qualify decides instead; other
        // selector kinds pass through unchanged.
        List<ModelSelector> concreteRoots = request.roots().stream().map(root -> {
          if (root instanceof ModelSelector.ByName name) {
            List<ModelHeader> candidates = capturedConfiguration.resolutionPolicy()
              .select(name, inventory.headers());
            if (candidates.size() == 1) {
              ModelHeader chosen = candidates.getFirst();
              return new ModelSelector.ByName(
                chosen.modelName(), Optional.of(chosen.modelVersion()), Optional.of(chosen.source()));
            }
            return capturedConfiguration.resolutionPolicy().qualify(name);
          }
          return root;
        }).toList();
        CompilationRequest compilationRequest = new CompilationRequest(
          concreteRoots, closure.sourceSet(), capturedConfiguration.compilerOptions());
        // Hands the engine the previous analysis, possibly null, and the trees parsed above, so it
        // can skip unchanged work.
        AnalysisReuse reuse = new AnalysisReuse(Optional.ofNullable(previous), parsed);
        String fingerprint = inputFingerprint(inventory, request, compilationRequest);
        yield new WorkspaceCapture(
          capturedRevision, compilationRequest, reuse, closure,
          new InputFingerprint("SHA-256/workspace-capture-v2", fingerprint), origin);
      }
      // A resolution cancellation is counted here, except in strict mode where the compile caller
      // counts it, and rethrown as the same exception type the budget checks use.
      case ResolutionOutcome.ResolutionCancelled cancelled -> {
        if (mode != ParseMode.STRICT) {
          synchronized (this) {
            cancellations++;
          }
        }
        throw new OperationCancelledException(cancelled.reason());
      }
      case ResolutionOutcome.ResolutionFailed failed -> throw new IllegalStateException(
        "model resolution failed: " + failed.failureId());
    };
  }

  @Override
  public synchronized AnalysisAcceptance acceptAnalysis(
    WorkspaceCapture capture,
    AnalysisSnapshot analysis
  ) {
    requireOpen();
    enter();
    try {
      Objects.requireNonNull(capture, "capture");
      Objects.requireNonNull(analysis, "analysis");
      // Compared by identity: only captures minted by this instance carry this origin object.
      if (capture.origin() != origin) {
        throw new IllegalArgumentException("capture belongs to another workspace");
      }
      // A capture from an older revision is counted and refused without an exception, since edits
      // racing with analysis are expected.
      if (!revision.equals(capture.workspaceRevision())) {
        stale++;
        return AnalysisAcceptance.STALE_NO_COMMIT;
      }
      // Verification throws before anything is replaced, so a mismatching snapshot leaves the
      // cache and last analysis as they were.
      verifySnapshot(capture, analysis);
      // The syntax cache is replaced wholesale rather than merged, so trees for sources no longer
      // in the analysis are dropped.
      syntaxCache.clear();
      syntaxCache.putAll(analysis.syntaxSnapshots());
      lastAnalysis = analysis;
      enforceCacheLimits();
      accepted++;
      return AnalysisAcceptance.ACCEPTED;
    } finally {
      exit();
    }
  }

  /**
   * Ensures the snapshot was computed from exactly this capture: same input fingerprint, same
   * source revision map, and for every captured source a syntax snapshot with identical content.
   */
  private void verifySnapshot(WorkspaceCapture capture, AnalysisSnapshot analysis) {
    if (!capture.request().fingerprint().equals(analysis.fingerprint())) {
      throw new IllegalArgumentException("analysis input does not match capture");
    }
    Map<SourceId, SourceRevision> expected = new LinkedHashMap<>();
    capture.request().sources().sources().forEach((id, text) -> expected.put(id, text.revision()));
    if (!analysis.sourceRevisions().equals(expected)) {
      throw new IllegalArgumentException("analysis source revisions do not match capture");
    }
    // Compares against the configuration in force now, not the one captured.
    if (!analysis.provenance().optionsFingerprint().equals(configuration.compilerOptions().fingerprint())) {
      throw new IllegalArgumentException("analysis options do not match configuration");
    }
    capture.request().sources().sources().forEach((id, text) -> {
      Optional<SyntaxSnapshot> syntax = analysis.syntaxSnapshot(id);
      if (syntax.isEmpty() || !syntax.get().source().contentFingerprint().equals(text.contentFingerprint())) {
        throw new IllegalArgumentException("analysis source content does not match capture");
      }
    });
  }

  @Override
  public AnalysisSnapshot analyze(AnalysisRequest request, CancellationToken token) {
    // Capture and acceptance take the lock, but the engine runs between them unlocked. The
    // analysis is returned even when acceptance finds it stale.
    WorkspaceCapture capture = capture(request, token);
    recordSemanticInvocation();
    AnalysisSnapshot analysis = engine.analyze(capture.request(), capture.reuse(), token);
    acceptAnalysis(capture, analysis);
    return analysis;
  }

  @Override
  public AnalysisSnapshot analyze(
    AnalysisRequest request,
    RunContext context,
    CancellationToken token
  ) {
    WorkspaceCapture capture = capture(request, token);
    recordSemanticInvocation();
    AnalysisSnapshot analysis = engine.analyze(capture.request(), capture.reuse(), context, token);
    acceptAnalysis(capture, analysis);
    return analysis;
  }

  @Override
  public CompilationOutcome compile(
    WorkspaceCompileRequest request,
    CancellationToken token
  ) {
    Objects.requireNonNull(request, "request");
    Objects.requireNonNull(token, "token");
    try {
      // Compilation parses in strict mode, unlike analyze, which uses editor mode.
      WorkspaceCapture capture = capture(
        new AnalysisRequest(request.expectedWorkspaceRevision(), request.roots()),
        token, ParseMode.STRICT);
      recordSemanticInvocation();
      CompilationOutcome outcome = engine.compile(
        capture.request(), capture.reuse(), token);
      acceptOutcome(capture, outcome);
      return outcome;
    } catch (OperationCancelledException cancelled) {
      synchronized (this) {
        cancellations++;
      }
      return new CompilationOutcome.Cancelled(
        Optional.empty(), cancelled.reason());
    }
  }

  @Override
  public CompilationOutcome compile(
    WorkspaceCompileRequest request,
    RunContext context,
    CancellationToken token
  ) {
    return compileCaptured(request, context, token).outcome();
  }

  /**
   * Like compile with a run context, but also returns the capture so callers can relate the
   * outcome to the exact inputs.
   */
  @Override
  public WorkspaceCompilation compileCaptured(
    WorkspaceCompileRequest request,
    RunContext context,
    CancellationToken token
  ) {
    Objects.requireNonNull(request, "request");
    Objects.requireNonNull(context, "context");
    Objects.requireNonNull(token, "token");
    // Kept outside the try block so a cancellation raised by the engine can still report the
    // capture that was made.
    WorkspaceCapture capture = null;
    try {
      capture = capture(
        new AnalysisRequest(request.expectedWorkspaceRevision(), request.roots()),
        token, ParseMode.STRICT);
      recordSemanticInvocation();
      CompilationOutcome outcome = engine.compile(
        capture.request(), capture.reuse(), context, token);
      acceptOutcome(capture, outcome);
      return new WorkspaceCompilation(outcome, Optional.of(capture));
    } catch (OperationCancelledException cancelled) {
      synchronized (this) {
        cancellations++;
      }
      return new WorkspaceCompilation(
        new CompilationOutcome.Cancelled(
          Optional.empty(), cancelled.reason()),
        Optional.ofNullable(capture));
    }
  }

  /**
   * Succeeded and Rejected outcomes both carry an analysis and are offered for acceptance; the
   * acceptance result, such as stale, is not passed on.
   */
  private void acceptOutcome(
    WorkspaceCapture capture,
    CompilationOutcome outcome
  ) {
    switch (outcome) {
      case CompilationOutcome.Succeeded succeeded ->
        acceptAnalysis(capture, succeeded.analysis());
      case CompilationOutcome.Rejected rejected ->
        acceptAnalysis(capture, rejected.analysis());
      case CompilationOutcome.Cancelled ignored -> {
        synchronized (this) {
          cancellations++;
        }
      }
      case CompilationOutcome.Failed ignored -> {
        // nothing to accept
      }
    }
  }

  private synchronized void recordSemanticInvocation() {
    semanticAnalyses++;
  }

  @Override
  public synchronized WorkspaceMetrics metrics() {
    // The retained-analysis count is 0 or 1, since at most one analysis is kept.
    return new WorkspaceMetrics(
      parses, syntaxReuses, semanticAnalyses, accepted, stale, syntaxCache.size(),
      lastAnalysis == null ? 0 : 1, evictions, cancellations);
  }

  @Override
  public synchronized void close() {
    closed = true;
    lastAnalysis = null;
    syntaxCache.clear();
  }

  /**
   * The single-update form of the batch commit: it stages one update on copies and commits only if
   * its receipt reports a change.
   */
  private UpdateReceipt applyChecked(SourceUpdate update) {
    Map<SourceId, SourceText> staged = new LinkedHashMap<>(sources);
    Map<SourceId, SourceRevision> stagedRevisions = new LinkedHashMap<>(revisions);
    WorkspaceRevision previous = revision;
    WorkspaceRevision next = nextWorkspaceRevision();
    UpdateReceipt receipt = applyTo(staged, stagedRevisions, update, previous, next);
    if (receipt.changed()) {
      sources.clear();
      sources.putAll(staged);
      revisions.clear();
      revisions.putAll(stagedRevisions);
      tombstones.keySet().removeAll(staged.keySet());
      revision = next;
      invalidateLastAnalysis();
    }
    return receipt;
  }

  /**
   * Applies one update to the staged maps and returns its receipt. Rejections are thrown before
   * the staged maps are touched.
   */
  private UpdateReceipt applyTo(
    Map<SourceId, SourceText> staged,
    Map<SourceId, SourceRevision> stagedRevisions,
    SourceUpdate update,
    WorkspaceRevision previousRevision,
    WorkspaceRevision newRevision
  ) {
    SourceId id = update.source();
    SourceText existing = staged.get(id);
    SourceRevision previousSourceRevision = existing == null ? null : existing.revision();
    validateExpectation(update, existing);
    String text = switch (update.change()) {
      case SourceChange.Replace r -> r.text();
      case SourceChange.ApplyEdits e -> applyEdits(existing, e.edits());
    };
    // The size limit comes from the configuration currently installed; inside applyBatch that is
    // still the old one.
    if (text.length() > configuration.compilerOptions().budget().maxSourceUtf16Length()) {
      throw conflict(UpdateRejectionCode.SOURCE_LIMIT_EXCEEDED,
        "source exceeds configured limit", Optional.empty(), Optional.empty());
    }
    // Writing identical text is a no-op: no new source revision, and the receipt repeats the
    // previous workspace revision.
    if (existing != null && existing.text().equals(text)) {
      return new UpdateReceipt(
        id, Optional.of(existing.revision()), Optional.of(existing.revision()),
        previousRevision, previousRevision, false, List.of());
    }
    SourceRevision next = nextSourceRevision(id, existing);
    SourceText updated = new SourceText(id, next, text);
    staged.put(id, updated);
    stagedRevisions.put(id, next);
    return new UpdateReceipt(
      id, Optional.ofNullable(previousSourceRevision), Optional.of(next),
      previousRevision, newRevision, true,
      List.of(existing == null
        ? InvalidationReason.SOURCE_ADDED : InvalidationReason.SOURCE_CONTENT_CHANGED));
  }

  /**
   * Absent demands that the id is not present; At demands an exact revision match. Any other
   * expectation imposes no check.
   */
  private void validateExpectation(SourceUpdate update, SourceText existing) {
    SourceExpectation expectation = update.expectation();
    if (expectation instanceof SourceExpectation.Absent) {
      if (existing != null) {
        throw conflict(UpdateRejectionCode.SOURCE_ALREADY_PRESENT, "source already exists",
          Optional.empty(), Optional.of(existing.revision()));
      }
    } else if (expectation instanceof SourceExpectation.At at) {
      if (existing == null) {
        throw conflict(UpdateRejectionCode.SOURCE_MISSING, "source is missing",
          Optional.of(at.revision()), Optional.empty());
      }
      if (!existing.revision().equals(at.revision())) {
        throw conflict(UpdateRejectionCode.VERSION_CONFLICT, "source revision changed",
          Optional.of(at.revision()), Optional.of(existing.revision()));
      }
    }
  }

  private String applyEdits(SourceText existing, List<TextEdit> edits) {
    if (existing == null) {
      throw conflict(UpdateRejectionCode.INVALID_EDIT, "edits require an existing source",
        Optional.empty(), Optional.empty());
    }
    // Edits are applied from the highest start offset down, so each replacement leaves the offsets
    // of the edits still to apply unchanged.
    List<TextEdit> sorted = new ArrayList<>(edits);
    sorted.sort(Comparator.comparingInt((TextEdit edit) -> edit.range().startOffset()).reversed());
    // Holds the start of the previously checked edit, which lies further right, so each edit must
    // end at or before it.
    int lastStart = Integer.MAX_VALUE;
    for (TextEdit edit : sorted) {
      // Every edit must target this exact source and revision and end within its text.
      if (!edit.range().source().equals(existing.id()) || !edit.range().revision().equals(existing.revision())
        || edit.range().endOffset() > existing.length()) {
        throw conflict(UpdateRejectionCode.INVALID_EDIT,
          "edit refers to another revision or range", Optional.empty(), Optional.of(existing.revision()));
      }
      // Two insertions at one offset have no defined order, so they are refused.
      if (edit.range().startOffset() == lastStart && edit.range().isEmpty()) {
        throw conflict(UpdateRejectionCode.INVALID_EDIT, "multiple insertions at the same offset",
          Optional.empty(), Optional.of(existing.revision()));
      }
      // E.g. edits [2,5) and [4,6): sorted, [4,6) comes first and sets lastStart 4, then [2,5)
      // ends at 5 > 4 and is rejected.
      if (edit.range().endOffset() > lastStart) {
        throw conflict(UpdateRejectionCode.INVALID_EDIT, "overlapping edits",
          Optional.empty(), Optional.of(existing.revision()));
      }
      lastStart = edit.range().startOffset();
    }
    StringBuilder builder = new StringBuilder(existing.text());
    // Worked example: on "abcdef", insert "Y" at [3,3) then replace [1,3) by "X": "abcYdef"
    // becomes "aXYdef".
    for (TextEdit edit : sorted) {
      builder.replace(edit.range().startOffset(), edit.range().endOffset(), edit.replacement());
    }
    return builder.toString();
  }

  private SourceRevision nextSourceRevision(SourceId id, SourceText existing) {
    // A new id continues from its tombstone if it had one, otherwise from the initial revision.
    SourceRevision previous = existing != null
      ? existing.revision() : tombstones.getOrDefault(id, SourceRevision.initial());
    long next = previous.value() + 1L;
    // Catches long overflow: at Long.MAX_VALUE the increment wraps to a negative value and is
    // refused instead of reusing numbers.
    if (next <= 0L) {
      throw conflict(UpdateRejectionCode.REVISION_EXHAUSTED, "source revision exhausted",
        Optional.of(previous), Optional.empty());
    }
    return new SourceRevision(next);
  }

  private WorkspaceRevision nextWorkspaceRevision() {
    // Same overflow guard as for source revisions; callers compute this before committing, so
    // exhaustion aborts the whole change.
    long next = revision.value() + 1L;
    if (next <= 0L) {
      throw conflict(UpdateRejectionCode.REVISION_EXHAUSTED, "workspace revision exhausted",
        Optional.empty(), Optional.empty());
    }
    return new WorkspaceRevision(next);
  }

  private UpdateRejectedException conflict(
    UpdateRejectionCode code,
    String message,
    Optional<SourceRevision> expected,
    Optional<SourceRevision> observed
  ) {
    return new UpdateRejectedException(code, message, expected, observed);
  }

  /**
   * Evicts the oldest inserted entries first until both entry count and retained UTF-16 units are
   * within limits. E.g. three entries with a limit of two removes only the first.
   */
  private void enforceCacheLimits() {
    CacheLimits limits = configuration.cacheLimits();
    // The retained total is computed once and then decremented per eviction, avoiding a rescan on
    // every pass.
    long retained = syntaxCache.values().stream().mapToLong(s -> s.source().length()).sum();
    Iterator<Map.Entry<SourceId, SyntaxSnapshot>> iterator = syntaxCache.entrySet().iterator();
    while (iterator.hasNext()
      && (syntaxCache.size() > limits.maxSyntaxEntries()
        || retained > limits.maxRetainedSourceUtf16Units())) {
      retained -= iterator.next().getValue().source().length();
      iterator.remove();
      evictions++;
    }
    // The last analysis is dropped when analyses may not be kept, or when it references more trees
    // than survived eviction.
    if (lastAnalysis != null) {
      if (limits.maxAnalysisEntries() == 0
        || lastAnalysis.syntaxSnapshots().size() > syntaxCache.size()) {
        lastAnalysis = null;
        evictions++;
      }
    }
  }

  private void invalidateLastAnalysis() {
    // The last analysis stays retained; cache limits and close release it.
  }

  private String inputFingerprint(
    SourceInventory inventory,
    AnalysisRequest request,
    CompilationRequest compilationRequest
  ) {
    // Each part is length-prefixed, e.g. "abc" appends "3:abc", so different splits of the same
    // characters cannot yield one canonical string.
    StringBuilder canonical = new StringBuilder("workspace-capture-v2");
    for (String value : List.of(
      inventory.fingerprint().value(),
      compilationRequest.options().fingerprint(),
      compilationRequest.sources().fingerprint().value())) {
      canonical.append(value.length()).append(':').append(value);
    }
    return Hex.encode(Sha256.digestUtf16(canonical.toString()));
  }

  private void requireOpen() {
    if (closed) {
      throw new WorkspaceClosedException();
    }
  }

  /**
   * Throws instead of waiting, because the caller already holds the monitor and waiting would
   * deadlock.
   */
  private void enter() {
    if (busy) {
      throw new IllegalStateException("workspace is not reentrant");
    }
    busy = true;
  }

  /**
   * Always reached through a finally block, so an exception in the guarded body never leaves the
   * workspace marked busy.
   */
  private void exit() {
    busy = false;
  }
}
