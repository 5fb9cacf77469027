/*
 * Searches INTERLIS model repositories for one model by name. It starts at the configured roots
 * and then follows the parent and subsidiary links read from each repository's ilisite.xml. Each
 * visited repository's index is loaded and parsed at most once per locator, filtered by name,
 * schema language, version and source hint, and reduced to one candidate. Every step is recorded
 * and passed to the observer. Caches, unavailable sources, ranks and the work counter live on the
 * instance, so later find calls reuse them and count against the same limit.
 */
package guru.interlis.repository;

import guru.interlis.compiler.ModelSelector;
import guru.interlis.execution.CancellationReason;
import guru.interlis.execution.CancellationToken;
import guru.interlis.execution.OperationCancelledException;
import guru.interlis.model.LanguageVersion;
import guru.interlis.source.SourceId;

import java.net.URI;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

final class RepositorySearch {
    private final SourceLoader loader;
    private final RepositoryConfig config;
    private final CancellationToken token;
    /**
     * Maximum number of tick calls over the instance's lifetime. The next tick after that cancels
     * with RESOURCE_LIMIT.
     */
    private final long limit;
    /**
     * Maximum number of warning steps; one more cancels the search with RESOURCE_LIMIT. LOOKUP and
     * SELECTED steps are not counted.
     */
    private final int maxDiagnostics;
    private int warningCount;
    private long work;
    /**
     * Set when an index was fetched but could not be parsed. Load failures go to unavailable
     * instead.
     */
    private boolean indexFailures;
    /**
     * Parsed index per locator. An empty Optional is cached for a failure, so a missing or broken
     * index is fetched and reported only once.
     */
    private final Map<SourceLocator, Optional<RepositoryIndex>> indexes =
            new LinkedHashMap<>();
    /**
     * Site file per repository base. A failure is cached as a site with no links.
     */
    private final Map<URI, RepositorySiteReader.Site> sites =
            new LinkedHashMap<>();
    /**
     * Load failure reason per source, covering both index and site files, in first-seen order.
     */
    private final Map<SourceId, SourceLoadException.Reason> unavailable =
            new LinkedHashMap<>();
    /**
     * Every index locator ever attempted. unavailableIndexes uses it to separate index failures
     * from site-file failures.
     */
    private final Set<SourceId> indexSources = new LinkedHashSet<>();
    private final List<RepositorySearchStep> steps = new ArrayList<>();
    /**
     * Rank of each index location, in the order it first produced a selection: the first gets 0,
     * the next 1, and so on.
     */
    private final Map<URI, Integer> ranks = new LinkedHashMap<>();
    private final Consumer<RepositoryResolutionObservation> observer;

    RepositorySearch(
            SourceLoader loader,
            RepositoryConfig config,
            CancellationToken token,
            long limit
    ) {
        // Defaults to 1000 warning steps.
        this(loader, config, token, limit, 1000);
    }

    RepositorySearch(
            SourceLoader loader,
            RepositoryConfig config,
            CancellationToken token,
            long limit,
            int maxDiagnostics
    ) {
        // Uses an observer that ignores every event.
        this(loader, config, token, limit, maxDiagnostics, event -> { });
    }

    RepositorySearch(
            SourceLoader loader,
            RepositoryConfig config,
            CancellationToken token,
            long limit,
            int maxDiagnostics,
            Consumer<RepositoryResolutionObservation> observer
    ) {
        this.loader = loader;
        this.config = config;
        this.token = token;
        this.limit = limit;
        this.maxDiagnostics = maxDiagnostics;
        this.observer = Objects.requireNonNull(observer, "observer");
    }

    List<RepositorySearchStep> steps() { return List.copyOf(steps); }

    Map<SourceId, SourceLoadException.Reason> unavailable() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(unavailable));
    }

    /**
     * Keeps only entries whose source was an index locator, so site-file failures in the same map
     * are left out.
     */
    Map<SourceId, SourceLoadException.Reason> unavailableIndexes() {
        LinkedHashMap<SourceId, SourceLoadException.Reason> selected = new LinkedHashMap<>();
        unavailable.forEach((id, reason) -> {
            if (indexSources.contains(id)) selected.put(id, reason);
        });
        return Collections.unmodifiableMap(selected);
    }

    boolean hasIndexFailures() { return indexFailures; }

    /**
     * True when an already loaded index lists the model under a version other than the requested
     * one, and the source hint is absent or matches. For example, a query for Base version 2.0
     * against an index holding Base 1.0 gives true. Without a requested version the result is
     * always false.
     */
    boolean hasOtherVersion(ModelSelector.ByName query) {
        return indexes.values().stream()
                .flatMap(Optional::stream)
                .flatMap(index -> index.models().stream())
                .anyMatch(model -> model.name().equals(query.modelName())
                        && query.modelVersion()
                                .filter(version -> !version.equals(model.version()))
                                .isPresent()
                        && query.sourceHint()
                                .filter(source -> !source.value().equals(model.location().toString()))
                                .isEmpty());
    }

    /**
     * Cancellation is checked before counting. The counter is never reset, so the limit spans
     * every find call on this instance.
     */
    private void tick() {
        token.throwIfCancellationRequested();
        if (++work > limit) {
            throw new OperationCancelledException(CancellationReason.RESOURCE_LIMIT);
        }
    }

    /**
     * Every step costs one tick, and warning steps also count toward maxDiagnostics. The observer
     * runs synchronously after the step is stored, so an exception it throws propagates out of the
     * search.
     */
    private void note(
            String subject,
            URI repository,
            RepositorySearchStep.Kind kind,
            String detail
    ) {
        tick();
        RepositorySearchStep step = new RepositorySearchStep(subject, repository, kind, detail);
        if (step.warning()) {
            warningCount++;
            if (warningCount > maxDiagnostics) {
                throw new OperationCancelledException(CancellationReason.RESOURCE_LIMIT);
            }
        }
        steps.add(step);
        observer.accept(new RepositoryResolutionObservation.SearchStep(step));
    }

    /**
     * Gives the location a trailing slash after canonicalisation, so resolve("ilimodels.xml")
     * lands inside the repository. It also makes a location ending in "repo" and one ending in
     * "repo/" compare equal in the visited set.
     */
    private URI base(URI source) {
        String value = SourceUris.canonicalFile(source.toString().trim());
        return URI.create(value.endsWith("/") ? value : value + '/');
    }

    /**
     * Search order: first each configured source through its own configured index locator, in
     * configuration order. Next come the roots' parents, breadth first. Then subsidiaries are
     * taken one at a time, each followed by a pass over the parents it added. The first match
     * returns at once. visited stops any repository being searched twice across both queues.
     */
    Optional<ModelCandidate> find(
            ModelSelector.ByName query,
            Optional<LanguageVersion> language
    ) {
        Set<URI> visited = new HashSet<>();
        ArrayDeque<URI> parents = new ArrayDeque<>();
        ArrayDeque<URI> subsidiaries = new ArrayDeque<>();
        LinkedHashSet<URI> roots = new LinkedHashSet<>();
        Set<SourceLocator> searchedIndexes = new HashSet<>();
        for (RepositorySource source : config.sources()) {
            URI root = base(source.base().uri());
            roots.add(root);
            visited.add(root);
            SourceLocator index =
                    new SourceLocator(SourceUris.canonicalFile(source.indexLocator().location()));
            // Sources sharing a canonical index locator are searched once, but all their roots are
            // still kept for the site walk.
            if (searchedIndexes.add(index)) {
                Optional<ModelCandidate> candidate =
                        visit(query, language, root, index);
                if (candidate.isPresent()) return candidate;
            }
        }
        // Site files are read only after every configured root missed, so a hit in a root never
        // fetches ilisite.xml.
        for (URI root : roots) {
            RepositorySiteReader.Site site = site(root, query.modelName());
            parents.addAll(site.parents());
            subsidiaries.addAll(site.subsidiaries());
        }
        Optional<ModelCandidate> direct =
                parents(query, language, visited, parents);
        if (direct.isPresent()) return direct;
        while (!subsidiaries.isEmpty()) {
            tick();
            URI repository = base(subsidiaries.removeFirst());
            // A repository reached both as a parent and as a subsidiary, or through a link cycle,
            // is skipped here, which also ends cycles.
            if (!visited.add(repository)) continue;
            Optional<ModelCandidate> candidate = visit(query, language, repository);
            if (candidate.isPresent()) return candidate;
            RepositorySiteReader.Site site = site(repository, query.modelName());
            subsidiaries.addAll(site.subsidiaries());
            parents.addAll(site.parents());
            // Parents introduced by this subsidiary are searched before the next subsidiary is
            // taken.
            direct = parents(query, language, visited, parents);
            if (direct.isPresent()) return direct;
        }
        return Optional.empty();
    }

    /**
     * Drains the queue breadth first, appending each visited parent's own parents, and returns at
     * the first match. Entries already visited are dropped without a lookup.
     */
    private Optional<ModelCandidate> parents(
            ModelSelector.ByName query,
            Optional<LanguageVersion> language,
            Set<URI> visited,
            Deque<URI> queue
    ) {
        while (!queue.isEmpty()) {
            tick();
            URI parent = base(queue.removeFirst());
            if (!visited.add(parent)) continue;
            Optional<ModelCandidate> candidate = visit(query, language, parent);
            if (candidate.isPresent()) return candidate;
            queue.addAll(site(parent, query.modelName()).parents());
        }
        return Optional.empty();
    }

    /**
     * Linked repositories are always looked up through the ilimodels.xml at their base.
     */
    private Optional<ModelCandidate> visit(
            ModelSelector.ByName query,
            Optional<LanguageVersion> language,
            URI repository
    ) {
        return visit(query, language, repository,
                new SourceLocator(SourceUris.canonicalFile(
                        repository.resolve("ilimodels.xml").toString())));
    }

    /**
     * Logs a LOOKUP step before loading the index. A missing or broken index gives empty, and the
     * search moves on to the next repository.
     */
    private Optional<ModelCandidate> visit(
            ModelSelector.ByName query,
            Optional<LanguageVersion> language,
            URI repository,
            SourceLocator index
    ) {
        // Only the step's detail text. For example, ILI23 with version 1.0 and no hint gives
        // "INTERLIS 2.3 version=1.0". The hint passes through safeUri first.
        String lookupDetail =
                language.map(value -> value == LanguageVersion.ILI23 ? "INTERLIS 2.3" : "INTERLIS 2.4")
                        .orElse("INTERLIS 2.4/2.3")
                        + query.modelVersion()
                                .map(version -> " version=" + version)
                                .orElse("")
                        + query.sourceHint()
                                .map(source -> " source=" + RepositorySearchStep.safeUri(source.value()))
                                .orElse("");
        note(query.modelName(), repository, RepositorySearchStep.Kind.LOOKUP, lookupDetail);
        Optional<RepositoryIndex> parsed = index(repository, index, query.modelName());
        if (parsed.isEmpty()) return Optional.empty();
        for (String schema : schemas(language)) {
            List<RepositoryModelMetadata> matching = new ArrayList<>();
            for (RepositoryModelMetadata model : parsed.orElseThrow().models()) {
                tick();
                if (matches(model, query, schema)) {
                    matching.add(model);
                }
            }
            if (matching.isEmpty()) continue;
            RepositoryModelMetadata selected;
            // With an explicit version, all matches must be equal entries; two or more distinct
            // ones throw AmbiguousSelection. Without a version, the end of the precursor chain is
            // chosen.
            if (query.modelVersion().isPresent()) {
                selected = matching.getFirst();
                if (matching.stream().distinct().count() > 1) {
                    throw new AmbiguousSelection(query.modelName(), matching);
                }
            } else {
                selected = latest(query.modelName(), repository, matching);
            }
            // latest gives null when no entry lacks a precursor, and then the next schema is
            // tried.
            if (selected == null) continue;
            note(query.modelName(), repository, RepositorySearchStep.Kind.SELECTED,
                    selected.version() + " " + RepositorySearchStep.safeUri(selected.location().toString()));
            // An index location keeps the rank of its first selection, so indexes that produced a
            // selection earlier keep lower ranks.
            int rank = ranks.computeIfAbsent(URI.create(index.location()), ignored -> ranks.size());
            return Optional.of(new ModelCandidate(selected, new RepositoryBase(repository),
                    URI.create(index.location()), rank));
        }
        return Optional.empty();
    }

    /**
     * Follows the precursor chain. The root is the first entry without a precursor; after that,
     * each step takes the first remaining entry whose precursor equals the current version. For
     * example, 1.0, then 1.1 after 1.0, then 2.0 after 1.1 returns 2.0. Extra roots and successors
     * are dropped with a warning. Leftover unlinked entries give BROKEN_CHAIN, but the chain end
     * reached so far is still returned.
     */
    private RepositoryModelMetadata latest(
            String subject,
            URI repository,
            List<RepositoryModelMetadata> models
    ) {
        ArrayList<RepositoryModelMetadata> remaining = new ArrayList<>(models);
        RepositoryModelMetadata current = null;
        for (var iterator = remaining.iterator(); iterator.hasNext(); ) {
            tick();
            RepositoryModelMetadata model = iterator.next();
            if (model.precursorVersion().isPresent()) continue;
            if (current == null) current = model;
            else note(subject, repository, RepositorySearchStep.Kind.DUPLICATE_ROOT, model.version());
            iterator.remove();
        }
        if (current == null) {
            note(subject, repository, RepositorySearchStep.Kind.NO_ROOT, "");
            return null;
        }
        while (!remaining.isEmpty()) {
            RepositoryModelMetadata next = null;
            for (var iterator = remaining.iterator(); iterator.hasNext(); ) {
                tick();
                RepositoryModelMetadata model = iterator.next();
                if (!model.precursorVersion().orElse("").equals(current.version())) continue;
                if (next == null) next = model;
                else note(subject, repository, RepositorySearchStep.Kind.DUPLICATE_SUCCESSOR, model.version());
                iterator.remove();
            }
            // No successor for the current version ends the walk; whatever remains cannot be
            // reached from the root.
            if (next == null) break;
            current = next;
        }
        if (!remaining.isEmpty()) {
            note(subject, repository, RepositorySearchStep.Kind.BROKEN_CHAIN,
                    current.version() + "; " + String.join(", ",
                            remaining.stream().map(RepositoryModelMetadata::version).toList()));
        }
        return current;
    }

    /**
     * The locator is added to indexSources before loading, so a failure can later be classified as
     * an index failure. A load failure stores its reason in unavailable; a parse failure sets
     * indexFailures. Both cases log REPOSITORY_UNAVAILABLE.
     */
    private Optional<RepositoryIndex> index(
            URI repository,
            SourceLocator location,
            String subject
    ) {
        return indexes.computeIfAbsent(location, value -> {
            indexSources.add(new SourceId(value.location()));
            try {
                LoadedSource loaded = loader.load(value, config.fetchPolicy(),
                        RepositoryCacheRequest.metadata(), token);
                return Optional.of(new RepositoryIndexReader().read(
                        new IndexPayload(loaded.text()), new RepositoryBase(repository)));
            } catch (SourceLoadException exception) {
                unavailable.put(new SourceId(value.location()), exception.reason());
                note(subject, repository, RepositorySearchStep.Kind.REPOSITORY_UNAVAILABLE,
                        exception.reason().name());
            } catch (RepositoryIndexException exception) {
                indexFailures = true;
                note(subject, repository, RepositorySearchStep.Kind.REPOSITORY_UNAVAILABLE,
                        "INVALID_INDEX");
            }
            return Optional.empty();
        });
    }

    /**
     * Reads ilisite.xml under the repository base once per repository. A NOT_FOUND load is
     * recorded in unavailable without a warning. Other load failures and parse failures log
     * SITE_UNAVAILABLE. Every failure is cached as a site with no parents or subsidiaries.
     */
    private RepositorySiteReader.Site site(
            URI repository,
            String subject
    ) {
        return sites.computeIfAbsent(repository, value -> {
            SourceLocator location = new SourceLocator(
                    SourceUris.canonicalFile(value.resolve("ilisite.xml").toString()));
            try {
                LoadedSource loaded = loader.load(location, config.fetchPolicy(),
                        RepositoryCacheRequest.metadata(), token);
                return new RepositorySiteReader().read(
                        new IndexPayload(loaded.text()), new RepositoryBase(value));
            } catch (SourceLoadException exception) {
                unavailable.put(new SourceId(location.location()), exception.reason());
                if (exception.reason() != SourceLoadException.Reason.NOT_FOUND) {
                    note(subject, value, RepositorySearchStep.Kind.SITE_UNAVAILABLE,
                            exception.reason().name());
                }
            } catch (RepositoryIndexException exception) {
                note(subject, value, RepositorySearchStep.Kind.SITE_UNAVAILABLE, "INVALID_INDEX");
            }
            return new RepositorySiteReader.Site(List.of(), List.of());
        });
    }

    /**
     * Escapes from find when an explicit version matches several distinct entries. It carries the
     * model name and a copy of the matches.
     */
    /**
     * Without a language both schemas are tried, 2.4 first, so a 2.4 entry is chosen over a 2.3
     * entry for the same name in one index.
     */
    static List<String> schemas(Optional<LanguageVersion> language) {
        return language.map(value -> List.of(
                value == LanguageVersion.ILI23 ? "ili2_3" : "ili2_4"))
                .orElse(List.of("ili2_4", "ili2_3"));
    }

    /**
     * Browse-only entries never match. A requested version or source hint must match exactly; an
     * absent one matches every entry.
     */
    static boolean matches(RepositoryModelMetadata model, ModelSelector.ByName query, String schema) {
        return model.name().equals(query.modelName())
                && model.schemaLanguage().equals(schema)
                && !model.browseOnly()
                && query.modelVersion()
                        .filter(value -> !value.equals(model.version()))
                        .isEmpty()
                && query.sourceHint()
                        .filter(value -> !value.value().equals(model.location().toString()))
                        .isEmpty();
    }

    static final class AmbiguousSelection extends RuntimeException {
        final String model;
        final List<RepositoryModelMetadata> candidates;
        AmbiguousSelection(String model, List<RepositoryModelMetadata> candidates) {
            this.model = model;
            this.candidates = List.copyOf(candidates);
        }
    }
}
