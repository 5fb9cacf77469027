/*
 * The repository part of a --json result: the resolution lock (format version, selection
 * profile, model pins, index digests and unavailable sources, sorted and spelled like the lock
 * file) and the search steps. The text is appended right after the diagnostics array, so it starts with its own
 * comma, and it is empty when there is neither a lock nor a step.
 */
package guru.interlis.cli;

import guru.interlis.repository.RepositorySearchStep;
import guru.interlis.repository.ResolutionLock;
import guru.interlis.source.SourceId;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.stream.Collectors;

final class RepositoryReportWriter {

    String json(ResolutionLock lock, List<RepositorySearchStep> steps) {
        Objects.requireNonNull(steps, "steps");
        if (lock == null && steps.isEmpty()) {
            return "";
        }
        final var out = new StringBuilder(",\"repository\":{\"lock\":");
        if (lock == null) {
            out.append("null");
        } else {
            out.append("{\"formatVersion\":").append(lock.formatVersion())
                    .append(",\"selectionProfile\":").append(string(lock.selectionProfile()))
                    .append(",\"models\":").append(new TreeMap<>(lock.models()).values().stream()
                            .flatMap(List::stream)
                            .map(pin -> "{\"name\":" + string(pin.modelName()) + ",\"version\":"
                                    + string(pin.modelVersion()) + ",\"source\":" + string(pin.source().value())
                                    + ",\"sha256\":" + string(pin.digest().value()) + "}")
                            .collect(Collectors.joining(",", "[", "]")))
                    .append(",\"indexes\":").append(sorted(lock.indexes()).entrySet().stream()
                            .map(entry -> "{\"source\":" + string(entry.getKey()) + ",\"sha256\":"
                                    + string(entry.getValue().value()) + "}")
                            .collect(Collectors.joining(",", "[", "]")))
                    .append(",\"unavailable\":").append(sorted(lock.unavailable()).entrySet().stream()
                            .map(entry -> "{\"source\":" + string(entry.getKey()) + ",\"reason\":"
                                    + string(entry.getValue().name()) + "}")
                            .collect(Collectors.joining(",", "[", "]")))
                    .append('}');
        }
        return out.append(",\"steps\":").append(steps.stream()
                        .map(step -> "{\"model\":" + string(step.modelName()) + ",\"repository\":"
                                + string(step.repository().toString()) + ",\"kind\":" + string(step.kind().name())
                                + ",\"detail\":" + string(step.detail()) + ",\"warning\":" + step.warning() + "}")
                        .collect(Collectors.joining(",", "[", "]")))
                .append('}').toString();
    }

    private static <V> TreeMap<String, V> sorted(Map<SourceId, V> values) {
        final var sorted = new TreeMap<String, V>();
        values.forEach((id, value) -> sorted.put(id.value(), value));
        return sorted;
    }

    private static String string(String value) {
        return "\"" + JsonDiagnosticWriter.escape(value) + "\"";
    }
}
