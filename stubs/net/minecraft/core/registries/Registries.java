// Stand-in for Minecraft's Registries: the keys of the item and entity type registries.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;

public final class Registries {
    public static final ResourceKey<Registry<Item>> ITEM =
            ResourceKey.createRegistryKey(Identifier.fromNamespaceAndPath("minecraft", "item"));
    public static final ResourceKey<Registry<EntityType<?>>> ENTITY_TYPE =
            ResourceKey.createRegistryKey(Identifier.fromNamespaceAndPath("minecraft", "entity_type"));

    private Registries() {
    }
}
