/*
 * Computes the closure of INTERLIS models reachable from the requested roots within one source
 * inventory snapshot. prepare checks the snapshot against the expected fingerprint and picks the
 * root headers. It then walks a breadth-first queue of headers, following translation originals
 * and imports through the request policy. Along the way it records bindings, positive and negative
 * dependencies, pending fetches and a text trace. A shared Work budget and the cancellation token
 * are checked throughout: cancellation or an exhausted budget becomes a cancelled outcome, and any
 * other runtime exception becomes a failed outcome with a diagnostic. The result is a
 * ResolvedClosure only when nothing is pending and at least one root was found.
 */
package guru.interlis.workspace.resolution;

import guru.interlis.compiler.ImportBinding;
import guru.interlis.compiler.ImportResolution;
import guru.interlis.compiler.ImportSite;
import guru.interlis.compiler.ModelLocation;
import guru.interlis.compiler.ModelSelector;
import guru.interlis.compiler.ResolutionFingerprint;
import guru.interlis.compiler.ResolutionProblem;
import guru.interlis.compiler.ResolutionReason;
import guru.interlis.compiler.SemanticOverlays;
import guru.interlis.compiler.SourceSet;
import guru.interlis.compiler.TranslationBinding;
import guru.interlis.diagnostics.Diagnostic;
import guru.interlis.diagnostics.DiagnosticArgument;
import guru.interlis.diagnostics.DiagnosticCode;
import guru.interlis.diagnostics.DiagnosticId;
import guru.interlis.diagnostics.DiagnosticIds;
import guru.interlis.diagnostics.Phase;
import guru.interlis.diagnostics.Severity;
import guru.interlis.execution.CancellationReason;
import guru.interlis.execution.CancellationToken;
import guru.interlis.execution.FailureId;
import guru.interlis.execution.OperationCancelledException;
import guru.interlis.source.Hex;
import guru.interlis.source.Sha256;
import guru.interlis.source.SourceId;
import guru.interlis.source.SourceRange;
import guru.interlis.source.SourceText;
import guru.interlis.syntax.ImportSyntax;
import guru.interlis.syntax.ModelSyntax;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public final class DefaultModelResolutionService implements ModelResolutionService {
  @Override
  public ResolutionOutcome prepare(
      ResolutionRequest request, SourceProvider provider, CancellationToken cancellation) {
    Objects.requireNonNull(request, "request");
    Objects.requireNonNull(provider, "provider");
    Objects.requireNonNull(cancellation, "cancellation");
    SourceInventory inventory = Objects.requireNonNull(provider.snapshot(), "snapshot");
    // Staleness is checked before the try block, so StaleInputException reaches the caller instead
    // of becoming a ResolutionFailed outcome.
    if (!request.expectedInventoryFingerprint().equals(inventory.fingerprint().value())) {
      throw new StaleInputException(
          request.expectedInventoryFingerprint(), inventory.fingerprint().value());
    }
    try {
      cancellation.throwIfCancellationRequested();
      // One budget per call; every scan below, including those inside selectRoots, draws from it,
      // and exhausting it throws the same exception type as cancellation.
      var work = new Work(request.budget().maxSemanticWorkUnits(), cancellation);
      // Roots hold every matching header, so an ambiguous ByName root still adds all its
      // candidates to the walk.
      List<ModelHeader> roots = selectRoots(request, inventory, work);
      List<String> trace = new ArrayList<>();
      List<ResolutionDependency> dependencies = new ArrayList<>();
      List<ResolutionDependency> negative = new ArrayList<>();
      List<PendingSourceRequest> pending = new ArrayList<>();
      List<ImportBinding> bindings = new ArrayList<>();
      List<TranslationBinding> translations = new ArrayList<>();
      // This second pass over the roots only records why a root could not be pinned down; it adds
      // nothing to the queue.
      for (ModelSelector root : request.roots()) {
        work.scan(inventory.headers().size());
        if (root instanceof ModelSelector.ByName name) {
          ModelSelector.ByName query = request.policy().qualify(name);
          List<ModelHeader> found = request.policy().select(name, inventory.headers());
          // Zero matches yield a NEGATIVE dependency and two or more an AMBIGUOUS one; either way
          // a pending fetch is queued, which later forces an IncompleteClosure.
          if (found.size() != 1) {
            var dependency =
                new ResolutionDependency(
                    query,
                    List.of(),
                    found.stream().map(DefaultModelResolutionService::location).toList(),
                    found.isEmpty()
                        ? ResolutionDependency.Kind.NEGATIVE
                        : ResolutionDependency.Kind.AMBIGUOUS,
                    inventory.fingerprint());
            negative.add(dependency);
            pending.add(
                new PendingSourceRequest(
                    query.modelName(),
                    query.modelVersion(),
                    query.sourceHint().map(v -> List.of(v.value())).orElse(List.of()),
                    found.isEmpty() ? "root not found" : "root is ambiguous",
                    List.of()));
          }
        } else if (root instanceof ModelSelector.BySource source
            && !inventory.sources().containsKey(source.source())) {
          // A BySource root whose id is absent from the inventory has no model name to ask for, so
          // the request carries an empty name and the source id as its only locator; a present
          // source with no models queues nothing.
          pending.add(
              new PendingSourceRequest(
                  "",
                  Optional.empty(),
                  List.of(source.source().value()),
                  "root source not found",
                  List.of()));
        }
      }

      // selected doubles as the visited set: a header is queued only when add succeeds, so cycles
      // among imports or translations end and each model is expanded once.
      Set<ModelHeader> selected = new LinkedHashSet<>(roots);
      Deque<ModelHeader> queue = new ArrayDeque<>(roots);
      while (!queue.isEmpty()) {
        cancellation.throwIfCancellationRequested();
        // Each dequeued header costs one work unit, so the walk stays bounded even when the
        // inventory has no headers to scan.
        work.scan(1);
        ModelHeader header = queue.removeFirst();
        // Matches the header back to its parsed model by declaration offset; if none matches,
        // orElseThrow raises a runtime exception that the final catch turns into ResolutionFailed.
        ModelSyntax model =
            inventory.syntax().get(header.source()).root().models().stream()
                .filter(m -> m.range().startOffset() == header.declarationOffset())
                .findFirst()
                .orElseThrow();
        // Charged up front because translationDependencies iterates every overlay for each header.
        work.scan(request.overlays().overlays().size());
        // INTERLIS translation maps local declaration names to original declarations.  The
        // original is a dependency even though both models keep importing their own imports.
        List<ModelSelector.ByName> originalDependencies =
            translationDependencies(header, model, request);
        for (ModelSelector.ByName originalSelector : originalDependencies) {
          var original = originalSelector.modelName();
          work.scan(inventory.headers().size());
          // The selector is qualified before lookup, but the trace and pending request keep the
          // unqualified name held in original.
          originalSelector = request.policy().qualify(originalSelector);
          List<ModelHeader> candidates =
              request.policy().select(originalSelector, inventory.headers());
          var dependency =
              new ResolutionDependency(
                  originalSelector,
                  List.of(),
                  candidates.stream().map(DefaultModelResolutionService::location).toList(),
                  candidates.size() == 1
                      ? ResolutionDependency.Kind.POSITIVE
                      : candidates.isEmpty()
                          ? ResolutionDependency.Kind.NEGATIVE
                          : ResolutionDependency.Kind.AMBIGUOUS,
                  inventory.fingerprint());
          // Only a unique candidate counts as a resolved original and joins the walk; otherwise
          // the dependency is kept as negative.
          if (candidates.size() == 1) {
            dependencies.add(dependency);
            var target = candidates.getFirst();
            // A TranslationBinding is recorded only when the header has exactly one original; with
            // several, each unique original is still followed but no binding links them.
            if (originalDependencies.size() == 1) {
              translations.add(new TranslationBinding(location(header), location(target)));
            }
            trace.add(
                header.modelName()
                    + " translates "
                    + original
                    + " from "
                    + safeSource(target.source()));
            if (selected.add(target)) {
              queue.addLast(target);
            }
          } else {
            negative.add(dependency);
            pending.add(
                new PendingSourceRequest(
                    original,
                    originalSelector.modelVersion(),
                    List.of(),
                    candidates.isEmpty()
                        ? "translation original not found"
                        : "translation original is ambiguous",
                    List.of()));
            trace.add(header.modelName() + " has unresolved translation original " + original);
          }
        }
        for (ImportSyntax importSyntax : header.imports()) {
          // The built-in INTERLIS model needs no source, so it gets a trace line but no binding,
          // dependency or pending fetch.
          if ("INTERLIS".equals(importSyntax.modelName())) {
            trace.add("builtin INTERLIS for " + header.modelName());
            continue;
          }
          var site =
              new ImportSite(importSyntax.range(), header.modelName(), importSyntax.modelName());
          work.scan(inventory.headers().size());
          // Imports carry only a name, so any version or source hint comes solely from the
          // policy's qualify step.
          ModelSelector.ByName query =
              request
                  .policy()
                  .qualify(
                      new ModelSelector.ByName(
                          importSyntax.modelName(), Optional.empty(), Optional.empty()));
          List<ModelHeader> candidates = request.policy().select(query, inventory.headers());
          if (candidates.size() == 1) {
            ModelHeader target = candidates.getFirst();
            bindings.add(
                new ImportBinding(site, new ImportResolution.Resolved(location(target))));
            // The positive dependency pins the exact version and source of the chosen target
            // rather than the query that found it.
            dependencies.add(
                new ResolutionDependency(
                    new ModelSelector.ByName(
                        target.modelName(), Optional.of(target.modelVersion()),
                        Optional.of(target.source())),
                    List.of(site),
                    List.of(location(target)),
                    ResolutionDependency.Kind.POSITIVE,
                    inventory.fingerprint()));
            trace.add(
                header.modelName()
                    + " imports "
                    + target.modelName()
                    + " from "
                    + safeSource(target.source()));
            if (selected.add(target)) {
              queue.addLast(target);
            }
          } else if (candidates.isEmpty()) {
            // A missing import gets code ILI-RES-0001 at the imported name's range, a Missing
            // binding, a NEGATIVE dependency and a pending fetch naming the import site.
            var problem =
                problem(
                    "ILI-RES-0001",
                    site.nameRange(),
                    ResolutionReason.NOT_FOUND,
                    importSyntax.modelName());
            bindings.add(new ImportBinding(site, new ImportResolution.Missing(problem)));
            negative.add(
                new ResolutionDependency(
                    query,
                    List.of(site),
                    List.of(),
                    ResolutionDependency.Kind.NEGATIVE,
                    inventory.fingerprint()));
            pending.add(
                new PendingSourceRequest(
                    importSyntax.modelName(),
                    query.modelVersion(),
                    query.sourceHint().map(v -> List.of(v.value())).orElse(List.of()),
                    "model not found",
                    List.of(site)));
            trace.add(header.modelName() + " misses " + importSyntax.modelName());
          } else {
            // Ambiguous imports bind to every candidate and queue a pending fetch with no
            // locators; none of the candidates is walked.
            var problem =
                problem(
                    "ILI-RES-0002",
                    site.nameRange(),
                    ResolutionReason.AMBIGUOUS,
                    importSyntax.modelName());
            bindings.add(
                new ImportBinding(
                    site,
                    new ImportResolution.Ambiguous(
                        candidates.stream().map(DefaultModelResolutionService::location).toList(),
                        problem)));
            negative.add(
                new ResolutionDependency(
                    query,
                    List.of(site),
                    candidates.stream().map(DefaultModelResolutionService::location).toList(),
                    ResolutionDependency.Kind.AMBIGUOUS,
                    inventory.fingerprint()));
            pending.add(
                new PendingSourceRequest(
                    importSyntax.modelName(),
                    query.modelVersion(),
                    List.of(),
                    "model name is ambiguous",
                    List.of(site)));
            trace.add(header.modelName() + " has ambiguous import " + importSyntax.modelName());
          }
        }
      }
      // Negative and ambiguous facts are appended after the positive ones, so dependencies lists
      // every consulted selector while negative stays available separately for IncompleteClosure.
      dependencies.addAll(negative);
      // Every inventory source is passed on, not only the reachable ones; the copy keeps the
      // inventory's iteration order.
      var sources = new LinkedHashMap<SourceId, SourceText>(inventory.sources());
      var sourceSet =
          SourceSet.of(
              sources,
              bindings,
              List.of(),
              resolutionFingerprint(request, inventory),
              translations);
      List<ModelLocation> rootLocations =
          roots.stream().map(DefaultModelResolutionService::location).distinct().toList();
      // An empty root list never counts as resolved, even with nothing pending, so it yields an
      // IncompleteClosure with an empty pending list.
      return pending.isEmpty() && !roots.isEmpty()
          ? new ResolutionOutcome.Prepared(
              new ResolvedClosure(
                  sourceSet, new ResolutionTrace(trace), dependencies, rootLocations))
          : new ResolutionOutcome.Prepared(
              new IncompleteClosure(
                  sourceSet,
                  pending,
                  new ResolutionTrace(trace),
                  dependencies,
                  negative,
                  rootLocations));
    } catch (OperationCancelledException cancelled) {
      // Reached both for token cancellation and for budget exhaustion in Work.scan, which reports
      // RESOURCE_LIMIT.
      return new ResolutionOutcome.ResolutionCancelled(cancelled.reason());
    } catch (RuntimeException failure) {
      // The number comes from a counter shared by all instances, so ids differ across calls; the
      // first failure gets resolution-failure-1.
      var failureId = new FailureId("resolution-failure-" + nextFailure());
      // The diagnostic carries only the exception's simple class name as the reason argument, not
      // its message.
      return new ResolutionOutcome.ResolutionFailed(
          failureId,
          new Diagnostic(
              new DiagnosticId("diag-" + failureId.value()),
              new DiagnosticCode("ILI-RES-0003"),
              Severity.ERROR,
              Phase.SOURCE_RESOLUTION,
              "diagnostic.resolution.source",
              List.of(
                  new DiagnosticArgument.TextArgument("source", "in-memory inventory"),
                  new DiagnosticArgument.TextArgument("reason", failure.getClass().getSimpleName())),
              Optional.empty(),
              List.of(),
              Optional.empty(),
              List.of(),
              Optional.empty(),
              Optional.empty(),
              List.of()));
    }
  }

  /**
   * Collects the originals this header translates: overlays win over the model's own translation
   * clause, and among overlays only those of the highest source priority count. Example: matching
   * overlays with priorities 1, 5 and 5 keep only the two at 5, and if both name the same
   * original, distinct leaves one selector.
   */
  private List<ModelSelector.ByName> translationDependencies(
      ModelHeader header, ModelSyntax model, ResolutionRequest request) {
    var selected = new ArrayList<SemanticOverlays.SemanticOverlay.TranslationOverlay>();
    for (SemanticOverlays.SemanticOverlay overlay : request.overlays().overlays()) {
      // A target matches on a single-segment name equal to the header's model name;
      // filter(...).isEmpty() is true when the optional is absent or equal, so an unset version or
      // hint matches any header.
      if (overlay instanceof SemanticOverlays.SemanticOverlay.TranslationOverlay t
          && t.target().name().segments().size() == 1
          && t.target().name().last().equals(header.modelName())
          && t.target().modelVersion().filter(v -> !v.equals(header.modelVersion())).isEmpty()
          && t.target().sourceHint().filter(v -> !v.equals(header.source())).isEmpty()) {
        selected.add(t);
      }
    }
    // The MIN_VALUE default is never used, because priority is read only when selected is
    // non-empty.
    int priority =
        selected.stream()
            .mapToInt(t -> t.source().priority())
            .max()
            .orElse(Integer.MIN_VALUE);
    // Once any overlay matches, the syntax-declared source is ignored, even if every top-priority
    // overlay is dropped for a multi-segment original, which leaves an empty list.
    if (!selected.isEmpty()) {
      return selected.stream()
          .filter(
              t ->
                  t.source().priority() == priority
                      && t.original().name().segments().size() == 1)
          .map(
              t ->
                  new ModelSelector.ByName(
                      t.original().name().last(),
                      t.original().modelVersion(),
                      t.original().sourceHint()))
          .distinct()
          .toList();
    }
    // Without matching overlays, the model's own translation source name and version form the
    // single original, with no source hint.
    return model
        .translationSource()
        .map(n -> List.of(new ModelSelector.ByName(n.text(), model.translationVersion(), Optional.empty())))
        .orElse(List.of());
  }

  /**
   * Shared by every instance and only touched through nextFailure.
   */
  private static long failures;

  /**
   * synchronized makes concurrent prepare calls draw distinct numbers.
   */
  private static synchronized long nextFailure() {
    return ++failures;
  }

  /**
   * Charges the header count per selector and returns headers in first-seen order without
   * duplicates, so a header named both by source and by name appears once.
   */
  private List<ModelHeader> selectRoots(
      ResolutionRequest request, SourceInventory inventory, Work work) {
    List<ModelHeader> roots = new ArrayList<>();
    for (ModelSelector selector : request.roots()) {
      work.scan(inventory.headers().size());
      switch (selector) {
        // A source selector takes every model header declared in that source, possibly none.
        case ModelSelector.BySource source ->
            roots.addAll(
                inventory.headers().stream().filter(h -> h.source().equals(source.source())).toList());
        case ModelSelector.ByName name ->
            roots.addAll(request.policy().select(name, inventory.headers()));
      }
    }
    return roots.stream().distinct().toList();
  }

  /**
   * Builds a length-prefixed text from the inventory fingerprint, policy fingerprint, root count,
   * each root and the overlay fingerprint, then hashes it with SHA-256 over UTF-16 and prefixes
   * sha256: to the hex digest.
   */
  private static ResolutionFingerprint resolutionFingerprint(
      ResolutionRequest request, SourceInventory inventory) {
    var b = new StringBuilder("resolved-input-v2");
    field(b, inventory.fingerprint().value());
    field(b, request.policy().fingerprint());
    field(b, Integer.toString(request.roots().size()));
    for (ModelSelector root : request.roots()) {
      switch (root) {
        case ModelSelector.ByName n -> {
          field(b, "name");
          field(b, n.modelName());
          // Presence flags precede optional values, so an absent version cannot collide with a
          // present one whose text happens to follow.
          field(b, Boolean.toString(n.modelVersion().isPresent()));
          n.modelVersion().ifPresent(v -> field(b, v));
          field(b, Boolean.toString(n.sourceHint().isPresent()));
          n.sourceHint().ifPresent(v -> field(b, v.value()));
        }
        case ModelSelector.BySource s -> {
          field(b, "source");
          field(b, s.source().value());
        }
      }
    }
    field(b, request.overlays().fingerprint());
    return new ResolutionFingerprint(
        "sha256:" + Hex.encode(Sha256.digestUtf16(b.toString())));
  }

  /**
   * The length prefix keeps field boundaries unambiguous: fields ab and c give 2:ab1:c, while a
   * and bc give 1:a2:bc.
   */
  private static void field(StringBuilder b, String text) {
    b.append(text.length()).append(':').append(text);
  }

  private static String safeSource(SourceId source) {
    String value = source.value();
    int suffix = value.indexOf('?');
    if (suffix >= 0) {
      value = value.substring(0, suffix);
    }
    suffix = value.indexOf('#');
    if (suffix >= 0) {
      value = value.substring(0, suffix);
    }
    int authority = value.indexOf("://");
    int at = authority < 0 ? -1 : value.indexOf('@', authority + 3);
    int slash = authority < 0 ? -1 : value.indexOf('/', authority + 3);
    if (at >= 0 && (slash < 0 || at < slash)) {
      value = value.substring(0, authority + 3) + value.substring(at + 1);
    }
    return value;
  }

  /**
   * Counts down the semantic work budget; the token is checked on every charge, so long scans also
   * react to cancellation.
   */
  private static final class Work {
    private long remaining;
    private final CancellationToken token;
    Work(long remaining, CancellationToken token) {
      this.remaining = remaining;
      this.token = token;
    }
    /**
     * A charge larger than what remains throws without deducting; equal charges pass, so remaining
     * 5 accepts scan(5) and reaches zero, after which only scan(0) succeeds.
     */
    void scan(long count) {
      token.throwIfCancellationRequested();
      if (count > remaining) {
        throw new OperationCancelledException(CancellationReason.RESOURCE_LIMIT);
      }
      remaining -= count;
    }
  }

  /**
   * The header's version is always wrapped as present, so locations built here always carry a
   * model version.
   */
  private static ModelLocation location(ModelHeader header) {
    return new ModelLocation(
        header.source(),
        header.revision(),
        header.modelName(),
        Optional.of(header.modelVersion()),
        header.declarationOffset());
  }

  /**
   * Derives a diagnostic id from code, phase and the name range with no arguments; the detail text
   * is kept only on the problem.
   */
  private static ResolutionProblem problem(
      String code, SourceRange range, ResolutionReason reason, String detail) {
    var id =
        DiagnosticIds.create(
            new DiagnosticCode(code),
            Phase.SOURCE_RESOLUTION,
            Optional.of(range),
            "diagnostic.resolution",
            List.of());
    return new ResolutionProblem(id, reason, detail);
  }
}
