/*
 * Checks the painting entity on its own: a save and load round trip, breaking it into exactly one
 * item, the thin bounding box for each of the six facings, and whether it survives on the blocks
 * around it. The painting helper builds an entity and calls setPaintingData, which sets the size,
 * facing and box. describe lists every field a load must restore, so two paintings can be compared
 * as one list.
 */
package de.bramenix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PaintingEntityTest {
    private static final String IMAGE_ID = "c0".repeat(32);
    /**
     * Half the box thickness: each expected box is 1/16 of a block thick and centred on the
     * surface plane.
     */
    private static final double T = 1.0 / 32.0;

    @Test
    void savedPaintingLoadsTheSameAndBreaksIntoItsItem(@TempDir Path folder) throws Exception {
        try (TestGame game = new TestGame(folder)) {
            game.buildWall();
            PhotoPaintingEntity painting = painting(game.server.overworld(), new BlockPos(1, 0, 0), 3, 2, Direction.SOUTH, Direction.EAST);
            painting.setImageId(IMAGE_ID);
            painting.setCropMode(true);
            painting.setImageSize(1600, 900);
            painting.setPos(1.5, 0.0, 0.5);
            painting.refreshBoundingBox();
            game.server.overworld().addFreshEntity(painting);

            ValueOutput saved = new ValueOutput();
            painting.saveWithoutId(saved);
            PhotoPaintingEntity loaded = ModEntities.PHOTO_PAINTING.create(game.server.overworld());
            // A fresh entity made from the entity type reads the values written by saveWithoutId,
            // so only what the save holds can carry over.
            loaded.load(new ValueInput(saved.values()));

            assertEquals(describe(painting), describe(loaded));
            // The box is rebuilt on load from the restored size, facing and position, and must
            // match to every printed digit.
            assertEquals(painting.getBoundingBox().toString(), loaded.getBoundingBox().toString());

            assertTrue(painting.hurtServer(game.server.overworld(), new DamageSource(game.player), 1.0F));
            assertFalse(painting.isAlive());
            assertTrue(game.paintings().isEmpty());
            ItemEntity item = items(game).get(0);
            assertSame(ModItems.MY_PHOTO_PAINTING, item.getItem().getItem());
            // A wall painting drops its item exactly at the entity position set earlier.
            assertEquals(List.of(1.5, 0.0, 0.5), List.of(item.getX(), item.getY(), item.getZ()));
            // A second hit on the dead painting returns false and drops nothing more.
            assertFalse(painting.hurtServer(game.server.overworld(), new DamageSource(game.player), 1.0F));
            assertEquals(1, items(game).size());
        }
    }

    @Test
    void ceilingPaintingDropsItsItemAtTheMiddleOfItsBox(@TempDir Path folder) throws Exception {
        try (TestGame game = new TestGame(folder)) {
            PhotoPaintingEntity painting = painting(game.server.overworld(), new BlockPos(0, 3, 0), 2, 4, Direction.DOWN, Direction.NORTH);
            game.server.overworld().addFreshEntity(painting);

            painting.hurtServer(game.server.overworld(), new DamageSource(game.player), 1.0F);

            ItemEntity item = items(game).get(0);
            // A 2 by 4 ceiling painting at (0, 3, 0) spans x 0 to 2 and z 1 to -3, so its middle
            // is x 1 and z -1; the drop is a quarter block below the ceiling plane at y 3.
            assertEquals(List.of(1.0, 3.0 - 0.25, -1.0), List.of(item.getX(), item.getY(), item.getZ()));
        }
    }

    @Test
    void boundingBoxCoversTheSurfaceForEveryDirection(@TempDir Path folder) throws Exception {
        try (TestGame game = new TestGame(folder)) {
            Level level = game.server.overworld();
            BlockPos origin = new BlockPos(10, 20, 30);

            // For a 4 by 2 painting at (10, 20, 30): the south-facing one sits on the z 31 plane
            // and runs toward +x from x 10. The north-facing one runs toward -x and ends at x 11.
            // East and west run along z in opposite senses, and floor and ceiling paintings lie
            // flat with their height along z.
            assertBox(new AABB(10, 20, 31 - T, 14, 22, 31 + T), painting(level, origin, 4, 2, Direction.SOUTH, Direction.NORTH));
            assertBox(new AABB(7, 20, 30 - T, 11, 22, 30 + T), painting(level, origin, 4, 2, Direction.NORTH, Direction.NORTH));
            assertBox(new AABB(11 - T, 20, 27, 11 + T, 22, 31), painting(level, origin, 4, 2, Direction.EAST, Direction.NORTH));
            assertBox(new AABB(10 - T, 20, 30, 10 + T, 22, 34), painting(level, origin, 4, 2, Direction.WEST, Direction.NORTH));
            assertBox(new AABB(10, 21 - T, 29, 14, 21 + T, 31), painting(level, origin, 4, 2, Direction.UP, Direction.NORTH));
            assertBox(new AABB(7, 20 - T, 30, 11, 20 + T, 32), painting(level, origin, 4, 2, Direction.DOWN, Direction.SOUTH));
        }
    }

    @Test
    void paintingSurvivesOnlyOnSturdyBlocksWithAirInFront(@TempDir Path folder) throws Exception {
        try (TestGame game = new TestGame(folder)) {
            game.buildWall();
            PhotoPaintingEntity painting = painting(game.server.overworld(), BlockPos.ZERO, 4, 3, Direction.SOUTH, Direction.NORTH);
            // With the built wall behind it and free space in front, a 4 by 3 south-facing
            // painting covering x 0 to 3 and y 0 to 2 survives.
            assertTrue(painting.survives());

            // A stone block at the top right corner in front of the surface, at z 1, must make it
            // fail.
            game.setBlock(new BlockPos(3, 2, 1), BlockState.STONE);
            assertFalse(painting.survives());
            // A painting built in the client level still survives, so the block placed above is
            // not seen there.
            assertTrue(painting(game.minecraft.level, BlockPos.ZERO, 4, 3, Direction.SOUTH, Direction.NORTH).survives());

            game.setBlock(new BlockPos(3, 2, 1), BlockState.AIR);
            // With the space in front cleared again, removing a single wall block behind the
            // surface must also make it fail.
            game.setBlock(new BlockPos(2, 1, 0), BlockState.AIR);
            assertFalse(painting.survives());
        }
    }

    private static PhotoPaintingEntity painting(
            Level level, BlockPos origin, int width, int height, Direction direction, Direction surfaceOrientation) {
        PhotoPaintingEntity painting = new PhotoPaintingEntity(ModEntities.PHOTO_PAINTING, level, origin);
        painting.setPaintingData(width, height, direction, surfaceOrientation);
        return painting;
    }

    private static void assertBox(AABB expected, PhotoPaintingEntity painting) {
        // The facing is used as the failure message, so a mismatch names which of the six cases
        // broke.
        assertEquals(expected.toString(), painting.getBoundingBox().toString(), painting.getPaintingDirection().toString());
    }

    private static List<ItemEntity> items(TestGame game) {
        return game.server.overworld().getEntitiesOfClass(ItemEntity.class, new AABB(-100, -100, -100, 100, 100, 100));
    }

    /**
     * Lists every field a loaded painting must get back, including the UUID, exact position, image
     * size, crop flag and placement origin.
     */
    private static List<Object> describe(PhotoPaintingEntity painting) {
        return List.of(painting.getUUID(), painting.getX(), painting.getY(), painting.getZ(),
                painting.getPaintingWidth(), painting.getPaintingHeight(), painting.getImageWidth(), painting.getImageHeight(),
                painting.getImageId(), painting.isCropMode(), painting.getPaintingDirection(),
                painting.getSurfaceOrientation(), painting.getPlacementOrigin());
    }
}
