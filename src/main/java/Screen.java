/*
 * Callbacks a game screen implements: update, render, enter and exit, pause and resume, and
 * pointer presses and drags.
 */
import javax.microedition.lcdui.Graphics;

public abstract interface Screen
{
	abstract void update();

	abstract void onEnter();

	abstract void onExit();

	abstract void render(Graphics g);

	abstract void onPause();

	abstract void onResume();

	abstract void onPointerPressed(int x, int y);

	abstract void onPointerDragged(int x, int y);
}
