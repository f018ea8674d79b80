/*
 * Leaves block clicks to client code: on the client, each use on a block goes to the handler
 * installed by setClientWallClickHandler, which starts as a no-op, and both sides report success
 * without placing anything here.
 */
package de.bramenix;

import java.util.function.Consumer;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;

public class PhotoPaintingItem extends Item {
    private static Consumer<UseOnContext> clientWallClickHandler = context -> {
    };

    public PhotoPaintingItem(Properties properties) {
        super(properties);
    }

    public static void setClientWallClickHandler(Consumer<UseOnContext> handler) {
        clientWallClickHandler = handler;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        if (context.getLevel().isClientSide()) {
            clientWallClickHandler.accept(context);
        }

        return InteractionResult.SUCCESS;
    }
}
