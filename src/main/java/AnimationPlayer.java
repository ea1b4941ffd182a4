/**
 * Plays one animation of a Sprite frame by frame and paints it at a stored position on the shared
 * screen graphics. setAnimation resets frame, tick and finished; each advance adds speed to tick
 * until it reaches the sprite's delay for the current frame, then steps the frame, and a delay of
 * 0 holds the frame. After the last frame, finished becomes true and a looping animation restarts
 * at frame 0, while a non-looping one stays on its last frame. While screen 16 has a focused
 * player, only that player advances, and exceptions while advancing are swallowed.
 */
final class AnimationPlayer {

    Sprite sprite;
    boolean finished = false;
    boolean looping = false;
    int posX;
    int posY;
    int animId;
    int frame;
    int tick;
    int speed;
    int scale;
    static int lastDelay;

    AnimationPlayer(final Sprite sprite) {
        this.sprite = sprite;
        speed = 1;
        scale = 1;
    }

    final void setPosition(final int x, final int y) {
        posX = x;
        posY = y;
    }

    final void setAnimation(final int animId, final boolean looping) {
        tick = 0;
        frame = 0;
        finished = false;
        this.animId = animId;
        this.looping = looping;
    }

    final void advance() {
        if (GameScreen.focusedPlayer != null && GameScreen.screenId == 16 && this != GameScreen.focusedPlayer) {
            return;
        }

        try {
            if (!looping && finished) {
                frame = sprite.animFrameCount[animId] - 1;
                tick = 0;
                return;
            }

            lastDelay = sprite.getAnimTime(animId, frame);
            if (lastDelay == 0) {
                return;
            }

            tick += speed;
            if (tick < lastDelay) {
                return;
            }

            tick = 0;
            frame++;

            if (frame < sprite.animFrameCount[animId]) {
                return;
            }

            finished = true;
            frame = 0;

            if (looping || !finished) {
                return;
            }

            frame = sprite.animFrameCount[animId] - 1;
            tick = 0;
        } catch (final Exception e) {
        }
    }

    final void drawAnimAt(final int animId, final int x, final int y, final int frame, final boolean flip) {
        final int savedAnimId = this.animId;
        this.animId = animId;
        drawAt(x, y, frame, false);
        this.animId = savedAnimId;
    }

    final void draw(final boolean advance) {
        drawAt(posX, posY, 0, advance);
    }

    final void drawAt(final int x, final int y, final int frame, final boolean advance) {
        posX = x;
        posY = y;
        if (advance) {
            advance();
        }
        sprite.paintAnim(GameScreen.screenGraphics, animId, this.frame, scale * posX, posY, 0);
    }

}
