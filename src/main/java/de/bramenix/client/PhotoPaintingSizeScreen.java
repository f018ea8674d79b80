/*
 * A screen that lets the player choose a painting's size in blocks and fit or crop display for a
 * chosen image file, with a scaled preview and a live check of whether the clicked surface has
 * room. The constructor records the click context, starts at the recommended size and builds a
 * downscaled preview texture. init lays out buttons that change selectedWidth, selectedHeight and
 * cropMode, and extractRenderState redraws labels and preview from those fields every frame,
 * enabling confirm only when space is found. Confirm recomputes a placement origin and passes
 * everything to PhotoPlacementCoordinator.begin; removed releases the preview texture.
 */
package de.bramenix.client;

import com.mojang.blaze3d.platform.NativeImage;

import de.bramenix.PhotoPaintingWallChecker;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class PhotoPaintingSizeScreen extends Screen {

    /**
     * The path is read for the preview and passed on at confirm; fileName is only its last name
     * element, for display.
     */
    private final String selectedPath;
    private final String fileName;
    /**
     * Used both for the preview texture path and when placement begins.
     */
    private final String imageId;

    private final int imageWidth;
    private final int imageHeight;
    /**
     * Shown as a hint and used as the starting selection.
     */
    private final int recommendedWidth;
    private final int recommendedHeight;

    /**
     * Changed only by the arrow buttons, which never step below 1 or above 16.
     */
    private int selectedWidth;
    private int selectedHeight;

    private boolean cropMode = false;

    /**
     * Null when the preview could not be built or after the screen is removed; rendering then
     * skips the preview.
     */
    private Identifier previewTextureId;
    private int previewTextureWidth;
    private int previewTextureHeight;

    private final BlockPos clickedPos;
    private final Direction clickedFace;
    private final Direction playerDirection;

    /**
     * Kept in a field so each frame can enable or disable it from the space check.
     */
    private Button confirmButton;

    /**
     * The preview is built here, before init lays out widgets, so it exists from the first frame.
     */
    public PhotoPaintingSizeScreen(
            String selectedPath,
            String imageId,
            int imageWidth,
            int imageHeight,
            int recommendedWidth,
            int recommendedHeight,
            BlockPos clickedPos,
            Direction clickedFace,
            Direction playerDirection
    ) {
        super(Component.translatable("screen.my_photo_paintings.title"));

        this.selectedPath = selectedPath;
        this.imageId = imageId;
        this.fileName = new File(selectedPath).getName();

        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;

        this.recommendedWidth = recommendedWidth;
        this.recommendedHeight = recommendedHeight;

        this.clickedPos = clickedPos;
        this.clickedFace = clickedFace;
        this.playerDirection = playerDirection;

        this.selectedWidth = recommendedWidth;
        this.selectedHeight = recommendedHeight;

        loadPreviewTexture();
    }

    /**
     * Reads the image file, shrinks it into a texture of at most 256 by 256 and registers it with
     * the texture manager under previewTextureId.
     */
    private void loadPreviewTexture() {
        try {
            BufferedImage sourceImage = ImageIO.read(new File(selectedPath));

            // ImageIO.read returns null when no reader handles the file, leaving previewTextureId
            // null and the preview hidden.
            if (sourceImage == null) {
                System.err.println("My Photo Paintings: Preview could not be loaded.");
                return;
            }

            int maxWidth = 256;
            int maxHeight = 256;

            // The smaller of the two ratios keeps both sides within 256, and the cap at 1.0 stops
            // small images from being enlarged. Example: 1024x512 gives min(0.25, 0.5) = 0.25, so
            // 256x128; 200x100 gives 1.28, capped to 1.0, so 200x100.
            double scale = Math.min(
                    (double) maxWidth / sourceImage.getWidth(),
                    (double) maxHeight / sourceImage.getHeight()
            );

            scale = Math.min(scale, 1.0);

            // Rounding could reach zero for very thin images, so each side is at least one pixel.
            this.previewTextureWidth =
                    Math.max(1, (int) Math.round(sourceImage.getWidth() * scale));

            this.previewTextureHeight =
                    Math.max(1, (int) Math.round(sourceImage.getHeight() * scale));

            NativeImage previewImage = new NativeImage(
                    previewTextureWidth,
                    previewTextureHeight,
                    false
            );

            // Nearest-neighbour sampling: each preview pixel copies the source pixel at the
            // integer-scaled position. With 1024 to 256, x 10 reads source x 40.
            for (int y = 0; y < previewTextureHeight; y++) {
                int sourceY = y * sourceImage.getHeight() / previewTextureHeight;

                for (int x = 0; x < previewTextureWidth; x++) {
                    int sourceX = x * sourceImage.getWidth() / previewTextureWidth;

                    int argb = sourceImage.getRGB(sourceX, sourceY);
                    previewImage.setPixel(x, y, argb);
                }
            }

            DynamicTexture previewTexture = new DynamicTexture(
                    () -> "My Photo Paintings preview",
                    previewImage
            );

            // One path per image id, so the path follows the image rather than this screen
            // instance.
            this.previewTextureId = Identifier.fromNamespaceAndPath(
                    "my_photo_paintings",
                    "preview/" + imageId
            );

            Minecraft.getInstance().getTextureManager().register(
                    previewTextureId,
                    previewTexture
            );

            // Sends the filled pixels to the registered texture so it can be drawn.
            previewTexture.upload();

        } catch (Exception e) {
            // Any failure leaves no preview id, so the screen still works without a preview.
            previewTextureId = null;
            System.err.println("My Photo Paintings: Failed to create preview.");
            e.printStackTrace();
        }
    }

    @Override
    protected void init() {
        // Rows stack upward from the bottom in the left half, centred at a quarter of the width;
        // extractRenderState repeats these offsets to place the size labels and must stay in step.
        int leftCenterX = width / 4;

        int confirmY = height - 25;
        int heightY = confirmY - 45;
        int widthY = heightY - 30;
        int modeY = widthY - 35;

        this.addRenderableWidget(
                Button.builder(
                        Component.translatable("screen.my_photo_paintings.display_fit"),
                        button -> {
                            // The label shows the current mode: the fit key when off, the crop key
                            // when on.
                            cropMode = !cropMode;

                            button.setMessage(
                                    Component.translatable(
                                            cropMode
                                                    ? "screen.my_photo_paintings.display_crop"
                                                    : "screen.my_photo_paintings.display_fit"
                                    )
                            );
                        }
                )
                        .bounds(leftCenterX - 80, modeY, 160, 20)
                        .build()
        );

        this.addRenderableWidget(
                Button.builder(Component.literal("<"), button -> {
                            if (selectedWidth > 1) {
                                selectedWidth--;
                            }
                        })
                        .bounds(leftCenterX - 70, widthY, 20, 20)
                        .build()
        );

        this.addRenderableWidget(
                Button.builder(Component.literal(">"), button -> {
                            if (selectedWidth < 16) {
                                selectedWidth++;
                            }
                        })
                        .bounds(leftCenterX + 50, widthY, 20, 20)
                        .build()
        );

        this.addRenderableWidget(
                Button.builder(Component.literal("<"), button -> {
                            if (selectedHeight > 1) {
                                selectedHeight--;
                            }
                        })
                        .bounds(leftCenterX - 70, heightY, 20, 20)
                        .build()
        );

        this.addRenderableWidget(
                Button.builder(Component.literal(">"), button -> {
                            if (selectedHeight < 16) {
                                selectedHeight++;
                            }
                        })
                        .bounds(leftCenterX + 50, heightY, 20, 20)
                        .build()
        );

        this.confirmButton = Button.builder(
                        Component.translatable("screen.my_photo_paintings.confirm"),
                        button -> {
                            Minecraft minecraft = Minecraft.getInstance();

                            // Without a world or player there is nothing to place, so the click
                            // does nothing.
                            if (minecraft.level == null || minecraft.player == null) {
                                return;
                            }

                            // The origin is recomputed at click time from the current selection,
                            // not taken from the last frame's check.
                            BlockPos placementOrigin = PhotoPaintingWallChecker.findPlacementOrigin(
                                    minecraft.level,
                                    clickedPos,
                                    clickedFace,
                                    playerDirection,
                                    selectedWidth,
                                    selectedHeight
                            );

                            // With no origin, the player gets a no-space message and placement
                            // does not begin.
                            if (placementOrigin == null) {
                                minecraft.player.sendSystemMessage(
                                        Component.translatable("message.my_photo_paintings.no_wall_space")
                                );
                                return;
                            }
                            // Receives the chosen size, display mode and the original image
                            // dimensions, which the entity later uses for cropping.
                            PhotoPlacementCoordinator.begin(
                                    selectedPath,
                                    imageId,
                                    placementOrigin,
                                    clickedFace,
                                    playerDirection,
                                    selectedWidth,
                                    selectedHeight,
                                    cropMode,
                                    imageWidth,
                                    imageHeight
                            );
                        }
                )
                .bounds(leftCenterX - 100, confirmY, 95, 20)
                .build();

        this.addRenderableWidget(confirmButton);

        this.addRenderableWidget(
                Button.builder(
                        Component.translatable("screen.my_photo_paintings.cancel"),
                        button -> Minecraft.getInstance().gui.setScreen(null)
                )
                        .bounds(leftCenterX + 5, confirmY, 95, 20)
                        .build()
        );
    }

    @Override
    public void extractRenderState(
            GuiGraphicsExtractor graphics,
            int mouseX,
            int mouseY,
            float delta
    ) {
        super.extractRenderState(graphics, mouseX, mouseY, delta);

        int leftCenterX = width / 4;
        int rightCenterX = width * 3 / 4;

        this.drawCenteredText(
                graphics,
                Component.translatable("screen.my_photo_paintings.title").getString(),
                width / 2,
                15
        );

        this.drawCenteredText(
                graphics,
                Component.translatable(
                        "screen.my_photo_paintings.file",
                        fileName
                ).getString(),
                leftCenterX,
                42
        );

        this.drawCenteredText(
                graphics,
                Component.translatable(
                        "screen.my_photo_paintings.image_size",
                        imageWidth,
                        imageHeight
                ).getString(),
                leftCenterX,
                57
        );

        this.drawCenteredText(
                graphics,
                Component.translatable(
                        "screen.my_photo_paintings.recommended",
                        recommendedWidth,
                        recommendedHeight
                ).getString(),
                leftCenterX,
                72
        );

        // Space is checked again every frame so it follows size changes; minecraft and its level
        // may be null, which counts as no space.
        boolean wallSpaceAvailable =
                minecraft != null
                        && minecraft.level != null
                        && PhotoPaintingWallChecker.hasSpace(
                        minecraft.level,
                        clickedPos,
                        clickedFace,
                        playerDirection,
                        selectedWidth,
                        selectedHeight
                );

        if (confirmButton != null) {
            confirmButton.active = wallSpaceAvailable;
        }

        String spaceMessageKey;

        // The clicked face picks floor, ceiling or wall wording: UP is floor, DOWN is ceiling, and
        // every other face is wall.
        if (clickedFace == Direction.UP) {
            spaceMessageKey = wallSpaceAvailable
                    ? "screen.my_photo_paintings.floor_space_ok"
                    : "screen.my_photo_paintings.floor_space_not_ok";
        } else if (clickedFace == Direction.DOWN) {
            spaceMessageKey = wallSpaceAvailable
                    ? "screen.my_photo_paintings.ceiling_space_ok"
                    : "screen.my_photo_paintings.ceiling_space_not_ok";
        } else {
            spaceMessageKey = wallSpaceAvailable
                    ? "screen.my_photo_paintings.wall_space_ok"
                    : "screen.my_photo_paintings.wall_space_not_ok";
        }

        this.drawCenteredText(
                graphics,
                Component.translatable(spaceMessageKey).getString(),
                leftCenterX,
                90,
                wallSpaceAvailable ? 0xFF55FF55 : 0xFFFF5555
        );

        // These must match init so the width and height labels sit between their arrow buttons;
        // the +6 lowers text into the 20-pixel button rows.
        int confirmY = height - 25;
        int heightY = confirmY - 45;
        int widthY = heightY - 30;

        // Sizes above 4 blocks are shown in yellow, smaller ones in green.
        int widthColor = selectedWidth > 4 ? 0xFFFFFF55 : 0xFF55FF55;
        int heightColor = selectedHeight > 4 ? 0xFFFFFF55 : 0xFF55FF55;

        this.drawCenteredText(
                graphics,
                Component.translatable(
                        "screen.my_photo_paintings.width",
                        selectedWidth
                ).getString(),
                leftCenterX,
                widthY + 6,
                widthColor
        );

        this.drawCenteredText(
                graphics,
                Component.translatable(
                        "screen.my_photo_paintings.height",
                        selectedHeight
                ).getString(),
                leftCenterX,
                heightY + 6,
                heightColor
        );

        if (previewTextureId != null) {
            int previewTop = 45;
            int previewBottom = height - 20;

            int availableHeight = previewBottom - previewTop;

            // The preview area is limited to 40..180 pixels wide and at most 180 high.
            int availableWidth = Math.max(40, width / 2 - 30);
            availableWidth = Math.min(availableWidth, 180);
            availableHeight = Math.min(availableHeight, 180);

            // Dividing by at least 4 blocks keeps small paintings from filling the whole area.
            // Example: a 180x180 area and a 2x1 painting give 45 pixels per block and a 90x45
            // frame.
            int previewWidthBlocks = Math.max(4, selectedWidth);
            int previewHeightBlocks = Math.max(4, selectedHeight);

            int pixelsPerBlock = Math.max(
                    1,
                    Math.min(
                            availableWidth / previewWidthBlocks,
                            availableHeight / previewHeightBlocks
                    )
            );

            int frameWidth = selectedWidth * pixelsPerBlock;
            int frameHeight = selectedHeight * pixelsPerBlock;

            int frameX = rightCenterX - frameWidth / 2;
            // The frame is centred horizontally in the right half and vertically in the available
            // height below previewTop.
            int frameY = previewTop + (availableHeight - frameHeight) / 2;

            double paintingRatio = (double) selectedWidth / selectedHeight;

            // A dark border 3 pixels wide is drawn behind the frame.
            graphics.fill(
                    frameX - 3,
                    frameY - 3,
                    frameX + frameWidth + 3,
                    frameY + frameHeight + 3,
                    0xFF404040
            );

            // Fit mode stretches the whole texture into the frame, as the world quad does.
            if (!cropMode) {
                graphics.blit(
                        RenderPipelines.GUI_TEXTURED,
                        previewTextureId,
                        frameX,
                        frameY,
                        0.0F,
                        0.0F,
                        frameWidth,
                        frameHeight,
                        previewTextureWidth,
                        previewTextureHeight,
                        previewTextureWidth,
                        previewTextureHeight
                );
                return;
            }

            // Crop mode cuts a centred region with the painting's aspect from the texture,
            // matching the world renderer's crop. Example: a 256x128 texture on a 1x1 painting
            // takes width 128 from x 64.
            double imageRatio =
                    (double) previewTextureWidth / previewTextureHeight;

            int sourceX = 0;
            int sourceY = 0;
            int sourceWidth = previewTextureWidth;
            int sourceHeight = previewTextureHeight;

            if (imageRatio > paintingRatio) {
                sourceWidth = (int) Math.round(
                        previewTextureHeight * paintingRatio
                );

                sourceX = (previewTextureWidth - sourceWidth) / 2;
            } else if (imageRatio < paintingRatio) {
                sourceHeight = (int) Math.round(
                        previewTextureWidth / paintingRatio
                );

                sourceY = (previewTextureHeight - sourceHeight) / 2;
            }

            graphics.blit(
                    RenderPipelines.GUI_TEXTURED,
                    previewTextureId,
                    frameX,
                    frameY,
                    sourceX,
                    sourceY,
                    frameWidth,
                    frameHeight,
                    sourceWidth,
                    sourceHeight,
                    previewTextureWidth,
                    previewTextureHeight
            );
        }
    }

    /**
     * Centres text on centerX in white with a shadow.
     */
    private void drawCenteredText(
            GuiGraphicsExtractor graphics,
            String text,
            int centerX,
            int y
    ) {
        int x = centerX - font.width(text) / 2;

        graphics.text(
                font,
                text,
                x,
                y,
                0xFFFFFFFF,
                true
        );
    }

    /**
     * Same centring as above, with a caller-chosen colour.
     */
    private void drawCenteredText(
            GuiGraphicsExtractor graphics,
            String text,
            int centerX,
            int y,
            int color
    ) {
        int x = centerX - font.width(text) / 2;

        graphics.text(
                font,
                text,
                x,
                y,
                color,
                true
        );
    }

    /**
     * Releases the preview texture registered in loadPreviewTexture and clears the id so no later
     * frame draws it.
     */
    @Override
    public void removed() {
        if (previewTextureId != null) {
            Minecraft.getInstance().getTextureManager().release(previewTextureId);
            previewTextureId = null;
        }

        super.removed();
    }
}
