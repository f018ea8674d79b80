// Stand-in for Fabric API's EntityRendererRegistry: keeps each entity type's renderer factory; the host
// makes the renderer and runs createRenderState, extractRenderState and submit for an entity.
package net.fabricmc.fabric.api.client.rendering.v1;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public final class EntityRendererRegistry {
    private static final Map<EntityType<?>, EntityRendererProvider<?>> PROVIDERS = new HashMap<>();

    private EntityRendererRegistry() {
    }

    public static <E extends Entity> void register(EntityType<? extends E> type, EntityRendererProvider<E> provider) {
        PROVIDERS.put(type, provider);
    }

    public static EntityRenderer<?, ?> createRenderer(EntityType<?> type) {
        EntityRendererProvider<?> provider = PROVIDERS.get(type);
        // An empty Context is passed, while Minecraft fills it with models, fonts and managers.
        return provider == null ? null : provider.create(new EntityRendererProvider.Context());
    }

    /**
     * Renders one frame of the entity with the camera at the world origin, so the recorded
     * vertices are in world coordinates.
     */
    @SuppressWarnings("unchecked")
    public static <E extends Entity, S extends EntityRenderState> SubmitNodeCollector render(E entity) {
        EntityRenderer<E, S> renderer = (EntityRenderer<E, S>) createRenderer(entity.getType());
        S state = renderer.createRenderState();
        renderer.extractRenderState(entity, state, 1.0F);

        PoseStack poseStack = new PoseStack();
        poseStack.last().pose().translation((float) state.x, (float) state.y, (float) state.z);

        SubmitNodeCollector collector = new SubmitNodeCollector();
        renderer.submit(state, poseStack, collector, new CameraRenderState());
        return collector;
    }
}
