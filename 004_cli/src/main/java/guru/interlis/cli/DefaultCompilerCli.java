/*
 * Runs the interlis-compiler command line: the first argument picks help, version, capabilities,
 * format, or one of the model commands check, compile, analyze and diagram. `run` wraps `execute`
 * in a run lifecycle. It starts the lifecycle, dispatches the command, flushes both streams and
 * downgrades the outcome if a write failed. It then prints the closing verbose line and reports a
 * completion built from the per-run `Invocation`. `Invocation` is the shared mutable state:
 * `execute` fills in the parsed command, language and colour first, and later steps record locks,
 * search steps, artifacts, cancellation reasons, failure ids and compiler rejections into it. The
 * model commands follow one path: load configuration, parse arguments, load files into a
 * workspace, optionally resolve repositories and apply the result, then analyze or compile,
 * project a diagram and write a lock.
 */
package guru.interlis.cli;

import guru.interlis.compiler.CompilationOutcome;
import guru.interlis.compiler.CompilerEngines;
import guru.interlis.compiler.CompilerOptions;
import guru.interlis.compiler.ModelSelector;
import guru.interlis.compiler.RejectionSummary;
import guru.interlis.compiler.WarningPolicy;
import guru.interlis.diagnostics.Diagnostic;
import guru.interlis.diagnostics.DiagnosticDisplayPolicy;
import guru.interlis.diagnostics.DiagnosticLanguage;
import guru.interlis.diagnostics.DiagnosticMessageFormatter;
import guru.interlis.diagnostics.DiagnosticPresentation;
import guru.interlis.diagnostics.Severity;
import guru.interlis.execution.CancellationReason;
import guru.interlis.execution.CancellationToken;
import guru.interlis.execution.FailureId;
import guru.interlis.execution.OperationCancelledException;
import guru.interlis.execution.RunCompletion;
import guru.interlis.execution.RunContext;
import guru.interlis.execution.RunEvent;
import guru.interlis.execution.RunLifecycle;
import guru.interlis.format.FormatOptions;
import guru.interlis.format.FormatOutcome;
import guru.interlis.format.ModelFormatter;
import guru.interlis.format.ModelFormatters;
import guru.interlis.model.VersionManifest;
import guru.interlis.projection.AssociationPresentation;
import guru.interlis.projection.DiagramInput;
import guru.interlis.projection.DiagramJsonCodec;
import guru.interlis.projection.DiagramOptions;
import guru.interlis.projection.DiagramProjectionOutcome;
import guru.interlis.projection.DiagramProjectors;
import guru.interlis.projection.DiagramSelection;
import guru.interlis.projection.MermaidRenderer;
import guru.interlis.projection.PlantUmlRenderer;
import guru.interlis.repository.ContentDigest;
import guru.interlis.repository.FetchPolicy;
import guru.interlis.repository.FileSourceLoader;
import guru.interlis.repository.HostRepositories;
import guru.interlis.repository.ModelPin;
import guru.interlis.repository.PreparedRepositoryUpdate;
import guru.interlis.repository.RepositoryBase;
import guru.interlis.repository.RepositoryCacheConfiguration;
import guru.interlis.repository.RepositoryCacheEvent;
import guru.interlis.repository.RepositoryConfig;
import guru.interlis.repository.RepositoryDiagnostics;
import guru.interlis.repository.RepositoryProblem;
import guru.interlis.repository.RepositoryResolutionOutcome;
import guru.interlis.repository.RepositoryResolveOptions;
import guru.interlis.repository.RepositorySearchStep;
import guru.interlis.repository.RepositorySource;
import guru.interlis.repository.ResolutionLock;
import guru.interlis.repository.ResolutionLockCodec;
import guru.interlis.repository.SourceLoadException;
import guru.interlis.repository.SourceLocator;
import guru.interlis.source.SourceId;
import guru.interlis.source.SourceRevision;
import guru.interlis.source.SourceText;
import guru.interlis.workspace.AnalysisRequest;
import guru.interlis.workspace.SourceChange;
import guru.interlis.workspace.SourceExpectation;
import guru.interlis.workspace.SourceUpdate;
import guru.interlis.workspace.UpdateRejectedException;
import guru.interlis.workspace.UpdateRejectionCode;
import guru.interlis.workspace.Workspace;
import guru.interlis.workspace.WorkspaceCompileRequest;
import guru.interlis.workspace.WorkspaceConfiguration;
import guru.interlis.workspace.Workspaces;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The only instance fields are the output writer and the formatter; everything that belongs to a
 * single call lives in a fresh `Invocation` created by `run`.
 */
public final class DefaultCompilerCli implements CliApplication {

    /**
     * Has no zone of its own; `run` attaches the system default zone at use and formats the
     * services clock's wall time with it.
     */
    private static final DateTimeFormatter RUN_TIMESTAMP =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.ROOT);

    /**
     * Writes both resolution lock files and `format --write` output, optionally given the bytes
     * the file is expected to hold.
     */
    private final CliOutputWriter fileWriter;
    /**
     * Used only by the format command.
     */
    private final ModelFormatter formatter;

    /**
     * Uses a default output writer and the formatter from `ModelFormatters.create()`.
     */
    public DefaultCompilerCli() {
        this(new CliOutputWriter());
    }

    /**
     * Package-private so a different writer can be supplied while the default formatter is kept.
     */
    DefaultCompilerCli(CliOutputWriter fileWriter) {
        this(fileWriter, ModelFormatters.create());
    }

    /**
     * Both collaborators are required; a null fails here rather than on first use.
     */
    DefaultCompilerCli(
            CliOutputWriter fileWriter,
            ModelFormatter formatter) {
        this.fileWriter = Objects.requireNonNull(fileWriter);
        this.formatter = Objects.requireNonNull(formatter);
    }

    @Override
    public CliExecutionResult run(List<String> arguments, CliEnvironment environment, CancellationToken token) {
        Objects.requireNonNull(arguments, "arguments"); Objects.requireNonNull(environment, "environment"); Objects.requireNonNull(token, "token");
        // Each call gets its own root run context; its run id ends up in the returned result and
        // in the fallback failure id of `Invocation.completion`.
        var services = environment.services(); var invocation = new Invocation(services.runContexts().createRoot());
        environment = new CliEnvironment(environment.workingDirectory(), environment.in(), environment.out(),
                environment.err(), environment.environment(), services, environment.terminalCapabilities(),
                environment.homeDirectory());
        // Stored on the invocation because the repository cache observer in `semantic` reports
        // cache lookups through this lifecycle.
        var lifecycle = RunLifecycle.create(invocation.context, services.observer(), services.clock());
        invocation.lifecycle = lifecycle;
        lifecycle.start(new RunEvent.RunMetadata("cli", List.of("2.3", "2.4"), 0, "cli-standard/v1"));
        // `execute` turns cancellation, source loading errors, usage errors and any other runtime
        // exception into results, so control normally reaches the flush below.
        var outcome = execute(arguments, environment, token, invocation);
        try {
            // Flushing first makes `checkError` also cover buffered output. A failed write then
            // turns even a successful run into an operational failure; its diagnostics are kept,
            // but the output text is replaced.
            environment.out().flush();
            environment.err().flush();
            if (environment.out().checkError() || environment.err().checkError()) {
                outcome = result(CliTermination.OPERATIONAL_FAILURE, outcome.diagnostics(), "output write failed");
            }
            // The closing line is printed only when `semantic` printed the opening version line
            // for `--verbose`, so the two always appear as a pair on stderr.
            if (invocation.runBannerStarted) {
                var timestamp = RUN_TIMESTAMP
                        .withZone(ZoneId.systemDefault())
                        .format(Instant.ofEpochMilli(services.clock().wallTimeEpochMillis()));
                environment.err().println(ConsoleDiagnosticRenderer.renderLog(
                        switch (outcome.termination()) {
                            // Cancellation ends at INFO level like success; every other
                            // termination is logged as an error.
                            case SUCCESS, CANCELLED -> Severity.INFO;
                            default -> Severity.ERROR;
                        },
                        runEndMessage(outcome.termination(), invocation.language) + " " + timestamp,
                        invocation.ansiEnabled));
                // Checked again because the closing line itself may be the write that fails.
                if (environment.err().checkError()) {
                    outcome = result(CliTermination.OPERATIONAL_FAILURE, outcome.diagnostics(), "output write failed");
                }
            }
        } catch (RuntimeException failure) {
            outcome = result(CliTermination.OPERATIONAL_FAILURE, outcome.diagnostics(), "output flush failed");
        }
        // The completion is taken from the final outcome, so any downgrade to OPERATIONAL_FAILURE
        // above is what the lifecycle reports.
        lifecycle.finish(invocation.completion(outcome));
        // `result` builds only exit code, termination, diagnostics and output; the run id,
        // artifacts, compiler rejection, resolution lock and search steps from the invocation are
        // added only here.
        return new CliExecutionResult(outcome.exitCode(), outcome.termination(), outcome.diagnostics(),
                outcome.output(), Optional.of(invocation.context.runId()), invocation.artifacts,
                Optional.ofNullable(invocation.rejection), Optional.ofNullable(invocation.resolutionLock),
                invocation.repositorySteps);
    }

    /**
     * Dispatches one command and maps each expected failure type to a termination; the narrower
     * handlers must stay ahead of the general runtime handler at the end.
     */
    private CliExecutionResult execute(
            List<String> arguments,
            CliEnvironment environment,
            CancellationToken token,
            Invocation invocation) {
        Objects.requireNonNull(arguments, "arguments");
        Objects.requireNonNull(environment, "environment");
        Objects.requireNonNull(token, "token");
        try {
            // A call with no arguments is a usage error and never starts a model run.
            if (arguments.isEmpty()) {
                return usage(environment, "missing command");
            }
            var command = arguments.getFirst();
            // The flag aliases apply only when the flag is the sole argument: `--help` becomes
            // `help`, while `--help x` keeps `--help` as the command and falls through to "unknown
            // command".
            if (arguments.size() == 1) {
                command = switch (command) {
                    case "--help", "-h" -> "help";
                    case "--version" -> "version";
                    default -> command;
                };
            }
            // After an alias the list is replaced by the single command word, so `help` and
            // `version` parse as if typed directly.
            if (!command.equals(arguments.getFirst())) {
                arguments = List.of(command);
            }
            // Only these commands parse their options here. For help, version and capabilities the
            // language stays EN and ANSI stays off, and `diagnosticOptions` can only be called
            // after this has set `invocation.command`.
            if (Set.of("check", "compile", "analyze", "diagram", "format").contains(command)) {
                invocation.command = parseCommand(arguments);
                // This switch sends any value other than always or never to AUTO, including when
                // `--color` is absent.
                var colorMode = switch (invocation.command.value("--color").orElse("auto")) {
                    case "always" -> ColorMode.ALWAYS;
                    case "never" -> ColorMode.NEVER;
                    default -> ColorMode.AUTO;
                };
                // Whether JSON output was requested is passed to the colour policy along with the
                // terminal capabilities and environment variables.
                invocation.ansiEnabled = new ColorPolicy().useAnsi(
                        colorMode,
                        environment.terminalCapabilities(),
                        environment.environment(),
                        invocation.command.has("--json"));
                // Unlike colour, an unknown diagnostic language is a usage error; without the
                // option it defaults to English.
                invocation.language = switch (invocation.command.value("--diagnostic-language").orElse("en")) {
                    case "en" -> DiagnosticLanguage.EN;
                    case "de" -> DiagnosticLanguage.DE;
                    default -> throw new CliUsageException("--diagnostic-language must be de or en");
                };
            }
            return switch (command) {
                case "help" -> help(arguments, environment);
                case "version" -> version(arguments, environment);
                case "capabilities" -> arguments.size() == 1
                        ? capabilities(environment)
                        : usage(environment, "capabilities accepts no arguments");
                // The four model commands share one code path and differ only inside `semantic`.
                case "check", "compile", "analyze", "diagram" -> semantic(environment, token, invocation);
                case "format" -> format(environment, token, invocation);
                default -> usage(environment, "unknown command: " + command);
            };
        } catch (OperationCancelledException cancelled) {
            invocation.cancellation = cancelled.reason();
            environment.err().println("cancelled: " + cancelled.reason());
            return result(CliTermination.CANCELLED, List.of(), "cancelled: " + cancelled.reason());
        } catch (SourceLoadException failure) {
            var reason = switch (failure.reason()) {
                case NOT_FOUND -> invocation.language == DiagnosticLanguage.DE ? "Quelle nicht gefunden" : "source not found";
                case ACCESS_DENIED -> invocation.language == DiagnosticLanguage.DE ? "Zugriff auf die Quelle verweigert" : "access to the source was denied";
                default -> invocation.language == DiagnosticLanguage.DE ? "Quelle konnte nicht gelesen werden" : "source could not be read";
            };
            var message = invocation.language == DiagnosticLanguage.DE
                    ? "Laden fehlgeschlagen: " + reason
                    : "Source loading failed: " + reason;
            environment.err().println(DiagnosticMessageFormatter.safeText(message));
            return result(CliTermination.OPERATIONAL_FAILURE, List.of(), message);
        } catch (CliUsageException usage) {
            return usage(environment, usage.getMessage());
        } catch (RuntimeException failure) {
            invocation.failureId = new FailureId("cli-" + UUID.randomUUID());
            var message = "internal failure: " + invocation.failureId.value();
            environment.err().println(DiagnosticMessageFormatter.safeText(message));
            return result(CliTermination.INTERNAL_FAILURE, List.of(), message);
        }
    }

    /**
     * Only SUCCESS and CANCELLED have their own closing text; every other termination reads as a
     * failed run.
     */
    private static String runEndMessage(CliTermination termination, DiagnosticLanguage language) {
        var german = language == DiagnosticLanguage.DE;
        return switch (termination) {
            case SUCCESS -> german ? "...Compilerlauf abgeschlossen" : "...compiler run done";
            case CANCELLED -> german ? "...Compilerlauf abgebrochen" : "...compiler run cancelled";
            default -> german ? "...Compilerlauf fehlgeschlagen" : "...compiler run failed";
        };
    }

    /**
     * Shared by `version` and the verbose opening line; the git suffix is added only when
     * `buildRevision` returns a value.
     */
    static String compilerVersionLine() {
        var version = "interlis-compiler " + VersionManifest.current().toolVersion();
        var revision = buildRevision();
        return revision == null ? version : version + " (git " + revision + ")";
    }

    private static String buildRevision() {
        // The resource name is relative to this class's package.
        try (var resource = DefaultCompilerCli.class.getResourceAsStream("build-revision.txt")) {
            if (resource == null) {
                return null;
            }
            // Reading at most 65 bytes is enough to see one character past a 64-digit revision, so
            // longer content fails the match below. A 40-digit revision followed by a newline is
            // 41 characters and is rejected too.
            var revision = new String(resource.readNBytes(65), StandardCharsets.US_ASCII);
            // Accepts exactly 40 or 64 lowercase hex digits; anything else is treated as no
            // revision.
            return revision.matches("[0-9a-f]{40}|[0-9a-f]{64}") ? revision : null;
        } catch (IOException ignored) {
            // An unreadable revision resource is treated like a missing one.
            return null;
        }
    }

    /**
     * Parsing through the help command's spec rejects options it does not accept with a usage
     * error; the parsed value itself is not used.
     */
    private CliExecutionResult help(List<String> arguments, CliEnvironment environment) {
        parseCommand(arguments);
        final var help = new StringBuilder("interlis-compiler ").append(VersionManifest.current().toolVersion()).append("\n\n")
                .append("Usage: interlis-compiler <command> [options]\n")
                .append("       interlis-compiler <command> [options] [--] [files...]  (model commands)\n\n")
                .append("Commands\n")
                .append("  check         Validate models and their imports.\n")
                .append("  compile       Compile models and require a valid schema.\n")
                .append("  analyze       Report analysis, including partial results on model errors.\n")
                .append("  diagram       Generate a class diagram.\n")
                .append("  format        Format or check local model files.\n")
                .append("  version       Show version information.\n")
                .append("  capabilities  List supported features as JSON.\n")
                .append("  help          Show this help.\n\n")
                .append("Examples\n")
                .append("  interlis-compiler check model.ili\n")
                .append("  interlis-compiler diagram --format json model.ili\n");
        // The check command's spec supplies the value counts and repeatable flags for every
        // model-command section. A name listed below that is missing from the spec makes help
        // throw, so these lists and the specs must agree.
        var modelOptions = CommandSpec.standard("check").options();
        appendHelpOptions(help, "Model selection (check, compile, analyze, diagram)", modelOptions,
                "--root");
        appendHelpOptions(help, "Repositories and locks (check, compile, analyze, diagram)", modelOptions,
                "--repository", "--repositories", "--model-pin", "--source-pin", "--read-lock", "--write-lock");
        help.append("  Defaults: source directories, then https://models.interlis.ch/.\n");
        appendHelpOptions(help, "Network and cache (check, compile, analyze, diagram)", modelOptions,
                "--connect-timeout", "--read-timeout", "--request-timeout", "--proxy",
                "--proxyPort", "--no-proxy", "--cache", "--no-cache", "--offline");
        appendHelpOptions(help, "Configuration (check, compile, analyze, diagram)", modelOptions,
                "--config", "--explain-config", "--warnings");
        appendHelpOptions(help, "Text diagnostics (check, compile, analyze, diagram, format)", modelOptions,
                "--diagnostic-context", "--diagnostic-language", "--color");
        help.append("  Also accepted: --color=auto|always|never.\n");
        help.append("  Auto color applies only to interactive stderr. NO_COLOR, TERM=dumb, and Windows disable it.\n");
        appendHelpOptions(help, "Model search logging (check, compile, analyze, diagram)", modelOptions,
                "--verbose");
        appendHelpOptions(help, "JSON output (check, compile, analyze, version)", modelOptions, "--json");
        // Diagram and format options come from their own command specs, since the check spec need
        // not contain them.
        appendHelpOptions(help, "Diagram output (diagram)", CommandSpec.standard("diagram").options(), "--format");
        appendHelpOptions(help, "Formatting (format)", CommandSpec.standard("format").options(),
                "--check", "--write", "--indent", "--line-ending", "--max-line-width");
        // The same text goes to stdout and into the result's output.
        environment.out().print(help);
        return result(CliTermination.SUCCESS, List.of(), help.toString());
    }

    /**
     * Builds one help section: the spec gives each option's value count and repeatable flag, and
     * the switch below gives its placeholders and description.
     */
    private static void appendHelpOptions(
            StringBuilder help,
            String heading,
            List<CommandSpec.Option> options,
            String... names) {
        help.append('\n').append(heading).append('\n');
        for (var name : names) {
            // Throws `NoSuchElementException` if a requested name is absent from the given spec.
            var option = options.stream().filter(o -> o.name().equals(name)).findFirst().orElseThrow();
            var detail = switch (option.name()) {
                case "--root" -> new HelpOption("MODEL", "Start with this model and follow its imports.");
                case "--repository" -> new HelpOption("DIR_OR_URI_OR_XML",
                        "Look up models in this repository.");
                case "--repositories" -> new HelpOption("ENTRIES",
                        "Look up models in a semicolon-separated list of repositories.");
                case "--model-pin" -> new HelpOption("NAME VERSION SOURCE SHA256",
                        "Require an exact model version, source URI, and content hash.");
                case "--source-pin" -> new HelpOption("SOURCE SHA256",
                        "Verify the bytes at a model or index URI.");
                case "--read-lock" -> new HelpOption("FILE", "Replay a saved repository resolution.");
                case "--write-lock" -> new HelpOption("FILE", "Save the repository resolution for a later run.");
                case "--connect-timeout" -> new HelpOption("SECONDS", "Limit the time to connect.");
                case "--read-timeout" -> new HelpOption("SECONDS", "Limit how long a read can remain idle.");
                case "--request-timeout" -> new HelpOption("SECONDS|off", "Limit the total request time.");
                case "--proxy" -> new HelpOption("HOST", "Use an explicit HTTP proxy.");
                case "--proxyPort" -> new HelpOption("PORT", "Set the HTTP proxy port.");
                case "--no-proxy" -> new HelpOption("", "Connect directly.");
                case "--cache" -> new HelpOption("DIR", "Store repository content in this directory.");
                case "--no-cache" -> new HelpOption("", "Disable the repository cache.");
                case "--offline" -> new HelpOption("", "Use verified cached repository content only.");
                case "--config" -> new HelpOption("FILE", "Read settings from a Java properties file.");
                case "--explain-config" -> new HelpOption("", "Show effective settings and where they came from.");
                case "--warnings" -> new HelpOption("allow|reject", "Choose whether warnings fail validation.");
                case "--verbose" -> new HelpOption("",
                        "Show compiler version and completion, model searches, selections, and cache activity.");
                case "--diagnostic-context" -> new HelpOption("",
                        "Show source excerpts, related locations, and hints.");
                case "--diagnostic-language" -> new HelpOption("de|en",
                        "Choose the diagnostic language (default: en).");
                case "--color" -> new HelpOption("auto|always|never",
                        "Color text diagnostics (default: auto).");
                case "--json" -> new HelpOption("", "Write the result as JSON.");
                case "--format" -> new HelpOption("mermaid|plantuml|json",
                        "Choose the diagram format (default: mermaid).");
                case "--check" -> new HelpOption("", "Report whether the files need formatting.");
                case "--write" -> new HelpOption("", "Replace the files with formatted text.");
                case "--indent" -> new HelpOption("SPACES", "Set indentation (0..16, default: 2).");
                case "--line-ending" -> new HelpOption("lf|crlf", "Choose the output line ending.");
                case "--max-line-width" -> new HelpOption("COLUMNS",
                        "Set the target width (40..240, default: 120).");
                // An option named in a section but given no case here makes the whole help command
                // fail at run time.
                default -> throw new IllegalArgumentException("No help for " + option.name());
            };
            var signature = new StringBuilder(option.name());
            // The placeholder text is split on spaces, one word per value. For `--model-pin` with
            // four values this prints "--model-pin NAME VERSION SOURCE SHA256". A value count
            // larger than the number of words throws; an empty placeholder yields an empty list,
            // which fits options with no value.
            var arguments = detail.arguments().isEmpty() ? List.<String>of() : List.of(detail.arguments().split(" "));
            for (var index = 0; index < option.valueCount(); index++) {
                signature.append(' ').append(arguments.get(index));
            }
            // The signature is padded to 40 columns so descriptions line up, and options the spec
            // marks as repeatable get a trailing note.
            help.append("  %-40s %s%s\n".formatted(signature, detail.description(),
                    option.repeatable() ? " Repeatable." : ""));
        }
    }

    /**
     * Placeholder words separated by spaces (empty for flags) plus the description text.
     */
    private record HelpOption(String arguments, String description) {}

    private CliExecutionResult version(List<String> arguments, CliEnvironment environment) {
        var manifest = VersionManifest.current();
        // `--json` is the only extra argument accepted, and only on its own; anything else is a
        // usage error.
        if (arguments.size() > 1) {
            if (arguments.size() == 2 && arguments.get(1).equals("--json")) {
                var revision = buildRevision();
                // `gitCommit` appears only when a valid revision resource was found;
                // `languageProfiles` is written as the string form of the manifest value.
                var json = "{\"tool\":\"interlis-compiler\",\"version\":\"" + manifest.toolVersion()
                        + "\",\"apiVersion\":\"" + manifest.apiVersion()
                        + "\",\"diagnosticCatalogVersion\":\"" + manifest.diagnosticCatalogVersion()
                        + "\",\"protocol\":\"" + manifest.protocolIdentifier()
                        + "\",\"languageProfiles\":\"" + manifest.languageProfiles()
                        + "\",\"formatVersion\":\"" + manifest.formatVersion()
                        + "\",\"diagramSchemaVersion\":\"" + manifest.diagramSchemaVersion()
                        + "\"" + (revision == null ? "" : ",\"gitCommit\":\"" + revision + "\"") + "}";
                environment.out().println(json);
                return result(CliTermination.SUCCESS, List.of(), json);
            }
            return usage(environment, "version accepts only --json");
        }
        // Text form: the version line from `compilerVersionLine`, then one labelled line per
        // manifest value plus the Java runtime version.
        var output = compilerVersionLine()
                + "\napi: " + manifest.apiVersion()
                + "\ndiagnostics: " + manifest.diagnosticCatalogVersion()
                + "\nprotocol: " + manifest.protocolIdentifier()
                + "\nlanguage: INTERLIS " + manifest.languageProfiles()
                + "\nformat: " + manifest.formatVersion()
                + "\ndiagram: " + manifest.diagramSchemaVersion()
                + "\njava: " + Runtime.version()
                + "\ngrammar: antlr-4.13.2 / geostandards-f8f9723";
        environment.out().println(output);
        return result(CliTermination.SUCCESS, List.of(), output);
    }

    /**
     * Always the same JSON apart from manifest values. The maxLineWidth range written here must
     * match the checks in `parseFormat` (40 to 240, default 120).
     */
    private CliExecutionResult capabilities(CliEnvironment environment) {
        var manifest = VersionManifest.current();
        var output = "{\"tool\":\"interlis-compiler\",\"version\":\"" + manifest.toolVersion()
                + "\",\"apiVersion\":\"" + manifest.apiVersion()
                + "\",\"diagnosticCatalogVersion\":\"" + manifest.diagnosticCatalogVersion()
                + "\",\"formatVersion\":\"" + manifest.formatVersion()
                + "\",\"diagramSchemaVersion\":\"" + manifest.diagramSchemaVersion()
                + "\",\"formatOptions\":{\"maxLineWidth\":{\"min\":40,\"max\":240,\"default\":120}},\"languageProfiles\":[\"2.3\",\"2.4\"],\"languages\":[\"2.3\",\"2.4\"],"
                + "\"features\":[\"MODEL\",\"TOPIC\",\"CLASS\",\"STRUCTURE\",\"DOMAIN\",\"FORMAT\",\"ATTRIBUTE\","
                + "\"INHERITANCE\",\"ASSOCIATION_ROLE\",\"MANDATORY_CONSTRAINT\",\"IMPORTS\",\"COORD\","
                + "\"MULTICOORD\",\"FUNCTION\",\"TRANSLATION\",\"DEFERRED_GENERICS\",\"VIEW_SCHEMA\",\"GRAPHIC\","
                + "\"CONTEXT\",\"METADATA_BASKET\",\"RUNTIME_PARAMETER\",\"LINE_FORM\",\"FUNCTION_ARGUMENT_TYPE\","
                + "\"BUILTIN_SIGNATURE\"],"
                + "\"qualification\":\"P3_OPEN\",\"partialFeatures\":[],\"notImplemented\":[],\"protocol\":\""
                + manifest.protocolIdentifier() + "\"}";
        environment.out().println(output);
        return result(CliTermination.SUCCESS, List.of(), output);
    }

    /**
     * Runs check, compile, analyze and diagram. It loads configuration, loads sources into a
     * workspace, decides whether repository resolution is needed, applies what was resolved, and
     * then analyzes or compiles. Lock output and diagrams are produced only from a successful run.
     */
    private CliExecutionResult semantic(
            CliEnvironment environment,
            CancellationToken token,
            Invocation invocation) {
        var supplied = invocation.command;
        var loader = new ConfigurationLoader();
        // From here on the loaded configuration's command carries the effective values, not the
        // supplied one. `--warnings` is read with `orElseThrow`, so the loader must always supply
        // a value for it.
        var configuration = loader.load(supplied, environment, token);
        var policy = switch (configuration.command().value("--warnings").orElseThrow()) {
            case "allow" -> WarningPolicy.ALLOW_WARNINGS;
            case "reject" -> WarningPolicy.REJECT_WARNINGS;
            default -> throw new CliUsageException("--warnings must be allow or reject");
        };
        // Files, roots, pins and lock paths are taken from the effective command, so configured
        // values take part like typed ones.
        var parsed = parseFiles(configuration.command());
        var diagram = supplied.command().equals("diagram");
        // Diagram output is chosen with `--format`; the combination with `--json` is rejected
        // before anything is loaded.
        if (diagram && parsed.json()) {
            return usage(environment, "--json is not supported by diagram; use --format json");
        }
        // Output planning runs before `--explain-config` returns, so it also applies when only the
        // configuration is explained.
        new OutputPlanner().plan(configuration.command(), environment);
        // Checked on the supplied command. The explanation is printed and the run succeeds without
        // loading any source.
        if (supplied.has("--explain-config")) {
            var explanation = loader.explain(configuration);
            environment.out().println(explanation);
            return result(CliTermination.SUCCESS, List.of(), explanation);
        }
        // Needs at least one file or one `--root` model; either one alone is enough.
        if (parsed.files().isEmpty() && parsed.roots().isEmpty()) {
            return usage(environment, "no source files or root models");
        }
        // The opening version line is printed only in text mode. The flag makes `run` print the
        // matching closing line.
        if (supplied.has("--verbose") && !parsed.json()) {
            environment.err().println(ConsoleDiagnosticRenderer.renderLog(
                    Severity.INFO, compilerVersionLine(), invocation.ansiEnabled));
            invocation.runBannerStarted = true;
        }
        // Files are loaded before the workspace exists; a load failure surfaces as
        // `SourceLoadException` in `execute`.
        var loaded = load(parsed.files(), environment, token);
        // The workspace is closed when this block ends. The `IOException` handler at the end
        // covers lock writing through `writeLock`.
        try (var workspace = workspace(loaded, environment, policy)) {
            var roots = roots(parsed.roots(), loaded.sources());
            invocation.rootCount = roots.size();
            final PreparedRepositoryUpdate prepared;
            // True only when `--repository` came from the profile default, that is, neither the
            // command line nor a configuration file set it.
            final var hostDefaultRepository = configuration.origins().get("--repository")
                    == ConfigurationLoader.Origin.PROFILE_DEFAULT;
            // Converted up front so an invalid repository location fails as a usage error before
            // any resolution starts.
            var fixedRepositories = parsed.repositories().stream().map(value -> repositorySource(value, environment)).toList();
            var effectiveModelPins = parsed.modelPins();
            // A mutable copy of the immutable parsed map, because it is handed to local discovery
            // and to the resolver.
            var sourcePins = new LinkedHashMap<SourceId, ContentDigest>(parsed.sourcePins());
            // In default-repository mode the roots are analyzed once without repositories, to
            // learn whether any import is still waiting to be fetched.
            var directModelAnalysis = hostDefaultRepository
                    ? workspace.capture(new AnalysisRequest(workspace.currentRevision(), roots), token)
                    : null;
            // Only pending fetches that name a model count as missing.
            var missingModels = hostDefaultRepository && directModelAnalysis.resolution().pendingFetches().stream()
                    .anyMatch(request -> !request.modelName().isEmpty());
            // Resolution is skipped only in default-repository mode with nothing missing and no
            // lock or pin option. For example, a plain `check` of a self-contained file compiles
            // directly with `prepared` left null.
            if (!hostDefaultRepository || missingModels || parsed.readLock().isPresent()
                    || parsed.writeLock().isPresent() || !parsed.modelPins().isEmpty()
                    || !sourcePins.isEmpty()) {
                // The planned lock path must not match a loaded source or a repository index. It
                // is compared as a file URI string, and file-scheme indexes are also compared with
                // `sameFile`. `writeLock` repeats a similar check against resolved content.
                if (parsed.writeLock().isPresent()) {
                    var lockPath = hostPath(parsed.writeLock().orElseThrow(), environment).toUri().toString();
                    if (loaded.sources().keySet().stream().anyMatch(source -> source.value().equals(lockPath))
                            || fixedRepositories.stream().anyMatch(source -> {
                        var locator = URI.create(source.indexLocator().location());
                        return source.indexLocator().location().equals(lockPath)
                                || "file".equalsIgnoreCase(locator.getScheme())
                                && OutputPlanner.sameFile(Path.of(locator), hostPath(parsed.writeLock().orElseThrow(), environment));
                    })) {
                        throw new CliUsageException("lock output collides with a source or repository index");
                    }
                }
                // Fixed repositories plus a fetch policy built from the network options of the
                // effective command.
                var config = new RepositoryConfig(
                        fixedRepositories,
                        RepositoryNetworkOptions.fetchPolicy(configuration.command()));
                Optional<ResolutionLock> suppliedLock = Optional.empty();
                if (parsed.readLock().isPresent()) {
                    try (var input = Files.newInputStream(hostPath(parsed.readLock().orElseThrow(), environment))) {
                        // Locks are limited to 8 MiB; one extra byte detects oversized files.
                        var bytes = input.readNBytes(8388609);
                        // The limit is 8 MiB, so a file of exactly 8388608 bytes is still
                        // accepted.
                        if (bytes.length > 8388608) {
                            throw new CliUsageException("lock exceeds byte limit");
                        }
                        // The lock is decoded as UTF-8. Undecodable content is a usage error,
                        // while an unreadable file returns an operational failure directly.
                        suppliedLock = Optional.of(new ResolutionLockCodec().decode(new String(bytes, StandardCharsets.UTF_8)));
                    } catch (IOException unavailable) {
                        environment.err().println("lock could not be read");
                        return result(CliTermination.OPERATIONAL_FAILURE, List.of(), "lock could not be read");
                    } catch (IllegalArgumentException invalid) {
                        throw new CliUsageException("invalid resolution lock");
                    }
                }
                // Verbose logging of searches and cache activity follows the supplied `--verbose`
                // and is off in JSON mode.
                var verbose = invocation.command.has("--verbose") && !parsed.json();
                final var resolutionRenderer = new RepositoryResolutionRenderer();
                // Neighbouring local models are looked for only when models are missing and local
                // files were given; each searched directory is logged when verbose.
                if (missingModels && !loaded.sources().isEmpty()) {
                    new LocalModelDiscovery(environment).addNeighbours(
                            workspace, loaded.sources().keySet(), suppliedLock, sourcePins,
                            directory -> {
                                if (verbose) {
                                    environment.err().println(resolutionRenderer.renderLocalSearch(
                                            directory, invocation.language, invocation.ansiEnabled));
                                }
                            }, token);
                }
                // The repository cache is disabled unless `--cache` names a directory, which is
                // resolved like other host paths.
                final var cache = parsed.cache()
                        .map(path -> RepositoryCacheConfiguration.at(hostPath(path, environment)))
                        .orElseGet(RepositoryCacheConfiguration::disabled);
                // Every cache event is reported to the lifecycle as a lookup. Only FRESH_HIT,
                // NOT_MODIFIED and OFFLINE_HIT count as hits; every other event counts as a miss.
                var access = HostRepositories.createObserved(environment.workingDirectory(), cache, observation -> {
                    var event = observation.event();
                    invocation.lifecycle.cacheLookup("repository",
                            event == RepositoryCacheEvent.FRESH_HIT
                                    || event == RepositoryCacheEvent.NOT_MODIFIED
                                    || event == RepositoryCacheEvent.OFFLINE_HIT,
                            event.name());
                    if (verbose) {
                        new RepositoryCacheRenderer()
                                .render(observation, invocation.language, invocation.ansiEnabled)
                                .ifPresent(environment.err()::println);
                    }
                    // An unwritable cache is always reported, even without `--verbose`, as a
                    // warning diagnostic rendered with an empty source map.
                    if (event == RepositoryCacheEvent.WRITE_UNAVAILABLE) {
                        var warning = RepositoryDiagnostics.cacheUnavailable();
                        environment.err().println(new ConsoleDiagnosticRenderer().render(
                                warning, Map.of(), invocation.language, diagnosticOptions(invocation)));
                    }
                },
                        RepositoryNetworkOptions.proxy(configuration.command()));
                // The roots are resolved against the workspace's current revision, using the same
                // options as the lock, pin and repository settings collected above.
                var outcome = access.closureService().resolve(
                        workspace,
                        new AnalysisRequest(workspace.currentRevision(), roots),
                        new RepositoryResolveOptions(config, effectiveModelPins, sourcePins, suppliedLock),
                        observation -> {
                            if (verbose) {
                                resolutionRenderer.render(observation, invocation.language, invocation.ansiEnabled)
                                        .ifPresent(environment.err()::println);
                            }
                        },
                        token);
                switch (outcome) {
                    // The lock and its steps are recorded before applying, so they are part of the
                    // result even when the apply then hits a conflict.
                    case RepositoryResolutionOutcome.Prepared value -> {
                        prepared = value.update();
                        invocation.resolutionLock = prepared.lock();
                        invocation.repositorySteps = prepared.lock().steps();
                        try {
                            prepared.apply(workspace);
                        } catch (UpdateRejectedException conflict) {
                            // Only a version conflict, meaning the workspace changed underneath,
                            // becomes incomplete analysis. Other rejections are rethrown and end
                            // as an internal failure in `execute`.
                            if (conflict.code() != UpdateRejectionCode.VERSION_CONFLICT) {
                                throw conflict;
                            }
                            return result(CliTermination.INCOMPLETE_ANALYSIS, List.of(),
                                    "workspace changed during resolution");
                        }
                    }
                    // Rethrown as a cancellation so `execute` records the reason and returns
                    // CANCELLED.
                    case RepositoryResolutionOutcome.Cancelled value -> throw new OperationCancelledException(value.reason());
                    case RepositoryResolutionOutcome.Stale ignored -> {
                        return result(CliTermination.INCOMPLETE_ANALYSIS, List.of(),
                                "workspace changed during resolution");
                    }
                    // The search steps are kept so the JSON report and the returned result show
                    // where resolution looked.
                    case RepositoryResolutionOutcome.Rejected value -> {
                        invocation.repositorySteps = value.steps();
                        var primaryProblem = value.problems().getFirst();
                        // In plain default-repository mode with no lock or pins, a NOT_FOUND that
                        // never selected a repository candidate does not stop the run. Compilation
                        // continues on the local sources, and `prepared` stays null, so no lock is
                        // written.
                        if (hostDefaultRepository && suppliedLock.isEmpty()
                                && parsed.writeLock().isEmpty() && parsed.modelPins().isEmpty()
                                && parsed.sourcePins().isEmpty()
                                && primaryProblem.reason() == RepositoryProblem.Reason.NOT_FOUND
                                && value.steps().stream().noneMatch(step ->
                                step.kind() == RepositorySearchStep.Kind.SELECTED)) {
                            prepared = null;
                            break;
                        }
                        // Any other rejection prints the resolver's diagnostics against its own
                        // sources and ends the run here.
                        var output = "resolution rejected";
                        print(parsed.json(), environment, value.diagnostics(), output,
                                value.sources(), invocation);
                        // Load and index failures are operational failures; every other reason,
                        // such as NOT_FOUND, means the input could not be resolved.
                        return result(primaryProblem.reason() == RepositoryProblem.Reason.LOAD_FAILURE
                                        || primaryProblem.reason() == RepositoryProblem.Reason.INDEX_FAILURE
                                ? CliTermination.OPERATIONAL_FAILURE
                                : CliTermination.INPUT_UNRESOLVED,
                                value.diagnostics(), output);
                    }
                }
            } else {
                prepared = null;
            }
            invocation.rootCount = roots.size();
            // Analyze always ends in SUCCESS, even when its diagnostics contain errors. Analysis
            // counts as complete only when coverage has entries and none of them is incomplete.
            // The lock is written before diagnostics are printed.
            if (supplied.command().equals("analyze")) {
                // Analysis and compilation each run under a child context of this invocation's run
                // context.
                var analysis = workspace.analyze(new AnalysisRequest(workspace.currentRevision(), roots),
                        environment.services().runContexts().createChild(invocation.context), token);
                invocation.analysisComplete = !analysis.coverage().entries().isEmpty()
                        && analysis.coverage().incompleteEntries().isEmpty();
                writeLock(parsed, prepared, workspace, environment, token, invocation);
                print(parsed.json(), environment, analysis.diagnostics(), "analyzed",
                        texts(workspace), invocation);
                return result(CliTermination.SUCCESS, analysis.diagnostics(), "analyzed");
            }
            // Check, compile and diagram all compile; they differ only in output and in how the
            // outcome is shown.
            var outcome = workspace.compile(new WorkspaceCompileRequest(workspace.currentRevision(), roots),
                    environment.services().runContexts().createChild(invocation.context), token);
            // Records schema, cancellation, failure or rejection data for the completion that
            // `run` reports later.
            invocation.compiled(outcome);
            var diagnostics = diagnostics(outcome);
            // If compilation does not succeed, a diagram run reports that it needs a checked
            // schema instead of the compile summary.
            var output = diagram ? "diagram requires a checked schema" : summary(outcome);
            if (outcome instanceof CompilationOutcome.Succeeded succeeded) {
                if (diagram) {
                    // Mermaid uses the compact binary association form; PlantUML and JSON use the
                    // entity form.
                    var association = parsed.format().equals("mermaid")
                            ? AssociationPresentation.COMPACT_BINARY
                            : AssociationPresentation.ENTITY;
                    // Only the schema's first root model is selected for the diagram.
                    var projection = DiagramProjectors.create().project(
                            new DiagramInput.FromSchema(succeeded.schema()),
                            DiagramOptions.defaults(new DiagramSelection(
                                    List.of(succeeded.schema().rootModels().getFirst())), association),
                            token);
                    // A rejected projection returns before diagnostics are printed and before any
                    // lock is written.
                    if (projection instanceof DiagramProjectionOutcome.Rejected rejected) {
                        return result(CliTermination.OPERATIONAL_FAILURE, List.of(),
                                rejected.reasons().toString());
                    }
                    var document = ((DiagramProjectionOutcome.Produced) projection).document();
                    output = switch (parsed.format()) {
                        case "mermaid" -> new MermaidRenderer().render(document);
                        case "plantuml" -> new PlantUmlRenderer().render(document);
                        case "json" -> new DiagramJsonCodec().encode(document);
                        default -> throw new IllegalArgumentException("unknown format: " + parsed.format());
                    };
                }
                // A lock is written only after successful compilation and, for diagrams, after
                // successful projection.
                writeLock(parsed, prepared, workspace, environment, token, invocation);
            }
            // Diagnostics go first, as text on stderr (diagram never uses JSON); the diagram text
            // then goes to stdout.
            print(parsed.json(), environment, diagnostics, output, texts(workspace), invocation);
            if (diagram && outcome instanceof CompilationOutcome.Succeeded) {
                environment.out().println(output);
            }
            // The termination is derived from the compilation outcome alone, so a successful
            // diagram and a successful compile classify the same way.
            return result(new CliOutcomeMapper().classify(outcome), diagnostics, output);
        } catch (IOException unavailable) {
            environment.err().println("lock could not be written");
            return result(CliTermination.OPERATIONAL_FAILURE, List.of(), "lock could not be written");
        }
    }

    /**
     * Does nothing when resolution was skipped or `--write-lock` is absent. `--write-lock` always
     * forces resolution, and the rejected-resolution fallback requires it unset.
     */
    private void writeLock(
            ParsedArguments parsed,
            PreparedRepositoryUpdate prepared,
            Workspace workspace,
            CliEnvironment environment,
            CancellationToken token,
            Invocation invocation) throws IOException {
        if (prepared == null || parsed.writeLock().isEmpty()) {
            return;
        }
        var output = hostPath(parsed.writeLock().orElseThrow(), environment);
        // After `apply`, the workspace also holds fetched sources; any of them stored as a file
        // must not be the lock target.
        var sources = workspace.state().sourceRevisions().keySet().stream()
                .map(source -> URI.create(source.value()))
                .filter(uri -> "file".equalsIgnoreCase(uri.getScheme())).map(Path::of);
        // Each stream is consumed exactly once by `anyMatch`.
        if (sources.anyMatch(source -> OutputPlanner.sameFile(source, output))) {
            throw new CliUsageException("lock output collides with a resolved model source");
        }
        // Index locations and sources recorded as unavailable in the lock are also protected from
        // being overwritten.
        var metadata = Stream.concat(
                        prepared.lock().indexes().keySet().stream(),
                        prepared.lock().unavailable().keySet().stream())
                .map(source -> URI.create(source.value())).filter(uri -> "file".equalsIgnoreCase(uri.getScheme()))
                .map(Path::of);
        if (metadata.anyMatch(source -> OutputPlanner.sameFile(source, output))) {
            throw new CliUsageException("lock output collides with repository metadata");
        }
        // The lock is written as UTF-8 with no expected prior content, and the artifact records
        // the absolute target and its byte count.
        var bytes = new ResolutionLockCodec().encode(prepared.lock()).getBytes(StandardCharsets.UTF_8);
        fileWriter.write(output, bytes, Optional.empty(), token);
        invocation.artifacts.add(new CliExecutionResult.Artifact(
                CliExecutionResult.ArtifactKind.RESOLUTION_LOCK, output.toUri(), bytes.length));
    }

    /**
     * Snapshot of the current text for each source in the workspace state, in that state's key
     * order, skipping sources without text; renderers use it for source excerpts.
     */
    private static Map<SourceId, SourceText> texts(Workspace workspace) {
        var sources = new LinkedHashMap<SourceId, SourceText>();
        workspace.state().sourceRevisions().keySet().forEach(source ->
                workspace.source(source).ifPresent(text -> sources.put(source, text)));
        return sources;
    }

    /**
     * Values starting with "file:" are read as URIs, everything else as paths. Relative results
     * are resolved against the working directory, so "locks/a.lock" under /w becomes
     * /w/locks/a.lock.
     */
    static Path hostPath(String value, CliEnvironment environment) {
        var supplied = value.startsWith("file:") ? Path.of(URI.create(value)) : Path.of(value);
        return (supplied.isAbsolute() ? supplied : environment.workingDirectory().resolve(supplied))
                .toAbsolutePath().normalize();
    }

    private static RepositorySource repositorySource(String value, CliEnvironment environment) {
        try {
            // http, https and file values are matched without regard to case and used as URIs,
            // with spaces escaped as %20; any other value is treated as a host path.
            final var base = value.matches("(?i)(?:https?|file):.*")
                    ? URI.create(value.replace(" ", "%20"))
                    : hostPath(value, environment).toUri();
            var absolute = "file".equalsIgnoreCase(base.getScheme())
                    ? Path.of(base).toAbsolutePath().normalize().toUri()
                    : base;
            if (absolute.getPath() != null && absolute.getPath().toLowerCase(Locale.ROOT).endsWith(".xml")) {
                return new RepositorySource(new RepositoryBase(absolute.resolve(".")),
                        new SourceLocator(absolute.toString()));
            }
            var directory = absolute.toString();
            // The trailing slash keeps "ilimodels.xml" inside the directory when appended.
            if (!directory.endsWith("/")) {
                directory += "/";
            }
            return new RepositorySource(new RepositoryBase(URI.create(directory)),
                    new SourceLocator(directory + "ilimodels.xml"));
        } catch (IllegalArgumentException invalid) {
            throw new CliUsageException("invalid repository location");
        }
    }

    /**
     * Loads every file, formats all of them in memory, and only then checks, writes, or prints
     * them.
     */
    private CliExecutionResult format(CliEnvironment environment, CancellationToken token, Invocation invocation) {
        // Option ranges and defaults are validated here before any file is loaded.
        var parsed = parseFormat(invocation.command);
        new OutputPlanner().plan(invocation.command, environment);
        if (parsed.files().isEmpty()) {
            return usage(environment, "no source files");
        }
        if (parsed.check() && parsed.write()) {
            return usage(environment, "--check and --write are mutually exclusive");
        }
        // Each file gets revision 1 since format never edits a workspace.
        var loader = new FileSourceLoader(environment.workingDirectory());
        var sources = new LinkedHashMap<SourceId, SourceText>();
        var inputs = new ArrayList<FormatInput>();
        for (var file : parsed.files()) {
            var loaded = loader.load(new SourceLocator(file), FetchPolicy.defaults(), token);
            var source = new SourceText(loaded.sourceId(), new SourceRevision(1), loaded.text());
            // The same source id given twice is a usage error, unlike `load`, which keeps the last
            // one.
            if (sources.putIfAbsent(source.id(), source) != null) {
                return usage(environment, "duplicate formatting source");
            }
            // The file path is taken from the source id, which is read as a URI.
            inputs.add(new FormatInput(source, Path.of(URI.create(loaded.sourceId().value())),
                    environment.workingDirectory()));
        }
        var outputs = new ArrayList<FormatOutput>();
        // Every file is formatted before anything is written, so a rejection or cancellation in
        // any file leaves all files untouched.
        for (var input : inputs) {
            var outcome = formatter.format(input.source(), parsed.options(), token);
            if (outcome instanceof FormatOutcome.Rejected rejected) {
                var renderer = new ConsoleDiagnosticRenderer();
                rejected.diagnostics().forEach(diagnostic ->
                        environment.err().println(renderer.render(diagnostic, sources,
                                invocation.language, diagnosticOptions(invocation))));
                return result(CliTermination.SOURCE_REJECTED, rejected.diagnostics(), "format rejected");
            }
            if (outcome instanceof FormatOutcome.Cancelled cancelled) {
                invocation.cancellation = cancelled.reason();
                return result(CliTermination.CANCELLED, List.of(), "cancelled: " + cancelled.reason());
            }
            var formatted = (FormatOutcome.Formatted) outcome;
            for (var notice : formatted.notices()) {
                // Only VALUE_LINE_ENDING_PRESERVED has German text here; other notices keep their
                // own message, which is sanitized before printing.
                var message = invocation.language == DiagnosticLanguage.DE
                        && notice.code().equals("VALUE_LINE_ENDING_PRESERVED")
                        ? "Zeilenenden in einem werttragenden Literal oder Metawert bleiben zur Werterhaltung unverändert."
                        : DiagnosticMessageFormatter.safeText(notice.message());
                environment.err().println(
                        DiagnosticMessageFormatter.safeText(notice.code()) + ": " + message);
            }
            outputs.add(new FormatOutput(input, formatted.text()));
        }
        // `--check` compares the formatted text with the original and lists every file that would
        // change; one changed file is enough to fail the check.
        if (parsed.check()) {
            var changed = outputs.stream()
                    .filter(output -> !output.text().equals(output.input().source().text()))
                    .map(output -> output.input().file().toString()).toList();
            if (!changed.isEmpty()) {
                changed.forEach(file -> environment.err().println("would format: "
                        + ConsoleDiagnosticRenderer.delimitedLocation(file)));
                return result(CliTermination.FORMAT_CHECK_FAILED, List.of(), String.join("\n", changed));
            }
            return result(CliTermination.SUCCESS, List.of(), "");
        }
        // The original text is passed along as the expected current content. Artifacts list only
        // files written before any failure.
        if (parsed.write()) {
            try {
                for (var output : outputs) {
                    var updated = output.text().getBytes(StandardCharsets.UTF_8);
                    var file = output.input().resolved(environment);
                    fileWriter.write(file, updated, Optional.of(
                            output.input().source().text().getBytes(StandardCharsets.UTF_8)), token);
                    invocation.artifacts.add(new CliExecutionResult.Artifact(
                            CliExecutionResult.ArtifactKind.FORMATTED_SOURCE,
                            file.toAbsolutePath().normalize().toUri(), updated.length));
                }
            } catch (IOException failure) {
                // A failed write stops at that file; files written earlier keep their new text.
                var message = "format write failed: " + failure.getMessage();
                environment.err().println(DiagnosticMessageFormatter.safeText(message));
                return result(CliTermination.OPERATIONAL_FAILURE, List.of(), message);
            }
            return result(CliTermination.SUCCESS, List.of(), "");
        }
        // Without `--check` or `--write`, all formatted texts go to stdout joined with no
        // separator.
        var text = outputs.stream()
                .map(FormatOutput::text)
                .collect(Collectors.joining());
        environment.out().print(text);
        return result(CliTermination.SUCCESS, List.of(), text);
    }

    /**
     * Applies the defaults (indent 2, line endings preserved, width 120) and the ranges 0 to 16
     * and 40 to 240; a non-numeric or out-of-range value is a usage error.
     */
    private static FormatArguments parseFormat(ParsedCommand command) {
        final int indent;
        try { indent = Integer.parseInt(command.value("--indent").orElse("2")); }
        catch (NumberFormatException invalid) { throw new CliUsageException("invalid --indent value"); }
        if (indent < 0 || indent > 16) throw new CliUsageException("--indent must be between 0 and 16");
        final var lineEnding = command.value("--line-ending").map(value -> switch (value) {
            case "lf" -> FormatOptions.LineEnding.LF;
            case "crlf" -> FormatOptions.LineEnding.CRLF;
            default -> throw new CliUsageException("--line-ending must be lf or crlf");
        }).orElse(FormatOptions.LineEnding.PRESERVE);
        final int maxLineWidth;
        try {
            maxLineWidth = Integer.parseInt(command.value("--max-line-width")
                    .orElse(Integer.toString(120)));
        } catch (NumberFormatException invalid) {
            throw new CliUsageException("invalid --max-line-width value");
        }
        if (maxLineWidth < 40 || maxLineWidth > 240) {
            throw new CliUsageException("--max-line-width must be between 40 and 240");
        }
        return new FormatArguments(command.files(), command.has("--check"), command.has("--write"),
                new FormatOptions(indent, lineEnding, true, maxLineWidth));
    }

    /**
     * Picks the spec by the first argument. Help and version requests are unwrapped to their
     * command rather than acted on here, and an invalid command line becomes a usage error.
     */
    private static ParsedCommand parseCommand(List<String> args) {
        return switch (new DefaultCommandLineParser().parse(args, CommandSpec.standard(args.getFirst()))) {
            case ParsedCommand command -> command;
            case CliParseOutcome.HelpRequested request -> request.command();
            case CliParseOutcome.VersionRequested request -> request.command();
            case CliParseOutcome.InvalidCommandLine invalid -> throw new CliUsageException(invalid.message());
        };
    }

    private record FormatArguments(List<String> files, boolean check, boolean write, FormatOptions options) {}
    /**
     * A relative file is resolved against the environment's working directory at the moment of
     * writing.
     */
    private record FormatInput(SourceText source, Path file, Path workingDirectory) {
        Path resolved(CliEnvironment environment) {
            return file.isAbsolute() ? file : environment.workingDirectory().resolve(file);
        }
    }
    private record FormatOutput(FormatInput input, String text) {}

    /**
     * Default workspace settings with only the warning policy replaced. Each source is added with
     * an Absent expectation, which fits because `load` keys sources by id, so no id arrives twice.
     */
    private static Workspace workspace(Loaded loaded, CliEnvironment environment, WarningPolicy warningPolicy) {
        var defaults = WorkspaceConfiguration.defaults();
        var options = defaults.compilerOptions();
        var configuration = new WorkspaceConfiguration(
                new CompilerOptions(options.semanticProfile(), options.allowedLanguages(), warningPolicy,
                        options.budget(), options.overlays()),
                defaults.resolutionPolicy(), defaults.resolverCatalog(), defaults.cacheLimits());
        var workspace = Workspaces.create(CompilerEngines.create(environment.services()), configuration);
        for (var source : loaded.sources().values()) {
            workspace.update(new SourceUpdate(source.id(), new SourceExpectation.Absent(),
                    new SourceChange.Replace(source.text())));
        }
        return workspace;
    }

    /**
     * Validates what the command parser leaves open: the diagram format, pin syntax and
     * duplicates, and blank repository locations. It then freezes the pin maps.
     */
    private static ParsedArguments parseFiles(ParsedCommand command) {
        if (command.value("--format").filter(value -> !Set.of("mermaid", "plantuml", "json").contains(value)).isPresent()) {
            throw new CliUsageException("--format must be mermaid, plantuml or json");
        }
        var pins = new LinkedHashMap<String, ModelPin>();
        // Each model pin has four values: model name, version, source id and SHA-256 digest. A
        // second pin for the same model name is a usage error.
        for (var values : command.occurrences("--model-pin")) {
            try {
                var pin = new ModelPin(values.get(0), values.get(1), new SourceId(values.get(2)),
                        new ContentDigest("sha256", values.get(3)));
                if (pins.putIfAbsent(pin.modelName(), pin) != null) {
                    throw new CliUsageException("duplicate model pin");
                }
            } catch (IllegalArgumentException invalid) {
                throw new CliUsageException("invalid model pin");
            }
        }
        var sourcePins = new LinkedHashMap<SourceId, ContentDigest>();
        // Source pins are keyed by source id; pinning the same source twice is a usage error.
        for (var values : command.occurrences("--source-pin")) {
            try {
                var pin = new SourceId(values.get(0));
                if (sourcePins.putIfAbsent(pin, new ContentDigest("sha256", values.get(1))) != null) {
                    throw new CliUsageException("duplicate source pin");
                }
            } catch (IllegalArgumentException invalid) {
                throw new CliUsageException("invalid source pin");
            }
        }
        var repositories = command.values("--repository");
        // A blank `--repository` value is rejected here, before it could resolve to the working
        // directory.
        if (repositories.stream().anyMatch(String::isBlank)) {
            throw new CliUsageException("empty repository location");
        }
        return new ParsedArguments(command.files(), command.values("--root"),
                command.has("--json"), command.value("--format").orElse("mermaid"),
                repositories, Map.copyOf(pins), Map.copyOf(sourcePins),
                command.value("--read-lock"), command.value("--write-lock"),
                command.value("--cache"));
    }

    /**
     * Explicit `--root` names become name selectors with both optional parts empty. Without roots,
     * every loaded source is a root, in load order.
     */
    private static List<ModelSelector> roots(List<String> roots, Map<SourceId, SourceText> sources) {
        if (!roots.isEmpty()) {
            return roots.stream().map(r -> (ModelSelector) new ModelSelector.ByName(r, Optional.empty(), Optional.empty())).toList();
        }
        return sources.keySet().stream().map(id -> (ModelSelector) new ModelSelector.BySource(id)).toList();
    }

    /**
     * Loads each file in argument order; a later file with the same source id replaces the earlier
     * one.
     */
    private static Loaded load(List<String> files, CliEnvironment environment, CancellationToken token) {
        var loader = new FileSourceLoader(environment.workingDirectory());
        var sources = new LinkedHashMap<SourceId, SourceText>();
        for (var file : files) {
            var loaded = loader.load(new SourceLocator(file), FetchPolicy.defaults(), token);
            sources.put(loaded.sourceId(), new SourceText(loaded.sourceId(), new SourceRevision(1), loaded.text()));
        }
        return new Loaded(sources);
    }

    /**
     * A failed compilation contributes its single error; a cancelled one contributes nothing.
     */
    private static List<Diagnostic> diagnostics(CompilationOutcome outcome) {
        return switch (outcome) {
            case CompilationOutcome.Succeeded value -> value.analysis().requestDiagnostics();
            case CompilationOutcome.Rejected value -> value.analysis().requestDiagnostics();
            case CompilationOutcome.Cancelled ignored -> List.of();
            case CompilationOutcome.Failed value -> List.of(value.error());
        };
    }

    /**
     * One-word status for successful runs, or the rejection, cancellation reason or failure id for
     * the others.
     */
    private static String summary(CompilationOutcome outcome) {
        return switch (outcome) {
            case CompilationOutcome.Succeeded ignored -> "ok";
            case CompilationOutcome.Rejected value -> "rejected: " + value.rejection();
            case CompilationOutcome.Cancelled value -> "cancelled: " + value.reason();
            case CompilationOutcome.Failed value -> "failed: " + value.failureId().value();
        };
    }

    /**
     * JSON mode writes one object to stdout: the status, the diagnostics and the repository report
     * built from the recorded lock and steps. Text mode renders each visible diagnostic to stderr.
     */
    private void print(
            boolean json,
            CliEnvironment environment,
            List<Diagnostic> diagnostics,
            String summary,
            Map<SourceId, SourceText> sources,
            Invocation invocation) {
        if (json) {
            environment.out().println("{\"status\":\"" + JsonDiagnosticWriter.escape(summary) + "\",\"diagnostics\":" +
                    new JsonDiagnosticWriter().write(diagnostics, invocation.language) +
                    new RepositoryReportWriter().json(invocation.resolutionLock, invocation.repositorySteps) + "}");
        } else {
            var renderer = new ConsoleDiagnosticRenderer();
            for (var diagnostic : new DiagnosticPresentation()
                    .project(diagnostics, new DiagnosticDisplayPolicy(true, Integer.MAX_VALUE))
                    .visibleDiagnostics()) {
                environment.err().println(renderer.render(diagnostic, sources, invocation.language, diagnosticOptions(invocation)));
            }
        }
    }

    /**
     * Takes ANSI use and `--diagnostic-context` from the invocation, so `invocation.command` must
     * already be set; that is only true for format and the model commands.
     */
    private static RenderOptions diagnosticOptions(Invocation invocation) {
        return new RenderOptions(invocation.ansiEnabled, 1, 1, 160,
                invocation.command.has("--diagnostic-context"));
    }

    /**
     * Prints the sanitized message and a short usage hint on stderr and ends with USAGE_ERROR.
     */
    private CliExecutionResult usage(CliEnvironment environment, String message) {
        environment.err().println(DiagnosticMessageFormatter.safeText(message));
        environment.err().print("""
                Usage: interlis-compiler <command> [options] [files...]
                Example: interlis-compiler check <File.ili>
                Run interlis-compiler --help for commands and options.
                """);
        return result(CliTermination.USAGE_ERROR, List.of(), message);
    }

    /**
     * Builds the short result form with the exit code from the exit code policy; `run` adds the
     * run-specific fields at the end.
     */
    private CliExecutionResult result(CliTermination termination, List<Diagnostic> diagnostics, String output) {
        var exit = new ExitCodePolicy().exitCode(termination);
        return new CliExecutionResult(exit, termination, diagnostics, output);
    }

    /**
     * Effective model-command arguments after validation; the pin maps are immutable copies.
     */
    private record ParsedArguments(
            List<String> files,
            List<String> roots,
            boolean json,
            String format,
            List<String> repositories,
            Map<String, ModelPin> modelPins,
            Map<SourceId, ContentDigest> sourcePins,
            Optional<String> readLock,
            Optional<String> writeLock,
            Optional<String> cache) {}
    private record Loaded(Map<SourceId, SourceText> sources) {}

    /**
     * Mutable state for one `run` call, written by `execute`, `semantic`, `format` and
     * `writeLock`, and read once at the end by `run` and `completion`.
     */
    private static final class Invocation {
        final RunContext context;
        RunLifecycle lifecycle; boolean ansiEnabled; boolean runBannerStarted; boolean schemaProduced; boolean analysisComplete;
        final List<CliExecutionResult.Artifact> artifacts = new ArrayList<>(); ResolutionLock resolutionLock;
        List<RepositorySearchStep> repositorySteps = List.of(); ParsedCommand command;
        /**
         * USER_REQUESTED is the reason reported for a cancellation whose reason was never
         * recorded.
         */
        DiagnosticLanguage language = DiagnosticLanguage.EN; int rootCount; CancellationReason cancellation = CancellationReason.USER_REQUESTED;
        FailureId failureId; RejectionSummary rejection;
        Invocation(RunContext context) {
            this.context = context;
        }
        /**
         * A successful compilation marks both schema and analysis as complete; each other outcome
         * stores its reason, failure id or rejection.
         */
        void compiled(CompilationOutcome outcome) {
            switch (outcome) {
                case CompilationOutcome.Succeeded ignored -> {
                    schemaProduced = true;
                    analysisComplete = true;
                }
                case CompilationOutcome.Cancelled value -> cancellation = value.reason();
                case CompilationOutcome.Failed value -> failureId = value.failureId();
                case CompilationOutcome.Rejected value -> rejection = value.rejection();
            }
        }
        /**
         * Counts error-level diagnostics and maps the termination to a lifecycle completion.
         * Internal failures without a recorded id fall back to "cli-" plus the run id.
         */
        RunCompletion completion(CliExecutionResult result) {
            final var errors = (int) result.diagnostics().stream().filter(d -> d.severity() == Severity.ERROR).count();
            return switch (result.termination()) {
                case SUCCESS -> new RunCompletion.Succeeded(errors, rootCount, analysisComplete, schemaProduced);
                case CANCELLED -> new RunCompletion.Cancelled(cancellation, Optional.empty(), errors);
                case INTERNAL_FAILURE -> new RunCompletion.Failed(
                        failureId != null ? failureId : new FailureId("cli-" + context.runId().value()), errors);
                default -> {
                    // The compiler's rejection is used only when one was recorded and the run did
                    // not end as an operational failure. Otherwise, for example, a usage error
                    // reports {"USAGE_ERROR"} as its reason and the ids of the result's
                    // diagnostics.
                    boolean gateRejection = rejection != null
                            && result.termination() != CliTermination.OPERATIONAL_FAILURE;
                    yield new RunCompletion.Rejected(
                            gateRejection ? rejection.reasons().stream().map(Enum::name).collect(Collectors.toSet())
                                    : Set.of(result.termination().name()),
                            gateRejection ? rejection.diagnosticIds().stream().map(id -> id.value()).toList()
                                    : result.diagnostics().stream().map(d -> d.id().value()).toList(),
                            gateRejection ? rejection.unsupportedFeatureIds() : List.of(), errors, false);
                }
            };
        }
    }
}
