import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EmulatorRunner.class)
public class MapTest {
	@Before
	public void newGame() {
		Play.newGame();
	}

	@Test
	public void selectTalksToTheFacedRoleAndTheLastPageEndsTheTalk() {
		ScriptInterpreter.runScriptText("MoveTo(zj,4,2,r)Return()");
		Play.press(-5);
		assertEquals(5, ScriptInterpreter.state);
		assertTrue(Dialog.active);
		Play.press(-5);
		assertEquals(5, ScriptInterpreter.state);
		Play.press(-5);
		assertEquals(0, ScriptInterpreter.state);
		assertFalse(Dialog.active);
		Play.frames(3);
		assertFalse(Dialog.active);
	}

	@Test
	public void theCameraFollowsAChasedRoleWithinTheMap() {
		ScriptInterpreter.runScriptText("SCC(npc2)MoveTo(npc2,6,6)Return()");
		FSpace.canvas.updateCamera();
		assertEquals(40, MainCanvas.cameraX);
		assertEquals(40, MainCanvas.cameraY);
		ScriptInterpreter.runScriptText("MoveTo(npc2,10,10)Return()");
		FSpace.canvas.updateCamera();
		assertEquals(12 * 16 - 128 - 1, MainCanvas.cameraX);
		assertEquals(12 * 16 - 128 - 1, MainCanvas.cameraY);
	}
}
