/**
 * Drives one sprite animation and holds a random arrangement of the values 1 to 9 with up to two
 * picked cells. setState maps states 0 to 9 to animation ids shifted by the constructor's offset,
 * so offset 2 with state 3 plays animation 2, and state 9 chooses by GameScreen.stage. initBoard
 * swaps each cell with a random one, picks a random first cell, and keeps a second only if its
 * draw, bounded by the difficulty's rangeTable entry, is below 9 and differs, else leaving -1.
 * isValueAvailable is true only when no unpicked cell holds the value, and the center getters
 * shift y by -7 for ids 10 and 33 or +18 for 11 and 34.
 */
public final class Character {

    AnimationPlayer animator;
    private int state;
    private int animIndex;
    private int offset;
    int[] shuffled;
    int[] picks;
    int selected;
    private int variant;
    final static int rangeTable[] = { 16, 14, 12 };

    public Character() {
    }

    public Character(int offset) {
        initAnimator();
        this.offset = offset;
        setState(0);
        initBoard();
    }

    private void initAnimator() {
        animator = new AnimationPlayer(GameScreen.cursorImage);
    }

    private void initBoard() {
        shuffled = new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9 };
        for (int i = 0; i < 9; i++) {
            int rnd = GameScreen.randomBetween(0, 9);
            int tmp = shuffled[rnd];
            shuffled[rnd] = shuffled[i];
            shuffled[i] = tmp;
        }

        picks = new int[] { -1, -1 };

        final int first = GameScreen.randomBetween(0, 9);
        picks[0] = first;

        final int second = GameScreen.randomBetween(0, rangeTable[GameScreen.difficulty]);
        if (second != first && second < 9) {
            picks[1] = second;
        }
    }

    final int countPicks() {
        int count = 0;
        for (int i = 0; i < picks.length; i++) {
            if (picks[i] != -1) {
                count++;
            }
        }
        return count;
    }

    final boolean isValueAvailable(int value) {
        for (int i = 0; i < 9; i++) {
            if (i != picks[0] && i != picks[1]) {
                if (shuffled[i] == value) {
                    return false;
                }
            }
        }
        return true;
    }

    final boolean isInWindow() {
        if (state < 3 || state > 8) {
            return false;
        }
        return true;
    }

    final int getCenterX(final int cell) throws Exception {
        final int frame = GameScreen.cursorImage.getAnimFrame(animator.animId, animator.frame);
        return GameScreen.cursorImage.getCellX(frame, cell)
                + GameScreen.cursorImage.getCellWidth(frame, cell) / 2;
    }

    final int getCenterY(final int cell) throws Exception {
        final int frame = GameScreen.cursorImage.getAnimFrame(animator.animId, animator.frame);
        if (animator.animId == 10 || animator.animId == 33) {
            return GameScreen.cursorImage.getCellY(frame, cell)
                    + GameScreen.cursorImage.getCellHeight(frame, cell) / 2 - 7;
        }
        if (animator.animId == 11 || animator.animId == 34) {
            return GameScreen.cursorImage.getCellY(frame, cell)
                    + GameScreen.cursorImage.getCellHeight(frame, cell) / 2 + 18;
        }
        return GameScreen.cursorImage.getCellY(frame, cell)
                + GameScreen.cursorImage.getCellHeight(frame, cell) / 2;
    }

    final void selectFirstPick() {
        for (int i = 0; i < picks.length; i++) {
            if (picks[i] != -1) {
                selected = picks[i];
                GameScreen.currentPick = picks[i];
                return;
            }
        }
    }

    /**
     * GameScreen.stage is sampled here, so a later change of stage does not affect state 9 until it
     * is set again.
     */
    final void setState(final int newState) {
        state = newState;
        variant = GameScreen.stage;
        switch (state) {
            case 0 :
                playAnimation(47, true);
                return;
            case 1 :
                playAnimation(43, true);
                return;
            case 2 :
                playAnimation(39, true);
                return;
            case 3 :
                playAnimation(0, true);
                return;
            case 4 :
                playAnimation(27, false);
                return;
            case 5 :
                playAnimation(4, true);
                return;
            case 6 :
                playAnimation(31, false);
                return;
            case 7 :
                playAnimation(8, true);
                return;
            case 8 :
                playAnimation(35, false);
                return;
            case 9 :
                // If the stage is outside 0..2, the previous animation keeps playing.
                if (variant == 0) {
                    playAnimation(15, false);
                }
                if (variant == 1) {
                    playAnimation(19, false);
                }
                if (variant == 2) {
                    playAnimation(23, false);
                }
            default :
                break;
        }
    }

    final void playAnimation(int animIdx, final boolean loop) {
        animIdx += offset;
        animIndex = animIdx;
        animator.setAnimation(animIdx, loop);
    }

    final boolean isAnimationDone() {
        return animator.finished;
    }

    final void resetPosition() {
        animator.drawAt(180, 260, 0, true);
    }

}
