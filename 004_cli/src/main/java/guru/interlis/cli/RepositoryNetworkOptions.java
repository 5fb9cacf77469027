/*
 * The network options of the model commands. normalize checks the timeouts (whole seconds above
 * zero, "off" for the request timeout), the proxy host and port, writes them in canonical form and
 * adds the default timeouts, so --explain-config shows every value that applies. fetchPolicy and
 * proxy turn the effective command into the repository's fetch policy and proxy choice.
 */
package guru.interlis.cli;

import guru.interlis.repository.FetchPolicy;
import guru.interlis.repository.RepositoryProxyConfiguration;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;

final class RepositoryNetworkOptions {

    /**
     * Used when --proxy names a host without --proxyPort.
     */
    private static final int DEFAULT_PROXY_PORT = 80;

    private RepositoryNetworkOptions() {
    }

    static void rejectProxyConflict(Map<String, List<List<String>>> options) {
        if (options.containsKey("--no-proxy") && (options.containsKey("--proxy") || options.containsKey("--proxyPort"))) {
            throw new CliUsageException("--no-proxy cannot be combined with --proxy or --proxyPort");
        }
    }

    static void normalize(
            Map<String, List<List<String>>> options,
            Map<String, ConfigurationLoader.Origin> origins) {
        final var defaults = FetchPolicy.defaults();
        timeout(options, origins, "--connect-timeout", Optional.of(defaults.connectTimeout()));
        timeout(options, origins, "--read-timeout", Optional.of(defaults.readTimeout()));
        timeout(options, origins, "--request-timeout", defaults.requestTimeout());
        if (options.containsKey("--proxyPort")) {
            if (!options.containsKey("--proxy")) {
                throw new CliUsageException("--proxyPort needs --proxy");
            }
            final var port = first(options, "--proxyPort");
            try {
                final var value = Integer.parseInt(port);
                if (value < 1 || value > 65_535) {
                    throw new NumberFormatException();
                }
                options.put("--proxyPort", List.of(List.of(Integer.toString(value))));
            } catch (NumberFormatException invalid) {
                throw new CliUsageException("--proxyPort must be a port between 1 and 65535");
            }
        }
        if (options.containsKey("--proxy")) {
            try {
                new RepositoryProxyConfiguration.HttpProxy(first(options, "--proxy"), DEFAULT_PROXY_PORT);
            } catch (IllegalArgumentException invalid) {
                throw new CliUsageException("--proxy must be a host name or IP address");
            }
        }
    }

    static FetchPolicy fetchPolicy(ParsedCommand effective) {
        final var defaults = FetchPolicy.defaults();
        return new FetchPolicy(
                effective.has("--offline"),
                defaults.maxBytes(),
                effective.value("--connect-timeout").flatMap(RepositoryNetworkOptions::seconds)
                        .orElse(defaults.connectTimeout()),
                effective.value("--read-timeout").flatMap(RepositoryNetworkOptions::seconds)
                        .orElse(defaults.readTimeout()),
                effective.value("--request-timeout").map(RepositoryNetworkOptions::seconds)
                        .orElse(defaults.requestTimeout()));
    }

    static RepositoryProxyConfiguration proxy(ParsedCommand effective) {
        if (effective.has("--no-proxy")) {
            return new RepositoryProxyConfiguration.Direct();
        }
        return effective.value("--proxy")
                .<RepositoryProxyConfiguration>map(host -> new RepositoryProxyConfiguration.HttpProxy(host,
                        effective.value("--proxyPort").map(Integer::parseInt).orElse(DEFAULT_PROXY_PORT)))
                .orElseGet(RepositoryProxyConfiguration.SystemDefault::new);
    }

    /**
     * Checks one timeout and stores it as plain seconds, or "off" when allowed; an absent timeout
     * gets the default value with the profile default as its origin.
     */
    private static void timeout(
            Map<String, List<List<String>>> options,
            Map<String, ConfigurationLoader.Origin> origins,
            String name,
            Optional<Duration> defaultValue) {
        if (!options.containsKey(name)) {
            options.put(name, List.of(List.of(defaultValue.map(value -> Long.toString(value.toSeconds())).orElse("off"))));
            origins.put(name, ConfigurationLoader.Origin.PROFILE_DEFAULT);
            return;
        }
        final var value = first(options, name);
        if (value.equals("off") && name.equals("--request-timeout")) {
            return;
        }
        try {
            options.put(name, List.of(List.of(Long.toString(seconds(value).orElseThrow().toSeconds()))));
        } catch (IllegalArgumentException | NoSuchElementException invalid) {
            throw new CliUsageException(name + " must be a whole number of seconds above zero"
                    + (name.equals("--request-timeout") ? " or off" : ""));
        }
    }

    /**
     * Empty for "off"; otherwise the seconds, which must be a whole number above zero.
     */
    private static Optional<Duration> seconds(String value) {
        if (value.equals("off")) {
            return Optional.empty();
        }
        final var seconds = Long.parseLong(value);
        if (seconds <= 0) {
            throw new NumberFormatException("timeout must be positive");
        }
        return Optional.of(Duration.ofSeconds(seconds));
    }

    private static String first(Map<String, List<List<String>>> options, String name) {
        return options.get(name).getFirst().getFirst();
    }
}
