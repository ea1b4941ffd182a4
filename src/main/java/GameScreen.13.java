import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends Canvas implements Runnable
{
  public static Graphics screenGraphics = null;
  static int screenId;
  static boolean active;
  private static int baseValue = 41;
  private static long lastTick;
  static int tickCount;
  static final int REPLAY_FRAMES_PER_STEP = 1 * Sprite.fadeSteps;
  static final int REPLAY_CURSOR_FRAME_DIVISOR = Sprite.fadeSteps;
  public static int[][] scoreTable;
  private static GameScreen instance;
  static int frameCount;
  private static int anchorX;
  private static int anchorY;
  private static int anchorWidth;
  private static int anchorHeight;
  private static int anchorMode;
  private static String[][] textTable;
  static AnimationPlayer movingTile;
  static AnimationPlayer bgAnim;
  static AnimationPlayer overlayAnim;
  static int menuIndex;
  static int menuCount;
  static int previousScreenId;
  static int menuOffset;
  static int nextSceneId;
  static int sectionIndex;
  static int quickButtonLimit;
  static boolean holdSkipEnabled;
  static boolean pausedFlag;
  static Sprite boardSprite;
  static Sprite keypadSprite;
  static Sprite iconSprite;
  static AnimationPlayer resultPanel;
  static Sprite cellSprite;
  static int level;
  static boolean pendingPause;
  static boolean retryPending;
  static int gameMode;
  static String messageText;
  static int achievementFlags;
  static long elapsedTime;
  static int storageState;
  static int resultPage;
  static int holdFrames;
  static int tutorialTextId;
  static int trainingFrame;
  static int totalSolved;
  static Sprite tileGrid;
  static Sprite boardScoreText;
  static Sprite backdrop;
  static AnimationPlayer cursorSprite;
  static AnimationPlayer selectSprite;
  static AnimationPlayer hintAnim;
  static boolean recordScore;
  static Character pattern;
  static int tutorialStep;
  static int[][] tiles;
  static int firstVisibleColumn;
  static int visibleTiles;
  static int[][] hiddenSlots;
  static int subMode;
  static int cursorColumn;
  static int currentTile;
  static int selectedDigit;
  static int countOnes;
  static int countTens;
  static int boardMode;
  static boolean gameOver;
  static int rowLeft;
  static int score;
  static int coinsEarned;
  static int totalCoins;
  static int goalType;
  static int hintCounter;
  static int[] hintSlot;
  static boolean hintShown;
  static int inputCount;
  static int correctCount;
  static final int[] DOUBLE_HIDE_CHANCE;
  static final int[][] GOAL_TARGETS;
  static final int[] MOVE_TIME_LIMITS;
  static final int[] PATTERN_SOLVED_SCORES;
  static final int[] PATTERN_HINT_SCORES;
  static Character[] patterns;
  static boolean inputEnabled;
  static int gameState;
  static long lastActionTime;
  static int selectedSlot;
  static int enteredDigit;
  static int stage;
  static int lives;
  static int patternsSolved;
  static int bestScore;
  static int cursorFrame;
  static int targetScene;
  static int rankIndex;
  static int targetSceneArg;
  static int targetSceneFlags;
  static int targetSceneMode;
  static int fadeLevel;
  static boolean fadingIn;
  public static Sprite textDisplay;
  static int keypadState;
  static int touchStartX;
  static int touchStartY;
  static int touchEndX;
  static int touchEndY;
  static int pressedKeyIndex;
  static int lastKeyCode;
  static int pointerX;
  static int pointerY;
  static int releaseX;
  static int releaseY;
  private static int dragOffsetX;
  private static int dragOffsetY;
  public static boolean touchMode;
  public static int touchY;
  static int touchX;

  private static void check_moves() throws Exception
  {
    // The coin animation plays until done, except in subMode 5.
    if (!movingTile.finished && subMode != 5)
    {
      movingTile.drawAt(180, 320, 0, true);
    }
  }

  private static void update_10_14() throws Exception
  {
    if (gameMode == 7 && subMode == 7 || gameMode == 8 && gameState == 9)
      drawStatusBar();
  }

  private static void draw_instructions()
  {
    // Allocated once and reused. Every call refills all 8 columns.
    if (tiles == null)
    {
      tiles = new int[8][];
    }
    if (hiddenSlots == null)
    {
      hiddenSlots = new int[8][2];
    }
    for (int i = 0; i < 8; ++i)
    {
      draw_text(i);
    }
    text_order();
  }

  // Fills one column with the digits 1-9 in random order and picks the slots to hide.
  private static void draw_text(int column)
  {
    tiles[column] = new int[9];
    for (int i = 0; i < 9; ++i)
    {
      tiles[column][i] = i + 1;
    }
    for (int i = 0; i < 9; ++i)
    {
      int swap = randomRange(0, 8);
      int temp = tiles[column][swap];
      tiles[column][swap] = tiles[column][i];
      tiles[column][i] = temp;
    }
    hiddenSlots[column][0] = randomRange(0, 9);
    // When the roll is at or under the level's chance, a second slot is hidden. Otherwise both
    // entries match and text_order collapses them.
    if (randomRange(0, 100) <= DOUBLE_HIDE_CHANCE[level])
    {
      do
      {
        // Re-rolled until it differs from the first, so a double hide always covers two distinct
        // slots.
        hiddenSlots[column][1] = randomRange(0, 9);
      } while (hiddenSlots[column][0] == hiddenSlots[column][1]);
    }
    else
    {
      hiddenSlots[column][1] = hiddenSlots[column][0];
    }
    if (hintCounter >= 10 && !hintShown)
    {
      // The hint goes to the column just past the visible window, wrapping at 8. First 6 with 3
      // visible gives column 1.
      hintSlot[0] = (firstVisibleColumn + visibleTiles >= 8) ? (firstVisibleColumn + visibleTiles - 8) : (firstVisibleColumn + visibleTiles);
      do
      {
        // Re-rolled until it differs from both hidden slots of that column.
        hintSlot[1] = randomRange(0, 9);
      } while (hintSlot[1] == hiddenSlots[hintSlot[0]][0] || hintSlot[1] == hiddenSlots[hintSlot[0]][1]);
      hintCounter = 0;
      // Animations are numbered from 0 for digit 1, so digit 9 uses 8.
      hintAnim.setAnimation(0 + tiles[hintSlot[0]][hintSlot[1]] - 1, true);
      hintShown = true;
    }
  }

  private static void reset_position(int amount)
  {
    visibleTiles = (visibleTiles + amount > 8) ? 8 : (visibleTiles + amount);
  }

  private static void show_tile()
  {
    // The column leaving the front is refilled before the start index moves on. text_order must
    // run after the move so it reads the new front column.
    draw_text(firstVisibleColumn);
    firstVisibleColumn = (firstVisibleColumn + 1 >= 8) ? 0 : (firstVisibleColumn + 1);
    text_order();
    // Never drops below 0.
    visibleTiles = (visibleTiles - 1 >= 0) ? (visibleTiles - 1) : 0;
  }

  private static void clear_entries()
  {
    // Both are reset before refilling, because text_order reads firstVisibleColumn.
    visibleTiles = 0;
    firstVisibleColumn = 0;
    draw_instructions();
  }

  private static void reset_control()
  {
    if (wasPressed(1028))
    {
      // Wraps 9 to 1, and the branch below wraps 1 to 9.
      selectedDigit = (selectedDigit + 1 > 9) ? 1 : (selectedDigit + 1);
    }
    else if (wasPressed(2304))
    {
      selectedDigit = (selectedDigit - 1 < 1) ? 9 : (selectedDigit - 1);
    }
    if (isHeld(4112))
    {
      // Moves 5 pixels per held frame, clamped to rowLeft..rowLeft + 288.
      currentTile = (currentTile - 5 < rowLeft) ? rowLeft : (currentTile - 5);
    }
    else if (isHeld(8256))
    {
      currentTile = (currentTile + 5 > rowLeft + 288) ? (rowLeft + 288) : (currentTile + 5);
    }
    else
    {
      // Without a held direction, the cursor snaps to the column centre, 28 + column * 36, so
      // column 2 is at 100.
      currentTile = 28 + cursorColumn * 36;
    }
    // A drag overrides key movement and is clamped to 28..332.
    if (isDragging() && lastKeyCode == -5)
    {
      currentTile = touchX;
      if (touchX < 28)
        currentTile = 28;
      if (touchX > 332)
        currentTile = 332;
    }
    // The remainder above 18 (half the 36-pixel pitch) rounds to the nearest column: 100 gives 64
    // % 36 = 28, so column 2. 28 gives -8, and Java's truncating division and remainder map it to
    // column 0.
    if ((currentTile - 36) % 36 > 18)
    {
      cursorColumn = (currentTile - 36) / 36 + 1;
    }
    else
    {
      cursorColumn = (currentTile - 36) / 36;
    }
  }

  private static void text_order()
  {
    countOnes = tiles[firstVisibleColumn][hiddenSlots[firstVisibleColumn][0]];
    countTens = tiles[firstVisibleColumn][hiddenSlots[firstVisibleColumn][1]];
    // One hidden slot is stored as the same slot twice. The second is turned into -1 here, so only
    // countOnes holds a missing digit.
    if (countOnes == countTens)
    {
      countTens = -1;
      hiddenSlots[firstVisibleColumn][1] = -1;
    }
  }

  private static void hide_text()
  {
    hiddenSlots[firstVisibleColumn][0] = -1;
    hiddenSlots[firstVisibleColumn][1] = -1;
  }

  private static void random_offset()
  {
    if (totalCoins <= 3)
    {
      coinsEarned = 100;
      // Each coin tier has its own block of animations, starting at 1, 5 and 9.
      movingTile.setAnimation(1 + randomRange(0, 4), false);
    }
    else if (totalCoins <= 6)
    {
      coinsEarned = 200;
      movingTile.setAnimation(5 + randomRange(0, 4), false);
    }
    else
    {
      coinsEarned = 300;
      movingTile.setAnimation(9 + randomRange(0, 4), false);
    }
  }

  // Shifts the queue forward and puts the new unit at the back.
  private static void call_unit_edited(Character unit)
  {
    // Slot 1 moves to 0 and slot 2 to 1, dropping the old front unit. Slot 2 is left for the new
    // one.
    for (int i = 1; i < 3; ++i)
    {
      patterns[i - 1] = patterns[i];
      patterns[i] = null;
    }
    patterns[2] = unit;
  }

  private static void call_load(Character unit, int index)
  {
    // The queue has three slots; higher indexes are ignored.
    if (index >= 3)
      return;
    patterns[index] = unit;
  }

  private static void call_delete()
  {
    for (int i = 0; i < 3; ++i)
    {
      patterns[i] = null;
    }
  }

  private static void call_reset_value()
  {
    Object none = null;
    Character first = new Character(0);
    first.setState(3);
    call_load(first, 0);
    int secondType = randomRange(0, 4);
    Character second = new Character(secondType);
    second.setState(1);
    call_load(second, 1);
    int thirdType = randomRange(0, 4);
    Character third = new Character(thirdType);
    third.setState(0);
    call_load(third, 2);
    // Only the front unit gets a pick selected. The other two only get their states set.
    patterns[0].selectFirstPick();
  }

  private static void runCurrentSceneLoop() throws Exception
  {
    // Buttons are re-registered every frame. Codes 49-57 are the characters '1'-'9', laid out like
    // the keypad drawn in drawGameScreen.
    clearQuickButtons();
    setQuickButtonCount(100);
    setQuickButton(49, 50, 490, 50, 42);
    setQuickButton(50, 104, 490, 50, 42);
    setQuickButton(51, 158, 490, 50, 42);
    setQuickButton(52, 212, 490, 50, 42);
    setQuickButton(53, 266, 490, 50, 42);
    setQuickButton(54, 77, 540, 50, 42);
    setQuickButton(55, 131, 540, 50, 42);
    setQuickButton(56, 185, 540, 50, 42);
    setQuickButton(57, 239, 540, 50, 42);
    setQuickButton(-6, 0, 560, 90, 80);
    // Leaving is refused once the game is over or in state 10.
    if (wasPressed(32768) && !gameOver && gameState != 10)
    {
      previousScreenId = screenId;
      bgAnim.setAnimation(0, false);
      forceTrack(22);
      leaveGame();
      return;
    }
    // Holding the key for 50 frames ends the round.
    if (holdSkipEnabled)
    {
      if (isHeld(1))
      {
        holdFrames++;
        if (holdFrames >= 50)
        {
          // Same ending as a reached goal: the score is recorded and the result panel is shown.
          flushStorage();
          playTrack(1);
          resultPanel.setAnimation(2, false);
          gameOver = true;
          recordScore = true;
          gameState = 8;
          call_delete();
          holdFrames = 0;
        }
      }
      else
      {
        holdFrames = 0;
      }
    }
    if (!gameOver && gameState != 12)
    {
      switch (goalType)
      {
      case 0:
        // The clock is in milliseconds and the target in seconds, so 61500 ms counts as 61.
        if (elapsedTime / 1000L >= GOAL_TARGETS[level][goalType])
        {
          resultPanel.setAnimation(2, false);
          gameOver = true;
          recordScore = true;
          flushStorage();
          playTrack(1);
          gameState = 8;
          call_delete();
        }
        break;
      case 1:
        if (score >= GOAL_TARGETS[level][goalType])
        {
          resultPanel.setAnimation(2, false);
          gameOver = true;
          recordScore = true;
          flushStorage();
          playTrack(1);
          gameState = 8;
          call_delete();
        }
        break;
      case 2:
        if (patternsSolved >= GOAL_TARGETS[level][goalType])
        {
          resultPanel.setAnimation(2, false);
          gameOver = true;
          recordScore = true;
          flushStorage();
          playTrack(1);
          gameState = 8;
          call_delete();
        }
        break;
      default:
        break;
      }
    }
    // A digit is taken only in the three answering states. State 4 plays the check animation
    // before the digit is judged.
    if (checkPseudoEnd() && (gameState == 0 || gameState == 1 || gameState == 2) && !gameOver && gameState != 12)
    {
      inputEnabled = false;
      inputCount++;
      if (gameState == 0)
      {
        cursorSprite.setAnimation(0, false);
      }
      else if (gameState == 1)
      {
        cursorSprite.setAnimation(1, false);
      }
      else if (gameState == 2)
      {
        cursorSprite.setAnimation(2, false);
      }
      selectSprite.setAnimation(12 + stage, false);
      gameState = 4;
    }
    // States 0-2 are answering stages with a time limit, and 3 is a lost life. 4 judges a digit, 5
    // and 6 finish a unit and bring in the next, and 7 waits out a timeout. 8 and 9 are result
    // pages, and 12 is the tutorial.
    switch (gameState)
    {
    case 0:
      if (elapsedTime - lastActionTime > MOVE_TIME_LIMITS[level])
      {
        // A timeout in stages 0 and 1 moves on to the next stage. In stage 2 it costs a life
        // instead.
        gameState = 7;
        patterns[0].setState(4);
        stage = 1;
        return;
      }
      break;
    case 1:
      if (elapsedTime - lastActionTime > MOVE_TIME_LIMITS[level])
      {
        gameState = 7;
        patterns[0].setState(6);
        stage = 2;
        return;
      }
      break;
    case 2:
      if (elapsedTime - lastActionTime > MOVE_TIME_LIMITS[level])
      {
        patterns[0].setState(8);
        cursorSprite.setAnimation(3, true);
        gameState = 3;
        forceTrack(17);
        return;
      }
      break;
    case 3:
      if (patterns[0].isAnimationDone())
      {
        lives--;
        if (lives <= 0)
        {
          gameOver = true;
          resultPanel.setAnimation(1, false);
          recordScore = false;
          flushStorage();
          playTrack(2);
          gameState = 8;
          call_delete();
          return;
        }
        // With lives left, stage 2 is replayed with a fresh timer.
        lastActionTime = elapsedTime;
        gameState = 2;
        patterns[0].setState(7);
        return;
      }
      break;
    case 4:
      if (selectSprite.finished)
      {
        inputEnabled = true;
        if (patterns[0].isValueAvailable(enteredDigit))
        {
          correctCount++;
          forceTrack(8);
          // The digit is written into the selected slot, and whichever pick held that slot is
          // cleared.
          patterns[0].shuffled[selectedSlot] = enteredDigit;
          if (patterns[0].picks[0] == selectedSlot)
          {
            patterns[0].picks[0] = -1;
          }
          else
          {
            patterns[0].picks[1] = -1;
          }
          if (patterns[0].countPicks() == 0)
          {
            forceTrack(18);
            gameState = 5;
            patterns[0].setState(9);
            return;
          }
          // Another pick remains, so the same stage continues.
          gameState = stage;
          patterns[0].selectFirstPick();
          return;
        }
        forceTrack(7);
        // A wrong digit adds one full move limit to the clock. Since lastActionTime is not reset,
        // the timeout check in states 0-2 is exceeded as soon as any time has passed since the
        // last action.
        elapsedTime += (long) MOVE_TIME_LIMITS[level];
        gameState = stage;
        patterns[0].setState(3 + stage * 2);
        return;
      }
      break;
    case 5:
      if (patterns[0].isAnimationDone())
      {
        totalSolved++;
        patterns[0] = null;
        patterns[1].setState(2);
        patternsSolved++;
        // The stage score plus a per-level bonus.
        score += PATTERN_SOLVED_SCORES[stage] + PATTERN_HINT_SCORES[level];
        gameState = 6;
        return;
      }
      break;
    case 6:
      if (patterns[1].isAnimationDone())
      {
        Character unit;
        // The old second unit becomes the front, and a random unit joins at the back.
        call_unit_edited(unit = new Character(randomRange(0, 4)));
        patterns[0].setState(3);
        patterns[0].selectFirstPick();
        patterns[1].setState(1);
        gameState = 0;
        stage = 0;
        lastActionTime = elapsedTime;
        return;
      }
      break;
    case 7:
      if (patterns[0].isAnimationDone())
      {
        lastActionTime = elapsedTime;
        gameState = stage;
        patterns[0].setState(3 + stage * 2);
        return;
      }
      break;
    case 8:
      if (wasPressed(16416) && resultPanel.finished)
      {
        // Only a reached goal saves; running out of lives sets recordScore to false.
        if (recordScore)
        {
          bestScore = (score > bestScore) ? score : bestScore;
          setAchievements();
          decide_ImageID();
          saveSection(1);
        }
        // Page 0 comes first while setBestScore holds, then page 1 if a retry is pending.
        // Otherwise the game screen is replaced.
        if (setBestScore())
        {
          resultPage = 0;
          gameState = 9;
          bgAnim.setAnimation(0, false);
          return;
        }
        if (retryPending)
        {
          resultPage = 1;
          gameState = 9;
          bgAnim.setAnimation(0, false);
          return;
        }
        replaceGameplayDrawable(20, new int[]
        {
            21,
            -1,
            -1,
            247,
            0,
            0
        });
        return;
      }
      break;
    case 9:
      if (wasPressed(16416) && bgAnim.finished)
      {
        if (resultPage == 1)
        {
          retryPending = false;
        }
        if (setBestScore())
        {
          resultPage = 0;
          // State 9 keeps showing page 0 for as long as setBestScore returns true.
          gameState = 9;
          bgAnim.setAnimation(0, false);
          return;
        }
        if (retryPending)
        {
          resultPage = 1;
          openScene(7);
          return;
        }
        replaceGameplayDrawable(20, new int[]
        {
            21,
            -1,
            -1,
            247,
            0,
            0
        });
        return;
      }
      break;
    case 12:
      if (tutorialTextId != -1)
      {
        updateTrainingAnimation();
      }
      if (wasPressed(16416))
      {
        // A pending pause swallows one confirm press.
        if (pendingPause)
        {
          pendingPause = false;
          return;
        }
        advanceStage();
      }
      break;
    default:
      break;
    }
  }

  private static void advanceStage() throws Exception
  {
    tutorialStep++;
    // Steps 1, 2 and 3 use text ids 152, 153 and 154. Step 3 ends the tutorial.
    tutorialTextId = 151 + tutorialStep;
    switch (tutorialStep)
    {
    case 1:
      selectSprite.setAnimation(14, false);
      pattern.playAnimation(17 + 6, false);
      cursorSprite.setAnimation(2, false);
      messageText = getString(2, tutorialTextId);
      showMessage(1);
      return;
    case 2:
      pattern.animator.setAnimation(17 + 18, true);
      messageText = getString(2, tutorialTextId);
      showMessage(1);
      return;
    case 3:
      call_delete();
      changeState(6, 15, popScroll(), 108, 620);
      break;
    default:
      break;
    }
  }

  private static void doubleAction() throws Exception
  {
    if (gameState == 12)
    {
      setQuickButtonCount(100);
      clearQuickButtons();
      setQuickButton(-6, 0, 560, 90, 80);
      switch (tutorialStep)
      {
      case 0:
      {
        pattern.animator.drawAt(180, 320, 0, false);
        int cellIndex = 0;
        // cellIndex still advances past hidden picks, so later digits land on their own cells.
        for (int i = 0; i < 9; i++)
        {
          cellIndex = nextCell(pattern, cellIndex);
          if (i != pattern.picks[0] && i != pattern.picks[1])
          {
            drawSprite(screenGraphics, cellSprite, 1, pattern.shuffled[i], 180 + pattern.getCenterX(cellIndex), 320 + pattern.getCenterY(cellIndex));
            cellIndex++;
          }
          else
          {
            cellIndex++;
          }
        }

        int c1CellIndex = cellIndexAt(pattern, pattern.picks[0]);

        cursorSprite.drawAt(180 + pattern.getCenterX(c1CellIndex), 320
            + pattern.getCenterY(c1CellIndex), 0, true);

        drawReplayText(1);
        return;
      }
      case 1:
        if (!selectSprite.finished)
        {
          pattern.animator.drawAt(180, 320, 0, false);

          int c1CellIndex = cellIndexAt(pattern, pattern.picks[0]);

          selectSprite.drawAt(180 + pattern.getCenterX(c1CellIndex),
              320 + pattern.getCenterY(c1CellIndex), 0, true);

          cursorSprite.drawAt(180 + pattern.getCenterX(c1CellIndex),
              320 + pattern.getCenterY(c1CellIndex), 0, false);

          int cellIndex = 0;
          for (int i = 0; i < 9; i++)
          {
            cellIndex = nextCell(pattern, cellIndex);
            drawSprite(screenGraphics, cellSprite, 1,
                pattern.shuffled[i], 180 + pattern.getCenterX(cellIndex),
                320 + pattern.getCenterY(cellIndex));
            cellIndex++;
          }
        }
        else
        {
          pattern.animator.drawAt(180, 320, 0, true);

          if (pattern.animator.finished)
          {
            selectSprite.setAnimation(14, false);
            pattern.playAnimation(17 + 6, false);
          }

        }

        drawReplayText(1);
        return;
      case 2:
      {
        pattern.animator.drawAt(180, 320, 0, true);

        int cellIndex = 0;
        for (int i = 0; i < 9; i++)
        {
          cellIndex = nextCell(pattern, cellIndex);
          if (i != pattern.picks[0] && i != pattern.picks[1])
          {
            drawSprite(screenGraphics, cellSprite, 1, pattern.shuffled[i], 180 + pattern.getCenterX(cellIndex), 320 + pattern.getCenterY(cellIndex));
            cellIndex++;
          }
          else
          {
            cellIndex++;
          }
        }

        // Cycles the life bar in the demo every 24 frames.
        if (cursorFrame % 24 == 0 && screenId == 23)
        {
          // Counts 3, 2, 1, 0, then back to 3.
          lives = (lives - 1 < 0) ? 3 : lives - 1;
          cursorFrame = 0;
        }
        cursorFrame++;

        drawReplayText(3);
        break;
      }
      default:
        break;
      }
    }
  }

  private static void drawGameScreen() throws Exception
  {
    render_backdrop();
    boardCursor_unused();
    drawBrickGuide();
    draw_pick();
    drawBrickScore();
    drawStatusOverlay();
    for (int i = 0; i < 9; i++)
    {
      // Keys 0-4 sit on the row at 490 from x 50, and keys 5-8 on the row at 540 from x 77, 54
      // apart. Frame 2i is idle and 2i + 1 pressed, so key 6 is at x 131 with frames 12 and 13.
      if (i >= 5)
      {
        keypadSprite.paintSprite(screenGraphics, 0 + i * 2, 77 + 54 * (i - 5), 540, 0);
      }
      else
      {
        keypadSprite.paintSprite(screenGraphics, 0 + i * 2, 50 + 54 * i, 490, 0);
      }
    }
    // The pressed highlight is hidden in the tutorial and in touch mode unless dragging.
    if ((!touchMode || isDragging()) && pressedKeyIndex >= 0 && pressedKeyIndex < 9 && gameState != 12 && keyHighlightVisible())
    {
      if (pressedKeyIndex >= 5)
      {
        keypadSprite.paintSprite(screenGraphics, 1 + pressedKeyIndex * 2, 77 + 54 * (pressedKeyIndex - 5), 540, 0);
      }
      else
      {
        keypadSprite.paintSprite(screenGraphics, 1 + pressedKeyIndex * 2, 50 + 54 * pressedKeyIndex, 490, 0);
      }
    }
    update_10_14();
    doubleAction();
  }

  private static void render_backdrop() throws Exception
  {
    backdrop.paintSprite(screenGraphics, 0, 180, 320, 0);
    if (screenId != 16 && screenId != 17 && gameState == 3)
      cursorSprite.drawAt(180, 320, 0, true);
    if (screenId != 16 && gameState != 10 && gameState != 8 && gameState != 9)
    {
      boardSprite.paintSprite(screenGraphics, 35, 180, 320, 0);
    }

    // The extra board frame shows while the last key code is -6, the code of the corner button.
    if (screenId != 16 && gameState != 10 && gameState != 8 && gameState != 9 && lastKeyCode == -6)
    {
      boardSprite.paintSprite(screenGraphics, 37, 180, 320, 0);
    }
  }

  private static void boardCursor_unused() throws Exception
  {
    if (gameState != 10 && gameState != 11)
    {
      // Runs from the back of the queue to the front, so the front unit is handled last.
      for (int i = 2; i >= 0; --i)
      {
        if (patterns[i] != null)
        {
          patterns[i].resetPosition();
        }
      }
    }
  }

  private static boolean checkBrickUsed(int brickID)
  {
    if (brickID >= 0 && brickID <= 2)
    {
      return true;
    }
    return false;
  }

  // Returns the first cell index from col on whose frame value is 0-2, clamped to the last cell.
  private static int nextCell(Character unit, int col)
  {
    int usedCells = 0;
    int frameIndex = tileGrid.getAnimFrame(unit.animator.animId, unit.animator.frame);
    int cellCount = tileGrid.decodeFrame(frameIndex);
    // Scans from col to the first cell whose frame value is 0-2. With no cells, cellCount is 0 and
    // the result is -1.
    for (; col < cellCount && !checkBrickUsed(tileGrid.getCellFrame(frameIndex, col)); col++)
    {
    }
    if (col >= cellCount)
    {
      col = cellCount - 1;
    }
    int found = col;
    return col;
  }

  private static int cellIndexAt(Character unit, int cellCol)
  {
    int targetCI = 0;
    // Walks cellCol + 1 usable cells and returns the last one. With usable cells at 0, 2 and 3, a
    // cellCol of 1 gives 2.
    for (int c = 0; c <= cellCol; c++)
    {
      targetCI = nextCell(unit, targetCI);
      ++targetCI;
    }
    return targetCI - 1;
  }

  private static void drawBrickGuide() throws Exception
  {
    if (gameState == 5 || gameState == 6 || gameState == 8 || gameState == 10 || gameState == 11)
      return;
    Character current = patterns[0];
    if (current == null)
      return;
    if (!current.isInWindow())
      return;

    int cellIndex = 0;
    for (int i = 0; i < 9; i++)
    {
      cellIndex = nextCell(current, cellIndex);

      // Hidden picks are skipped, but their cell still counts.
      if (i == current.picks[0] || i == current.picks[1])
      {
        cellIndex++;
        continue;
      }

      drawSprite(screenGraphics, cellSprite, 1,
          current.shuffled[i], 180 + current.getCenterX(cellIndex),
          260 + current.getCenterY(cellIndex));

      cellIndex++;
    }

    if (gameState == 4)
    {
      int c1CellIndex = cellIndexAt(current, current.selected);

      // The cursor animation plays first. Once it finishes, the selection and the entered digit
      // are drawn on the same cell.
      if (!cursorSprite.finished)
      {
        cursorSprite.drawAt(180 + current.getCenterX(c1CellIndex),
            260 + current.getCenterY(c1CellIndex), 0, true);
      }

      if (cursorSprite.finished)
      {
        selectSprite.drawAt(180 + current.getCenterX(c1CellIndex),
            260 + current.getCenterY(c1CellIndex), 0, true);
        drawSprite(screenGraphics, cellSprite, 1, enteredDigit,
            180 + current.getCenterX(c1CellIndex),
            260 + current.getCenterY(c1CellIndex));
      }
    }
  }

  private static void drawBrickScore() throws Exception
  {

    // Module 4's bounds are read before painting, because the life-bar clip is built from them.
    int modStart = boardScoreText.getCellX(4, 0);
    int modEnd = boardScoreText.getCellY(4, 0);
    int modWidth = boardScoreText.getModuleWidth(4);
    int modHeight = boardScoreText.getModuleHeight(4);

    boardScoreText.paintSprite(screenGraphics, 0, 180, 320, 0);

    switch (goalType)
    {
    case 0:
      drawText(textDisplay, 0, new StringBuffer().append(getString(2, 53)).append(": ").toString(), 60, 24, 0);
      // measureText must run before the value is placed, since Sprite.maxLineWidth feeds its x. A
      // width of 80 gives (105 + 80 + 60) / 2 = 122.
      textDisplay.measureText(new StringBuffer().append(getString(2, 53)).append(": ").toString());
      drawText(textDisplay, 0, new StringBuffer().append("").append(elapsedTime / 1000L).toString(), (105 + Sprite.maxLineWidth + 60) / 2, 24, 1);
      break;
    case 1:
      drawText(textDisplay, 0, new StringBuffer().append(getString(2, 41)).append(": ").toString(), 60, 24, 0);
      textDisplay.measureText(new StringBuffer().append(getString(2, 41)).append(": ").toString());
      drawText(textDisplay, 0, new StringBuffer().append("").append(score).toString(), (105 + Sprite.maxLineWidth + 60) / 2, 24, 1);
      break;
    case 2:
      drawText(textDisplay, 0, getString(2, 43), 60, 24, 0);

      textDisplay.measureText(getString(2, 43));

      drawText(textDisplay, 0, new StringBuffer().append("").append(patternsSolved).toString(), (105 + Sprite.maxLineWidth + 60) / 2, 24, 1);
      break;
    default:
      break;
    }

    boardScoreText.paintSprite(screenGraphics, 2, 180, 320, 0);

    // The life bar is clipped to the share of lives left.
    screenGraphics.setClip(180 + modStart, 320 + modEnd, modWidth * lives / 3, modHeight);

    boardScoreText.paintSprite(screenGraphics, 4, 180, 320, 0);

    // While a life is being lost, the next layer already shows one life fewer.
    if (gameState == 3)
    {
      screenGraphics.setClip(180 + modStart, 320 + modEnd, modWidth * (lives - 1) / 3, modHeight);
    }

    boardScoreText.paintSprite(screenGraphics, 3, 180, 320, 0);
    // The clip is restored to the full 360 x 640 screen before the last layer.
    screenGraphics.setClip(0, 0, 360, 640);

    boardScoreText.paintSprite(screenGraphics, 1, 180, 320, 0);
  }

  private static void draw_pick() throws Exception
  {
    Character current;

    if ((current = patterns[0]) == null)
      return;

    // The marker frame follows the stage: 5, 6 or 7.
    int replayScore = cellIndexAt(current, current.selected);

    if (gameState == 0 || gameState == 1 || gameState == 2)
    {
      if (gameState == 0)
      {
        boardScoreText.paintSprite(screenGraphics, 5, 180 + current.getCenterX(replayScore), 260 + current.getCenterY(replayScore), 0);
      }
      else if (gameState == 1)
      {
        boardScoreText.paintSprite(screenGraphics, 6, 180 + current.getCenterX(replayScore), 260 + current.getCenterY(replayScore), 0);
      }
      else if (gameState == 2)
      {
        boardScoreText.paintSprite(screenGraphics, 7, 180 + current.getCenterX(replayScore), 260 + current.getCenterY(replayScore), 0);
      }
    }
  }

  // Maps the number keys to the digit entered; false when no digit key was pressed.
  private static boolean checkPseudoEnd()
  {
    if (gameState == 4 && gameState == 12)
      return false;

    if (!inputEnabled)
      return false;

    // Digit keys are single bits from 2 to 512 for digits 1 to 9, and the first match wins.
    if (wasPressed(2))
      enteredDigit = 1;
    else if (wasPressed(4))
      enteredDigit = 2;
    else if (wasPressed(8))
      enteredDigit = 3;
    else if (wasPressed(16))
      enteredDigit = 4;
    else if (wasPressed(32))
      enteredDigit = 5;
    else if (wasPressed(64))
      enteredDigit = 6;
    else if (wasPressed(128))
      enteredDigit = 7;
    else if (wasPressed(256))
      enteredDigit = 8;
    else if (wasPressed(512))
      enteredDigit = 9;
    else
      return false;

    return true;
  }

  private static void fade_out() throws Exception
  {
    if (fadingIn)
    {
      fadeLevel += 24;
    }
    else
    {
      fadeLevel -= 24;
    }
    // The scene changes only once the level reaches 0 or below. From 240, fading out takes 10
    // calls.
    if (fadeLevel <= 0)
    {
      setScene(6);
      enterState(targetScene, targetSceneMode, targetSceneArg, targetSceneFlags);
    }
  }
}
