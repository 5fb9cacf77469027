/*
 * Chooses how repository HTTP traffic is routed: through the JVM default proxy selector, directly,
 * or through one explicit HTTP proxy. Callers get a ProxySelector from selector(), which switches
 * exhaustively over the three sealed variants.
 */
package guru.interlis.repository;

import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URI;
import java.net.http.HttpClient;
import java.util.Objects;

public sealed interface RepositoryProxyConfiguration
        permits RepositoryProxyConfiguration.SystemDefault,
                RepositoryProxyConfiguration.Direct,
                RepositoryProxyConfiguration.HttpProxy {

    record SystemDefault() implements RepositoryProxyConfiguration {
    }

    record Direct() implements RepositoryProxyConfiguration {
    }

    record HttpProxy(String host, int port) implements RepositoryProxyConfiguration {
        public HttpProxy {
            Objects.requireNonNull(host, "host");
            if (port < 1 || port > 65_535) {
                throw new IllegalArgumentException("proxy port must be in 1..65535");
            }
            try {
                URI uri = URI.create("http://" + host + ':' + port);
                if (host.isBlank()
                        || !host.equals(host.strip())
                        || uri.getHost() == null
                        || uri.getRawUserInfo() != null
                        || !uri.getRawPath().isEmpty()
                        || uri.getRawQuery() != null
                        || uri.getRawFragment() != null
                        || !uri.getHost().equalsIgnoreCase(host)) {
                    throw new IllegalArgumentException();
                }
            } catch (IllegalArgumentException invalid) {
                throw new IllegalArgumentException("proxy host must be a bare hostname or IP address");
            }
        }
    }

    default ProxySelector selector() {
        return switch (this) {
            // ProxySelector.getDefault() can return null, and in that case requests go direct
            // instead of failing.
            case SystemDefault ignored -> Objects.requireNonNullElse(ProxySelector.getDefault(), HttpClient.Builder.NO_PROXY);
            case Direct ignored -> HttpClient.Builder.NO_PROXY;
            // The address is left unresolved, so the host name is not looked up when the selector
            // is built.
            case HttpProxy proxy -> ProxySelector.of(InetSocketAddress.createUnresolved(proxy.host(), proxy.port()));
        };
    }
}
