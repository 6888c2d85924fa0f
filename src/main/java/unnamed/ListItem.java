/*
 * Runs one short-lived animated screen item that also serves as a node in a doubly linked list.
 * init sets the item up by its type code (1 to 16). It chooses an animation from
 * SpriteLoader.sprites and, for the flying types, a velocity toward a target point. The owner then
 * calls update each frame and draw to render, and update clears active when the animation or a
 * frame timer ends. Types 1, 3, 11 and 12 keep position and velocity in 8.8 fixed point; the
 * others use plain pixels.
 */
package unnamed;

public final class ListItem {
	public ListItem previous = null;
	public ListItem next = null;
	public int value;
	public int type;
	public boolean active = false;
	private byte state;
	private Animation anim;
	private Animation anim2;
	private int mode = 0;
	private SpriteSet sprite;
	private int spriteIndex;
	private int posX;
	private int posY;
	public int velX;
	public int velY;
	private int frameCount;
	
	/**
	 * Throws for a detached item.
	 */
	public final void unlink() {
		if (previous == null && next == null) {
			throw new IllegalArgumentException("ListItem: remove item not in a list");
		}
		
		// The neighbours are joined to each other before this item's links are cleared, so the
		// list stays connected and the item can be linked again.
		if (previous != null)
			previous.next = next;
		if (next != null)
			next.previous = previous;
		
		previous = null;
		next = null;
	}
	
	public final void init(int newType, int newSpriteIndex, int x, int y, int dx, int dy, int newValue) {
		frameCount = 0;
		active = true;
		type = newType;
		spriteIndex = newSpriteIndex;
		posX = x;
		posY = y;
		velX = dx;
		velY = dy;
		value = newValue;
		// -1 means no Animation is created; types 7 and 11 keep it and are drawn as numbers
		// instead.
		mode = -1;
		
		switch (type) {
		case 1: {
			sprite = SpriteLoader.sprites[spriteIndex];
			int steps = sprite.getPieceGroupSize(5);
			
			// Additive operators bind tighter than shift, so this is (0 - x) << 8 divided by
			// steps, the 8.8 step that reaches x 0 in steps frames. Vertical movement starts only
			// on frame 5 in update, so y gets steps - 4 frames, and steps must exceed 4 or the
			// division throws.
			velX = (0 - x << 8) / steps;
			velY = (284 - y << 8) / (steps - 4);
			
			posX = x << 8;
			posY = y << 8;
			state = 0;
			mode = 5;
		
			// Adds a type 15 item with sprite 81 at (0, 284) to the front of the board unless
			// GameBoard.containsCode(15) reports one.
			if (!GameBoard.containsCode(15)) {
				ListItem item = new ListItem();
				item.init(15, 81, 0, 284, 0, 0, 0);
				
				GameBoard.addFirst(item);
			}
		
			break;
		}
		case 2:
			mode = 2;
			break;
		case 3: {
			int steps = SpriteLoader.sprites[spriteIndex].getPieceGroupSize(0);
			
			mode = 0;
			velX = (204 - x << 8) / steps;
			velY = (2 - y << 8) / steps;
			
			posX = x << 8;
			posY = y << 8;
			
			state = 1;
			break;
		}
		case 4:
			mode = value;
			break;
		case 5:
			mode = 0;
			break;
		case 6:
			mode = value;
			break;
		case 7:
			velY = 256;
			break;
		case 8:
			mode = 0;
			break;
		case 9:
			mode = 0;
			break;
		case 10:
			mode = 1;
			break;
		case 11:
			// Example: from (10, 30), velX = (24 << 8) / 6 = 1024 and velY = -1024, which is 4
			// pixels right and up per frame, reaching (34, 6) after 6 frames; update ends the item
			// at frame 7. A value of zero or less starts it inactive.
			velX = (34 - x << 8) / 6;
			velY = (6 - y << 8) / 6;
			
			posX = x << 8;
			posY = y << 8;
			state = 1;
			
			if (value <= 0)
				active = false;
			break;
		case 12: {
			sprite = SpriteLoader.sprites[spriteIndex];
			int steps = sprite.getPieceGroupSize(5) - 1;
			
			velX = (LayoutConstants.menuX - x << 8) / steps;
			velY = (LayoutConstants.topY - y << 8) / (steps - 4);
			
			posX = x << 8;
			posY = y << 8;
			state = 0;
			mode = 5;
			break;
		}
		case 13:
			mode = 1;
			break;
		case 14:
			mode = 0;
			break;
		case 15:
			state = 0;
			mode = 0;
			break;
		case 16:
			SpriteLoader.loadSprite(spriteIndex);
			mode = 0;
			break;
		}
		
		// Types 4 and 6 play the animation numbered by value.
		if (mode != -1) {
			anim = new Animation();
			anim.play(SpriteLoader.sprites[spriteIndex], mode, true, false, false);
		}
	}
	
	/**
	 * Fixed-point types shift their positions right by 8 to get pixels.
	 */
	public final void draw() {
		switch (type) {
		case 1:
			if (state == 0)
				anim.draw(posX >> 8, posY >> 8, 0);
			break;
		case 2:
			anim.draw(posX, posY, 0);
			break;
		case 3:
			if (state == 2) {
				anim.draw(posX >> 8, posY >> 8, 0);
				int[] offset = sprite.computePartOffset(9, posX >> 8, posY >> 8, 0);
				
				anim2.draw(offset[0], offset[1], 0);
			} else {
				anim.draw(posX >> 8, posY >> 8, 0);
			}
			break;
		case 4:
			anim.draw(posX, posY, 0);
			break;
		case 5:
			anim.draw(posX, posY, 0);
			break;
		case 6:
			if (!Keys.isKeyDown(131072))
				anim.draw(posX, posY, 0);
			break;
		case 7:
			drawNumber(value, posX, posY);
			break;
		case 8:
			anim.draw(posX, posY, 0);
			break;
		case 9:
			anim.draw(posX, posY, 0);
			break;
		case 10:
			anim.draw(posX, posY, 0);
			break;
		case 11:
			drawNumber(value, posX >> 8, posY >> 8);
			break;
		case 12:
			anim.draw(posX >> 8, posY >> 8, 0);
			break;
		case 13:
			anim.draw(posX, posY, 0);
			break;
		case 14:
			anim.draw(posX, posY, 0);
			break;
		case 15:
			anim.draw(posX, posY, 0);
			break;
		case 16:
			anim.draw(posX, posY, 0);
			break;
		}
	}
	
	public final void update() {
		switch (type) {
		case 1:
			frameCount++;
			
			if (state == 0) {
				anim.advance();
				posX += velX;
				
				if (frameCount > 4) {
					posY += velY;
				}
				
				if (!anim.playing) {
					active = false;
					break;
				}
				break;
			}
		
			break;
		case 2:
			anim.advance();
			
			if (!anim.playing) {
				active = false;
				break;
			}
			break;
		case 3:
			frameCount++;
			if (state == 1) {
				anim.advance();
				
				posX += velX;
				posY += velY;
				
				anim.advance();
				
				if (!anim.playing) {
					frameCount = 0;
					state = 2;
					
					// Second phase: sprite 45 + value, with anim2 from sprite 79 drawn at that
					// sprite's part 9. The item is placed at 52224, 512, the 8.8 form of the
					// flight target (204, 2).
					sprite = SpriteLoader.sprites[45 + value];
					anim.play(SpriteLoader.sprites[45 + value], 5, true, false, false);
					
					anim2 = new Animation();
					anim2.play(SpriteLoader.sprites[79], 1, true, false, false);
					
					posX = 52224;
					posY = 512;
				};
		} else if (state == 2) {
			anim.advance();
			anim2.advance();
			
			if (!anim.playing) {
				active = false;
			}
		}
			
			break;
		case 4:
			anim.advance();
			
			if (!anim.playing) {
				active = false;
			}
			break;
		case 5:
			anim.advance();
			
			if (!anim.playing) {
				active = false;
			}
			break;
		case 6: {
			anim.advance();
			
			if (!anim.playing) {
				// Here frameCount counts finished loops: the animation restarts until 8 loops have
				// played and velY is 0.
				frameCount++;
				if (frameCount >= 8 && velY == 0) {
					active = false;
					break;
				}
				
				anim.play(SpriteLoader.sprites[spriteIndex], mode, true, false, false);
			};
		}
			break;
		case 7:
			frameCount++;
			// posY is in plain pixels but velY is 8.8, so the rise speeds up: velY 412, 568, 724,
			// 880 moves the item 1, 2, 2, 3 pixels per frame, over 10 frames.
			velY += 156;
			posY -= velY >> 8;
			
			if (frameCount >= 10) {
				active = false;
			}
			break;
		case 8:
			anim.advance();
			
			if (!anim.playing) {
				active = false;
			}
			break;
		case 9:
			anim.advance();
			
			if (!anim.playing) {
				active = false;
			}
			break;
		case 10:
			anim.advance();
			
			if (!anim.playing) {
				active = false;
			}
			break;
		case 11:
			frameCount++;
			posX += velX;
			posY += velY;
			
			if (frameCount >= 7) {
				active = false;
			}
			break;
		case 12:
			frameCount++;
			if (state == 0) {
				anim.advance();
				
				posX += velX;
				if (frameCount > 4) {
					posY += velY;
				}
				
				if (!anim.playing) {
					active = false;
				}
			}
		
			break;
		case 13:
			anim.advance();
			
			if (!anim.playing) {
				active = false;
			}
			break;
		case 14:
			anim.advance();
			
			if (!anim.playing) {
				active = false;
			}
			break;
		case 15:
			anim.advance();
			frameCount++;
		
			// Phases advance when each animation ends: the initial one, then sprite 81 animation
			// 1, then animation 2, then the item goes inactive.
			if (state == 0) {
				if (!anim.playing) {
					frameCount = 0;
					state = 1;
					anim.play(SpriteLoader.sprites[81], 1, true, false, false);
				}
			} else if (state == 1) {
				if (!anim.playing) {
					frameCount = 0;
					state = 2;
					anim.play(SpriteLoader.sprites[81], 2, true, false, false);
				}
			} else if (state == 2) {
				if (!anim.playing) {
					active = false;
				}
			}
		
			break;
		case 16:
			anim.advance();
			
			if (!anim.playing) {
				active = false;
			}
			break;
		}
	}
	
	public final void drawNumber(long number, int x, int y) {
		// Zero draws nothing, not even a sign.
		if (number == 0L)
			return;
		
		char[] digits = String.valueOf(java.lang.Math.abs(number)).toCharArray();
		sprite = SpriteLoader.sprites[spriteIndex];
		
		// Frame 13 is the minus sign, frame 11 the plus sign; frames 0-9 are the digits
		int frame = number < 0L ? 13 : 11;
		int width = sprite.widths[frame] & 0xFF;
		sprite.drawFrame(frame, x, y, 0);
		x += width;
		
		for (int i = 0; i < digits.length; i++) {
			// Subtracting 48 ('0') maps a digit character to frames 0 to 9. Example: -42 draws
			// frame 13, then frames 4 and 2, each placed after the previous frame's width.
			frame = digits[i] - 48;
			width = sprite.widths[frame] & 0xFF;
			sprite.drawFrame(frame, x, y, 0);
			x += width;
		}
	}
}
