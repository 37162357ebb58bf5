/*
 * Opens the chest, changes some hero fields and saves through the save trigger. It then boots a
 * fresh program, resets GameState and continues from the menu, checking that every saved field
 * came back. The record store named save is deleted first, so each test starts with no save;
 * deleting a store that is absent throws, which is ignored.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** The script's save command stores the game; the menu's continue restores it in a new program. */
public class SaveTest {
    private static void deleteSave() {
        try {
            RecordStore.deleteRecordStore("save");
        } catch (Exception absent) {
        }
    }

    @Test
    public void saveThenContinueInANewProgram() {
        deleteSave();
        Phone.newGame();
        // Pixel (160,176) facing 2 puts the hero before the chest; opening it sets money, items
        // and flag 2, which are checked after loading.
        Phone.hero().setPosition(160, 176, 2);
        Phone.key(-5);
        Phone.frames(30);
        Phone.closeBoxes();
        // No script sets these values; they are changed so that their return proves they are
        // written to the save.
        GameState.heroes[0].exp = 12;
        GameState.heroes[0].attributeTable[2] = new byte[]{1, 0, 20};
        // This spot and facing reach the save trigger, which switches to the save screen after its
        // boxes; two OKs save and return to the map.
        Phone.hero().setPosition(240, 272, 1);
        Phone.key(-5);
        Phone.frames(2);
        Phone.closeBoxes();
        Phone.frames(2);
        assertEquals(GameScreen.SCREEN_SAVE, GameScreen.screen);
        Phone.key(-5);
        Phone.key(-5);
        assertEquals(GameScreen.SCREEN_MAP, GameScreen.screen);

        Phone.menu();
        // newGame clears the state, so every value checked next must come from the record; DOWN
        // then OK picks continue.
        GameState.newGame();
        Phone.key(-2);
        Phone.key(-5);
        assertEquals(GameScreen.SCREEN_MAP, GameScreen.screen);
        assertEquals(0, GameState.sceneId);
        assertEquals(240, Phone.hero().posX);
        assertEquals(272, Phone.hero().posY);
        assertEquals(1, Phone.hero().facing);
        assertEquals(400, GameState.money);
        assertArrayEquals(new byte[]{3, 0, 0}, GameState.inventory[0]);
        assertArrayEquals(new byte[]{1, 1, 20}, GameState.inventory[1]);
        assertEquals(3, GameState.heroes[2].level);
        assertEquals(12, GameState.heroes[0].exp);
        assertArrayEquals(new byte[]{1, 0, 20}, GameState.heroes[0].attributeTable[2]);
        assertEquals(1, GameData.eventFlags[2]);
        // Flag 2 came back, so the chest stays empty: no popup and no more money.
        Phone.hero().setPosition(160, 176, 2);
        Phone.key(-5);
        Phone.frames(10);
        assertNull(GameScreen.popup);
        assertEquals(400, GameState.money);
    }

    @Test
    public void continueWithoutASaveSaysSoAndStaysInTheMenu() {
        deleteSave();
        Phone.menu();
        Phone.key(-2);
        Phone.key(-5);
        assertEquals(GameScreen.SCREEN_MENU, GameScreen.screen);
        assertArrayEquals(new String[]{"没有存档"}, GameScreen.popup);
    }
}
