/* Part of the stand-in (stubs/) of the game: collects the problems found while checking loot data. */
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;

public final class ValidationContext {
    private final String path;
    private final List<String> problems;

    public ValidationContext() { this("", new ArrayList<>()); }
    private ValidationContext(String path, List<String> problems) { this.path = path; this.problems = problems; }

    public ValidationContext forChild(String name) { return new ValidationContext(path + "." + name, problems); }
    public void reportProblem(String problem) { problems.add(path + ": " + problem); }
    public List<String> problems() { return List.copyOf(problems); }
}
