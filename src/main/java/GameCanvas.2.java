import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable 
{
	public static Graphics screenGraphics = null;
	static int screenId;
	static boolean isConnected;
	static int stateCounter;
	static int blinkTick;
	/**
	 * animTime starts from this value in subState 8 of mode 4.
	 */
	static final int hudOffset = GameCanvas.edgeInset + 40;
	/**
	 * animDelay below this value keeps the pending digit and click effect on the cursor cell in
	 * subState 30.
	 */
	static final int moveLimit = GameCanvas.edgeInset + 3;
	static final int unitSize = 1 * Sprite.fadeSteps;
	static final int[] colorTable;
	static int currentLevel;
	static int pendingKey;
	private static String currentResource;
	private static short checksum;
	private static short chunkCount;
	static final int[] columnX;
	static Sprite buttonSprite;
	static AnimationPlayer backButton;
	static final int[][] levelCounts;
	static int[] levelIndex;
	public static boolean animDone;
	public static boolean animFinished;
	static boolean compactLayout;
	static boolean gameWon;
	static Sprite backdropLayer;
	static Sprite headerSprite;
	static Sprite hitEffect;
	static Sprite iconLayerV;
	static Sprite boardSprite;
	static Sprite arrowSprites;
	static Sprite menuLayerC;
	static AnimationPlayer actionFrame;
	static AnimationPlayer buttonNext;
	static AnimationPlayer clickEffect;
	static AnimationPlayer confirmButton2;
	static AnimationPlayer frameButton;
	static AnimationPlayer backFrame;
	static AnimationPlayer bulbEffect;
	static AnimationPlayer finishEffect;
	static Sprite introLayer;
	static int cursorCol2;
	static int cursorCol3;
	static int selectedValue;
	static int lastMove;
	static int animFrame2;
	static int animDelay;
	static int firstButton;
	static boolean flagR;
	public static Board board;
	static boolean inGame;
	static int gameMode2;
	static int subState;
	static int subMode;
	static int animTime;
	static int actionCounter;
	static int animTick2;
	static int lastRow;
	static int lastCol;
	static long elapsedMillis;
	static int failCount;
	static boolean flagY;
	static boolean lockedInput;
	static int progressCount;
	static int dialogType;
	static int sceneStage;
	static int drawStage;
	static int hintStage;
	static int buttonStage;
	static int statusStage;
	static int layerStage;
	static int cursorStage;
	static int animStepA;
	static int animStepB;
	static int endStage;
	static int cols;
	static int endFrame;
	static int bonus3;
	static int coinsEarned;
	static int resumeStage;
	public static Sprite scoreLayer;
	static Sprite counterText;
	static int selectedIndex;
	public static boolean pendingAction;
	public static boolean dialogOpen;
	public static boolean animating2;
	private static void drawScene2() throws Exception 
	{
	    // Clears the whole 360x640 screen before any layer is drawn. 720/4 and 1280/4 give 180 and
	    // 320, the centre of that area.
	    applyColor(0xFFFFFF);
	    fillRectangle(0, 0, 360, 640);

	    backdropLayer.paintSprite(screenGraphics, 0, 720 / 4, 1280 / 4, 0);

	    // Mode 4 and the sixth screen's second state use frame 28 in place of the usual pair of
	    // board frames 1 and 0.
	    if (!(gameMode2 == 4) && !isSixthScreenStateTwo()) 
	    {
	        boardSprite.paintSprite(screenGraphics, 1, 180, 320, 0);
	        boardSprite.paintSprite(screenGraphics, 0, 180, 320, 0);
	    } else 
	    {
	        boardSprite.paintSprite(screenGraphics, 28, 180, 320, 0);
	    }

	    // Move hints go beneath the header while play continues and on top of it once the game is
	    // over. Keep the two calls on either side of headerSprite.
	    if ((screenId == 8) && !isGameOver()) 
	    {
	        drawMoveHints();
	    }

	    headerSprite.paintSprite(screenGraphics, 0, 180, 328, 0);

	    if ((screenId == 8) && isGameOver()) 
	    {
	        drawMoveHints();
	    }

	    drawMenuButtons();

	    updateCursorEffects();
	    if ((subState == 1) && !isMenuOpen() && (screenId == 8)) 
	    {
	        buttonNext.drawAt(columnPixelX(cursorCol2),
	                          rowPixelY(cursorCol3),
	                          0,
	                          true);
	    }
	}
	private static void drawMoveHints() throws Exception 
	{
	    if (isMenuOpen()) 
	    {
	        return;
	    }

	    if (subState == 50) 
	    {
	        // subState 50 lights fixed cells. The effect advances once per frame, before it is
	        // drawn.
	        if (isSixthScreenStateFour() && (dialogType == 1))
	        {
	        	bulbEffect.advance();
	            bulbEffect.drawAt(columnPixelX(2), rowPixelY(2), 0, false);
	            bulbEffect.drawAt(columnPixelX(8), rowPixelY(2), 0, false);
	            bulbEffect.drawAt(columnPixelX(4), rowPixelY(4), 0, false);
	            bulbEffect.drawAt(columnPixelX(6), rowPixelY(4), 0, false);

	            bulbEffect.drawAt(columnPixelX(1), rowPixelY(5), 0, false);
	            
	        }

	        if (isSixthScreenStateThree() && (dialogType == 1))
	        {
	        	bulbEffect.advance();
	            bulbEffect.drawAt(columnPixelX(2), rowPixelY(2), 0, false);
	        }
	    } 
	    else if ((gameMode2 != 3) && (gameMode2 != 5)) 
	    {
	        if (subState == 10 && !lockedInput) 
	        {
	            drawAssistHighlights();
	        } 
	        else if (isPlayable()) 
	        {
	            for (int col = 0; col < 9; col++) 
	            {
	                for (int row = 0; row < 9; row++) 
	                {
	                    if (Board.isSameColumn(col, cursorCol2)
	                            || Board.isSameRow(row, cursorCol3)
	                            || Board.isSameBlock(col, row, cursorCol2, cursorCol3)
	                            || flagY && (cursorCol2 == cursorCol3) && (col == row)
	                            || flagY && (cursorCol2 + cursorCol3 == 8) && (col + row == 8)) 
	                    {
	                        // A cell matches at most one branch. Block cells use frame or
	                        // animation 0 and row or column cells use 1.
	                        if ((subState == 30)
	                                && (col == cursorCol2)
	                                && (row == cursorCol3)
	                                && (animDelay < moveLimit)) 
	                        {
	                            clickEffect.drawAt(columnPixelX(col),
	                                    rowPixelY(row),
	                                    0,
	                                    true);
	                        } 
	                        else if (board.isGiven(col, row) && (subState == 2)) 
	                        {
	                            if (Board.isSameBlock(col, row, cursorCol2, cursorCol3)) 
	                            {
	                                clickEffect.drawAnimAt(0,
	                                        columnPixelX(col),
	                                        rowPixelY(row),
	                                        0,
	                                        false);
	                            } 
	                            else 
	                            {
	                                clickEffect.drawAnimAt(1,
	                                        columnPixelX(col),
	                                        rowPixelY(row),
	                                        0,
	                                        false);
	                            }
	                        } 
	                        else if (board.hasValue(col, row) && (subState == 2)) 
	                        {
	                            clickEffect.drawAt(columnPixelX(col),
	                                    rowPixelY(row),
	                                    0,
	                                    false);
	                        } 
	                        else if (subState == 0) 
	                        {
	                            // When lastMove equals animFrame2, every highlighted cell except
	                            // the cursor gets a static menuLayerC frame. The cursor cell falls
	                            // to the animated branch below.
	                            if ((lastMove == animFrame2)
	                                    && ((col != cursorCol2) || (row != cursorCol3))) 
	                            {
	                                if (Board.isSameBlock(col, row, cursorCol2, cursorCol3)) 
	                                {
	                                    menuLayerC.paintSprite(screenGraphics, 0,
	                                            columnPixelX(col), rowPixelY(row), 0);
	                                } 
	                                else 
	                                {
	                                    menuLayerC.paintSprite(screenGraphics, 1,
	                                            columnPixelX(col), rowPixelY(row), 0);
	                                }
	                            } 
	                            else if (Board.isSameBlock(col, row, cursorCol2, cursorCol3)) 
	                            {
	                                clickEffect.drawAnimAt(0,
	                                        columnPixelX(col),
	                                        rowPixelY(row),
	                                        0,
	                                        false);
	                            } 
	                            else 
	                            {
	                                clickEffect.drawAnimAt(1,
	                                        columnPixelX(col),
	                                        rowPixelY(row),
	                                        0,
	                                        false);
	                            }
	                        } 
	                        else 
	                        {
	                            if (Board.isSameBlock(col, row, cursorCol2, cursorCol3)) 
	                            {
	                                menuLayerC.paintSprite(screenGraphics, 0,
	                                        columnPixelX(col), rowPixelY(row), 0);
	                            } 
	                            else 
	                            {
	                                menuLayerC.paintSprite(screenGraphics, 1,
	                                        columnPixelX(col), rowPixelY(row), 0);
	                            }
	                        }
	                    }
	                }
	            }
	        }
	    } 
	    else 
	    {
	        // No conflict or bulb marks while subState is 8, 9 or 11.
	        if (subState == 9) 
	        {
	            return;
	        }

	        if (subState == 8) 
	        {
	            return;
	        }

	        if (subState == 11) 
	        {
	            return;
	        }

	        boolean marked = false;
	        for (int col = 0; col < 9; col++) 
	        {
	            for (int row = 0; row < 9; row++) 
	            {
	                if (board.isConflict(col, row)) 
	                {
	                    menuLayerC.paintSprite(screenGraphics, 0,
	                    		columnPixelX(col), rowPixelY(row), 0);
	                } 
	                else if (!board.hasValue(col, row) || (subState != 2)) 
	                {
	                    // Bulbs mark empty cells that are not pinned, and never in subState 0.
	                    if (board.isEmpty(col, row)
	                            && !board.isPinned(col, row)
	                            && (subState != 0)) 
	                    {
	                        bulbEffect.drawAt(columnPixelX(col),
	                                rowPixelY(row),
	                                0,
	                                false);
	                        marked = true;
	                    }
	                }
	            }
	        }

	        // The bulb animation advances only when at least one bulb was drawn in this frame, so
	        // it holds still otherwise.
	        if (marked) 
	        {
	            bulbEffect.advance();
	        }
	    }
	}
	private static boolean isPlayable() 
	{
	    // Not playable in subStates 6, 7, 8, 9, 11, 13 and 32.
	    if ((subState != 8)
	            && (subState != 11)
	            && (subState != 7)
	            && (subState != 6)
	            && (subState != 9)
	            && (subState != 13)) 
	    {
	        return subState != 32;
	    }
	    return false;
	}
	private static void drawAssistHighlights() 
	{
	    // Three phases driven by animTick2. At 1 or less the highlight stays on the previous
	    // position (lastRow as column, lastCol as row). At 2 it shows the cursor plus the linking
	    // cells. At 3 or more it shows the cursor only. Block cells use frame 5 and row or column
	    // cells frame 4.
	    if (animTick2 <= 1) 
	    {
	        for (int col = 0; col < 9; col++) 
	        {
	            for (int row = 0; row < 9; row++) 
	            {
	                if (Board.isSameColumn(col, lastRow)
	                        || Board.isSameRow(row, lastCol)
	                        || Board.isSameBlock(col, row, lastRow, lastCol)) 
	                {
	                    if (Board.isSameBlock(col, row, lastRow, lastCol)) 
	                    {
	                        menuLayerC.paintSprite(screenGraphics, 5,
	                        		columnPixelX(col), rowPixelY(row), 0);
	                    } 
	                    else 
	                    {
	                        menuLayerC.paintSprite(screenGraphics, 4,
	                        		columnPixelX(col), rowPixelY(row), 0);
	                    }
	                }
	            }
	        }
	    } 
	    else if (animTick2 >= 3) 
	    {
	        for (int col = 0; col < 9; col++) 
	        {
	            for (int row = 0; row < 9; row++) 
	            {
	                if (Board.isSameColumn(col, cursorCol2)
	                        || Board.isSameRow(row, cursorCol3)
	                        || Board.isSameBlock(col, row, cursorCol2, cursorCol3)) 
	                {
	                    if (Board.isSameBlock(col, row, cursorCol2, cursorCol3)) 
	                    {
	                        menuLayerC.paintSprite(screenGraphics, 5,
	                        		columnPixelX(col), rowPixelY(row), 0);
	                    } 
	                    else 
	                    {
	                        menuLayerC.paintSprite(screenGraphics, 4,
	                        		columnPixelX(col), rowPixelY(row), 0);
	                    }
	                }
	            }
	        }
	    } 
	    else if (animTick2 == 2) 
	    {
	        for (int col = 0; col < 9; col++) 
	        {
	            for (int row = 0; row < 9; row++) 
	            {
	                if (Board.isSameColumn(col, cursorCol2)
	                        || Board.isSameRow(row, cursorCol3)
	                        || Board.isSameBlock(col, row, cursorCol2, cursorCol3)) 
	                {
	                    if (Board.isSameBlock(col, row, cursorCol2, cursorCol3)) 
	                    {
	                        menuLayerC.paintSprite(screenGraphics, 5,
	                        		columnPixelX(col), rowPixelY(row), 0);
	                    } 
	                    else 
	                    {
	                        menuLayerC.paintSprite(screenGraphics, 4,
	                        		columnPixelX(col), rowPixelY(row), 0);
	                    }
	                }

	                // mark the cells linking the previous position to the current one
	                if (cursorCol2 != lastRow) 
	                {
	                    // Phase 2 of the move: if the column changed, the old column outside the
	                    // cursor's band of three rows gets frame 8. When the blocks differ, the
	                    // cells that share the cursor's row band and the old column's block band
	                    // get frame 9.
	                    if ((row / 3 != cursorCol3 / 3) && (col == lastRow)) 
	                    {
	                        menuLayerC.paintSprite(screenGraphics, 8,
	                        		columnPixelX(col), rowPixelY(row), 0);
	                    } 
	                    else if (((cursorCol2 / 3) != (lastRow / 3))
	                            && ((row / 3) == (cursorCol3 / 3))
	                            && ((col / 3) == (lastRow / 3))) 
	                    {
	                        menuLayerC.paintSprite(screenGraphics, 9,
	                        		columnPixelX(col), rowPixelY(row), 0);
	                    }
	                } 
	                else if (cursorCol3 != lastCol) 
	                {
	                    if ((col / 3 != cursorCol2 / 3) && (row == lastCol)) 
	                    {
	                        menuLayerC.paintSprite(screenGraphics, 8,
	                        		columnPixelX(col), rowPixelY(row), 0);
	                    } 
	                    else if (((cursorCol3 / 3) != (lastCol / 3))
	                            && ((col / 3) == (cursorCol2 / 3))
	                            && ((row / 3) == (lastCol / 3))) 
	                    {
	                        menuLayerC.paintSprite(screenGraphics, 9,
	                        		columnPixelX(col), rowPixelY(row), 0);
	                    }
	                }
	            }
	        }
	    }
	}
	private static void drawMenuButtons() throws Exception 
	{
	    if (isMenuOpen()) 
	    {
	        return;
	    }

	    if (isSixthScreenStateThree()) 
	    {
	        return;
	    }

	    int baseIndex = 0;
	    switch (gameMode2) 
	    {
	        // In mode 6 the layout depends on the sub-state. The first sub-state matches mode 0,
	        // and the fourth matches mode 3 in both frame base and key positions.
	        case 6:
	            if (isSixthScreenStateOne()) 
	            {
	                baseIndex = 2;
	                addKey(42, 208, 520, 42, 40);
	                addKey(48, 102, 520, 42, 40);
	                addKey(35, 156, 520, 42, 40);
	                firstButton = 3;
	            } 
	            else if (isSixthScreenStateTwo()) 
	            {
	                baseIndex = 29;
	                addKey(42, 208, 520, 42, 40);
	                addKey(35, 156, 520, 42, 40);
	                firstButton = 2;
	            } 
	            else if (isSixthScreenStateFour()) 
	            {
	                baseIndex = 8;
	                addKey(48, 60, 520, 42, 40);
	                addKey(35, 213, 520, 42, 40);
	                firstButton = 2;
	            }
	            break;
	        case 5:
	            firstButton = 0;
	            break;
	        case 4:
	            baseIndex = 29;
	            addKey(35, 213, 520, 42, 40);
	            firstButton = 1;
	            break;
	        case 3:
	            baseIndex = 8;
	            addKey(48, 60, 520, 42, 40);
	            addKey(35, 213, 520, 42, 40);
	            firstButton = 2;
	            break;
	        case 2:
	            if (subMode == 0) 
	            {
	                baseIndex = 16;
	                addKey(42, 265, 520, 42, 40);
	                addKey(48, 60, 520, 42, 40);
	                firstButton = 2;
	            } 
	            else if (subMode == 1) 
	            {
	                baseIndex = 2;
	                addKey(42, 265, 520, 42, 40);
	                addKey(48, 60, 520, 42, 40);
	                addKey(35, 213, 520, 42, 40);
	                firstButton = 3;
	            }
	            break;
	        case 1:
	            baseIndex = 16;
	            addKey(42, 265, 520, 42, 40);
	            addKey(48, 60, 520, 42, 40);
	            firstButton = 2;
	            break;
	        case 0:
	            baseIndex = 2;
	            addKey(42, 208, 520, 42, 40);
	            addKey(48, 102, 520, 42, 40);
	            addKey(35, 156, 520, 42, 40);
	            firstButton = 3;
	            break;
	        default:
	            break;
	    }

	    // baseIndex stays 0 in mode 5, in unknown modes and in mode 6 when none of its sub-states
	    // match. In those cases no bar is drawn.
	    if (baseIndex != 0) 
	    {
	        for (int k = 0; k < 3; k++) 
	        {
	            boardSprite.paintSprite(screenGraphics, baseIndex + k,
	                    720 / 4, 1280 / 4, 0);
	        }
	        // highlight the selected button
	        if (((!animating2) || isDragging())
	                && !pendingAction
	                && !dialogOpen
	                && (selectedIndex >= 0)
	                && (selectedIndex < firstButton)
	                && isActionKey()) 
	        {
	            if (gameMode2 == 3) 
	            {
	                boardSprite.paintSprite(screenGraphics,
	                        baseIndex + selectedIndex + 1 + 3,
	                        720 / 4, 1280 / 4, 0);
	            } 
	            else if (gameMode2 == 4) 
	            {
	                boardSprite.paintSprite(screenGraphics,
	                        baseIndex + selectedIndex + 2 + 3,
	                        720 / 4, 1280 / 4, 0);
	            } 
	            else 
	            {
	                boardSprite.paintSprite(screenGraphics,
	                        baseIndex + selectedIndex + 3,
	                        720 / 4, 1280 / 4, 0);
	            }
	        }
	    }

	    if ((gameMode2 == 4) || isSixthScreenStateTwo()) 
	    {
	        // The mode 4 screen and the second-state dialog are not drawn on screen 20.
	        if (screenId != 20)
	        {
	        	if (isSixthScreenStateTwo()) 
	        	{
	        		drawDialog2();
	        	}
	        	else
	        	{
	                drawGameScreen2();
	        	}
	        }
	    }
	}
	private static void drawStatusText() throws Exception
	{
	    if (isMenuOpen()) 
	    {
	        return;
	    }

	    if ((gameMode2 != 4) && !isSixthScreenStateTwo()) 
	    {
	        boardSprite.paintSprite(screenGraphics, 14, 180, 320, 0);
	    }

	    if (isSixthScreenStateFour()) 
	    {
	        boardSprite.paintSprite(screenGraphics, 15, 180, 320, 0);
	        // dialogType 2 makes the first counter blink and dialogType 3 the second. Any other
	        // type shows both steadily.
	        if ((dialogType != 2) || isBlinkOn()) 
	        {
	            drawText(counterText, 0, "100",
	                    128, 23, 17);
	        }
	        if ((dialogType != 3) || isBlinkOn()) 
	        {
	            drawText(counterText, 0, "1/5",
	                    296, 23, 3);
	        }
	    }
	    if (isSixthScreenStateThree()) 
	    {
	        boardSprite.paintSprite(screenGraphics, 15, 180, 320, 0);
	        if ((dialogType != 2) || isBlinkOn()) 
	        {
	            drawText(counterText, 0, "100",
	                    128, 23, 17);
	        }
	        if ((dialogType != 3) || isBlinkOn()) 
	        {
	            drawText(counterText, 0, "1",
	                    296, 23, 3);
	        }
	    }

	    if (flagR) 
	    {
	        if (gameMode2 == 3) 
	        {
	            drawLevelCounter();
	        }
	        if (gameMode2 == 5) 
	        {
	            drawScoreCounter();
	        }

	        // Modes 3 and 5 show raw seconds, while other modes go through formatElapsed.
	        if ((gameMode2 == 3) || (gameMode2 == 5)) 
	        {
	            // under 15 seconds left the counter blinks
	            if ((elapsedMillis / 1000L) >= 15L) 
	            {
	                drawText(counterText, 0,
	                        (new StringBuffer()).append("")
	                                .append(elapsedMillis / 1000L).toString(),
	                        128, 23, 17);
	            } 
	            else 
	            {
	                if (failCount % 7 != 0) 
	                {
	                    drawText(counterText, 0,
	                            (new StringBuffer()).append("")
	                                    .append(elapsedMillis / 1000L).toString(),
	                            128, 23, 17);
	                }
	            }
	        } 
	        else 
	        {
	            drawText(counterText, 0,
	                    formatElapsed(elapsedMillis / 1000L),
	                    128, 23, 17);
	        }
	    }
	}
	private static void drawBoardLayer() throws Exception 
	{
		drawBoard(board);
	}
	private static void drawBoard(Board board) throws Exception 
	{
	    if (isMenuOpen()) 
	    {
	        drawCells(screenGraphics, board);
	        return;
	    }

	    if (subState == 9) 
	    {
	        // rows appear one after another, five ticks apart
	        for (int row = 0; row < 9; row++) 
	        {
	            int delta;
	            // Rows fade in one after another, five ticks apart: row r starts once
	            // actionCounter passes 5*r, and its lift grows by one per tick up to
	            // Sprite.fadeSteps - 1. Rows whose delta is still zero or negative are not drawn
	            // at all.
	            if ((delta = actionCounter - 5 * row) > 0) 
	            {
	                int lift;
	                if ((lift = delta / 1) > Sprite.fadeSteps - 1) 
	                {
	                    lift = Sprite.fadeSteps - 1;
	                }

	                // The offset shrinks to zero as the row settles. With actionCounter 12 and row
	                // 2, delta and lift are 2, so offsetY is fadeSteps - 3.
	                int offsetY = Sprite.fadeSteps - 1 - lift;
	                for (int col = 0; col < 9; col++) 
	                {
	                    if (board.isVisible(col, row)) 
	                    {
	                        drawDigitSprite(screenGraphics,
	                                board.getValue(col, row),
	                                offsetY,
	                                columnPixelX(col),
	                                rowPixelY(row),
	                                cellKind(board, col, row));
	                    }
	                }
	            }
	        }
	    } 
	    else if (subState == 8) 
	    {
	        if (gameMode2 == 1) 
	        {
	            drawCells(screenGraphics, board);
	            drawPhaseButtons();
	            return;
	        }
	        if (gameMode2 == 4) 
	        {
	            drawCells(screenGraphics, board);
	            // In mode 4, animTime is first raised to hudOffset and the frame ends without
	            // drawing the button. The confirm animation then plays for 30 ticks before
	            // drawPhaseButtons can be reached, and only after confirmButton2 has finished.
	            if (animTime < hudOffset) 
	            {
	                animTime = hudOffset;
	                return;
	            }
	            if (animTime < (hudOffset + 30)) 
	            {
	                confirmButton2.drawAt(720 / 4, 1280 / 4, 0, false);
	                return;
	            }
	            confirmButton2.drawAt(720 / 4, 1280 / 4, 0, false);
	            if (confirmButton2.finished) 
	            {
	                drawPhaseButtons();
	                return;
	            }
	        } 
	        else 
	        {
	            drawCells(screenGraphics, board);

	            frameButton.drawAt(720 / 4, 1280 / 4, 0, true);
	            backFrame.drawAt(720 / 4, 1280 / 4, 0, true);
	            if (backFrame.finished && frameButton.finished) 
	            {
	                drawPhaseButtons();
	            }
	        }
	    } 
	    else if (subState == 11) 
	    {
	        drawCells(screenGraphics, board);
	        if (gameMode2 == 3) 
	        {
	            // A level counted as won needs a positive target in levelCounts[3] and
	            // progressCount at or above it. A target of 0 always takes the second branch.
	            if (levelCounts[3][levelIndex[3]] > 0
	                    && (progressCount >= levelCounts[3][levelIndex[3]])) 
	            {
	                confirmButton2.drawAt(720 / 4, 1280 / 4, 0, true);
	                if (confirmButton2.finished) 
	                {
	                    drawPhaseButtons();
	                }
	            } 
	            else 
	            {
	                frameButton.drawAt(720 / 4, 1280 / 4, 0, true);
	                finishEffect.drawAt(720 / 4, 1280 / 4, 0, true);
	                if (finishEffect.finished && frameButton.finished) 
	                {
	                    drawPhaseButtons();
	                }
	            }
	        } 
	        else if (inGame) 
	        {
	            frameButton.drawAt(720 / 4, 1280 / 4, 0, true);
	            // A non-positive elapsedMillis selects finishEffect, otherwise backFrame.
	            if (elapsedMillis <= 0L) 
	            {
	                finishEffect.drawAt(720 / 4, 1280 / 4, 0, true);
	                if (finishEffect.finished && frameButton.finished) 
	                {
	                    drawPhaseButtons();
	                }
	            } 
	            else 
	            {
	                backFrame.drawAt(720 / 4, 1280 / 4, 0, true);
	                if (backFrame.finished && frameButton.finished) 
	                {
	                    drawPhaseButtons();
	                }
	            }
	            if (backFrame.finished && frameButton.finished) 
	            {
	                drawPhaseButtons();
	            }
	        } 
	        else 
	        {
	            frameButton.drawAt(720 / 4, 1280 / 4, 0, true);
	            finishEffect.drawAt(720 / 4, 1280 / 4, 0, true);
	            if (finishEffect.finished && frameButton.finished) 
	            {
	                drawPhaseButtons();
	            }
	        }
	    } 
	    else 
	    {
	        drawCells(screenGraphics, board);
	    }
	}
	private static boolean isBlinkOn() 
	{
	    if (screenId == 28) 
	    {
	        return false;
	    }
	    if (screenId == 16) 
	    {
	        return true;
	    }
	    // Outside screens 28 (always off) and 16 (always on), the blink is on for ticks 7..14 of
	    // every 15, which is 8 ticks out of 15.
	    if ((blinkTick % 15) > 6) 
	    {
	        return true;
	    }
	    return false;
	}
	private static void drawCells(Graphics graphics, Board board) throws Exception 
	{
	    for (int col = 0; col < 9; col++) 
	    {
	        for (int row = 0; row < 9; row++) 
	        {
	            // In subState 6 the cell at board.skipRow/skipCol is left blank. Note that col is
	            // compared with skipRow and row with skipCol.
	            if ((subState == 6)
	                    && (col == GameCanvas.board.skipRow)
	                    && (row == GameCanvas.board.skipCol)) 
	            {
	                continue;
	            }

	            // In subState 0 the cursor cell is left undrawn unless lastMove equals animFrame2.
	            if ((col == cursorCol2)
	                    && (row == cursorCol3)
	                    && (subState == 0)
	                    && (lastMove != animFrame2)) 
	            {
	                continue;
	            }

	            if ((col == cursorCol2)
	                    && (row == cursorCol3)
	                    && (subState == 30)
	                    && (animDelay < moveLimit)) 
	            {
	                drawSprite(graphics, introLayer, 2, selectedValue,
	                        columnPixelX(col), rowPixelY(row));
	            } 
	            else 
	            {
	                // Given cells in subState 2 skip this block and always reach the plain draw at
	                // the end. Otherwise a cell with a value is drawn here, and in subState 50 it
	                // is drawn only while isBlinkOn() is true.
	                if (!board.isGiven(col, row) || (subState != 2)) 
	                {
	                    if (board.hasValue(col, row)) 
	                    {
	                        if (subState == 50) 
	                        {
	                            if (!isBlinkOn()) 
	                            {
	                                continue;
	                            }
	                        } 
	                        else 
	                        {
	                            drawSprite(graphics, introLayer, cellKind(board, col, row),
	                                    board.getValue(col, row),
	                                    columnPixelX(col), rowPixelY(row));
	                            continue;
	                        }
	                    } 
	                    else if ((col == cursorCol2)
	                            && (row == cursorCol3)
	                            && (subState == 1)) 
	                    {
	                        for (int dir = 0; dir < 4; dir++) 
	                        {
	                            short noteValue;
	                            if ((noteValue = GameCanvas.board.getNoteValue(col, row, dir)) != 0) 
	                            {
	                                scoreLayer.paintSprite(graphics, noteValue - 1,
	                                        cellX(col, dir),
	                                        cellY(row, dir),
	                                        0);
	                            }
	                        }
	                        continue;
	                    } 
	                    else if (board.hasNotes(col, row)) 
	                    {
	                        for (int dir = 0; dir < 4; dir++) 
	                        {
	                            short noteValue;
	                            if ((noteValue = GameCanvas.board.getNoteValue(col, row, dir)) != 0) 
	                            {
	                                scoreLayer.paintSprite(graphics, noteValue - 1,
	                                        cellX(col, dir),
	                                        cellY(row, dir),
	                                        0);
	                            }
	                        }
	                        continue;
	                    }
	                }

	                // Cells reaching here with a value outside 1..9 draw nothing, because
	                // drawSprite rejects such values.
	                drawSprite(graphics, introLayer, cellKind(board, col, row),
	                        board.getValue(col, row),
	                        columnPixelX(col), rowPixelY(row));
	            }
	        }
	    }
	}
	private static void drawSprite(Graphics graphics, Sprite sprite, int paletteIndex,
	        int value, int x, int y) throws Exception 
	{
	    // Only values 1..9 are drawn, as frames 0..8. Anything else returns before the palette is
	    // changed.
	    if (value <= 0) 
	    {
	        return;
	    }

	    if (value > 9) 
	    {
	        return;
	    }

	    // The palette is set on the shared sprite before every paint. Every caller must pass its
	    // own index and must not rely on the one set by an earlier call.
	    sprite.setPaletteIndex(paletteIndex);
	    sprite.paintSprite(graphics, value - 1, x, y, 0);
	}
	private static void updateCursorEffects() throws Exception
	{
	    if (screenId != 8) 
	    {
	        return;
	    }

	    if (isMenuOpen()) 
	    {
	        return;
	    }

	    switch (gameMode2) 
	    {
	        case 6:
	        case 5:
	        case 4:
	        case 3:
	        case 2:
	        case 1:
	        case 0:
	            // Applies only to modes 0..6. Any other mode draws no cursor.
	            if (subState == 18) 
	            {
	                buttonNext.drawAt(columnPixelX(cursorCol2),
	                        rowPixelY(cursorCol3), 0, true);
	                return;
	            }
	            if (subState == 14) 
	            {
	                buttonNext.drawAt(columnPixelX(cursorCol2),
	                        rowPixelY(cursorCol3), 0, true);
	                return;
	            } 
	            else if (subState == 4) 
	            {
	                // In subState 4, mode 6 shows only a static icon. Mode 4 and the sixth
	                // screen's second state use drawCursor2. Mode 0 adds icon 11 beneath the
	                // animated cursor.
	                if (gameMode2 == 6) 
	                {
	                    iconLayerV.paintSprite(screenGraphics, 0,
	                            columnPixelX(cursorCol2), rowPixelY(cursorCol3), 0);
	                    return;
	                }
	                if ((gameMode2 == 4) || isSixthScreenStateTwo()) 
	                {
	                	drawCursor2();
	                    return;
	                }
	                if (gameMode2 == 0) 
	                {
	                    iconLayerV.paintSprite(screenGraphics, 11,
	                            columnPixelX(cursorCol2), rowPixelY(cursorCol3), 0);
	                }
	                buttonNext.drawAt(columnPixelX(cursorCol2),
	                        rowPixelY(cursorCol3), 0, true);
	                return;
	            } 
	            else if (subState == 3) 
	            {
	                buttonNext.drawAt(columnPixelX(cursorCol2),
	                        rowPixelY(cursorCol3), 0, true);
	                return;
	            } 
	            else if (subState == 0) 
	            {
	                // In subState 0 the action frame shows when lastMove equals animFrame2, and
	                // always in mode 4.
	                if (lastMove == animFrame2 || gameMode2 == 4) 
	                {
	                    actionFrame.drawAt(columnPixelX(cursorCol2),
	                            rowPixelY(cursorCol3), 0, true);
	                    return;
	                }
	            } 
	            else 
	            {
	                if (subState == 2) 
	                {
	                    return;
	                }
	                if (subState == 1) 
	                {
	                    iconLayerV.paintSprite(screenGraphics, 2,
	                            columnPixelX(cursorCol2), rowPixelY(cursorCol3), 0);
	                    return;
	                }
	                if (subState == 5) 
	                {
	                    buttonNext.drawAt(columnPixelX(cursorCol2),
	                            rowPixelY(cursorCol3), 0, true);
	                    return;
	                }
	                // In subState 10 the marker moves only while input is not locked. Mode 4 is
	                // the exception: outside its normal phase it moves even when input is locked.
	                if ((subState == 10)
	                        && (!lockedInput
	                        || ((gameMode2 == 4) && !isNormalPhase()))) 
	                {
	                    if (animTick2 <= 1) 
	                    {
	                        drawMarker(
	                        		columnPixelX(lastRow),
	                                rowPixelY(lastCol));
	                        return;
	                    }
	                    // halfway between the previous and the current cell
	                    if (animTick2 == 2) 
	                    {
	                        int dx = (columnPixelX(cursorCol2)
	                                - columnPixelX(lastRow)) / 2;
	                        int dy = (rowPixelY(cursorCol3)
	                                - rowPixelY(lastCol)) / 2;
	                        drawMarker(
	                                columnPixelX(lastRow) + dx,
	                                rowPixelY(lastCol) + dy);
	                        return;
	                    }
	                    if (animTick2 >= 3) 
	                    {
	                        drawMarker(columnPixelX(cursorCol2),
	                                rowPixelY(cursorCol3));
	                        return;
	                    }
	                } 
	                else if (subState == 31) 
	                {
	                	drawCursor2();
	                	break;
	                }
	            }
	            break;
	        default:
	            return;
	    }
	}
	private static void drawMarker(int x, int y) 
	{
	    if (isMenuOpen()) 
	    {
	        return;
	    }

	    // Mode 4 picks hitEffect frame 13 or 14 by phase. Other modes use iconLayerV frame 0, with
	    // frame 11 beneath it in mode 0.
	    if (gameMode2 == 4) 
	    {
	        if (isNormalPhase()) 
	        {
	            hitEffect.paintSprite(screenGraphics, 13, x, y, 0);
	        } 
	        else 
	        {
	            hitEffect.paintSprite(screenGraphics, 14, x, y, 0);
	        }
	    } 
	    else 
	    {
	        if (gameMode2 == 0) 
	        {
	            iconLayerV.paintSprite(screenGraphics, 11, x, y, 0);
	        }
	        iconLayerV.paintSprite(screenGraphics, 0, x, y, 0);
	    }
	}
	private static void drawLayers(Board board) throws Exception 
	{
	    if (isMenuOpen()) 
	    {
	        return;
	    }

	    drawBoardOverlay(board);
	    drawSidePanel();

	    // The counter panel is drawn only in subState 16, after the overlay and side panel.
	    if (subState == 16) 
	    {
	        drawCounterPanel();
	    }
	}
}
