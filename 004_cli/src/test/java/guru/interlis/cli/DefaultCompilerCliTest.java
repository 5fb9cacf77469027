/*
 * Runs the command line as the program start does (DefaultCompilerCli.run with a full environment)
 * on small model files in a temporary directory: one test per command, then the option rules.
 * Every run has its own home and cache directory; repository runs use a local directory or a
 * loopback HTTP server.
 */
package guru.interlis.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import guru.interlis.compiler.CompilerServices;
import guru.interlis.execution.CancellationToken;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DefaultCompilerCliTest {

    private static final String A = """
            INTERLIS 2.4;
            MODEL A (en) AT "https://example.org" VERSION "1" =
              TOPIC T =
                CLASS P =
                  Name : MANDATORY TEXT*40;
                END P;
                CLASS Q =
                END Q;
                ASSOCIATION PQ =
                  p -- {0..*} P;
                  q -<#> {1} Q;
                END PQ;
              END T;
            END A.
            """;
    private static final String B = """
            INTERLIS 2.4;
            MODEL B (en) AT "https://example.org" VERSION "1" =
              DOMAIN Name = TEXT*20;
            END B.
            """;
    private static final String C = """
            INTERLIS 2.4;
            MODEL C (en) AT "https://example.org" VERSION "1" =
              IMPORTS B;
              TOPIC T =
                CLASS P =
                  N : B.Name;
                END P;
              END T;
            END C.
            """;
    private static final String INDEX = """
            <?xml version="1.0" encoding="UTF-8"?>
            <TRANSFER xmlns="http://www.interlis.ch/INTERLIS2.3"><DATASECTION>
            <IliRepository20.RepositoryIndex BID="b"><IliRepository20.RepositoryIndex.ModelMetadata TID="1">
            <Name>B</Name><SchemaLanguage>ili2_4</SchemaLanguage><File>B.ili</File><Version>1</Version>
            </IliRepository20.RepositoryIndex.ModelMetadata></IliRepository20.RepositoryIndex>
            </DATASECTION></TRANSFER>
            """;

    @TempDir
    Path temp;
    Path work;

    record Run(CliExecutionResult result, String out, String err) {
        int exit() {
            return result.exitCode();
        }
    }

    @BeforeEach
    void files() throws IOException {
        work = Files.createDirectories(temp.resolve("work"));
        write("A.ili", A);
        write("broken.ili", A.replace("MANDATORY TEXT*40", "Undefined"));
        write("warn.ili", A.replace("CLASS Q =", "CLASS Q (FINAL, FINAL) ="));
    }

    private Path write(String name, String text) throws IOException {
        final var file = work.resolve(name);
        Files.createDirectories(file.getParent());
        return Files.writeString(file, text);
    }

    private Run run(String... arguments) {
        return run(false, Map.of(), arguments);
    }

    /**
     * A default cache directory under a fresh home, unless the arguments name their own.
     */
    private Run run(boolean interactive, Map<String, String> variables, String... arguments) {
        final var out = new ByteArrayOutputStream();
        final var err = new ByteArrayOutputStream();
        final var environment = new CliEnvironment(work, new ByteArrayInputStream(new byte[0]),
                new PrintStream(out, true, StandardCharsets.UTF_8), new PrintStream(err, true, StandardCharsets.UTF_8),
                variables, CompilerServices.defaults(), new CliEnvironment.TerminalCapabilities(interactive, false),
                temp.resolve("home"));
        final var result = new DefaultCompilerCli().run(List.of(arguments), environment, CancellationToken.none());
        return new Run(result, out.toString(StandardCharsets.UTF_8), err.toString(StandardCharsets.UTF_8));
    }

    // Commands

    @Test
    void helpListsEveryOptionAndTakesNoArguments() {
        for (final var alias : List.of("help", "--help", "-h")) {
            final var help = run(alias);
            assertEquals(0, help.exit(), alias);
            assertTrue(help.out().contains("--model-pin NAME VERSION SOURCE SHA256"));
            assertTrue(help.out().contains("--max-line-width COLUMNS"));
        }
        assertEquals(2, run("help", "x").exit());
    }

    @Test
    void versionPrintsTextOrJson() {
        assertTrue(run("version").out().startsWith("interlis-compiler "));
        final var json = run("version", "--json");
        assertEquals(0, json.exit());
        assertTrue(json.out().startsWith("{\"tool\":\"interlis-compiler\""));
        assertEquals(2, run("version", "--x").exit());
    }

    @Test
    void capabilitiesPrintJson() {
        final var capabilities = run("capabilities");
        assertEquals(0, capabilities.exit());
        assertTrue(capabilities.out().contains("\"maxLineWidth\":{\"min\":40,\"max\":240,\"default\":120}"));
    }

    @Test
    void checkAcceptsValidAndRejectsFaultyModels() {
        assertEquals(CliTermination.SUCCESS, run("check", "A.ili").result().termination());
        assertEquals(0, run("check", "--root", "A", "A.ili").exit());
        final var broken = run("check", "broken.ili");
        assertEquals(1, broken.exit());
        assertEquals(CliTermination.SOURCE_REJECTED, broken.result().termination());
        assertTrue(broken.err().startsWith("ERROR <file:"), broken.err());
        assertTrue(broken.err().contains(":5:14: The name 'Undefined' cannot be resolved"), broken.err());
    }

    @Test
    void compileRequiresValidSchema() {
        assertEquals(0, run("compile", "A.ili").exit());
        assertEquals(1, run("compile", "broken.ili").exit());
    }

    @Test
    void analyzeSucceedsWithErrors() {
        final var analysis = run("analyze", "broken.ili");
        assertEquals(0, analysis.exit());
        assertFalse(analysis.result().diagnostics().isEmpty());
    }

    @Test
    void typosAreReportedAsSyntaxOrNameErrors() throws Exception {
        try (final var typos = Files.list(Path.of(getClass().getResource("/typos").toURI()))) {
            for (final var file : typos.toList()) {
                final var name = file.toString();
                final var check = run("check", name);
                assertEquals(1, check.exit(), name + "\n" + check.err());
                assertTrue(check.err().contains("[ILI-SYN-") || check.err().contains("[ILI-SEM-"), check.err());
                assertEquals(0, run("analyze", name).exit(), name);
                assertEquals(check.err().contains("[ILI-SYN-") ? 1 : 0, run("format", name).exit(), name);
            }
        }
    }

    @Test
    void diagramRendersEachFormat() {
        final var mermaid = run("diagram", "A.ili");
        assertEquals(0, mermaid.exit());
        assertTrue(mermaid.out().startsWith("classDiagram"));
        assertTrue(mermaid.out().contains("\"p 0..*\" --* \"q 1\""), mermaid.out());
        assertTrue(run("diagram", "--format", "plantuml", "A.ili").out().startsWith("@startuml"));
        assertTrue(run("diagram", "--format", "json", "A.ili").out().startsWith("{\"schemaVersion\":\"1.0\""));
        assertEquals(2, run("diagram", "--json", "A.ili").exit());
        assertEquals(2, run("diagram", "--format", "svg", "A.ili").exit());
    }

    @Test
    void formatPrintsChecksAndWrites() throws IOException {
        final var ugly = write("ugly.ili", A.replace("    CLASS P =", "CLASS P ="));
        final var formatted = run("format", "ugly.ili");
        assertEquals(0, formatted.exit());
        assertTrue(formatted.out().contains("\n    CLASS P =\n"), formatted.out());
        assertEquals(CliTermination.FORMAT_CHECK_FAILED, run("format", "--check", "ugly.ili").result().termination());
        assertTrue(run("format", "--line-ending", "crlf", "ugly.ili").out().contains("INTERLIS 2.4;\r\n"));

        final var written = run("format", "--write", "ugly.ili");
        assertEquals(0, written.exit());
        assertEquals(formatted.out(), Files.readString(ugly));
        assertEquals(CliExecutionResult.ArtifactKind.FORMATTED_SOURCE, written.result().artifacts().getFirst().kind());
        assertEquals(0, run("format", "--check", "ugly.ili").exit());
        assertEquals(0, run("format", "--indent", "4", "--max-line-width", "80", "ugly.ili").exit());
        for (final var bad : List.of(List.of("--indent", "17"), List.of("--max-line-width", "39"),
                List.of("--max-line-width", "241"), List.of("--line-ending", "cr"), List.of("--check", "--write"))) {
            final var arguments = new ArrayList<>(List.of("format"));
            arguments.addAll(bad);
            arguments.add("ugly.ili");
            assertEquals(2, run(arguments.toArray(String[]::new)).exit(), bad.toString());
        }
    }

    // Option rules

    @Test
    void usageErrorsExitWithTwo() {
        for (final var arguments : List.of(new String[0], new String[] {"frobnicate"}, new String[] {"check"},
                new String[] {"check", "--color=blue", "A.ili"}, new String[] {"check", "--cache"},
                new String[] {"check", "--nope", "A.ili"}, new String[] {"check", "--diagnostic-language", "fr", "A.ili"},
                new String[] {"check", "--warnings", "maybe", "A.ili"})) {
            final var usage = run(arguments);
            assertEquals(CliTermination.USAGE_ERROR, usage.result().termination(), List.of(arguments).toString());
            assertTrue(usage.err().contains("Usage: interlis-compiler"));
        }
    }

    @Test
    void jsonResultHoldsStatusAndDiagnostics() {
        final var json = run("check", "--json", "broken.ili");
        assertEquals(1, json.exit());
        assertTrue(json.out().startsWith("{\"status\":\"rejected: "), json.out());
        assertTrue(json.out().contains("\"code\":\"ILI-SEM-0001\""));
        assertTrue(json.out().contains("\"arguments\":[{\"name\":\"name\",\"kind\":\"Identifier\",\"value\":\"Undefined\"}]"));
        assertTrue(json.err().isEmpty());
        assertEquals("{\"status\":\"ok\",\"diagnostics\":[]}\n", run("compile", "--json", "A.ili").out());
    }

    @Test
    void warningsFailOnlyWhenRejected() throws IOException {
        final var allowed = run("check", "warn.ili");
        assertEquals(0, allowed.exit());
        assertTrue(allowed.err().startsWith("WARNING "));
        assertEquals(CliTermination.WARNINGS_REJECTED, run("check", "--warnings", "reject", "warn.ili").result().termination());
        write("reject.properties", "warnings=reject\n");
        assertEquals(1, run("check", "--config", "reject.properties", "warn.ili").exit());
        assertEquals(0, run("check", "--config", "reject.properties", "--warnings", "allow", "warn.ili").exit());
    }

    @Test
    void textDiagnosticsFollowContextLanguageAndColour() {
        final var context = run("check", "--diagnostic-context", "broken.ili").err();
        assertTrue(context.contains("  5 | ") && context.contains("^~~~~~~~~"), context);
        assertTrue(run("check", "--diagnostic-language", "de", "broken.ili").err().contains("Der Name 'Undefined'"));
        assertTrue(run("check", "--color=always", "broken.ili").err().startsWith("\u001b[1;31mERROR\u001b[0m"));
        assertTrue(run(true, Map.of(), "check", "broken.ili").err().contains("\u001b["));
        assertFalse(run(true, Map.of(), "check", "--color", "never", "broken.ili").err().contains("\u001b["));
        assertFalse(run(true, Map.of("NO_COLOR", "1"), "check", "broken.ili").err().contains("\u001b["));
        assertFalse(run(true, Map.of("TERM", "dumb"), "check", "broken.ili").err().contains("\u001b["));
        assertFalse(run(false, Map.of(), "check", "broken.ili").err().contains("\u001b["));
    }

    @Test
    void verboseFramesTheRun() {
        final var lines = run("check", "--verbose", "A.ili").err().lines().toList();
        assertTrue(lines.getFirst().startsWith("INFO interlis-compiler "));
        assertTrue(lines.getLast().startsWith("INFO ...compiler run done "));
    }

    @Test
    void configurationIsReadAndExplainedWithoutCredentials() throws IOException {
        write("cred.properties", "repository=https://user:secret@example.org/repo?token=abc\nproxy=proxy.local\nproxyPort=3128\n");
        final var explained = run("check", "--explain-config", "--config", "cred.properties", "--request-timeout", "off",
                "--connect-timeout", "05");
        assertEquals(0, explained.exit());
        assertFalse(explained.out().contains("secret") || explained.out().contains("token"), explained.out());
        assertTrue(explained.out().contains("\"--repository\":{\"origin\":\"CONFIGURATION_FILE\",\"values\":[\"https://example.org/repo?REDACTED\"]}"));
        assertTrue(explained.out().contains("\"--connect-timeout\":{\"origin\":\"CLI\",\"values\":[\"5\"]}"));
        assertTrue(explained.out().contains("\"--read-timeout\":{\"origin\":\"PROFILE_DEFAULT\",\"values\":[\"30\"]}"));
        assertTrue(explained.out().contains("\"--request-timeout\":{\"origin\":\"CLI\",\"values\":[\"off\"]}"));
        write("dup.properties", "warnings=reject\nwarnings=allow\n");
        assertEquals(2, run("check", "--config", "dup.properties", "A.ili").exit());
    }

    @Test
    void networkOptionsAreChecked() {
        for (final var bad : List.of(List.of("--cache", "c", "--no-cache"), List.of("--proxy", "h", "--no-proxy"),
                List.of("--proxy", "h", "--proxyPort", "0"), List.of("--proxyPort", "80"), List.of("--proxy", "http://h"),
                List.of("--read-timeout", "x"), List.of("--connect-timeout", "off"), List.of("--request-timeout", "0"),
                List.of("--repositories", "a;"))) {
            final var arguments = new ArrayList<>(List.of("check", "--explain-config"));
            arguments.addAll(bad);
            assertEquals(2, run(arguments.toArray(String[]::new)).exit(), bad.toString());
        }
    }

    @Test
    void importsAreFoundBesideTheGivenFile() throws IOException {
        write("nb/B.ili", B);
        write("nb/C.ili", C);
        // A loopback proxy keeps any stray repository request on this machine.
        final var base = List.of("check", "--proxy", "127.0.0.1", "--proxyPort", "9", "--cache", temp.resolve("cache").toString());
        final var found = run(with(base, "--verbose", "--write-lock", "nb.lock", "nb/C.ili"));
        assertEquals(0, found.exit(), found.err());
        assertTrue(found.err().contains("Searching for models in local directory: " + work.resolve("nb")), found.err());
        // The lock records the neighbour, so a replay notices that it changed.
        assertEquals(0, run(with(base, "--read-lock", "nb.lock", "nb/C.ili")).exit());
        write("nb/B.ili", B.replace("TEXT*20", "TEXT*30"));
        assertEquals(1, run(with(base, "--read-lock", "nb.lock", "nb/C.ili")).exit());
    }

    @Test
    void repositoryResolutionIsLockedAndPinned() throws IOException {
        final var repository = Files.createDirectories(temp.resolve("repo"));
        Files.writeString(repository.resolve("ilimodels.xml"), INDEX);
        Files.writeString(repository.resolve("B.ili"), B);
        write("C.ili", C);
        final var base = List.of("check", "--repository", repository.toString(), "--cache", temp.resolve("cache").toString());
        final var written = run(with(base, "--write-lock", "c.lock", "C.ili"));
        assertEquals(0, written.exit(), written.err());
        assertEquals(CliExecutionResult.ArtifactKind.RESOLUTION_LOCK, written.result().artifacts().getFirst().kind());
        assertTrue(Files.readString(work.resolve("c.lock")).contains("<model name=\"B\" version=\"1\""));
        assertEquals(0, run(with(base, "--read-lock", "c.lock", "C.ili")).exit());
        assertEquals(0, run(with(base, "--json", "C.ili")).out().indexOf("{\"status\":\"ok\""));
        assertEquals(2, run(with(base, "--write-lock", "C.ili", "C.ili")).exit());

        final var uri = repository.resolve("B.ili").toUri().toString();
        assertEquals(CliTermination.INPUT_UNRESOLVED,
                run(with(base, "--model-pin", "B", "1", uri, "0".repeat(64), "C.ili")).result().termination());
        assertEquals(2, run(with(base, "--model-pin", "B", "1", uri, "xyz", "C.ili")).exit());
        Files.writeString(repository.resolve("B.ili"), B.replace("TEXT*20", "TEXT*30"));
        assertEquals(CliTermination.INPUT_UNRESOLVED, run(with(base, "--read-lock", "c.lock", "C.ili")).result().termination());
    }

    @Test
    void offlineRunsUseOnlyCachedContent() throws IOException {
        final var server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            final var body = (exchange.getRequestURI().getPath().endsWith("ilimodels.xml") ? INDEX : B)
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            write("C.ili", C);
            final var online = List.of("check", "--no-proxy", "--repository",
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/");
            final var base = List.of(with(online, "--cache", temp.resolve("cache").toString()));
            assertEquals(1, run(with(base, "--offline", "C.ili")).exit());
            assertTrue(run(with(base, "--verbose", "C.ili")).err().contains("Source downloaded: http://127.0.0.1:"));
            assertEquals(0, run(with(base, "--offline", "C.ili")).exit());
            assertEquals(0, run(with(online, "--no-cache", "C.ili")).exit());
            assertEquals(1, run(with(online, "--no-cache", "--offline", "C.ili")).exit());
        } finally {
            server.stop(0);
        }
    }

    private static String[] with(List<String> base, String... more) {
        final var arguments = new ArrayList<>(base);
        arguments.addAll(List.of(more));
        return arguments.toArray(String[]::new);
    }

    // Pieces the jobs rest on

    @Test
    void outputWriterRefusesChangedFiles() throws IOException {
        final var file = write("x.ili", "new");
        assertThrows(IOException.class, () -> new CliOutputWriter().write(file,
                "formatted".getBytes(StandardCharsets.UTF_8), Optional.of("old".getBytes(StandardCharsets.UTF_8)),
                CancellationToken.none()));
        assertEquals("new", Files.readString(file));
        try (var listing = Files.list(work)) {
            assertTrue(listing.noneMatch(path -> path.getFileName().toString().endsWith(".tmp")));
        }
    }

    @Test
    void jsonEscapeCoversControlAndInvisibleCharacters() {
        assertEquals("\\\"\\\\\\n\\u0001\\u2028\\u202e\\ud800x\uD83D\uDE00",
                JsonDiagnosticWriter.escape("\"\\\n\u0001\u2028\u202e\ud800x\uD83D\uDE00"));
    }
}
