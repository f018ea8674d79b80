/*
 * Registers the photo painting item in the game's item registry as soon as this class is first
 * loaded; the item is a PhotoPaintingItem whose properties carry its own registry key.
 */
package de.bramenix;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;

public final class ModItems {
    private static final ResourceKey<Item> MY_PHOTO_PAINTING_KEY = ResourceKey.create(
            Registries.ITEM,
            Identifier.fromNamespaceAndPath("my_photo_paintings", "my_photo_painting")
    );

    public static final Item MY_PHOTO_PAINTING = Registry.register(
            BuiltInRegistries.ITEM,
            MY_PHOTO_PAINTING_KEY,
            new PhotoPaintingItem(new Item.Properties().setId(MY_PHOTO_PAINTING_KEY))
    );

    private ModItems() {
    }

    /**
     * A call does nothing but force class loading, which runs the registration above.
     */
    public static void initialize() {
    }
}
