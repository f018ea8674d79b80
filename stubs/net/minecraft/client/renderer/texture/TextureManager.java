// Stand-in for Minecraft's TextureManager: registered textures by identifier; releasing closes them.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class TextureManager {
    private final Map<Identifier, DynamicTexture> textures = new HashMap<>();

    public void register(Identifier id, DynamicTexture texture) {
        DynamicTexture old = textures.put(id, texture);

        if (old != null && old != texture) {
            old.close();
        }
    }

    public void release(Identifier id) {
        DynamicTexture texture = textures.remove(id);

        if (texture != null) {
            texture.close();
        }
    }

    /**
     * An unknown id gives null here; the game loads and registers a texture for it instead.
     */
    public DynamicTexture getTexture(Identifier id) {
        return textures.get(id);
    }
}
