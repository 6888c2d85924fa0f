/*
 * Tracks one board cell's piece: its pixel position, a numeric state shown as an icon, and an
 * action (-1 hidden, 0 resting, 1 to 3 playing a clip) that picks which sprite clip plays. Callers
 * start clips through setAction, startAttack or setLocked. Each tick, update() advances the clip,
 * and once it stops playing it moves the action on, and after action 2 the state too. draw() then
 * paints the icon and/or clip, and finally the PieceAnimator. queueJump and startAttack set flags
 * that the end of an action-2 clip consumes to choose the next state.
 */
package unnamed;

public final class Actor {
    /**
     * State held before the latest transition made in update(); clearPrevious resets it to -1.
     */
    public byte previousState;
    /**
     * -1 means no state: draw shows no icon and canAct returns true. Other values index the icon
     * group in sprite set 33 and the flags tested through GameBoard.hasDataFlag.
     */
    public byte state;

    public int action = -1;

    /**
     * Piece animator painted over the cell; reset() replaces it with a new one rather than
     * resetting it.
     */
    public PieceAnimator animation;

    public int x;
    public int y;

    /**
     * Index into SpriteLoader.sprites of the clip last started; setAction(-1) sets it to -1.
     */
    public int frameIndex;

    /**
     * Clip player advanced by update(); its playing flag turning false is what moves the action
     * along.
     */
    public Animation sprite;

    public boolean attackQueued;
    public boolean jumpQueued;

    /**
     * While true and the action is 0, draw shows the clip started by setLocked instead of the
     * state icon. update clears it when that clip ends, and setAction clears it for any action
     * other than 0.
     */
    private boolean locked;

    public Actor(int r, int c) {
        // The animator must exist before setPosition, which passes the cell to it.
        animation = new PieceAnimator();
        setPosition(r, c);
        // Action 0 plays nothing, so this can run before sprite is assigned below.
        setAction(0);
        sprite = new Animation();
        attackQueued = false;
        jumpQueued = false;
        locked = false;
    }

    public final void setPosition(int r, int c) {
        // Cells are 27 pixels square from the board origin: row 2, column 3 gives x = boardOriginX
        // + 81 and y = boardOriginY + 54.
        x = (GameBoard.boardOriginX + 0) + (c * 27);
        y = GameBoard.boardOriginY + (r * 27);
        animation.setBasePosition(r, c);
    }

    public final void reset(int r, int c) {
        // The sprite, state, queued flags and lock are kept; only the action, animator and
        // position are renewed.
        action = -1;
        animation = new PieceAnimator();
        setPosition(r, c);
        setAction(0);
    }

    public final void clearPrevious() {
        previousState = -1;
    }

    public final void setAnimation(byte animId) {
        animation.setActionAndMode(animId, 0);
    }

    /**
     * Reads the animator's action type, not the state field.
     */
    public final byte getState() {
        return animation.actionType;
    }

    public final void update() {
        // Advances the clip first, so the playing checks below see this tick's result.
        sprite.advance();
        switch (action) {
        case 0:
            // The animation checks in this method act once sprite.playing is false.
            if (locked && !sprite.playing) {
                locked = false;
                return;
            }
            break;
        case 1:
            if (!sprite.playing) {
                setAction(0);
                return;
            }
            break;
        case 2:
            if (!sprite.playing) {
                // When an action-2 clip ends, the state moves on. States 2 and 3 go to 0 and state
                // 5 goes to 4. Otherwise a queued attack leads to 5, a queued jump to 0,
                // auto-match to 7 and anything else to 6, and each queued flag is cleared once
                // used. For example, state 1 with an attack queued becomes 5.
                previousState = state;

                if (state == 3 || state == 2) {
                    state = 0;
                } else if (state == 5) {
                    state = 4;
                } else if (attackQueued) {
                    state = 5;
                    attackQueued = false;
                } else if (jumpQueued) {
                    state = 0;
                    jumpQueued = false;
                } else if (GameBoard.autoMatch) {
                    state = 7;
                } else {
                    state = 6;
                }

                setAction(0);
                return;
            }
            break;
        case 3:
            if (!sprite.playing) {
                // An ending action-3 clip hides the piece: action -1 draws no clip and asks the
                // animator to paint hidden.
                setAction(-1);
            }
            break;
        case -1:
        default:
            return;
        }
    }

    public final boolean canAct() {
        // With no state the piece can act. Otherwise it needs action 0, and for states carrying
        // data flag 1 the animator must also be out of modes 6 and 7.
        if (state != -1) {
            if (GameBoard.hasDataFlag(state, 1)) {
                return (action == 0 && animation.mode != 7 && animation.mode != 6);
            }
            return (action == 0);
        }
        return true;
    }

    public final boolean isIdle() {
        // False only for a real state with data flag 2; state -1 counts as idle.
        if (state != -1 && GameBoard.hasDataFlag(state, 2))
            return false;
        return true;
    }

    public final boolean isBusy() {
        // For a real state without flag 2 both isIdle and isBusy return true, and for one with
        // flag 2 both return false, so neither is the negation of the other.
        return (state != -1 && !GameBoard.hasDataFlag(state, 2));
    }

    public final boolean isStateLocked() {
        // Tests flag 2 even when the state is -1, unlike isIdle and isBusy.
        return GameBoard.hasDataFlag(state, 2);
    }

    public final void setLocked(boolean lock) {
        locked = lock;

        // States 3, 6 and 7 pick their own clip and tile. For any other state, frameIndex keeps
        // its last value and tile 0 of that set is played.
        int tileIdx = 0;
        switch (state) {
        case 3:
            frameIndex = 36;
            tileIdx = 3;
            break;
        case 6:
            frameIndex = 37;
            tileIdx = 4;
            break;
        case 7:
            frameIndex = 39;
            tileIdx = 4;
            break;
        }
        sprite.play(SpriteLoader.sprites[frameIndex], tileIdx, true, false, false);
    }

    public final void queueJump() {
        jumpQueued = true;
    }

    public final void startAttack() {
        // update() reads this when the next action-2 clip ends and turns the state into 5.
        attackQueued = true;

        frameIndex = 38;
        sprite.play(SpriteLoader.sprites[frameIndex], 0, true, false, false);
    }

    public final void setAction(int newAction) {
        // Chooses a sprite set and tile from the new action and the current state; for example,
        // action 3 with state 2 plays set 35, tile 1. Actions 0 and -1 start no clip.
        int tileIdx = -1;
        action = newAction;
        if (newAction != 0)
            locked = false;
        switch (newAction) {
        case -1:
            frameIndex = -1;
            break;
        case 1:
            switch (state) {
            case 3:
                frameIndex = 36;
                tileIdx = 0;
                break;
            case 1:
                frameIndex = 40;
                tileIdx = 0;
                break;
            case 5:
                frameIndex = 38;
                tileIdx = 0;
                break;
            default:
                frameIndex = 34;
                tileIdx = 0;
                break;
            }
            if (true)
                break;
        case 2:
            switch (state) {
            case 3:
                frameIndex = 36;
                tileIdx = 1;
                break;
            case 1:
                frameIndex = 40;
                tileIdx = 1;
                break;
            case 5:
                frameIndex = 38;
                tileIdx = 1;
                break;
            case 2:
                frameIndex = 35;
                tileIdx = 0;
                break;
            // With a jump queued and no auto-match, the recursive call leaves the action at 0 and
            // the flag is cleared. This call's tileIdx stays -1, so nothing plays.
            case 4:
            default:
                if (GameBoard.autoMatch) {
                    frameIndex = 39;
                    tileIdx = 0;
                    break;
                }
                if (jumpQueued) {
                    setAction(0);
                    jumpQueued = false;
                    break;
                }
                frameIndex = 37;
                tileIdx = 0;
                break;
            // State 6 with a jump queued uses tile 5 but leaves jumpQueued set for update() to
            // consume.
            case 6:
                if (GameBoard.autoMatch) {
                    frameIndex = 39;
                    tileIdx = 1;
                    break;
                }
                if (jumpQueued) {
                    frameIndex = 37;
                    tileIdx = 5;
                    break;
                }
                frameIndex = 37;
                tileIdx = 2;
                break;
            case 7:
                if (GameBoard.autoMatch) {
                    frameIndex = 39;
                    tileIdx = 2;
                    break;
                }
                frameIndex = 39;
                tileIdx = 5;
                break;
            }
            if (true)
                break;
        case 3:
            switch (state) {
            case 3:
                frameIndex = 36;
                tileIdx = 1;
                break;
            case 1:
                frameIndex = 40;
                tileIdx = 2;
                break;
            case 5:
                frameIndex = 38;
                tileIdx = 2;
                break;
            case 2:
                frameIndex = 35;
                tileIdx = 1;
                break;
            case 7:
                frameIndex = 39;
                tileIdx = 3;
                break;
            default:
                frameIndex = 37;
                tileIdx = 3;
                break;
            }
            if (true)
                break;
        }

        // Still -1 when no case chose a clip, which covers actions 0 and -1 and the recursive
        // return to action 0.
        if (tileIdx != -1) {
            sprite.play(SpriteLoader.sprites[frameIndex], tileIdx, true, false, false);
        }
    }

    public final void draw() {
        // Action 0 shows the setLocked clip while locked and the state icon otherwise. Action 2
        // draws the icon with its clip on top. Actions 1 and 3 draw only the clip.
        switch (action) {
        case 0:
            if (locked) {
                sprite.draw(x, y, 0);
                break;
            }
            if (state != -1) {
                SpriteSet spriteSet = SpriteLoader.sprites[33];
                spriteSet.drawGroup(state, x, y, 0);
                break;
            }
            break;
        case 1:
            sprite.draw(x, y, 0);
            break;
        case 2:
            if (state != -1) {
                SpriteSet spriteSet = SpriteLoader.sprites[33];
                spriteSet.drawGroup(state, x, y, 0);
            }
            sprite.draw(x, y, 0);
            break;
        case 3:
            sprite.draw(x, y, 0);
            break;
        case -1:
            break;
        }
        // The piece goes on top of its cell, and is hidden while the cell is.
        animation.paint(action == -1);
    }
}
