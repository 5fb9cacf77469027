/*
 * Merges the command line, an optional properties file named by --config, and built-in defaults
 * into one option map, and records where each final value came from. load seeds a few defaults,
 * reads and checks the file, lets command-line negations cancel conflicting file entries, then
 * copies the command-line options over everything. After that it fills the cache directory and
 * repository defaults. explain turns the resulting origin map into a JSON report and passes every
 * value through safeValue, so credentials and query strings in URIs do not appear in the output.
 */
package guru.interlis.cli;

import guru.interlis.execution.CancellationToken;
import guru.interlis.repository.FetchPolicy;
import guru.interlis.repository.FileSourceLoader;
import guru.interlis.repository.LoadedSource;
import guru.interlis.repository.RepositoryCacheConfiguration;
import guru.interlis.repository.SourceLocator;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public final class ConfigurationLoader {

    /**
     * Used only when neither the file nor the command line supplies --repository.
     */
    private static final String DEFAULT_REPOSITORY = "https://models.interlis.ch/";

    /**
     * Reported by explain next to each setting; a later source overwrites an earlier one's entry.
     */
    public enum Origin { CLI, CONFIGURATION_FILE, PROFILE_DEFAULT }

    public record ResolvedConfiguration(ParsedCommand command, Map<String, Origin> origins) {
        public ResolvedConfiguration {
            Objects.requireNonNull(command, "command");
            // The TreeMap copy makes iteration follow key order, so explain always lists settings
            // in the same sorted order.
            origins = Collections.unmodifiableMap(new TreeMap<>(Objects.requireNonNull(origins, "origins")));
        }
    }

    public ResolvedConfiguration load(
            final ParsedCommand command,
            final CliEnvironment environment,
            final CancellationToken cancellation
    ) {
        Objects.requireNonNull(command, "command");
        Objects.requireNonNull(environment, "environment");
        Objects.requireNonNull(cancellation, "cancellation");
        // Both flags given directly on the command line are rejected before any file is read; a
        // conflict between file and command line is resolved further down instead.
        if (command.has("--cache") && command.has("--no-cache")) {
            throw new CliUsageException("--cache and --no-cache are mutually exclusive");
        }
        RepositoryNetworkOptions.rejectProxyConflict(command.options());
        final var options = new LinkedHashMap<String, List<List<String>>>();
        final var origins = new TreeMap<String, Origin>();
        // Defaults go in first so that file and command-line entries simply overwrite them.
        // --offline gets an origin but no option entry, so it reads as absent (false) unless
        // something sets it.
        options.put("--warnings", List.of(List.of("allow")));
        origins.put("--warnings", Origin.PROFILE_DEFAULT);
        origins.put("--offline", Origin.PROFILE_DEFAULT);
        command.value("--config").ifPresent(file -> {
            // Only the timeouts are taken from the network defaults; the other two policy
            // arguments are fixed here for reading the configuration file.
            final var networkDefaults = FetchPolicy.defaults();
            final var loaded = new FileSourceLoader(environment.workingDirectory()).load(
                new SourceLocator(file),
                new FetchPolicy(
                    false,
                    1 << 20,
                    networkDefaults.connectTimeout(),
                    networkDefaults.readTimeout(),
                    networkDefaults.requestTimeout()
                ),
                cancellation
            );
            // Properties.load stores every entry through put, so this override turns a key that
            // appears twice in the file into a usage error instead of letting the last one win.
            final var properties = new Properties() {
                @Override
                public synchronized Object put(final Object key, final Object value) {
                    if (containsKey(key)) {
                        throw new CliUsageException("duplicate configuration key: " + key);
                    }
                    return super.put(key, value);
                }
            };
            try {
                properties.load(new StringReader(loaded.text()));
            } catch (final IOException impossible) {
                throw new IllegalStateException(impossible);
            } catch (final IllegalArgumentException invalid) {
                throw new CliUsageException("invalid configuration encoding");
            }
            // Sorted iteration makes the first unsupported or invalid key reported independent of
            // hash order.
            for (final var key : new TreeSet<>(properties.stringPropertyNames())) {
                if (!Set.of("root", "repository", "cache", "read-lock", "write-lock", "offline", "no-cache", "warnings", "connect-timeout", "read-timeout", "request-timeout", "proxy", "proxyPort", "no-proxy").contains(key)) {
                    throw new CliUsageException("unsupported configuration key: " + key);
                }
                final var value = properties.getProperty(key);
                // The three flag keys accept exactly "true" or "false". For example, offline=true
                // becomes --offline with one occurrence that has no values, while offline=false
                // adds nothing but still marks the origin as the file.
                if (key.equals("offline") || key.equals("no-cache") || key.equals("no-proxy")) {
                    if (!value.equals("true") && !value.equals("false")) {
                        throw new CliUsageException(key + " must be true or false");
                    }
                    if (value.equals("true")) {
                        options.put("--" + key, List.of(List.of()));
                    }
                } else {
                    // Every other key needs a non-blank value; the value is stored as a single
                    // occurrence of the matching double-dash option.
                    if (value.isBlank()) {
                        throw new CliUsageException("empty configuration value: " + key);
                    }
                    options.put("--" + key, List.of(List.of(value)));
                }
                origins.put("--" + key, Origin.CONFIGURATION_FILE);
            }
        });
        // The same proxy check runs on the file's entries alone, so a file cannot combine
        // conflicting proxy settings by itself.
        RepositoryNetworkOptions.rejectProxyConflict(options);
        // A negation on the command line overrides opposing file entries. For example, --no-proxy
        // on the command line drops a proxy and proxyPort read from the file, and --proxy drops a
        // file no-proxy=true.
        if (command.has("--no-proxy")) {
            for (final String name : List.of("--proxy", "--proxyPort")) {
                options.remove(name);
                origins.remove(name);
            }
        }
        if (command.has("--proxy")) {
            options.remove("--no-proxy");
            origins.remove("--no-proxy");
        }
        // Same rule for caching: the command-line choice removes the opposing file entry, so the
        // mutual-exclusion check below only fires when the file alone sets both.
        if (command.has("--cache")) {
            options.remove("--no-cache");
            origins.remove("--no-cache");
        }
        if (command.has("--no-cache")) {
            options.remove("--cache");
            origins.remove("--cache");
        }
        // Command-line options are copied last and replace all occurrences from the file. --config
        // and --explain-config are left out because they only control loading and reporting.
        command.options().forEach((name, values) -> {
            if (!name.equals("--config") && !name.equals("--explain-config")) {
                options.put(name, values);
                origins.put(name, Origin.CLI);
            }
        });
        if (options.containsKey("--cache") && options.containsKey("--no-cache")) {
            throw new CliUsageException("cache and no-cache are mutually exclusive");
        }
        if (!options.containsKey("--no-cache")) {
            if (!options.containsKey("--cache")) {
                // Without any cache setting, the directory derived from the home directory is
                // used; orElseThrow assumes those defaults always provide one.
                options.put("--cache", List.of(List.of(RepositoryCacheConfiguration.defaults(environment.homeDirectory()).directory().orElseThrow().toString())));
                origins.put("--cache", Origin.PROFILE_DEFAULT);
            } else {
                // Only the first value of the first occurrence is used.
                final var value = options.get("--cache").getFirst().getFirst();
                try {
                    // A file: URI is converted to a path; anything else is read as a plain path.
                    // Relative paths resolve against the working directory, so with /work as
                    // working directory "cache/../c" becomes "/work/c". A malformed URI or path
                    // becomes a usage error.
                    final var path = value.startsWith("file:") ? Path.of(URI.create(value)) : Path.of(value);
                    options.put("--cache", List.of(List.of(environment.workingDirectory().resolve(path).toAbsolutePath().normalize().toString())));
                } catch (final IllegalArgumentException invalid) {
                    throw new CliUsageException("invalid cache directory");
                }
            }
        }
        if (!options.containsKey("--repository")) {
            options.put("--repository", List.of(List.of(DEFAULT_REPOSITORY)));
            origins.put("--repository", Origin.PROFILE_DEFAULT);
        }
        // Runs after all defaults are in place, so it sees the complete option and origin maps.
        RepositoryNetworkOptions.normalize(options, origins);
        // Files and the command name pass through unchanged; only the options are replaced by the
        // merged map.
        return new ResolvedConfiguration(new ParsedCommand(command.command(), options, command.files()), origins);
    }

    /**
     * The JSON is built by hand, with keys and values escaped through JsonDiagnosticWriter.escape.
     * Settings appear in the sorted order of the origin map.
     */
    public String explain(final ResolvedConfiguration configuration) {
        Objects.requireNonNull(configuration, "configuration");
        final var output = new StringBuilder("{\"profile\":\"cli-standard/v1\",\"settings\":{");
        boolean first = true;
        for (final var entry : configuration.origins().entrySet()) {
            if (!first) {
                output.append(',');
            }
            first = false;
            output.append('"').append(JsonDiagnosticWriter.escape(entry.getKey()))
                    .append("\":{\"origin\":\"").append(entry.getValue()).append("\",\"values\":[");
            // All occurrences are flattened into one list, so a repeated option lists every value
            // in order; a key with an origin but no option yields an empty list.
            final var occurrences = configuration.command().occurrences(entry.getKey());
            var values = occurrences.stream().flatMap(Collection::stream).toList();
            // Flag options have no values of their own, so they are reported as "true" or "false"
            // depending on whether the merged command has them.
            if (entry.getKey().equals("--offline") || entry.getKey().equals("--no-cache") || entry.getKey().equals("--no-proxy")) {
                values = List.of(Boolean.toString(configuration.command().has(entry.getKey())));
            }
            for (int index = 0; index < values.size(); index++) {
                if (index > 0) {
                    output.append(',');
                }
                output.append('"').append(JsonDiagnosticWriter.escape(safeValue(values.get(index)))).append('"');
            }
            output.append("]}");
        }
        return output.append("}}").toString();
    }

    private static String safeValue(final String value) {
        // A Windows drive path such as "C:\\cache" would otherwise parse as an opaque URI with
        // scheme C and be redacted, so it is kept as is.
        if (value.length() >= 3
                && Character.isLetter(value.charAt(0))
                && value.charAt(1) == ':'
                && (value.charAt(2) == '\\' || value.charAt(2) == '/')) {
            return value;
        }
        try {
            final var uri = URI.create(value);
            if (uri.isOpaque()) {
                return uri.getScheme() + ":REDACTED";
            }
            String authority = uri.getRawAuthority();
            if (authority != null && authority.contains("@")) {
                // lastIndexOf strips everything up to the final '@', so user info that itself
                // contains '@' is removed completely.
                authority = authority.substring(authority.lastIndexOf('@') + 1);
            }
            // The URI is rebuilt only when something has to be hidden; the fragment is kept and
            // any query is replaced by a fixed marker.
            if (uri.getRawUserInfo() != null || (!Objects.equals(authority, uri.getRawAuthority())) || uri.getRawQuery() != null) {
                return new URI(
                                uri.getScheme(),
                                authority,
                                uri.getPath(),
                                uri.getRawQuery() == null ? null : "REDACTED",
                                uri.getFragment()
                        )
                        .toASCIIString();
            }
            return value;
        } catch (final IllegalArgumentException | URISyntaxException invalid) {
            // Unparseable text is redacted completely if it has a scheme-like prefix or contains
            // '?' or '@'; other text, such as a path with spaces, is returned unchanged.
            return value.matches("[A-Za-z][A-Za-z0-9+.-]*:.*") || value.contains("?") || value.contains("@") ? "REDACTED_URI" : value;
        }
    }
}
