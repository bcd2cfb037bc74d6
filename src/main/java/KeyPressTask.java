/*
 * Timer task that calls keyPressed(0) on its SplashCanvas each time it runs.
 */
import java.util.TimerTask;

class KeyPressTask extends TimerTask {

	public SplashCanvas canvas;

	public KeyPressTask(SplashCanvas canvas) {
		this.canvas = canvas;
	}

	public void run() {
		canvas.keyPressed(0);
	}
}
