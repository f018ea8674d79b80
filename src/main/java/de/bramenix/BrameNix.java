/*
 * Wires the mod into a Fabric server. It registers items and entities, binds the image reference
 * tracker to the server lifecycle, declares every custom packet type, and installs the server
 * handlers that place paintings, answer image checks, stream downloads and accept uploads.
 * Reference tracking follows the save cycle: the tracker loads when the server starts and entity
 * loads add references. Each world save first deletes unreferenced pending images and then writes
 * the tracker state, and shutdown saves the state and clears it. Pending uploads are dropped when
 * their player disconnects and are swept for expiry at the end of every server tick.
 */
package de.bramenix;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.Direction;

public class BrameNix implements ModInitializer {
    @Override
    public void onInitialize() {
        // Items and entities are registered before any handler below can create a
        // PhotoPaintingEntity from ModEntities.PHOTO_PAINTING.
        ModItems.initialize();
        ModEntities.initialize();

        // Starting loads the reference state for this world and stopping writes it if it changed.
        // Stopped clears the static collections, so a later server start in the same process
        // begins empty.
        ServerLifecycleEvents.SERVER_STARTING.register(PhotoImageCleanupTracker::initialize);
        ServerLifecycleEvents.SERVER_STOPPING.register(PhotoImageCleanupTracker::save);
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> PhotoImageCleanupTracker.reset());

        // Each payload type is registered with its codec for one direction, serverbound for client
        // to server and clientbound for server to client. This happens before any receiver for the
        // type is installed or any packet of it is sent.
        PayloadTypeRegistry.serverboundPlay().register(
                PlacePhotoPaintingPayload.TYPE,
                PlacePhotoPaintingPayload.CODEC
        );

        PayloadTypeRegistry.serverboundPlay().register(
                CheckPhotoImagePayload.TYPE,
                CheckPhotoImagePayload.CODEC
        );

        PayloadTypeRegistry.clientboundPlay().register(
                PhotoImageStatusPayload.TYPE,
                PhotoImageStatusPayload.CODEC
        );

        PayloadTypeRegistry.serverboundPlay().register(
                PhotoImageUploadChunkPayload.TYPE,
                PhotoImageUploadChunkPayload.CODEC
        );

        PayloadTypeRegistry.clientboundPlay().register(
                PhotoImageUploadResultPayload.TYPE,
                PhotoImageUploadResultPayload.CODEC
        );

        PayloadTypeRegistry.serverboundPlay().register(
                RequestPhotoImagePayload.TYPE,
                RequestPhotoImagePayload.CODEC
        );

        PayloadTypeRegistry.clientboundPlay().register(
                PhotoImageDownloadChunkPayload.TYPE,
                PhotoImageDownloadChunkPayload.CODEC
        );

        PayloadTypeRegistry.clientboundPlay().register(
                PhotoImageDownloadResultPayload.TYPE,
                PhotoImageDownloadResultPayload.CODEC
        );

        ServerPlayNetworking.registerGlobalReceiver(
                PlacePhotoPaintingPayload.TYPE,
                (payload, context) -> {
                    // Invalid requests end here; this handler sends the client no reply for a
                    // rejected placement.
                    if (!PhotoPaintingPlacementValidator.validate(context.player(), payload)) {
                        return;
                    }

                    // Both directions arrive as 3D data indices and are turned back into Direction
                    // values here.
                    Direction direction = Direction.from3DDataValue(payload.direction());
                    Direction surfaceOrientation = Direction.from3DDataValue(payload.surfaceOrientation());

                    PhotoPaintingEntity paintingEntity = new PhotoPaintingEntity(
                            ModEntities.PHOTO_PAINTING,
                            context.player().level()
                    );

                    paintingEntity.setPlacementOrigin(payload.position());
                    paintingEntity.setPaintingData(
                            payload.width(),
                            payload.height(),
                            direction,
                            surfaceOrientation
                    );
                    paintingEntity.setImageId(payload.imageId());
                    paintingEntity.setCropMode(payload.cropMode());
                    paintingEntity.setImageSize(payload.imageWidth(), payload.imageHeight());

                    // Adding 0.5 to X and Z centres the entity on the target block, while Y stays
                    // at the block's lower edge. For position (10, 64, -3), the entity sits at
                    // (10.5, 64, -2.5).
                    paintingEntity.setPos(
                            payload.position().getX() + 0.5,
                            payload.position().getY(),
                            payload.position().getZ() + 0.5
                    );

                    // The bounding box is refreshed after size, facing and position are set, so
                    // the survival check below runs on the final placement.
                    paintingEntity.refreshBoundingBox();

                    if (!paintingEntity.survives()) {
                        System.err.println("My Photo Paintings: Rejected placement because the target surface is invalid or blocked for player "
                                + context.player().getName().getString());
                        return;
                    }

                    // The entity is added to the world only after all its data is set and the
                    // surface check has passed. The sound plays once it is in the level.
                    context.player().level().addFreshEntity(paintingEntity);
                    paintingEntity.playPlacementSound();
                }
        );

        ServerPlayNetworking.registerGlobalReceiver(
                CheckPhotoImagePayload.TYPE,
                (payload, context) -> {
                    // Replies with a status packet for the same id, which is true only if the
                    // server already stores that image in the requested format.
                    boolean exists = PhotoImageServerStorage.hasImageInFormat(
                            context.player().level().getServer(),
                            payload.imageId(),
                            payload.imageFormat()
                    );

                    ServerPlayNetworking.send(
                            context.player(),
                            new PhotoImageStatusPayload(payload.imageId(), exists)
                    );
                }
        );

        ServerPlayNetworking.registerGlobalReceiver(
                RequestPhotoImagePayload.TYPE,
                (payload, context) -> {
                    boolean success = PhotoImageDownloadServer.sendImage(
                            context.player(),
                            payload.imageId()
                    );

                    // On failure the client receives a negative download result. On success,
                    // sendImage has already sent every chunk and this handler sends nothing more.
                    if (!success) {
                        ServerPlayNetworking.send(
                                context.player(),
                                new PhotoImageDownloadResultPayload(payload.imageId(), false)
                        );

                        System.err.println("My Photo Paintings: Requested image is not available on server: " + payload.imageId());
                    }
                }
        );

        ServerPlayNetworking.registerGlobalReceiver(
                PhotoImageUploadChunkPayload.TYPE,
                (payload, context) -> {
                    boolean accepted = PhotoImageUploadManager.receiveChunk(context.player(), payload);

                    // A rejected chunk gets an immediate negative upload result, and handling
                    // stops there.
                    if (!accepted) {
                        ServerPlayNetworking.send(
                                context.player(),
                                new PhotoImageUploadResultPayload(payload.imageId(), false)
                        );
                        return;
                    }

                    // Accepted chunks are not acknowledged one by one. Only the chunk whose index
                    // is totalChunks - 1 produces a success result, so with 3 chunks the reply
                    // follows index 2.
                    if (payload.chunkIndex() == payload.totalChunks() - 1) {
                        ServerPlayNetworking.send(
                                context.player(),
                                new PhotoImageUploadResultPayload(payload.imageId(), true)
                        );
                    }
                }
        );

        // Every painting entity that loads into a level registers its UUID and image id. Repeated
        // loads with an unchanged image leave the tracker as it was.
        ServerEntityEvents.ENTITY_LOAD.register((entity, level) -> {
            if (entity instanceof PhotoPaintingEntity paintingEntity) {
                PhotoImageCleanupTracker.addReference(
                        paintingEntity.getUUID(),
                        paintingEntity.getImageId()
                );
            }
        });

        // Cleanup runs before the tracker save, so pending ids removed after their files are
        // deleted are written in the same save.
        ServerLifecycleEvents.AFTER_SAVE.register((server, flush, force) -> {
            PhotoImageCleanup.runCleanup(server);
            PhotoImageCleanupTracker.save(server);
        });

        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            PhotoImageUploadManager.cancelUpload(handler.getPlayer().getUUID());
            System.out.println("My Photo Paintings: Pending image upload cleared for disconnected player " + handler.getPlayer().getName().getString());
        });

        // Runs once per server tick, after the tick's work, so stale uploads are removed even when
        // their player sends no further packets.
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            PhotoImageUploadManager.cleanupExpiredUploads();
        });
    }
}
