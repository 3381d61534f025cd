// Stand-in for Brigadier's CommandDispatcher: parses a typed command line along the registered tree
// and runs it, or lists the completions for it. A node whose requirement the source fails is
// neither found nor suggested.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private final LiteralArgumentBuilder<S> root = LiteralArgumentBuilder.literal("");

    public LiteralArgumentBuilder<S> register(LiteralArgumentBuilder<S> command) {
        root.then(command);
        return command;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        ArgumentBuilder<S, ?> node = root;
        int pos = 0;
        while (node == root || pos < input.length()) {
            if (node != root && input.charAt(pos++) != ' ') {
                throw error("Expected a space", input, pos - 1);
            }
            ArgumentBuilder<S, ?> next = null;
            // The first child that parses, in registration order, wins, and the walk never
            // backtracks; Brigadier prefers a literal that matches and weighs every parse branch.
            for (ArgumentBuilder<S, ?> child : node.getChildren()) {
                int end = child.canUse(source) ? child.parse(input, pos, arguments) : -1;
                if (end >= 0) {
                    next = child;
                    pos = end;
                    break;
                }
            }
            if (next == null) {
                throw error(node == root ? "Unknown command" : "Incorrect argument for command", input, pos);
            }
            node = next;
        }
        if (node.getCommand() == null) {
            throw error("Incomplete command", input, pos);
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }

    public CompletableFuture<Suggestions> getCompletionSuggestions(String input, S source) {
        Map<String, Object> arguments = new HashMap<>();
        ArgumentBuilder<S, ?> node = root;
        int pos = 0;
        // Follow every word that is already ended by a space; the rest is what gets completed.
        walk:
        while (true) {
            for (ArgumentBuilder<S, ?> child : node.getChildren()) {
                int end = child.canUse(source) ? child.parse(input, pos, arguments) : -1;
                if (end >= 0 && end < input.length() && input.charAt(end) == ' ') {
                    node = child;
                    pos = end + 1;
                    continue walk;
                }
            }
            break;
        }
        SuggestionsBuilder builder = new SuggestionsBuilder(input, pos);
        CommandContext<S> context = new CommandContext<>(source, arguments);
        for (ArgumentBuilder<S, ?> child : node.getChildren()) {
            try {
                if (child.canUse(source)) {
                    child.listSuggestions(context, builder);
                }
            } catch (CommandSyntaxException ignored) {
                // A provider that fails offers nothing.
            }
        }
        return builder.buildFuture();
    }

    private static CommandSyntaxException error(String what, String input, int pos) {
        return new CommandSyntaxException(what + " at position " + pos + ": "
                + input.substring(0, Math.min(pos, input.length())) + "<--[HERE]");
    }
}
