package de.bramenix.client;

import de.bramenix.ModEntities;
import de.bramenix.PhotoImageDownloadChunkPayload;
import de.bramenix.PhotoImageDownloadResultPayload;
import de.bramenix.PhotoImageStatusPayload;
import de.bramenix.PhotoImageUploadResultPayload;
import de.bramenix.PhotoPaintingItem;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;

/**
 * Client-side entry point of the mod.
 *
 * Registers client-only features like the renderer which should never be loaded on a dedicated server.
 */
public class BrameNixClient implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        PhotoPaintingItem.setClientWallClickHandler(PhotoPaintingFilePicker::open);

        EntityRendererRegistry.register(ModEntities.PHOTO_PAINTING, PhotoPaintingRenderer::new);

        // Receive the image status reported by the server.
        ClientPlayNetworking.registerGlobalReceiver(
                PhotoImageStatusPayload.TYPE,
                (payload, context) -> {
                    PhotoPlacementCoordinator.handleImageStatus(payload);
                }
        );

        // Receive the upload result from the server.
        ClientPlayNetworking.registerGlobalReceiver(
                PhotoImageUploadResultPayload.TYPE,
                (payload, context) -> PhotoPlacementCoordinator.handleUploadResult(payload)
        );

        // Receive photo image chunks from the server.
        ClientPlayNetworking.registerGlobalReceiver(
                PhotoImageDownloadChunkPayload.TYPE,
                (payload, context) -> PhotoImageDownloadClient.receiveChunk(payload)
        );

        ClientPlayNetworking.registerGlobalReceiver(
                PhotoImageDownloadResultPayload.TYPE,
                (payload, context) -> PhotoTextureLoader.handleDownloadResult(payload)
        );

        // Remove all pending client-side download and preparation tasks when leaving a world/server.
        ClientPlayConnectionEvents.DISCONNECT.register((listener, client) -> {
            PhotoTextureLoader.resetConnectionState();
            PhotoImageDownloadClient.resetConnectionState();
            PhotoPlacementCoordinator.resetConnectionState();
            System.out.println("My Photo Paintings: Client connection state reset.");
        });

        // Process queued texture loads at the end of every client tick.
        ClientTickEvents.END_CLIENT_TICK.register(client -> PhotoTextureLoader.processLoadQueue());
    }
}
