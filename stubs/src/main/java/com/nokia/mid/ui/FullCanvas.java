package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the Nokia phone's FullCanvas: a Canvas that takes the whole screen. As on the
 * phone, the keypad's 2, 4, 6, 8 and 5 also give the game actions UP, LEFT, RIGHT, DOWN and FIRE,
 * which the emulator's default device gives only to its arrow and select keys.
 */
public abstract class FullCanvas extends Canvas {
	protected FullCanvas() {
		setFullScreenMode(true);
	}

	public int getGameAction(int keyCode) {
		int index = "24685".indexOf((char) keyCode);
		return index < 0 ? super.getGameAction(keyCode) : new int[] { UP, LEFT, RIGHT, DOWN, FIRE }[index];
	}
}
