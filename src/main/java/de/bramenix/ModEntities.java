/*
 * Registers the photo painting entity type, built from the PhotoPaintingEntity constructor in the
 * MISC category, in the game's entity type registry as soon as this class is first loaded.
 */
package de.bramenix;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

public final class ModEntities {
    private static final ResourceKey<EntityType<?>> PHOTO_PAINTING_KEY = ResourceKey.create(
            Registries.ENTITY_TYPE,
            Identifier.fromNamespaceAndPath("my_photo_paintings", "photo_painting")
    );

    public static final EntityType<PhotoPaintingEntity> PHOTO_PAINTING = Registry.register(
            BuiltInRegistries.ENTITY_TYPE,
            PHOTO_PAINTING_KEY,
            EntityType.Builder.<PhotoPaintingEntity>of(PhotoPaintingEntity::new, MobCategory.MISC)
                    .build(PHOTO_PAINTING_KEY)
    );

    private ModEntities() {
    }

    /**
     * The body is empty, so a call only forces class loading, and loading is what runs the static
     * registration above.
     */
    public static void initialize() {
    }
}
