/*
 * Runs the start-up sequence that comes before the game: render is called once per frame and moves
 * through a logo phase, a sound prompt answered through handleKey, and a logo animation built from
 * frameTable. It then frees the images and hands control over. The phase is held in showIntro,
 * promptVisible and showGame, tested in that order. Timing reuses GameScreen.stepIndex, which each
 * phase resets to 0 when it ends, and loadImages must run before render.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class IntroScreen {
    public static boolean paused;
    public static boolean showGame;
    public static boolean showIntro;
    public static boolean promptVisible;
    static int[][] frameTable;
    static int[] columnX;
    static int iconY;
    static int threshold;
    static long startTime;
    static int frameCounter;
    static int[] slotIdsA;
    static int[] slotIdsB;
    static int[] slotTypes;
    static Image logo51Image;
    static Image logo52Image;
    static Image gameLogo;
    static Image soundAskImage;
    static Image lastImage;
    static Image backgroundImage;
    static Image[] logoImages;

    /**
     * Every image loads inside one try block, so the first file that fails stops the rest: if
     * logo3.png is missing, logoImages[3..5], both logo5x images and lastImage stay null, and only
     * a console line reports it.
     */
    public static void loadImages() {
        try {
            gameLogo = Image.createImage("/logo/gameLogo.png");
            soundAskImage = Image.createImage("/logo/soundAsk.png");
            backgroundImage = Image.createImage("/logo/bg.png");
            logoImages = new Image[6];
            for (int index = 0; index < 6; ++index) {
                logoImages[index] = Image.createImage("/logo/logo" + index + ".png");
            }
            logo51Image = Image.createImage("/logo/logo51.png");
            logo52Image = Image.createImage("/logo/logo52.png");
            lastImage = Image.createImage("/logo/last.png");
        } catch (Exception error) {
            System.out.println("there is a error when init");
        }
    }

    /**
     * Does nothing unless the sound prompt is showing and stepIndex has passed 20. Both branches
     * start track 6 for one play and move on to the logo animation, but code -7 first sets the
     * volume to 0, and that level stays for later tracks.
     */
    public static void handleKey(int keyCode) {
        if (GameScreen.stepIndex > 20 && promptVisible) {
            switch (keyCode) {
                case -7:
                    MusicPlayer.setVolume(0);
                    MusicPlayer.play(6, 1);
                    promptVisible = false;
                    showGame = true;
                    GameScreen.stepIndex = 0;
                    break;
                case -6:
                case -5:
                case 53:
                    MusicPlayer.play(6, 1);
                    promptVisible = false;
                    showGame = true;
                    GameScreen.stepIndex = 0;
            }
        }
    }

    /**
     * stepIndex goes up before any phase is tested. The logo phase ends once stepIndex passes 20,
     * and the prompt phase adds a second increment each frame, so the step-20 gate in handleKey
     * opens on the 11th prompt frame.
     */
    public static void render(Graphics graphics) {
        GameScreen.stepIndex++;
        graphics.setClip(0, 0, Screen.SCREEN_WIDTH, Screen.SCREEN_HEIGHT);
        if (showIntro) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, Screen.SCREEN_WIDTH, Screen.SCREEN_HEIGHT);
            graphics.drawImage(gameLogo, 120, 160, 3);
            if (GameScreen.stepIndex > 20) {
                GameScreen.stepIndex = 0;
                showIntro = false;
                promptVisible = true;
            }
        } else if (promptVisible) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, Screen.SCREEN_WIDTH, Screen.SCREEN_HEIGHT);
            graphics.drawImage(gameLogo, 120, 160, 3);
            graphics.drawImage(soundAskImage, 0, 320, 36);
            GameScreen.stepIndex++;
        } else if (showGame) {
            // frameCounter is never reset, so only the first 14 frames of this phase hold
            // stepIndex at 0 and show row 0; from the 15th frame on, the rows advance one per
            // frame.
            ++frameCounter;
            if (frameCounter < 15) {
                GameScreen.stepIndex = 0;
            }
            int frameIndex = GameScreen.stepIndex;
            // Clamps to the last row, so rows 0 to 10 play once and the final layout stays on
            // screen until stepIndex reaches 50.
            if (frameIndex >= (frameTable.length - 1)) {
                frameIndex = frameTable.length - 1;
            }
            graphics.setClip(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
            graphics.setColor(0);
            graphics.fillRect(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
            graphics.drawImage(backgroundImage, 32, 0, 0);
            for (int col = 0; col < 3; ++col) {
                if (frameTable[frameIndex][col * 2] != -1) {
                    int drawX = columnX[col];
                    if (frameTable[frameIndex][col * 2] == 3) {
                        drawX = columnX[0];
                    } else if (frameTable[frameIndex][col * 2] == 4) {
                        drawX = columnX[2];
                    }
                    // For image 5 the second value picks the art instead of an offset. Row 9 holds
                    // {5, 1}, which matches slotTypes[0], so logo51Image is drawn top-centred at x
                    // 32 + 140 - 1 = 171, y 73; {5, 2} draws logoImages[5] centred at y 100, and
                    // {5, 3} draws logo52Image at y 72.
                    if (frameTable[frameIndex][col * 2] == 5) {
                        int[] adjust = new int[]{0, -1, -1};
                        if (frameTable[frameIndex][col * 2 + 1] == slotTypes[0]) {
                            graphics.drawImage(logo51Image, 32 + drawX + adjust[col], 73, 17);
                        } else if (frameTable[frameIndex][col * 2 + 1] == slotTypes[1]) {
                            Image img = logoImages[frameTable[frameIndex][col * 2]];
                            graphics.drawImage(img, 32 + drawX, 100, 3);
                        } else if (frameTable[frameIndex][col * 2 + 1] == slotTypes[2]) {
                            graphics.drawImage(logo52Image, 32 + drawX + adjust[col], 72, 17);
                        }
                    } else {
                        // Anchor 3 centres the image, and the offsets -30, -10 and 0 in successive
                        // rows drop each logo into place: row 3 draws image 0 at 67, 100 and image
                        // 1 at 120, 70.
                        Image img = logoImages[frameTable[frameIndex][col * 2]];
                        graphics.drawImage(img, 32 + drawX, 100 + frameTable[frameIndex][col * 2 + 1], 3);
                    }
                }
            }
            if (GameScreen.stepIndex >= 50) {
                GameScreen.stepIndex = 0;
                showGame = false;
            }
        } else {
            // Releases the references to the intro images but keeps lastImage, which the channel
            // prompts still draw. It then starts track 0 with loop count -1, which the media API
            // treats as endless, and passes -20 to GameScreen.setScreen.
            gameLogo = null;
            soundAskImage = null;
            backgroundImage = null;
            logoImages = null;
            logo51Image = null;
            logo52Image = null;
            MusicPlayer.play(0, -1);
            GameScreen.setScreen((byte) -20);
        }
    }

    /**
     * Draws the left label near x 5 and the right label near x 235, both at y 315 in colour
     * 0xFFFFFF; a null label is skipped.
     */
    private static void drawSoftKeys(String leftLabel, String rightLabel) {
        if (leftLabel != null) {
            Painter.drawText((byte) 4, leftLabel, 5, 315, 36, 16777215, 50);
        }
        if (rightLabel != null) {
            Painter.drawText((byte) 4, rightLabel, 235, 315, 40, 16777215, 50);
        }
    }

    public static void drawExitPrompt(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, Screen.SCREEN_WIDTH, Screen.SCREEN_HEIGHT);
        graphics.setColor(16777215);
        graphics.drawString("是否退出游戏", 120, 160, 17);
        drawSoftKeys("", "");
    }

    /**
     * Draws lastImage from the top-left corner as the backdrop, then centres each line at x 120,
     * 35 pixels apart, starting at y 25.
     */
    public static void drawChannelPrompt(Graphics graphics) {
        graphics.setColor(0);
        graphics.drawImage(lastImage, 0, 0, 0);
        graphics.setColor(16777215);
        String[] lines = new String[]{"访问游戏频道", "并退出游戏吗?"};
        for (int index = 0; index < lines.length; ++index) {
            graphics.drawString(lines[index], 120, index * 35 + 25, 17);
        }
        drawSoftKeys("", "");
    }

    public static void drawMorePrompt(Graphics graphics) {
        graphics.setColor(0);
        graphics.drawImage(lastImage, 0, 0, 0);
        graphics.setColor(16777215);
        String[] lines = new String[]{"更多精彩游戏", "尽在游戏频道", ""};
        for (int index = 0; index < lines.length; ++index) {
            graphics.drawString(lines[index], 120, index * 35 + 25, 17);
        }
        drawSoftKeys("", "");
    }

    static {
        paused = false;
        showGame = true;
        showIntro = true;
        promptVisible = true;
        // Per frame, three columns of {logo image or -1, y offset}; image 5 picks its art by slotTypes.
        frameTable = new int[][]{{-1, 0, -1, 0, -1, 0}, {0, -30, -1, 0, -1, 0}, {0, -10, -1, 0, -1, 0},
                {0, 0, 1, -30, -1, 0}, {0, 0, 1, -10, -1, 0}, {0, 0, 1, 0, 2, -30}, {0, 0, 1, 0, 2, -10},
                {0, 0, 1, 0, 2, 0}, {0, 0, 1, 0, 5, 2}, {0, 0, 1, 0, 5, 1}, {0, 0, 1, 0, 5, 3}};
        columnX = new int[]{35, 88, 140};
        iconY = 72;
        threshold = 40;
        startTime = 0L;
        frameCounter = 0;
        slotIdsA = new int[0];
        slotIdsB = new int[0];
        slotTypes = new int[]{1, 2, 3};
        logo51Image = null;
        logo52Image = null;
        gameLogo = null;
        soundAskImage = null;
        lastImage = null;
        backgroundImage = null;
        logoImages = null;
    }
}
