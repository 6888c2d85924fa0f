/*
 * Steps through one sequence of a SpriteSet, one tick per advance call, and draws its current
 * frame; playing shows owners when a non-looping run has ended.
 */
package unnamed;

public final class Animation {
	private SpriteSet frames;
	private int sequence;
	public boolean playing;
	private int frameTimer;
	private boolean loop;
	private boolean pingPong;
	public int frameIndex;

	public Animation() {
		frames = null;
		sequence = 0;
		frameTimer = 0;
		frameIndex = 0;
		playing = false;
		loop = false;
		pingPong = false;
	}

	public final void advance() {

		if (!playing || frames == null)
			return;

		frameTimer++;
		// The frame's label is used as its duration in ticks, so a 3-frame sequence with labels of
		// 2 ends after 6 advances.
		if (frameTimer >= frames.getPieceLabel(sequence, frameIndex)) {
			frameTimer = 0;
			frameIndex++;

			if (frameIndex >= frames.getPieceGroupSize(sequence)) {
				frameIndex = 0;
				if (!loop)
					playing = false;

				// hold on the last frame
				if (pingPong) {
					playing = true;
					frameIndex = frames.getPieceGroupSize(sequence) - 1;
				}
			}
		}
	}

	public final void play(SpriteSet sprite, int startSequence, boolean autoPlay, boolean isLooping, boolean usePingPong) {
		frames = sprite;
		pingPong = usePingPong;
		setSequence(startSequence, autoPlay, isLooping);
	}

	public final void setSequence(int newSequence, boolean resetFrame, boolean isLooping) {
		if (newSequence == -1)
			playing = false;
		else {
			// Replaying the same sequence without resetFrame keeps the current frame, clamped to 0
			// only when it is out of range.
			if (resetFrame || sequence != newSequence) {
				sequence = newSequence;
				frameIndex = 0;
			} else if (frameIndex >= frames.getPieceGroupSize(sequence))
				frameIndex = 0;
			else if (frameIndex < 0)
				frameIndex = 0;

			playing = true;
			loop = isLooping;
		}
	}

	public final void draw(int x, int y, int anchor) {

		if (frames == null)
			return;

		if (sequence >= 0)
			frames.drawPiece(sequence, frameIndex, x, y, anchor);

	}
}
