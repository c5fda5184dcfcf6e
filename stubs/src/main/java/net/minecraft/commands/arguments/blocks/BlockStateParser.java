// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.commands.arguments.blocks;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/** Parses "ns:block" and "ns:block[prop=value,...]" against the block registry. */
public final class BlockStateParser {
    private BlockStateParser() {
    }

    public static BlockResult parseForBlock(HolderLookup<Block> blocks, String text, boolean allowNbt)
            throws CommandSyntaxException {
        if (text == null) {
            throw new CommandSyntaxException("Expected a block state");
        }
        int idEnd = 0;
        while (idEnd < text.length() && text.charAt(idEnd) != '[' && text.charAt(idEnd) != '{') {
            idEnd++;
        }
        String idText = text.substring(0, idEnd).trim();
        Identifier id = Identifier.tryParse(idText);
        if (id == null) {
            throw new CommandSyntaxException("Invalid block id '" + idText + "'", text, 0);
        }
        Optional<Holder.Reference<Block>> holder = blocks.get(ResourceKey.create(Registries.BLOCK, id));
        if (holder.isEmpty()) {
            throw new CommandSyntaxException("Unknown block type '" + id + "'", text, 0);
        }
        Block block = holder.get().value();
        BlockState state = block.defaultBlockState();
        Map<Property<?>, Comparable<?>> given = new LinkedHashMap<>();
        int cursor = idEnd;
        if (cursor < text.length() && text.charAt(cursor) == '[') {
            int close = text.indexOf(']', cursor);
            if (close < 0) {
                throw new CommandSyntaxException("Expected end of properties", text, text.length());
            }
            String body = text.substring(cursor + 1, close);
            if (!body.isBlank()) {
                int partStart = cursor + 1;
                for (String part : body.split(",", -1)) {
                    state = applyProperty(block, state, given, part, text, partStart);
                    partStart += part.length() + 1;
                }
            }
            cursor = close + 1;
        }
        // Any NBT is rejected here, even when allowNbt is true, whereas the game's parser reads a
        // block entity tag after the properties when NBT is allowed.
        if (cursor < text.length() && text.charAt(cursor) == '{') {
            throw new CommandSyntaxException(allowNbt ? "Block NBT is not supported by the stand-in"
                    : "NBT is not allowed here", text, cursor);
        }
        if (cursor < text.length() && !text.substring(cursor).isBlank()) {
            throw new CommandSyntaxException("Unexpected trailing text", text, cursor);
        }
        // Only the state comes back; the game's BlockResult also carries the given property map
        // and the parsed NBT.
        return new BlockResult(state);
    }

    private static BlockState applyProperty(Block block, BlockState state, Map<Property<?>, Comparable<?>> given,
                                            String part, String text, int at) throws CommandSyntaxException {
        int eq = part.indexOf('=');
        if (eq < 0) {
            throw new CommandSyntaxException("Expected value for property '" + part.trim() + "'", text, at);
        }
        String name = part.substring(0, eq).trim();
        String valueText = part.substring(eq + 1).trim();
        Property<?> property = block.getStateDefinition().getProperty(name);
        if (property == null) {
            throw new CommandSyntaxException("Block " + block + " does not have property '" + name + "'", text, at);
        }
        if (given.containsKey(property)) {
            throw new CommandSyntaxException("Property '" + name + "' can only be set once", text, at);
        }
        Optional<? extends Comparable<?>> value = property.getValue(valueText);
        if (value.isEmpty()) {
            throw new CommandSyntaxException("Block " + block + " does not accept '" + valueText
                    + "' for " + name + " property", text, at + eq + 1);
        }
        given.put(property, value.get());
        return state.with(property, value.get());
    }

    /** The parsed state. */
    public record BlockResult(BlockState blockState) {
    }
}
