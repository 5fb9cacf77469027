/*
 * Wraps console text in an ANSI SGR colour for its role and resets afterwards; disabled styling
 * returns the text unchanged. The severity roles are named exactly like Severity's constants.
 */
package guru.interlis.cli;

import java.util.Objects;

final class AnsiStyler {

    enum Role {
        ERROR("1;31"),
        WARNING("1;33"),
        INFO("36"),
        HINT("32"),
        LOCATION("1"),
        CODE("2");

        private final String sgr;

        Role(String sgr) {
            this.sgr = sgr;
        }
    }

    String style(Role role, String text, boolean enabled) {
        Objects.requireNonNull(role, "role");
        Objects.requireNonNull(text, "text");
        return enabled ? "\u001b[" + role.sgr + "m" + text + "\u001b[0m" : text;
    }
}
