/*
 * Starts the MIDlet for real and follows it from the splash to the title, then walks the title's
 * four entries and opens and closes help.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EmulatorRunner.class)
public class StartTest {
	/**
	 * The title selection and help flag are private statics of MainCanvas, read here by
	 * reflection.
	 */
	private static Object title(String name) throws Exception {
		Field field = MainCanvas.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	private static void waitForState(int state) throws InterruptedException {
		// Polls every 20 ms for about two seconds at most, since the state changes away from the
		// test's own thread.
		for (int i = 0; i < 100 && MainCanvas.gameState != state; i++)
			Thread.sleep(20);
		assertEquals(state, MainCanvas.gameState);
	}

	@Test
	public void splashThenTitleWithItsFourEntriesAndHelp() throws Exception {
		FSpace.instance.startApp();
		waitForState(5);
		assertNotNull(MainCanvas.splashLogoImage);
		waitForState(4);
		assertEquals(null, MainCanvas.splashLogoImage);

		MainCanvas canvas = FSpace.canvas;
		assertEquals(Integer.valueOf(0), title("startSelection"));
		canvas.keyPressed(-3);
		// The selection wraps: -3 takes it from 0 to 3 and -4 from 3 back to 0.
		assertEquals(Integer.valueOf(3), title("startSelection"));
		canvas.keyPressed(-4);
		assertEquals(Integer.valueOf(0), title("startSelection"));
		canvas.keyPressed(54);
		canvas.keyPressed(-4);
		assertEquals(Integer.valueOf(2), title("startSelection"));

		canvas.keyPressed(-5);
		assertTrue(((Boolean) title("helpShown")).booleanValue());
		canvas.keyPressed(-7);
		assertFalse(((Boolean) title("helpShown")).booleanValue());
		assertEquals(4, MainCanvas.gameState);
	}
}
