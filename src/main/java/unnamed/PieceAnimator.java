/*
 * Animates one board cell's piece: setBasePosition fixes its pixel position on a 27-pixel grid,
 * setMode starts a behaviour and its sprite sequence, update advances it once per tick, and paint
 * draws it for the current mode. Motion lives in offsetX and offsetY, which are filled each tick
 * from the byte tables scaled by 27/100, except in modes 8 and 9, where the offsets are absolute
 * screen coordinates. Finished behaviours return to mode 0 or -1, and some push ListItem entries
 * onto GameBoard.
 */
package unnamed;

public final class PieceAnimator {
	private int baseX;
	private int baseY;
	public int mode;
	public byte actionType;
	private int offsetX;
	private int offsetY;
	private int spriteIndex;
	private int frameCounter;
	public byte direction;
	public int variant;
	public boolean spawned;
	public boolean hasHalo;
	private boolean active;
	private byte loopState;
	private Animation animator;
	private Animation overlay;
	public static final byte[] speedTable;
	public static final byte[] jumpTable;
	public static final byte[] bounceTable;

	public PieceAnimator() {
		mode = -1;
		actionType = -1;
		overlay = new Animation();
		animator = new Animation();
		spawned = false;
		hasHalo = false;
		active = false;
	}

	/**
	 * The arguments are row then column, and each cell is 27 pixels, so y=2, x=3 gives baseX =
	 * boardOriginX + 81 and baseY = boardOriginY + 54.
	 */
	public final void setBasePosition(int y, int x) {
		baseX = GameBoard.boardOriginX + 0 + x * 27;
		baseY = GameBoard.boardOriginY + y * 27;
	}

	public final void setActionAndMode(byte action, int newMode) {
		setAction(action);
		setMode(newMode);
	}

	/**
	 * Activation plays sequence 2 of the piece's sprite; with shape flag 32 it loops and keeps the
	 * current frame, so activating again does not restart it.
	 */
	public final void setActive(boolean active) {
		this.active = active;
		if (this.active && spriteIndex != -1 && actionType != -1) {
			boolean looping = false;
			boolean resetFrame = true;
			if (GameBoard.hasAnyShapeFlag(actionType, 32)) {
				looping = true;
				resetFrame = false;
			}
			animator.play(SpriteLoader.sprites[spriteIndex], 2, resetFrame, looping, false);
		}
	}

	/**
	 * Action sprites start at index 45, so action 3 uses sprite 48; -1 clears the sprite and
	 * resets to mode -1, and paint draws nothing while the action is -1.
	 */
	public final void setAction(byte action) {
		actionType = action;
		if (actionType == -1) {
			spriteIndex = -1;
			setMode(-1);
		} else
			spriteIndex = 45 + action;

	}

	/**
	 * Call this after setMode(5), since setMode zeroes offsetY; the negative offset places the
	 * piece above its base.
	 */
	public final void startJump(int velocity) {
		loopState = (byte) 1;
		offsetY = -velocity;
	}

	public final boolean isAnimating() {
		return animator.playing;
	}

	public final void update() {
		int step;
		animator.advance();
		switch (mode) {
		case 5:
			frameCounter++;
			if (frameCounter >= bounceTable.length) {
				loopState = (byte) 0;
				frameCounter = 0;
				offsetY = 0;
				setMode(0);
			} else if (offsetY + bounceTable[0] * 27 / 100 < bounceTable[2] * 27 / 100) {
				loopState = (byte) 1;
				offsetY += bounceTable[0] * 27 / 100;
				frameCounter = 1;
			} else {
				loopState = (byte) 1;
				// Java division truncates toward zero, so entry -25 gives -675/100 = -6 pixels.
				offsetY = bounceTable[frameCounter] * 27 / 100;
			}
			break;
		case 9:
			if (offsetY < GameCore.screenHeight)
				offsetY += 30;
			else {
				offsetY = 0;
				offsetX = 0;
				setMode(-1);
			}
			break;
		case 10:
		case 11:
		case 2:
			break;
		case 0:
			if (actionType != -1 && active && !animator.playing) {
				active = false;
				break;
			}
			break;
		case 4:
			// The counter is incremented before it is read, so speedTable[0] is never used;
			// entries 1 to 11 drive the move, and the twelfth tick returns to mode 0.
			frameCounter++;
			if (frameCounter >= speedTable.length) {
				frameCounter = 0;
				setMode(0);
			} else {
				// Directions 1 and 2 move toward negative offsets, and 1 and 4 move vertically;
				// the percent is truncated before the sign is applied, so entry 110 with direction
				// 1 gives -(2970/100) = -29.
				int sign = direction == 1 || direction == 2 ? -1 : 1;
				if (direction == 1 || direction == 4)
					offsetY = speedTable[frameCounter] * 27 / 100 * sign;
				else
					offsetX = speedTable[frameCounter] * 27 / 100 * sign;
			}
			break;
		case 3:
			// jumpTable gives three moving ticks of 110, 70 and 35 percent, which is 29, 18 and 9
			// pixels, before mode 0.
			frameCounter++;
			if (frameCounter >= jumpTable.length) {
				frameCounter = 0;
				setMode(0);
			} else {
				int sign = direction == 1 || direction == 2 ? -1 : 1;
				if (direction == 1 || direction == 4)
					offsetY = jumpTable[frameCounter] * 27 / 100 * sign;
				else
					offsetX = jumpTable[frameCounter] * 27 / 100 * sign;
			}
			break;
		case 7:
			frameCounter++;
			boolean waiting = false;
			if (actionType == 7)
				waiting = animator.playing;

			// On the third tick, and only while spawned is false, action 5 adds a type-1 item and
			// action 17 a type-12 item at the base; paint stops drawing the static sprite from
			// this tick on.
			if (spawned || frameCounter != 3 || actionType != 5) {
				if (!spawned && frameCounter == 3 && actionType == 17) {
					ListItem item = new ListItem();
					item.init(12, spriteIndex, baseX, baseY, 0, 0, 0);
					GameBoard.addFirst(item);
				}
			} else {
				ListItem item = new ListItem();
				item.init(1, spriteIndex, baseX, baseY, 0, 0, 0);
				GameBoard.addFirst(item);
			}
			overlay.advance();
			// Action 7 also waits for its own animation. Once the effect ends, an unspawned
			// action-7 piece outside game mode 2 counts a collected piece on the board and adds a
			// type-2 item at LayoutConstants.counterIconX before going idle.
			if (!waiting && !overlay.playing) {
				GameBoard gameboard = GameCore.getBoard();
				if (!spawned && gameboard.gameMode != 2 && actionType == 7) {
					gameboard.addCollected();
					ListItem item = new ListItem();
					item.init(2, spriteIndex, LayoutConstants.counterIconX, 3, 0, 0, 0);
					GameBoard.addFirst(item);
				}
				setMode(-1);
			}
			break;
		case 1:
			break;
		case 6:
			frameCounter++;
			// Flag-32 pieces wait for the sprite-79 overlay started by setMode and then leave a
			// type-3 item carrying the action. Other pieces fall with step (offset+27)/5, giving
			// offsets of 5, 11 and 18 on the first ticks.
			if (GameBoard.hasAnyShapeFlag(actionType, 32)) {
				overlay.advance();
				if (!overlay.playing) {
					ListItem item = new ListItem();
					item.init(3, 80, baseX, baseY + offsetY, 0, 0, actionType);
					GameBoard.addFirst(item);
					setMode(-1);
				}
			} else {
				// falling piece accelerates until it leaves the screen
				if (animator.frameIndex > 0 || offsetY > 0)
					offsetY += (offsetY + 27) / 5;

				if (baseY + offsetY > GameCore.screenHeight)
					setMode(-1);

			}
			break;
		case 8:
			// setMode set x to baseX and y to -27, so the piece drops in from above by 13 to 66
			// pixels per tick, is clamped at baseY, and then settles in mode 0.
			if (offsetY + 13 < baseY) {
				step = Math.abs(GameCore.random.nextInt() % 54);
				offsetY += 13 + step;
				if (offsetY > baseY)
					offsetY = baseY;

			} else {
				offsetY = 0;
				offsetX = 0;
				setMode(0);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * The counter and both offsets are reset before anything else; only mode 0 keeps active, and
	 * only mode -1 clears spawned. The chosen sequence is played on the current sprite only when
	 * an action is set.
	 */
	public final void setMode(int newMode) {
		int animation = -1;
		boolean looping = false;
		frameCounter = 0;
		offsetY = 0;
		offsetX = 0;
		this.mode = newMode;
		if (newMode != 0)
			active = false;

		if (newMode == -1)
			spawned = false;

		switch (newMode) {
		case 5:
			spriteIndex = 45 + actionType;
			break;
		case 6:
			if (GameBoard.hasAnyShapeFlag(actionType, 32))
				overlay.play(SpriteLoader.sprites[79], 0, true, false, false);

			animation = 6;
			break;
		case 7:
			if (actionType == 7)
				animation = 5;

			int effectSprite;
			if (variant == 3)
				effectSprite = 42;
			else if (variant == 4)
				effectSprite = 43;
			else
				effectSprite = 44;

			overlay.play(SpriteLoader.sprites[effectSprite], 0, true, false, false);
			break;
		case 1:
			animation = 1;
			looping = true;
			break;
		case 2:
			animation = 0;
			looping = true;
			break;
		case 0:
			if (GameBoard.hasAnyShapeFlag(actionType, 32))
				setActive(true);
			break;
		case 10:
			spriteIndex = 45 + actionType;
			animation = 3;
			break;
		case 11:
			spriteIndex = 45 + actionType;
			animation = 4;
			break;
		case 9:
			offsetX = baseX;
			offsetY = baseY;
			break;
		case 8:
			offsetY = -27;
			offsetX = baseX;
			break;
		default:
			break;
		}
		if (animation != -1 && actionType != -1)
			animator.play(SpriteLoader.sprites[spriteIndex], animation, true, looping, false);

	}

	public final void paint(boolean hidden) {
		if (actionType == -1)
			return;
		if (hidden)
			return;
		SpriteSet sprite = SpriteLoader.sprites[spriteIndex];
		switch (mode) {
		case 5:
			// paint writes offsetY here: a settled mode-5 piece is drawn 27 pixels above its base,
			// and update continues from that offset.
			if (loopState == 0)
				offsetY = -(bounceTable[0] * 27) / 100;

			sprite.drawGroup(0, baseX + offsetX, baseY + offsetY, 0);
			break;
		case 4:
			sprite.drawGroup(0, baseX + offsetX, baseY + offsetY, 0);
			break;
		case 8:
			sprite.drawGroup(0, offsetX, offsetY, 0);
			break;
		case 9:
			sprite.drawGroup(0, offsetX, offsetY, 0);
			break;
		case 3:
			sprite.drawGroup(0, baseX + offsetX, baseY + offsetY, 0);
			break;
		case 10:
		case 11:
		case 1:
		case 2:
			animator.draw(baseX, baseY, 0);
			break;
		case 6:
			if (GameBoard.hasAnyShapeFlag(actionType, 32)) {
				overlay.draw(baseX, baseY, 0);
				animator.draw(baseX, baseY, 0);
			} else
				animator.draw(baseX, baseY + offsetY, 0);
			break;
		case 0:
			if (active)
				animator.draw(baseX, baseY, 0);
			else
				sprite.drawGroup(0, baseX, baseY, 0);

			if (hasHalo) {
				SpriteSet halo = SpriteLoader.sprites[35];
				halo.drawGroup(0, baseX, baseY, 0);
			}
			break;
		case 7:
			if (actionType == 7)
				animator.draw(baseX, baseY, 0);
			else if (frameCounter < 3)
				sprite.drawGroup(0, baseX, baseY, 0);

			overlay.draw(baseX, baseY, 0);
			break;
		default:
			break;
		}
	}

	// offsets in percent of a 27 pixel cell
	static {
		jumpTable = new byte[] { 105, 110, 70, 35 };
		bounceTable = new byte[] { 100, -25, 0, -10, 0 };
		speedTable = new byte[] { 0, -5, -10, 30, 65, 95, 110, 70, 35, 5, -10, 0 };

	}
}
