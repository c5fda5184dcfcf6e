// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

/** Holds the command tree and runs command lines made of literal words. */
public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /**
     * Walks the literal nodes by the words of the input (separated by spaces), checking each
     * node's requirement against the source, and runs the deepest node's command. An unknown
     * word, a failed requirement or a node without a command throws CommandSyntaxException.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        CommandNode<S> node = root;
        int cursor = 0;
        int length = input.length();
        while (cursor < length) {
            int end = input.indexOf(' ', cursor);
            if (end < 0) {
                end = length;
            }
            String word = input.substring(cursor, end);
            CommandNode<S> child = node.getChild(word);
            if (child == null || !child.canUse(source)) {
                String message = node == root ? "Unknown command" : "Incorrect argument for command";
                throw new CommandSyntaxException(message, input, cursor);
            }
            node = child;
            cursor = end;
            if (cursor < length) {
                cursor++;
                if (cursor >= length) {
                    throw new CommandSyntaxException("Expected a word after the space", input, cursor);
                }
            }
        }
        Command<S> command = node.getCommand();
        if (node == root || command == null) {
            throw new CommandSyntaxException("Unknown or incomplete command", input, length);
        }
        return command.run(new CommandContext<>(source));
    }
}
