/*
 * Creates workspaces: create checks the engine and configuration for null and returns a new
 * DefaultWorkspace built from them. The private constructor prevents instances of this class.
 */
package guru.interlis.workspace;

import guru.interlis.compiler.CompilerEngine;

import java.util.Objects;

/** Factory entry point for stateful workspaces. */
public final class Workspaces {
    private Workspaces() {
    }

    public static Workspace create(CompilerEngine engine, WorkspaceConfiguration configuration) {
        return new DefaultWorkspace(Objects.requireNonNull(engine, "engine"),
                Objects.requireNonNull(configuration, "configuration"));
    }
}
