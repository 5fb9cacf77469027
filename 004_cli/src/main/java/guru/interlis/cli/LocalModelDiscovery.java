/*
 * Adds the .ili files next to the given local files to the workspace, so imports can be found in
 * the source directories before any repository is asked. Directories are searched in the order of
 * the given files, each once and not recursively, files in name order; files the workspace already
 * holds and files that cannot be read are skipped. Each added file's byte digest becomes a source
 * pin (an explicit pin for it stays and must match), so a written lock records the neighbours that
 * took part. With a supplied lock only the neighbours the lock names are added, and the lock's own
 * digests check them.
 */
package guru.interlis.cli;

import guru.interlis.execution.CancellationToken;
import guru.interlis.repository.ContentDigest;
import guru.interlis.repository.FetchPolicy;
import guru.interlis.repository.FileSourceLoader;
import guru.interlis.repository.ModelPin;
import guru.interlis.repository.ResolutionLock;
import guru.interlis.repository.SourceLoadException;
import guru.interlis.repository.SourceLocator;
import guru.interlis.source.SourceId;
import guru.interlis.workspace.SourceChange;
import guru.interlis.workspace.SourceExpectation;
import guru.interlis.workspace.SourceUpdate;
import guru.interlis.workspace.Workspace;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

final class LocalModelDiscovery {

    private final CliEnvironment environment;

    LocalModelDiscovery(CliEnvironment environment) {
        this.environment = Objects.requireNonNull(environment, "environment");
    }

    void addNeighbours(
            Workspace workspace,
            Set<SourceId> loadedSources,
            Optional<ResolutionLock> suppliedLock,
            Map<SourceId, ContentDigest> sourcePins,
            Consumer<Path> directorySearched,
            CancellationToken token) {
        final var directories = new LinkedHashSet<Path>();
        for (final var source : loadedSources) {
            final var uri = URI.create(source.value());
            if ("file".equalsIgnoreCase(uri.getScheme())) {
                directories.add(Path.of(uri).getParent());
            }
        }
        final var locked = suppliedLock.map(lock -> lock.models().values().stream()
                .flatMap(List::stream).map(ModelPin::source).toList());
        final var loader = new FileSourceLoader(environment.workingDirectory());
        for (final var directory : directories) {
            token.throwIfCancellationRequested();
            directorySearched.accept(directory);
            final List<Path> candidates;
            try (var listing = Files.list(directory)) {
                candidates = listing.filter(Files::isRegularFile)
                        .filter(file -> file.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".ili"))
                        .sorted().toList();
            } catch (IOException unreadable) {
                continue;
            }
            for (final var candidate : candidates) {
                try {
                    final var loaded = loader.load(new SourceLocator(candidate.toString()), FetchPolicy.defaults(), token);
                    final var id = loaded.sourceId();
                    if (workspace.state().sourceRevisions().containsKey(id)
                            || locked.filter(sources -> !sources.contains(id)).isPresent()) {
                        continue;
                    }
                    workspace.update(new SourceUpdate(id, new SourceExpectation.Absent(),
                            new SourceChange.Replace(loaded.text())));
                    // A supplied lock already holds the digests of the neighbours it names.
                    if (suppliedLock.isEmpty()) {
                        sourcePins.putIfAbsent(id, new ContentDigest("sha256", loaded.byteSha256()));
                    }
                } catch (SourceLoadException unreadable) {
                    // An unreadable neighbour is left out; a model it held stays missing.
                }
            }
        }
    }
}
