package guru.interlis.model;

import java.util.Objects;

/** Name prefix. */
public record NamePrefix(String value) { public NamePrefix { Objects.requireNonNull(value, "value"); } public static NamePrefix empty() { return new NamePrefix(""); } }
