package guru.interlis.execution;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import guru.interlis.diagnostics.Phase;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import org.junit.jupiter.api.Test;

class RunLifecycleTest {
    @Test
    void finishCancelsOpenPhasesAndNumbersEveryEvent() {
        RunContextFactory factory = RunContextFactory.defaults();
        RunContext root = factory.createRoot();
        RunContext child = factory.createChild(root);
        assertEquals(Optional.of(root.runId()), child.parentRunId());
        List<RunEvent> events = new ArrayList<>();
        RunLifecycle run = RunLifecycle.create(child, events::add, ClockSource.system());
        run.start(new RunEvent.RunMetadata("compile", List.of("2.3"), 1, "options"));
        run.beginPhase(Phase.PARSING, new RunEvent.PhaseMetadata(1)).finish(PhaseStatus.SUCCEEDED);
        RunLifecycle.PhaseHandle open = run.beginPhase(Phase.BINDING, new RunEvent.PhaseMetadata(2));
        run.finish(new RunCompletion.Succeeded(0, 1, true));
        open.finish(PhaseStatus.SUCCEEDED);

        assertEquals(6, events.size());
        for (int i = 0; i < events.size(); i++) {
            assertEquals(i + 1, events.get(i).header().sequence());
            assertEquals(child.runId(), events.get(i).header().runId());
        }
        assertEquals(PhaseStatus.CANCELLED, assertInstanceOf(RunEvent.PhaseFinished.class, events.get(4)).status());
        assertInstanceOf(RunEvent.Finished.class, events.get(5));
        assertThrows(IllegalStateException.class, () -> run.finish(new RunCompletion.Succeeded(0, 1, true)));
        assertThrows(IllegalStateException.class, () -> run.cacheLookup("c", true, "r"));
    }

    @Test
    void observerFailuresAreCountedAndHandedToTheHandler() {
        RunContext context = RunContextFactory.defaults().createRoot();
        List<RunId> failed = new ArrayList<>();
        RunLifecycle run = RunLifecycle.create(context, event -> { throw new IllegalStateException("boom"); },
                ClockSource.system(), (runId, observer, failure) -> failed.add(runId));
        assertThrows(IllegalStateException.class, () -> run.finish(new RunCompletion.Succeeded(0, 1, true)));
        run.start(new RunEvent.RunMetadata("check", List.of(), 0, "options"));
        run.cacheLookup("syntax", false, "miss");
        assertEquals(2, run.discardedEvents());
        assertEquals(List.of(context.runId(), context.runId()), failed);
        assertTrue(context.runId().value().startsWith("ctx-"));
    }
}
