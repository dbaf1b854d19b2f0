import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas for the splash images, the main menu, the fighter and opponent selection and the
 * end-of-fight result. Key handling and painting check the same state in the same order: loading,
 * splashStage, confirmMode, Midlet.stage, then the menu.
 */
public final class IntroScreen extends BaseCanvas {

    public Midlet midlet;
    
    public int menuStartIndex = 0;

    private Image introImage;
    private Image[] splashImages;
    private Image vsImage;
    private Image lockImage;
    private Image arrowImage;
    private Image pedestalImage;
    
    /**
     * The splash array has slots 0..3, read as splashImages[splashStage - 1], so a shown
     * splashStage runs from 1 to 4.
     */
    private int splashCount = 4;
    public byte splashStage;

    public Timer animationTimer;
    public boolean animating;
    public TimerTask animationTask;
    private boolean initialized;
    private Menu menu;
    private int animFrame;
    private boolean confirmMode;  // flag for confirmation mode

    public IntroScreen(Midlet midlet) {
        this.midlet = midlet;
    }

    /**
     * Must run before loadMenu, which fills slots 1..3 of the array created here. Only splash1 is
     * loaded here.
     */
    public final void loadSplash() {
        try {
            // Create array of splash images with size splashCount
            splashImages = new Image[splashCount];
            splashImages[0] = Image.createImage("/images/splash1.png");
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }

    public final void loadMenu() {
        try {
            introImage = Image.createImage("/images/intro.png");
            vsImage = Image.createImage("/images/vs.png");
            lockImage = Image.createImage("/images/lock.png");
            arrowImage = Image.createImage("/images/arrow.png");
            pedestalImage = Image.createImage("/images/piedestal.png");
            // Load the remaining splash images (starting from splash2.png)
            for (int i = 2; i < splashCount + 1; i++) {
                splashImages[i - 1] = Image.createImage("/images/splash" + i + ".png");
            }
        } catch (Exception e) {
            // Intentionally empty
        }

        // The initializer reads the outer midlet, so the constructor must have set it before this
        // runs.
        menu = new Menu() {
            {
                load(IntroScreen.this.midlet, "/mainmenu.txt", "/mainmenu.str");
            }

            // Choosing item 5 or 6 moves the menu to item 20 or 21, with a three-page slider
            // starting on its first page.
            public final void update() {
                // Check if selectedIndex is 5
                if (selectedIndex == 5) {
                    this.sliderValue = 0;
                    this.sliderMax = 3;
                    this.selectedIndex = 20;
                } else {
                    // Check if selectedIndex is 6
                    if (selectedIndex == 6) {
                        this.sliderValue = 0;
                        this.sliderMax = 3;
                        this.selectedIndex = 21;
                    }
                }
            }

            // Items in group 5 or 6 show one text per slider page. A sliderValue outside 0..2
            // leaves s empty, so nothing is drawn.
            public final void paintExtra(Graphics g) {
                String s = "";
                IntroScreen.this.midlet.drawSelector(g, 0, 5, (Midlet.screenHeight - 5) - IntroScreen.this.midlet.softImage.getHeight());
                
                // Check if the group of the selected item equals 5
                if (itemGroups[selectedIndex] == 5) {
                    // If sliderValue equals 0, build the text from texts[35], the version and texts[36]
                    if (sliderValue == 0) {
                        s = Midlet.texts[35] + Midlet.version + Midlet.texts[36];
                    } else {
                        // If sliderValue equals 1, use texts[37]
                        if (sliderValue == 1) {
                            s = Midlet.texts[37];
                        } else {
                            // If sliderValue equals 2, use texts[38]
                            if (sliderValue == 2) {
                                s = Midlet.texts[38];
                            }
                        }
                    }
                    // The page indicator below is 1-based: sliderValue 1 with sliderMax 3 shows
                    // "2/3". It is drawn for every item, not only groups 5 and 6.
                    Midlet.font.drawWrapped(g, s, Midlet.screenWidth / 2, itemY, Midlet.screenWidth - 10, 1, false);
                } else {
                    // If the group of the selected item equals 6
                    if (itemGroups[selectedIndex] == 6) {
                        // If sliderValue equals 0, use texts[39]
                        if (sliderValue == 0) {
                            s = Midlet.texts[39];
                        } else {
                            // If sliderValue equals 1, use texts[40]
                            if (sliderValue == 1) {
                                s = Midlet.texts[40];
                            } else {
                                // else if sliderValue equals 2, use texts[41]
                                if (sliderValue == 2) {
                                    s = Midlet.texts[41];
                                }
                            }
                        }
                        Midlet.font.drawWrapped(g, s, Midlet.screenWidth / 2, itemY, Midlet.screenWidth - 10, 1, false);
                    }
                }
                
                // Draw page indicator (sliderValue + 1) / sliderMax centered at the bottom
                Midlet.font.drawAligned(g, "^ _ " + (sliderValue + 1) + "/" + sliderMax, Midlet.screenWidth / 2, 
                    Midlet.screenHeight - 5 - Midlet.font.lineHeight, 1, false);
            }

            // Item 15 shows only while a battle runs. Items 13 and 3 show only when no battle
            // runs.
            public final boolean isHiddenExtra(int index) {
                if (index == 15 && !Midlet.battleRunning)
                    return true;
                    
                if (index == 13 && Midlet.battleRunning)
                    return true;
                    
                if (index == 3 && Midlet.battleRunning)
                    return true;
                    
                return false;
            }
        };

        // menuStartIndex defaults to 0. At index 0 paint draws no menu and keyPressed forwards no
        // keys to it.
        menu.select(menuStartIndex);
    }

    /**
     * Drops only the image references; the array stays. Call this only once splashStage is back to
     * 0, because paint draws from these slots while it is nonzero.
     */
    public final void releaseSplash() {
        try {
            // Loop through all splash images and set to null
            for (int i = 0; i < splashCount; i++) {
                splashImages[i] = null;
            }
            // Request garbage collection
            System.gc();
        } catch (Exception e) {
            // Intentionally empty catch block
        }
    }

    /**
     * Keys are ignored while loading or while a splash is up. The result screen (confirmMode)
     * takes priority over the selection stages, and those take priority over the menu.
     */
    public final void keyPressed(int keyCode) {
        // Only handle keys when not loading and no splash is shown
        if (!Midlet.loading && splashStage == 0) {
            int mappedKey = KeyMapper.mapKey(keyCode, this);
            
            // If confirmMode is true
            if (confirmMode) {
                // Key 5, FIRE and the left soft key all confirm.
                if (keyCode == Midlet.key5 || mappedKey == KeyMapper.FIRE || mappedKey == KeyMapper.SOFT_LEFT) {
                    if (!Midlet.playerWon) {
                        // Confirmed action: back to battle
                        confirmMode = false;
                        midlet.showBattle();
                    } else {
                        if (Midlet.fightActive) {
                            // Confirmed action: next fight / win / proceed
                            confirmMode = false;
                            // difficulty counts fights won in the run, from 0 up to 6. With seven
                            // fighters, the win at 6 ends the run. The run's score is recorded,
                            // the player's fighter is unlocked and the run markers are set to -1
                            // before saving.
                            if (Midlet.difficulty >= 6) {
                                midlet.setScores(Midlet.fightScore, Midlet.fightScore + Midlet.totalScore);
                                Midlet.unlocked[Midlet.playerNpc] = true;
                                Midlet.difficulty = -1;
                                Midlet.selectedNpc = -1;
                                Midlet.saveSettings();
                                handleMenuInput(1);
                            } else {
                                // This is a mid-run win. The score and the defeated flag are saved
                                // before the next opponent is picked and loaded.
                                Midlet.totalScore += Midlet.fightScore;
                                Midlet.defeated[Midlet.enemyNpc] = true;
                                Midlet.difficulty++;
                                Midlet.saveSettings();
                                Midlet.enemyNpc = midlet.pickOpponent(Midlet.playerNpc);
                                Midlet.loadNpcImage(Midlet.enemyNpc);
                                midlet.showBattle();
                            }
                        } else {
                            // Confirmed action: back to menu
                            confirmMode = false;
                            // Single fight: this fight's score is passed as both values.
                            midlet.setScores(Midlet.fightScore, Midlet.fightScore);
                            handleMenuInput(1);
                        }
                    }
                } else {
                    // The right soft key only cancels after a loss. After a win, only confirming
                    // leaves this screen.
                    if (mappedKey == KeyMapper.SOFT_RIGHT) {
                        // Cancel confirmation: back to menu
                        if (!Midlet.playerWon) {
                            confirmMode = false;
                            handleMenuInput(1);
                        }
                    }
                }
            } else {
                // Check if a selection stage is active
                if (Midlet.stage > 0) {
                    // currentLevel cycles through the seven fighters 0..6 and wraps both ways:
                    // RIGHT on 6 gives 0, LEFT on 0 gives 6.
                    if (mappedKey == KeyMapper.RIGHT) {
                        // Increment currentLevel and if greater than 6 set to 0
                        Midlet.currentLevel++;
                        if (Midlet.currentLevel > 6) {
                            Midlet.currentLevel = 0;
                        }
                        Midlet.loadEnemyImage();
                    } else {
                        if (mappedKey == KeyMapper.LEFT) {
                            // Decrement currentLevel and if less than 0 set to 6
                            Midlet.currentLevel--;
                            if (Midlet.currentLevel < 0) {
                                Midlet.currentLevel = 6;
                            }
                            Midlet.loadEnemyImage();
                        } else {
                            if (keyCode == Midlet.key5 || mappedKey == KeyMapper.FIRE || mappedKey == KeyMapper.SOFT_LEFT) {
                                // If canAccessLevel() and NOT isAvailableStage()
                                if (Midlet.canAccessLevel() && !Midlet.isAvailableStage()) {
                                    // Stage 1 keeps the chosen fighter as the player and moves to
                                    // stage 3, the opponent choice, starting from fighter 0.
                                    if (Midlet.stage == 1) {
                                        // Save currentLevel to playerNpc, reset currentLevel, go to stage 3 and call loadEnemyImage()
                                        Midlet.playerNpc = Midlet.currentLevel;
                                        Midlet.currentLevel = 0;
                                        Midlet.stage = 3;
                                        Midlet.loadEnemyImage();
                                    } else {
                                        // If stage == 2, set up a new run
                                        if (Midlet.stage == 2) {
                                            // Stage 2 starts a run: it clears the defeated flags
                                            // of all seven fighters and sets the score and
                                            // difficulty to zero. The run is saved before the
                                            // battle opens.
                                            Midlet.selectedNpc = Midlet.currentLevel;
                                            Midlet.difficulty = 0;
                                            Midlet.totalScore = 0;
                                            for (int i = 0; i < 7; i++) {
                                                Midlet.defeated[i] = false;
                                            }
                                            Midlet.playerNpc = Midlet.currentLevel;
                                            Midlet.enemyNpc = midlet.pickOpponent(Midlet.currentLevel);
                                            Midlet.loadNpcImage(Midlet.enemyNpc);
                                            Midlet.fightActive = true;
                                            Midlet.saveSettings();
                                            Midlet.stage = 0;
                                            midlet.showBattle();
                                        } else {
                                            // Stage 3 starts a single fight against currentLevel.
                                            // fightActive false keeps a win from advancing a run.
                                            Midlet.stage = 0;
                                            Midlet.fightActive = false;
                                            Midlet.enemyNpc = Midlet.currentLevel;
                                            midlet.showBattle();
                                        }
                                    }
                                }
                            } else {
                                // The right soft key leaves selection without changing
                                // currentLevel.
                                if (mappedKey == KeyMapper.SOFT_RIGHT) {
                                    Midlet.stage = 0;
                                }
                            }
                        }
                    }
                } else {
                    if (menu.selectedIndex > 0) {
                        menu.handleKey(mappedKey);
                    }
                }
            }
            
            // Repaints after every key that reaches here, including keys that changed nothing.
            refresh();
        }
    }

    public final void refresh() {
        repaint();
    }

    public final void paint(Graphics g) {
        // If not initialized, call setFullScreen(true)
        if (!initialized) {
            // Full screen changes the canvas size, so width and height are read after this call.
            setFullScreen(true);
            if (!initialized) {
                Midlet.screenWidth = getWidth();
                Midlet.screenHeight = getHeight();
            }
            Midlet.setScreenSize(getWidth(), getHeight());
            initialized = true;
        }
        // If loading
        if (Midlet.loading) {
            Midlet.drawLoading(g);
        } else {
            // If splashStage == 2, fill with white (255, 255, 255) and draw image at centered position
            if (splashStage == 2) {
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, Midlet.screenWidth, Midlet.screenHeight);
                g.drawImage(splashImages[splashStage - 1], (Midlet.screenWidth - splashImages[splashStage - 1].getWidth()) / 2, (Midlet.screenHeight - splashImages[splashStage - 1].getHeight()) / 2, 0);
            } else {
                // Check if splashStage > 0
                if (splashStage > 0) {
                    // Set color to black (0, 0, 0)
                    g.setColor(0);
                    g.fillRect(0, 0, Midlet.screenWidth, Midlet.screenHeight);
                    g.drawImage(splashImages[splashStage - 1], (Midlet.screenWidth - splashImages[splashStage - 1].getWidth()) / 2, (Midlet.screenHeight - splashImages[splashStage - 1].getHeight()) / 2, 0);
                } else {
                    // Set color to black (0, 0, 0)
                    g.setColor(0);
                    // Fill a rectangle covering the whole screen
                    g.fillRect(0, 0, Midlet.screenWidth, Midlet.screenHeight);
                    // If the intro image is not null
                    if (introImage != null) {
                        // Draw the intro image centered horizontally at y = 0
                        g.drawImage(introImage, (Midlet.screenWidth - introImage.getWidth()) / 2, 0, 0);
                    }
                    // If confirmMode is true
                    if (confirmMode) {
                        // confirmMode shows the fight result screen.
                        drawMainMenu(g);
                    } else {
                        // Check if stage equals 1 or 2
                        if (Midlet.stage == 1 || Midlet.stage == 2) {
                            drawSelection(g, Midlet.texts[29]);
                        } else {
                            if (Midlet.stage == 3) {
                                drawSelection(g, Midlet.texts[30]);
                            } else {
                                // else, if a menu item is selected
                                if (menu.selectedIndex > 0) {
                                    // Menu is open - call menu.paint(graphics)
                                    menu.paint(g);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Result screen. The title is texts[46] for the win that ends a run, texts[19] for any other
     * win and texts[42] for a loss. Lines stack from y = 68.
     */
    private void drawMainMenu(Graphics g) {
        int y;
        
        String title;
        String scoreText;
        if (Midlet.playerWon) {
            // If fightActive is true AND difficulty >= 6
            if (Midlet.fightActive && Midlet.difficulty >= 6) {
                title = Midlet.texts[46];
            } else {
                title = Midlet.texts[19];
            }
            
            // Score text: texts[51] + fightScore
            scoreText = Midlet.texts[51] + Midlet.fightScore;
        } else {
            title = Midlet.texts[42];
            // No score
            scoreText = " ";
        }

        // Draw centered: title at (screenWidth/2, y = 68)
        Midlet.font.drawAligned(g, title, Midlet.screenWidth / 2, 68, 1, false);
        // Advance y by lineHeight + 5
        y = 68 + Midlet.font.lineHeight + 5;
        // Draw centered: score text at (screenWidth/2, y)
        Midlet.font.drawAligned(g, scoreText, Midlet.screenWidth / 2, y, 1, false);

        // Third line: with lineHeight 10 and lineGap 2, y = 68 + 20 + 5 + 2 = 95.
        y = 68 + Midlet.font.lineHeight * 2 + 5
            + Midlet.font.lineGap;
        // The run total includes this fight's score; it matches the total setScores receives when
        // the run ends.
        if (Midlet.fightActive && Midlet.playerWon) {
            Midlet.font.drawAligned(g, Midlet.texts[52] + (Midlet.fightScore + Midlet.totalScore), 
                Midlet.screenWidth / 2, y, 1, false);
        }

        // Pedestal is drawn at y = 175, moved down by one line when playerWon
        int pedestalY = 175;
        // Pedestal x and y depend on the pedestal image, and its y drops by one line when the
        // player won.
        if (Midlet.playerWon) {
            pedestalY = 175 + Midlet.font.lineHeight;
        } 

        int pedestalX = (Midlet.screenWidth - pedestalImage.getWidth()) / 2;
        g.drawImage(pedestalImage, pedestalX, pedestalY, 0);

        // Draw the player sprite on the pedestal
        drawSprite(g, Midlet.playerNpc, pedestalX, pedestalY);

        // Draw left soft selector
        midlet.drawSelector(g, 0, 5, (Midlet.screenHeight - 5 - midlet.softImage.getHeight()));

        if (!Midlet.playerWon) {
            // A loss adds texts[43] and the right soft key, which keyPressed accepts only after a
            // loss.
            Midlet.font.drawAligned(g, Midlet.texts[43], Midlet.screenWidth / 2, 68 + Midlet.font.lineHeight * 2, 1, false);
            // Draw right soft selector
            midlet.drawSelector(g, 1, Midlet.screenWidth - 5 - midlet.softImage.getWidth(), Midlet.screenHeight - 5 - midlet.softImage.getHeight());
        }
    }

    /**
     * Selection screen: texts[29] for choosing the player's fighter (stages 1 and 2), texts[30]
     * for choosing the opponent (stage 3).
     */
    private void drawSelection(Graphics g, String title) {
        // Title: draw centered at (screenWidth/2, y = 68), then advance y by lineHeight
        int y = 68;
        Midlet.font.drawAligned(g, title, Midlet.screenWidth / 2, y, 1, false);
        y += Midlet.font.lineHeight;

        // Highlight bar at y
        Menu.paintHighlight(g, y);

        // Centered text for currentLevel, vertically centered in the bar
        Midlet.font.drawAligned(g, Midlet.texts[Midlet.currentLevel + 1], Midlet.screenWidth / 2, 
            y + Midlet.buttonHeight - Midlet.font.lineHeight / 2, 1, false);

        // Arrows at left (5 - fireFrame) and right (w - 5 - arrow width + fireFrame)
        y += (Midlet.buttonHeight - arrowImage.getHeight() / 2);
        // Left arrow
        g.drawImage(arrowImage, 5 - Midlet.fireFrame, y, 0);
        // Right arrow mirrored
        g.drawRegion(arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 2, 
            Midlet.screenWidth - 5 - arrowImage.getWidth() + Midlet.fireFrame, y, 0);

        int rightPedestalX;
        int pedestalY = 175;
        int pedestalX = 22;
        // Stage 2 has no right pedestal. rightPedestalX 0 is never drawn with, since only stage 3
        // draws on the right.
        if (Midlet.stage == 2) {
            rightPedestalX = 0;
        } else {
            // Draw second pedestal at right side
            rightPedestalX = Midlet.screenWidth - 22;
            rightPedestalX -= pedestalImage.getWidth();
            g.drawImage(pedestalImage, rightPedestalX, pedestalY, 0);
        }

        g.drawImage(pedestalImage, pedestalX, pedestalY, 0);
        if (Midlet.canAccessLevel()) {
            if (Midlet.stage == 3) {
                // Draw the player sprite on the left pedestal
                drawSprite(g, Midlet.playerNpc, pedestalX, pedestalY);
                // Draw mirrored enemy sprite on right pedestal
                drawMirroredSprite(g, Midlet.currentLevel, rightPedestalX, pedestalY);

                if (!Midlet.isAvailableStage()) {
                    // Draw VS image
                    g.drawImage(vsImage, (Midlet.screenWidth - vsImage.getWidth()) / 2, (Midlet.screenHeight - vsImage.getHeight()) * 3/5, 0);
                }
            } else {
                drawSprite(g, Midlet.currentLevel, pedestalX, pedestalY);
            }
        } else {
            // Locked fighter: npcImage is centered on the left pedestal, with its bottom 2 px
            // below the pedestal's middle. With pedestal height 20 and image height 30, y = 175 +
            // 10 - 30 + 2 = 157.
            pedestalX += (pedestalImage.getWidth() - Midlet.npcImage.getWidth()) / 2;
            pedestalY -= -pedestalImage.getHeight()/2 + Midlet.npcImage.getHeight() - 2;
            // Draw npc image and lock image for locked stage
            g.drawImage(Midlet.npcImage, pedestalX, pedestalY, 0);
            g.drawImage(lockImage, pedestalX + (Midlet.npcImage.getWidth() - lockImage.getWidth()) / 2, pedestalY + (Midlet.npcImage.getHeight() - lockImage.getHeight()) / 2, 0);
        }

        // Draw right soft selector
        midlet.drawSelector(g, 1, Midlet.screenWidth - 5 - midlet.softImage.getWidth(), Midlet.screenHeight - 5 - midlet.softImage.getHeight());
        if (Midlet.isAvailableStage()) {
            // Text fills the area right of the left pedestal, from x = 91, and wraps 5 px from the
            // right edge.
            Midlet.font.drawWrapped(g, Midlet.texts[76], 91, 105, Midlet.screenWidth - 5 - 85, 0, false);
        } else {
            // Locked fighters' descriptions are texts[44]..texts[50] for currentLevel 0..6.
            if (Midlet.canAccessLevel()) {
                // Draw left soft selector
                midlet.drawSelector(g, 0, 5, (Midlet.screenHeight - 5 - midlet.softImage.getHeight()));
            } else {
                // Draw the locked description for currentLevel
                Midlet.font.drawWrapped(g, Midlet.texts[Midlet.currentLevel + 44], 91, 105, Midlet.screenWidth - 5 - 85, 0, false);
            }
        }
    }

    /**
     * -1 opens the result screen. Any other value selects that menu item; 1 is the item used to
     * return to the menu.
     */
    public final void handleMenuInput(int input) {
        // If input == -1
        if (input == -1) {
            // Set confirmation mode
            confirmMode = true;
        } else {
            // Normal menu navigation
            menu.select(input);
        }
    }

    /**
     * Ticks every 150 ms on the Timer thread. While animating is false the timer keeps running but
     * skips its work.
     */
    public final void startAnimation() {
        animationTask = new TimerTask() {
            public final void run() {
                // If animating flag is false, return
                if (!animating) {
                    return;
                }

                // Increment fireFrame
                Midlet.fireFrame++;
                // If fireFrame > 2, reset to 0
                if (Midlet.fireFrame > 2) {
                    // fireFrame cycles 0..2. animFrame cycles 0..7, so animFrame / 2 gives sprite
                    // frames 0..3, each held for two ticks (300 ms).
                    Midlet.fireFrame = 0;
                }

                // Increment animFrame, if > 7 reset to 0
                animFrame++;
                if (animFrame > 7) {
                    animFrame = 0;
                }

                // If loadState < 4, increment
                if (Midlet.loadState < 4) {
                    // loadState stops counting at 4.
                    Midlet.loadState++;
                }

                repaint();
            }
        };

        animationTimer = new Timer();

        // Schedule timer with task, delay 150, period 150
        animationTimer.schedule(animationTask, 150L, 150L);
    }

    public final void enableAnimation() {
        animating = true;
    }

    public final void disableAnimation() {
        animating = false;
    }
    
    /**
     * Frame 0 sets the anchor. Its width is centered on the pedestal and its bottom sits 2 px
     * below the pedestal's middle. Per-frame offsets move the other frames from that anchor.
     */
    private void drawSprite(Graphics g, int npcId, int positionX, int positionY) {
        // Calculate sprite position
        int spriteX = positionX + (pedestalImage.getWidth() / 2 - Audio.frameWidths[npcId][0] / 2);
        // Example: pedestal 40x20 at (22, 175), frame 0 24x30. spriteX = 22 + 20 - 12 = 30 and
        // spriteY = 175 - (30 - 2 - 10) = 157.
        int spriteY = positionY - (Audio.frameHeights[npcId][0] - 2 - pedestalImage.getHeight() / 2);
        
        // Get animation frame
        int frameIndex = animFrame / 2;
        // The player's fighter holds frame 0 during opponent selection.
        if (Midlet.stage == 3) {
            frameIndex = 0;
        }

        g.drawRegion(Midlet.npcImage, 
            Audio.srcX[npcId][frameIndex], Audio.srcY[npcId][frameIndex], 
            Audio.frameWidths[npcId][frameIndex], Audio.frameHeights[npcId][frameIndex], 
            0, spriteX + Audio.offsetX[npcId][frameIndex], 
            spriteY + Audio.offsetY[npcId][frameIndex], 0);
    }

    /**
     * Draws from enemyImage, mirrored, and keeps animating in stage 3.
     */
    private void drawMirroredSprite(Graphics g, int npcId, int x, int y) {
        // Calculate sprite position with mirroring adjustment
        int spriteX = x + (pedestalImage.getWidth() / 2 - Audio.frameWidths[npcId][0] / 2);
        int spriteY = y - (Audio.frameHeights[npcId][0] - 2 - pedestalImage.getHeight() / 2);
        
        // Get animation frame for mirrored sprite
        int frameIndex = animFrame / 2;

        g.drawRegion(Midlet.enemyImage,
            Audio.srcX[npcId][frameIndex], Audio.srcY[npcId][frameIndex], 
            Audio.frameWidths[npcId][frameIndex], Audio.frameHeights[npcId][frameIndex], 
            2, spriteX + Audio.frameWidths[npcId][0] - Audio.frameWidths[npcId][frameIndex] - Audio.offsetX[npcId][frameIndex], 
            spriteY + Audio.offsetY[npcId][frameIndex], 0);
    }
}
