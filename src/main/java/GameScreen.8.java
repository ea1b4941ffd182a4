import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends Canvas implements Runnable 
{
	private static void advanceChallenge() throws Exception
	{
		// The checks run in a fixed order: intro message, rounds until the target is reached,
		// second stage, next screen while lives < maxLives - 1, then win message or screen 11.
		// Each branch returns, so exactly one step happens per call.
		if( challengeIntro == true )
		{
			messageLines = new String[1];
			messageLines[0] = getString(2, 213);
			messageStyle = 6;
			messageAction = 13;
			prepareMessage(false, false);
			switchScreen(5);
			challengeIntro = false;
			return;
		}
		
		// challengeData holds four ints per lives value, a pair for each of the two difficulty2
		// stages, and the +1 entry is the round target. For example, lives 1 and difficulty2 1
		// read index 4+2+1 = 7.
		if( challengeProgress < challengeData[4*lives + 2*difficulty2 + 1] )
		{
			startChallengeRound();
			challengeState = 6;
			return;
		}
		
		// The second stage is entered only when its first entry (4*lives + 2) is not -1, and only
		// once, because difficulty2 stops at 1.
		if( difficulty2 < 1 && challengeData[4*lives + 2] != -1 )
		{
			difficulty2++;
			challengeProgress = 0;
			messageLines = new String[1];
			messageLines[0] = getString(2, 194 + lives);
			messageStyle = 6;
			messageAction = -1;
			prepareMessage(true, false);
			switchScreen(5);
			return;
		}
		
		if( lives < maxLives - 1 )
		{
			switchScreen(12);
			return;
		}
		
		if( challengeWon == true )
		{
			messageLines = new String[1];
			messageLines[0] = getString(2, 199);
			messageStyle = 7;
			messageAction = 11;
			prepareMessage(true, false);
			switchScreen(5);
			return;
		}
		
		switchScreen(11);
	}
	
	/**
	 * Any exception from stopAll is swallowed.
	 */
	private static void flushStorage()
	{
		try
		{
			SoundPlayer.stopAll();
		}
		catch (Exception e)
		{
			// ignored
		}
	}
	
	private static void playTrack(int track) throws Exception
	{
		startTrack(track);
	}
	
	private static void startTrack(int track) throws Exception
	{
		// -1 means no track.
		if( track == -1 )
			return;
		
		// already playing on channel 0
		if( SoundPlayer.isPlaying(0) == true && currentTrack == track )
			return;
		
		SoundPlayer.stop(0);
		// The remembered track is released before switching.
		SoundPlayer.release(currentTrack);
		
		// a forced track does not replace the remembered one
		if( keepTrack == true )
			keepTrack = false;
		else
			currentTrack = track;
		
		SoundPlayer.prepare(0, track, 0);
		SoundPlayer.load(track);
		SoundPlayer.play(0, track, 1, 100, 0);
	}
	
	private static void forceTrack(int track) throws Exception
	{
		keepTrack = true;
		startTrack(track);
	}
	
	private static boolean isMenuOpen()
	{
		// True for screen 28 unless it was opened from state 16.
		if( screenId == 28 && parentState != 16 )
			return true;
		
		return false;
	}
	
	private static void findFreeSlot()
	{
		cursor = 0;
		setScene( 28 );
		
		lastBlock = -1;
		redrawFlag = false;
		
		byte[] settings = new byte[3];

		// When no settings are stored, only entries still at -1 get defaults.
		if( loadGameSettings( settings ) == null )
		{
			if( hasSave == false && nTable[2] == -1 )
			{
				if(hasExtendedAssets() == true)
					nTable[2] = 2;
				else
					nTable[2] = 0;
			}
			if( nTable[1] == -1 )
			{
				if( hasExtendedAssets() == true && hasSave == false )
					nTable[1] = 5;
				else
					nTable[1] = 0;
			}
		}
		else
		{
			nTable[0] = settings[0];
			nTable[1] = settings[1];
			nTable[2] = settings[2];
		}
		// colCounts2 is the snapshot restored on cancel. With a save present, slot 2 holds lives
		// instead of nTable[2].
		colCounts2[0] = nTable[0];
		colCounts2[1] = nTable[1];
		
		if( hasSave == true )
			colCounts2[2] = lives;
		else
			colCounts2[2] = nTable[2];
	}
	
	private static void revertSettings() throws Exception
	{
		nTable[0] = colCounts2[0];
		nTable[1] = colCounts2[1];
		nTable[2] = colCounts2[2];
	}
	
	private static void updateSettingsMenu() throws Exception
	{
		// Updates are skipped while a redraw is pending. drawSettingsMenu paints a single frame
		// and clears the flag, and the next update performs the load queued in lastBlock.
		if( redrawFlag == true )
			return;
		
		if( lastBlock != -1 )
			redrawFlag = true;
		
		// lastBlock 5 is a sentinel for "leave the menu after loading". It cannot collide with
		// cursor values, which stay at 0..2.
		if( lastBlock == 5 )
		{
			loadSpriteSet(cursor);
			lastBlock = -1;
			
			if(parentState == 16 )
			{
				changeState(16, 5, popScroll());
			}
			else
			{
				prepareStage();
				changeState(6, 0, popScroll());
			}
			return;
		}
		else if( lastBlock != -1 )
		{
			loadSpriteSet( lastBlock );
			lastBlock = -1;
			return;
		}
		
		// cancel: restore the previous values
		if( wasPressed(65536) == true )
		{
			revertSettings();
			
			// Cancel does not leave at once. It first reloads the sprite set for the cursor row on
			// the next update, then exits.
			lastBlock = 5;
			redrawFlag = true;
			return;
		}
				
		// confirm: leave the menu and store the values
		if(wasPressed(49184) == true)
		{
			forceTrack( 21 );
			
			if(attempts == 8)
			{
				changeState(16, 5, popScroll());
				syncScreenButtons();
			}
			else
			{
				prepareStage();
				changeState(6, 0, popScroll());
			}
			
			saveGameSettings( saveBuffer );
			return;
		}
		
		int count = 3;
		
		// With a save present, only two rows are shown and the third value cannot be edited.
		if(hasSave == true)
			count = 2;
		
		if( hasFocus() == true && inputPending == true )
		{
			cursor = getSelectedId();
			inputPending = false;
		}
		
		if( wasPressed(1028) == true )
		{
			cursor--;
			if(cursor < 0)
				cursor = count - 1;
		}
		if( wasPressed(2304) == true )
		{
			cursor++;
			if(cursor > count - 1)
				cursor = 0;
		}
		
		if( wasPressed(4112) == true )
		{
			// Values wrap within 0..5 and are shown as 1..6.
			nTable[cursor]--;
			if(nTable[cursor] < 0)
				nTable[cursor] = 5;
			
			lastBlock = cursor;
			redrawFlag = true;
			
			// saveBuffer mirrors nTable after each change, and confirm saves saveBuffer.
			saveBuffer[0] = (byte)nTable[0];
			saveBuffer[1] = (byte)nTable[1];
			saveBuffer[2] = (byte)nTable[2];
		}
		
		if( wasPressed(8256) == true )
		{
			nTable[cursor]++;
			if(nTable[cursor] > 5)
				nTable[cursor] = 0;
			
			lastBlock = cursor;
			redrawFlag = true;
			
			saveBuffer[0] = (byte)nTable[0];
			saveBuffer[1] = (byte)nTable[1];
			saveBuffer[2] = (byte)nTable[2];
		}
	}
	
	private static void drawSettingsMenu() throws Exception
	{
		// This is a one-frame placeholder shown before updateSettingsMenu does the queued load.
		if( redrawFlag == true )
		{
			menuSprite.paintSprite(graphics, 39, 180, 284, 0);
			redrawFlag = false;
			return;
		}
		
		drawScene(false);
		
		background2.paintSprite(graphics, 43, 180, 320, 0);
		
		int initY;
		String[] labels;
		
		// Rows are 60 px apart. Two rows start at y 197 and three at 185.
		if(hasSave == true)
		{
			labels = new String[2];
			initY = 197;
		}
		else
		{
			labels = new String[3];
			initY = 185;
			labels[2] = getString(2, 20);
		}
		labels[0] = getString(2, 22);
		labels[1] = getString(2, 21);
		
		arrowSprite.setPaletteIndex(0);
		
		for(int row = 0; row < labels.length; row++)
		{
			if(row == cursor)
			{
				arrowSprite.paintSprite(graphics, 6, 	180, initY + row*60, 0);
			}
			
			drawText(hudText, 0, labels[row], 17, 	initY + row*60, 6);
			
			arrowSprite.paintSprite(graphics, 13, 	300, initY + row*60, 0);
			
			drawText(hudText, 0, "" + (nTable[row] + 1), 	300, 	initY + row*60, 3);
		}
		
		resetButtonCount();
		
		initKeys(100);
		
		for(int row = 0; row < labels.length; row++)
		{
			setButton(row, row, 15, initY + row * 60 - 12, 220, 23);
			
			if(row == cursor)
			{
				// The -3 and -4 keys are placed only beside the row under the cursor.
				addKey(-3, 240, initY + row * 60 - 24, 45, 55);
				addKey(-4, 318, initY + row * 60 - 24, 45, 55);
			}
		}
		
		focusChanged = true;
		drawSoftKeyLabels(1, 2);
	}
	
	private static void startGame(int mode) throws Exception
	{
		hardestLevel = false;
		clearedLines = 0;
		
		boardCursor.finished = true;
		
		setupMode(mode);
		
		resetRound();
		
		board = new Board();
		
		elapsedMillis = 0L;
		extraScore = 0;
		roundScore = 0;
		undoCount = 0;
		
		timerActive = true;
		modeFinished = false;
		
		if( mode == 0 )
		{
			classicStarted = true;
			
			if(resumeSaved == true)
			{
				loadSaveSlot( 2 );
				
				if(difficulty == 4)
					hardestLevel = true;
				
				setScene(8);
				setSubState(4);
			}
			else
			{
				puzzleIndex = randomRange(0, puzzleCounts[difficulty]);
				puzzleVariant = randomRange(0, variantCount - 1);
				
				puzzleNumber = 0;
				roundScore = 0;
				
				for(int level = 0; level < difficulty; level++)
				{
					// Puzzle numbers are global: all variants of every easier difficulty come
					// first, then puzzleIndex*variantCount + variant. For example, variantCount 4,
					// puzzleCounts[0] 10, difficulty 1, index 3, variant 2 gives 40 + 12 + 2 = 54.
					puzzleNumber += variantCount * puzzleCounts[level];
				}
				// Difficulty 4 has no variants, so only the index is added.
				if(difficulty == 4)
				{
					hardestLevel = true;
					puzzleNumber += puzzleIndex;
				}
				else
				{
					puzzleNumber += puzzleIndex * variantCount;
					puzzleNumber += puzzleVariant;
				}
				
				loadResource("/6");
				
				byte[] file = readEntry(1 + difficulty);
				byte[] puzzle = new byte[162];
				
				// Each puzzle is a 162-byte record in entry 1 + difficulty of "/6".
				System.arraycopy(file, (162)*puzzleIndex, puzzle, 0, (162));
				
				board.load( puzzle );
				
				closeStream();
								
				if(hasSave == true)
				{
					board.setDifficulty( 12 );
					
					setScene(8);
				}
				else
				{
					enterScreen( 20, new int[] {0, -1, 8, 23, 0, 2} );
				}
				
				coins = 40;
				
				mistakes = 0;
				hintsUsed = 0;
				
				setSubState(9);
			}
			
			roundBonus = 0;
			
			startTrack(3);
		}
		else if(mode == 1)
		{
			timerActive = false;
			if(darkMode == true)
			{
				setScene(8);
			}
			else
			{
				enterScreen(20, new int[] {8, -1, 8, 60, 0, 2});
			}
			
			setSubState(4);
			
			startTrack(3);
		}
		else if(mode == 2)
		{
			if(customState == 0)
			{
				timerActive = false;
				enterScreen(20, new int[] {11, -1, 8, 73, 0, 2});
				
				setSubState(4);
			}
			else if(customState == 1)
			{								
				mistakes = 0;
				hintsUsed = 0;
				
				roundScore = 0;
				coins = 40;
				
				board.load( customMaps[customIndex] );
				
				enterScreen(20, new int[] {11, -1, 8, 74, 0, 2});
				
				setSubState(9);
			}
			
			startTrack(3);
		}
		else if(mode == 3)
		{
			puzzleIndex = 0;
			levelNumber = 1;
			levelTotal = levelCounts[1][levelIndex[1]];
			
			byte[] row, entry;
			int i;
			
			// Three pools of 50 map records of 243 bytes each, read from entries 0..2 of "/7".
			// mapSize must be at least 243 or the copies throw.
			mapData = new byte[3][50][mapSize];
			
			lowTimeTicks = 0;
			streak = 0;
			
			// difficulty is reassigned here from levelCounts, and it selects which pool the board
			// starts from.
			difficulty = levelCounts[0][levelIndex[0]];
			
			dailyScore = 0;
			dailyBonus = 0;
			roundScore = 0;
			mistakes = 0;
			hintsUsed = 0;
			elapsed = 0L;
			dailyStreak = 0;
			
			loadResource("/7");
			row = new byte[243];
			
			entry = readEntry(0);
			
			for(i = 0; i < 50; i++)
			{
				System.arraycopy(entry, (243)*i, row, 0, (243));
				System.arraycopy(row, 0, mapData[0][i], 0, (243));
			}
			shuffleRows(mapData[0]);
			
			entry = readEntry(1);
			
			for(i = 0; i < 50; i++)
			{
				System.arraycopy(entry, (243)*i, row, 0, (243));
				System.arraycopy(row, 0, mapData[1][i], 0, (243));
			}
			shuffleRows(mapData[1]);
			
			entry = readEntry(2);
			
			for(i = 0; i < 50; i++)
			{
				System.arraycopy(entry, (243)*i, row, 0, (243));
				System.arraycopy(row, 0, mapData[2][i], 0, (243));
			}
			shuffleRows(mapData[2]);
			
			board.setRows( mapData[difficulty][0] );
			
			closeStream();
			
			enterScreen(20, new int[] {15, -1, 8, 24, 0, 2});
			
			coins = 40;
			
			// The table value is in seconds and is converted to milliseconds.
			elapsedMillis = levelCounts[2][levelIndex[2]]*1000;
			
			if(hasSave == true)
			{
				levelTotal = challengeData[4*lives + 2*difficulty2 + 1];
				// 0xea60 is 60000 ms.
				elapsedMillis = 0x0000ea60;
			}
			
			setSubState(9);
			
			startTrack(3);
		}
		else if(mode == 4)
		{
			timerActive = false;
			puzzleIndex = puzzleIndex = randomRange(0, puzzleCounts[difficulty]);
			streak = 0;
			drillHits = 0;
			drillMisses = 0;
			drillStreak = 0;
			drillBonus = 0;
			
			drillRound = 1;
			
			loadResource("/6");
			
			byte[] file = readEntry(1+difficulty);
			byte[] puzzle = new byte[162];
			
			System.arraycopy(file, (162)*puzzleIndex, puzzle, 0, (162));
			
			board.load( puzzle );
			
			closeStream();
			
			if(hasSave == true)
				board.setDifficulty( 12 );

			coins = 40;
			
			setScene(8);
			
			beginRound(0);
			
			setSubState(9);
			
			startTrack(4);
		}
		else if(mode == 5)
		{
			levelNumber = 1;
			levelTotal = (speedPuzzleCounts[difficulty]);
			
			speedScore = 0;
			speedHits = 0;
			speedMisses = 0;
			speedBonus = 0;
			streak = 0;
			
			elapsedMillis = 60000L;
			
			// The time scales with the round target: 15 s per round. For example, a target of 4
			// gives 60000 ms.
			if(hasSave == true)
				elapsedMillis = 15000 * challengeData[4*lives + 2*difficulty2 + 1];
			
			maxTime = elapsedMillis;
			maxTimeCopy = elapsedMillis;
			lastLevelTime = -1L;
			
			timerActive = true;
			firstLevel = true;
			
			lowTimeTicks = 0;
			
			// The array size and the loop bound both come from speedPuzzleCounts[difficulty], so
			// every row is filled before shuffling.
			levelMaps = new byte[speedPuzzleCounts[difficulty]][mapSize];
			
			loadResource("/8");
			
			byte[] entry = readEntry(0 + difficulty);
			byte[] row = new byte[243];
			
			for(int i = 0; i < levelTotal; i++)
			{
				System.arraycopy(entry, (243)*i, row, 0, (243));
				System.arraycopy(row, 0, levelMaps[i], 0, (243));
			}
			shuffleRows(levelMaps);
			
			board.setRows( levelMaps[0] );
			
			selectFirstEmpty();
			
			closeStream();
			
			setScene(8);
			
			setSubState(9);
			
			startTrack(3);
		}
		else if(mode == 6)
		{
			timerActive = false;
			
			confirmLocked = false;
			
			loadResource("/6");
			
			byte[] file = readEntry(0);
			
			// Keeps a separate copy of the loaded level bytes before they are passed to the board.
			levelBytes = new byte[file.length];
			
			for(int i = 0; i < levelBytes.length; i++)
				levelBytes[i] = file[i];
			
			board.load(file);
			
			closeStream();
			
			setScene(8);
			
			setSubState(50);
			
			resetStep();
			
			startTrack(3);
		}
	}
	
	private static void updateGame() throws Exception
	{
		if( touchLocked == false )
			initKeys( 0xc8);
		
		if( hasFocus() == true && inputPending == true && keyHeld == false )
		{
			// map the selected button id to a cell of the 9x9 board
			int selected;
			
			// Button ids are row*9 + col. For example, 40 gives column 4, row 4. Ids outside 0..80
			// leave the cursor unchanged.
			if( (selected = getSelectedId()) >= 0 && selected < 9 )
			{
				cursorCol2 = selected;
				cursorCol3 = 0;
			}
			else if( selected >= 9 && selected < 18 )
			{
				cursorCol2 = selected - 9;
				cursorCol3 = 1;
			}
			else if( selected >= 18 && selected < 27 )
			{
				cursorCol2 = selected - 18;
				cursorCol3 = 2;
			}
			else if( selected >= 27 && selected < 36 )
			{
				cursorCol2 = selected - 27;
				cursorCol3 = 3;
			}
			else if( selected >= 36 && selected < 45 )
			{
				cursorCol2 = selected - 36;
				cursorCol3 = 4;
			}
			else if( selected >= 45 && selected < 54 )
			{
				cursorCol2 = selected - 45;
				cursorCol3 = 5;
			}
			else if( selected >= 54 && selected < 63 )
			{
				cursorCol2 = selected - 54;
				cursorCol3 = 6;
			}
			else if( selected >= 63 && selected < 72 )
			{
				cursorCol2 = selected - 63;
				cursorCol3 = 7;
			}
			else if( selected >= 72 && selected < 81 )
			{
				cursorCol2 = selected - 72;
				cursorCol3 = 8;
			}
		
			inputPending = false;
		}
		
		if( wasPressed( 32768 ) == true && canPause() == true )
		{
			// boardY receives screenId before the pause menu opens.
			boardY = screenId;
			
			bgAnim.setAnimation(0, false);
			
			forceTrack( 22 );
			
			pauseDelay = -6;
			
			openPauseMenu();
			return;
		}
		
		// undo the last move
		if(wasPressed( 65536 ) && phase != 4 && phase != 3 && phase != 5 && undoCount != 0 && (subState == 4 || subState == 1))
		{
			setSubState( 4 );
			
			cursorCol2 = undoCol;
			cursorCol3 = undoRow;
			
			int previousUndoCount = undoCount;
			short[] values = new short[4];
			
			for(int i = 0; i < 4; i++)
			{
				values[i] = cellValues2[i];
				cellValues2[i] = board.getCellValue(cursorCol2, cursorCol3, i);
			}
			
			int previousState = undoCellState;
			undoCellState = board.getCellState(cursorCol2, cursorCol3);
			
			undoCount = 1;
			
			for(int i = 0; i < 4; i++)
			{
				board.setCellValue(undoCol, undoRow, i, values[i]);
			}
			
			// State 0 means the stored cell was empty, so it is cleared rather than re-marked.
			if(previousState == 0)
			{
				board.setCellState(undoCol, undoRow, 0);
				board.clearCell(undoCol, undoRow);
				board.refresh();
			}
			else
			{
				Board.setPaused(true);
				board.setCellState(undoCol, undoRow, previousState);
				board.markCell(undoCol, undoRow);
				board.clearMark(undoCol, undoRow);
				Board.setPaused(false);
				
				board.flipCell(undoCol, undoRow);
				board.refresh();
				
				setSubState(2);
			}
			
			// undoCount alternates between 1 and 2 on each undo. It is never cleared here, so undo
			// stays available.
			if(previousUndoCount == 1)
			{
				undoCount = 2;
			}
			
			return;
		}

		// Counts frames played with under 15 seconds left in phases 3 and 5.
		if( (phase == 3 || phase == 5) && (elapsedMillis / 1000L) < 15L )
		{
			lowTimeTicks++;
		}
		
		runStateTransition();

		// Set before the dispatch below, so the new substate runs in the same frame.
		if(isHintTimeout())
		{
			setSubState( 32 );
		}
		
		if(subState == 9)
		{
			tickTimeoutA();
		}
		else if(subState == 4)
		{
			updateMenuFrame();
		}
		else if(subState == 3)
		{
			handleCellSelect();
		}
		else if(subState == 0)
		{
			updateSelection();
		}
		else if(subState == 18)
		{
			finishMove();
		}
		else if(subState == 2)
		{
			updateEndSequence();
		}
		else if(subState == 1)
		{
			cycleSelector();
		}
		else if(subState == 5)
		{
			updateDrop();
		}
		else if(subState == 6)
		{
			updateTimerWait();
		}
		else if(subState == 7)
		{
			clearBoard();
		}
		else if(subState == 8)
		{
			updateMainMenu();
		}
		else if(subState == 10)
		{
			tickTimeoutB();
		}
		else if(subState == 11)
		{
			updateModeMenu();
		}
		else if(subState == 13)
		{
			updateAnimationSequence();
		}
		else if(subState == 14)
		{
			updateSubSelection();
		}
		else if(subState == 15)
		{
			applyPenalty();
		}
		else if(subState == 12)
		{
			loadLevelStep();
		}
		else if(subState == 30)
		{
			tickCooldown();
		}
		else if(subState == 31)
		{
			updateCursorReturn();
		}
		else if(subState == 32)
		{
			updateSpriteWait();
		}
		else if(subState == 50)
		{
			updateTimer();
		}
		else if(subState == 16)
		{
			updateOptionsMenu();
		}
		else if(subState == 33)
		{
			updateScoreTick();
		}
		else if(subState == 17)
		{
			checkSkipKey();
		}
	}
	
	private static void drawScene(boolean withOverlays) throws Exception
	{
		drawScene2();
		
		drawStatusText();
		
		drawBoardLayer();
		
		renderScreen();
		
		if(isMenuOpen() == false)
			drawNumberCounts();
		
		drawNumberPad();
		
		drawLayers(board);
		
		if(pointerDown == true && isDigitKey() == true)
		{
			resetButtonCount();

			blinkFlag = false;
		}
		
		// After a pointer press on a digit key, cell buttons are withheld until blinkTimer runs
		// out. The timer is reset to 25 each time it expires.
		if(blinkFlag == false)
		{
			if(blinkTimer > 0)
				blinkTimer--;
			else
			{
				blinkFlag = true;
				blinkTimer = 25;
			}
		}
		
		if(screenId == 8)
		{
			if(subState == 34)
			{
				drawPuzzleView();
			}
		}
		
		if(withOverlays == true)
		{
			drawOverlays();
		}
		
		int originX = columnPixelX( 0 );
		int originY = rowPixelY(0);
		
		if( screenId == 16 )
		{
			resetButtonCount();
		}
		
		// one touch button per 34x34 board cell
		if( blinkFlag == true && screenId != 16 && screenId != 27 && screenId != 28 )
		{
			if( keyHeld == false && ( phase == 3 || phase == 5 ) )
			{
				// In phase 5, all buttons are removed. In phase 3, only open cells get buttons,
				// and none in subState 0.
				if( phase == 5 )
				{
					resetButtonCount();
					return;
				}
				
				resetButtonCount();
				
				int buttonIndex = 0;
				int cellIndex = 0;
				
				for(int row = 0; row < 9; row++)
				{
					for(int col = 0; col < 9; col++)
					{
						if( board.isOpen(col, row) == true )
						{
							if( subState != 0 )
							{
								// The button id is cellIndex (row*9 + col), not buttonIndex, so
								// skipped cells leave gaps in ids and updateGame can decode the
								// cell. For example, col 2 spans originX - 14 + 68 for 34 pixels.
								setButton(buttonIndex + 0, cellIndex + 0, 
										originX - 14 + col * 34,
										originY - 14 + row * 34,
										34, 34);
								buttonIndex++;
							}
						}
						
						cellIndex++;
					}
				}
			}
			else
			{
				if(phase == 4)
				{
					if(isNormalPhase() == false)
					{
						resetButtonCount();
						return;
					}
				}
				
				// Phase 6 exposes a single button over the first cell.
				if(phase == 6)
				{
					resetButtonCount();
					setButton(0, 0,
							originX - 14,
							originY - 14,
							34, 34);

					return;
				}

				if(touchLocked == false)
				{
					if(keyHeld == false)
					{
						if(subState != 50)
							if(subState != 5)
							{
								resetButtonCount();
							
								int buttonIndex = 0;
								int cellIndex = 0;
								
								for(int row = 0; row < 9; row++)
								{
									for(int col = 0; col < 9; col++)
									{
										// In subState 1, only the cursor cell gets a button.
										// cellIndex still advances for every cell, so the button
										// id stays row*9 + col.
										if( subState != 1 || subState == 1 && col == cursorCol2 && row == cursorCol3 )
										{
											setButton(buttonIndex + 0, cellIndex + 0, 
													originX - 14 + col * 34,
													originY - 14 + row * 34,
													34, 34);
											buttonIndex++;
										}
										cellIndex++;
									}
								}
							}
					}
				}
			}
		}
	}

	private static boolean canPause() throws Exception
	{
		// Pausing is allowed in every substate except those listed.
		if(subState != 8)
		if(subState != 9)
		if(subState != 11)
		if(subState != 13)
		if(subState != 16)
		if(subState != 17)
		if(subState != 34)
			return true;

		return false;
	}
	
	private static void shuffleRows(byte[][] rows) throws Exception
	{
		byte[] swap;
		
		// Swaps row references only, so the byte arrays are reordered, not copied.
		for(int i = 0; i < rows.length; i++)
		{
			int other = randomRange(0, rows.length);
			swap = rows[other];
			rows[other] = rows[i];
			rows[i] = swap;
		}
	}

	/**
	 * Returns the first of the five items equal to 0, or -1 when none is.
	 */
	private static int firstEmptySlot() 
	{
		for(int i = 0; i < 5; i++)
			if( enabledItems[i] == 0 )
				return i;
		
		return -1;
	}
	
	private static void checkGiveUpHold() throws Exception
	{
		if(isHeld( 1 ) == true)
		{
			holdTicks++;
			// The key must be held for 50 consecutive ticks, and any tick without it resets the
			// count. The counter also resets after the action fires, so each completed hold
			// triggers it once.
			if( holdTicks < 0x00000032 )
				return;
			
			// Only phase 0 counts toward actionCounts and loadBackdropLayer.
			if(phase == 0)
			{
				actionCounts[difficulty]++;
				
				loadBackdropLayer++;
			}
			
			board.clearSelection();
			Board.moveMode = 3;
			
			flushStorage();
			playTrack( 1 );
			setSubState( 8 );
		}
		holdTicks = 0;
	}
	
	private static void checkResetHold() throws Exception
	{
		if(isHeld( 262144 ) == true)
		{
			resetHoldTicks++;
			// Same 50-tick hold rule as checkGiveUpHold.
			if( resetHoldTicks < 0x00000032 )
				return;
			
			board.clearSelection();
			Board.moveMode = -1;
			setSubState( 8 );
		}
		resetHoldTicks = 0;
	}

	private static boolean isBoardInputState()
	{
		// True only for substates 4, 1, 3 and 18.
		if(subState != 4)
		if(subState != 1)
		if(subState != 3)
		if(subState != 18)
			return false;
		
		return true;
	}

	public static Graphics graphics = null;
	static int screenId;
	static long timeStamp;
	static boolean active;
	private long frameTime;
	private static long lastTime;
	static int frameCount;
	static final int UNIT_SCALED = 1 * Sprite.scale;
	static final int UNIT = Sprite.scale;
	static final int[] challengeData;
	private static GameScreen instance;
	static int currentMode;
	static Random random;
	private static short packedValue;
	private static byte[] dataBuffer;
	static final int[] modeValues;
	static final int[] puzzleCounts;
	static final int[] speedPuzzleCounts;
	static Animation cursorAnim;
	static long startMillis;
	static Sprite background2;
	static Sprite arrowSprite;
	static Sprite iconSprite;
	static Sprite menuSprite;
	static Animation boardCursor;
	static Animation bgAnim;
	static Animation effectAnim;
	static Sprite numberSprite;
	static int menuIndex;
	static int selection;
	static int tick;
	static int boardY;
	static boolean focusChanged;
	static int currentScene;
	static int saveSlot;
	static int keyCount;
	static int layoutHeight;
	static final int[][] levelCounts;
	static int[] levelIndex;
	public static boolean hintShown;
	static boolean keyHeld;
	static Sprite focusSprite;
	static Sprite digitSprite;
	static int difficulty;
	static int coins;
	static int loadBackdropLayer;
	static int maxLives;
	static boolean challengeWon;
	static int challengeState;
	static int lives;
	static String[] messageLines;
	static int messageStyle;
	static int messageAction;
	static int challengeProgress;
	static int difficulty2;
	static boolean challengeIntro;
	static int currentTrack;
	static boolean keepTrack;
	static int cursor;
	public static byte[] saveBuffer;
	static int[] nTable;
	static int[] colCounts2;
	static int attempts;
	static int parentState;
	static int lastBlock;
	static boolean redrawFlag;
	static int cursorCol2;
	static int cursorCol3;
	static boolean touchLocked;
	static boolean blinkFlag;
	static int blinkTimer;
	static boolean timerActive;
	public static Board board;
	static boolean hasSave;
	static int phase;
	static int subState;
	public static int puzzleIndex;
	static byte[][] customMaps;
	static byte[] enabledItems;
	static int customState;
	static int customIndex;
	static int undoCount;
	static int undoCol;
	static int undoRow;
	static int undoCellState;
	static short[] cellValues2;
	static long elapsedMillis;
	static int roundScore;
	static boolean resumeSaved;
	static int mistakes;
	static int hintsUsed;
	static int lowTimeTicks;
	static int streak;
	static long maxTime;
	static long maxTimeCopy;
	static int speedScore;
	static int speedHits;
	static long lastLevelTime;
	static int speedMisses;
	static int speedBonus;
	static boolean firstLevel;
	static int drillHits;
	static int drillMisses;
	static int drillBonus;
	static int drillStreak;
	static int drillRound;
	static int puzzleVariant;
	static int variantCount;
	static boolean hardestLevel;
	static int puzzleNumber;
	static int extraScore;
	static boolean modeFinished;
	static boolean darkMode;
	static int hintCount;
	static boolean classicStarted;
	static byte[] levelBytes;
	static int holdTicks;
	static int resetHoldTicks;
	static int comboCount;
	static int comboTimer;
	static int bonusCount;
	static int stageCounter;
	static int stageTimer;
	static int stageStep;
	static int clearedLines;
	static int moveCounter;
	static int levelNumber;
	static int levelTotal;
	static int mapSize;
	static byte[][] levelMaps;
	static byte[][][] mapData;
	static int dailyScore;
	static int dailyBonus;
	static long elapsed;
	static int dailyStreak;
	static int animFrame;
	static int animDelay;
	static int animX;
	static int animY;
	static int animTargetX;
	static int animTargetY;
	static int animSpeed;
	static int animPhase;
	static int animCount;
	static boolean confirmLocked;
	static int effectX;
	static int effectY;
	static int effectFrame;
	static int effectTimer;
	static int effectType;
	static int[] actionCounts;
	static int roundBonus;
	static int statusX;
	static int statusY;
	static int layerOffset;
	static int renderFrame;
	static int overlayFrame;
	static int countsFrame;
	static int stepIndex;
	public static Sprite hudText;
	static int pauseDelay;
	public static boolean inputPending;
	public static boolean pointerDown;
}
