import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * Quests: questProgress holds -1 (not started), the steps taken, or -2 (done); questStepCounts
 * their step counts; questGroups their groups.
 */
public class QuestsTest {

    @Before
    public void newHero() throws Exception {
        Rules.newHero();
    }

    // The last quest of questProgress has a step count too: once started, its step ends it
    @Test
    public void lastQuestEndsOnItsStep() throws Exception {
        GameCanvas.questProgress[34] = -1;
        GameCanvas.advanceQuest(34, 0);
        assertEquals(0, GameCanvas.questProgress[34]);
        GameCanvas.advanceQuest(34, 2);
        assertEquals(-2, GameCanvas.questProgress[34]);
    }

    // A group is started once each of its quests is, and finished only once each is done
    @Test
    public void groupIsFinishedOnlyWhenEachQuestIsDone() throws Exception {
        for (int quest : GameCanvas.questGroups[0]) {
            GameCanvas.questProgress[quest] = -2;
        }
        // quest 5 takes eight steps
        GameCanvas.questProgress[5] = 3;
        assertTrue(GameCanvas.isGroupDone(0, false));
        assertFalse("partway", GameCanvas.isGroupDone(0, true));
        GameCanvas.questProgress[5] = -2;
        assertTrue(GameCanvas.isGroupDone(0, true));
    }
}
