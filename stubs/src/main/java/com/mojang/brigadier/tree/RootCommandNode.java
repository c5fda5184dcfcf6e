// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package com.mojang.brigadier.tree;

/** The unnamed root of a dispatcher's tree. */
public class RootCommandNode<S> extends CommandNode<S> {
    public RootCommandNode() {
        super(null, s -> true);
    }

    @Override
    public String getName() {
        return "";
    }
}
