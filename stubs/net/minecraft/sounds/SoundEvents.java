// Stand-in for Minecraft's SoundEvents: the painting sounds.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

public final class SoundEvents {
    public static final SoundEvent PAINTING_PLACE =
            new SoundEvent(Identifier.fromNamespaceAndPath("minecraft", "entity.painting.place"));
    public static final SoundEvent PAINTING_BREAK =
            new SoundEvent(Identifier.fromNamespaceAndPath("minecraft", "entity.painting.break"));

    private SoundEvents() {
    }
}
