/*
 * Sets up, tracks and ends the numbered missions 1 to 13, where 13 is a custom game built from
 * ScreenManager.teamSides. startMission is called with loading true to run the level setup for the
 * current planet, and with loading false to set inventory counts, create the teams and place the
 * mission's objects. activate then marks the mission running and starts the round. While it runs,
 * checkObjectives tests the mission's win and loss rules and calls endMission, which may record a
 * best score from teamScore[0] before marking the mission ended. Per-mission progress lives in the
 * state array, while bestScores, newRecord and planet are static and shared.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MissionHandler
{
    /**
     * Best score per mission, indexed by mission number 1 to 13, so slot 0 and slots above 13 are
     * never written here. It is static, so it outlives each mission's state.
     */
    public static int[] bestScores = new int[20];
    /**
     * Set by endMission: true only when a win raised the mission's best score, false on a loss or
     * on a win that did not beat it.
     */
    public static boolean newRecord;
    /**
     * Mission whose briefing labels are currently laid out. The value -1 makes the next
     * renderBriefing rebuild them, and activate resets it to that.
     */
    public int briefingMission = -1;
    /**
     * Outcome of the last ended mission; startMission and clearSuccess reset it to false.
     */
    public boolean succeeded;
    /**
     * Landscape handed to the level setup by every loading call of startMission.
     */
    public static int planet;
    // [0] mission loaded, [1] phase (0 set up, 1 running, 2 ending, 3 ended), [7] mission number, [11] objective object
    public int[] state = new int[16];
    /**
     * Last score written to the objective object by updateObjectiveScore.
     */
    private int objectiveScore = 0;
    public int counter;

    /**
     * Lays out the briefing box 4 pixels from the left and 16 from the top, 8 pixels narrower and
     * 48 shorter than the screen. It adds one label: id 6 for the custom game, otherwise 56 plus
     * the mission less one, so mission 1 gets 56 and mission 12 gets 67.
     */
    private static void initBriefing(final int mission) {
        System.out.println("Initialising mission briefing Boxen!");
        LabelRenderer.setLayout(4, 16, GameView.screenWidth - 8, GameView.screenHeight - 48);
        if (mission == 13) {
            LabelRenderer.addLabel(6, 0);
        }
        else {
            LabelRenderer.addLabel(56 + (mission - 1), 0);
        }
    }

    /**
     * Called each frame. Labels are rebuilt only when the requested mission differs from the one
     * laid out, so later frames for the same mission only scroll and redraw.
     */
    public final void renderBriefing(final Graphics graphics, final int mission) {
        // Resets the clip to the whole screen so clipping left by earlier drawing does not cut off
        // the briefing.
        graphics.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
        if (this.briefingMission != mission) {
            initBriefing(mission);
            this.briefingMission = mission;
        }
        LabelRenderer.handleScroll();
        LabelRenderer.drawLabels(graphics);
    }

    /**
     * Returns false for missions outside 1..13 without touching state. With loading it still
     * marks the mission loaded and records its number before returning loadLevelStep's result.
     */
    public final boolean startMission(final int mission, final boolean loading) {
        if (mission >= 1 && mission <= 13) {
            this.succeeded = false;
            this.state[0] = 1;
            this.state[7] = mission;
            // Only the mode and light-flag arguments vary in effect, because loadLevelStep passes
            // neither the third nor the last argument on. Mission 1 uses mode 1; missions 3, 4, 5,
            // 8 and 11 use mode 0; the rest use mode 2. Only missions 3 and 11 pass light flag 3.
            if (loading) {
                switch (this.state[7]) {
                    case 1:
                        return loadLevelStep(planet, 1, 1, 0, 0);
                    case 2:
                        return loadLevelStep(planet, 2, 3, 0, 0);
                    case 3:
                        return loadLevelStep(planet, 0, 3, 3, 0);
                    case 4:
                        return loadLevelStep(planet, 0, 3, 0, 0);
                    case 5:
                        return loadLevelStep(planet, 0, 3, 0, 0);
                    case 6:
                        return loadLevelStep(planet, 2, 3, 0, 0);
                    case 7:
                        return loadLevelStep(planet, 2, 3, 0, 0);
                    case 8:
                        return loadLevelStep(planet, 0, 3, 0, 0);
                    case 9:
                        return loadLevelStep(planet, 2, 3, 0, 0);
                    case 10:
                        return loadLevelStep(planet, 2, 3, 0, 0);
                    case 11:
                        return loadLevelStep(planet, 0, 3, 3, 0);
                    case 12:
                        return loadLevelStep(planet, 2, 1, 0, 0);
                    case 13:
                        return loadLevelStep(planet, 2, 1, 0, 0);
                    default:
                        break;
                }
            }
            else {
                System.out.println("MISSION HANDLER: Initialising mission " + this.state[7]);
                // Missions 1 to 3 set team 0's inventory 2 to -1 and inventories 8 and 1 to 1, and
                // zero every other inventory listed.
                if (this.state[7] < 4) {
                    Gun.setCount(0, 2, -1);
                    Gun.setCount(0, 8, 1);
                    Gun.setCount(0, 1, 1);
                    Gun.setCount(0, 3, 0);
                    Gun.setCount(0, 7, 0);
                    Gun.setCount(0, 9, 0);
                    Gun.setCount(0, 6, 0);
                    Gun.setCount(0, 5, 0);
                    Gun.setCount(0, 12, 0);
                    Gun.setCount(0, 11, 0);
                    Gun.setCount(0, 13, 0);
                    Gun.setCount(0, 4, 0);
                    Gun.setCount(0, 14, 0);
                }
                else if (this.state[7] < 9) {
                    Gun.setCount(0, 2, -1);
                    Gun.setCount(0, 8, 1);
                    Gun.setCount(0, 1, 1);
                    Gun.setCount(0, 3, 2);
                    Gun.setCount(0, 7, 1);
                    Gun.setCount(0, 9, 1);
                    Gun.setCount(0, 6, 1);
                    Gun.setCount(0, 5, 1);
                    Gun.setCount(0, 12, 0);
                    Gun.setCount(0, 11, 0);
                    Gun.setCount(0, 13, 0);
                    Gun.setCount(0, 4, 1);
                    Gun.setCount(0, 14, 1);
                }
                else {
                    // Missions 9 to 12 give the fuller set to team 0 only. The custom game walks
                    // four slots, but only slot 0 and the slots below the type 0 count receive it.
                    // For example, with two type 0 teams, slots 0 and 1 are set and slots 2 and 3
                    // are not touched here.
                    final int teamCount = (this.state[7] == 13) ? 4 : 1;
                    // i is a team slot, not a menu team: case 13 gives the type 0 teams the first
                    // slots, so slot i has type 0 when i is below their count.
                    int typeZeroTeams = 0;
                    // Counts the type 0 entries in teamSides; the custom-game placement below puts
                    // exactly these teams first.
                    for (int j = 0; j < ScreenManager.teamSides.length; ++j) {
                        if (ScreenManager.teamSides[j] == 0) {
                            ++typeZeroTeams;
                        }
                    }
                    for (int i = 0; i < teamCount; ++i) {
                        if (i <= 0 || i < typeZeroTeams) {
                            Gun.setCount(i, 2, -1);
                            Gun.setCount(i, 8, 2);
                            Gun.setCount(i, 1, 4);
                            Gun.setCount(i, 3, 2);
                            Gun.setCount(i, 7, 2);
                            Gun.setCount(i, 9, 2);
                            Gun.setCount(i, 6, 2);
                            Gun.setCount(i, 5, 1);
                            Gun.setCount(i, 12, 2);
                            Gun.setCount(i, 11, 1);
                            Gun.setCount(i, 13, 4);
                            Gun.setCount(i, 4, 2);
                            Gun.setCount(i, 14, 4);
                        }
                    }
                }
                // Runs after the tier blocks so that, for missions 4, 5 and 9, team 0's inventory
                // 9 ends at 0 whatever the tier gave it.
                if (this.state[7] == 4 || this.state[7] == 5 || this.state[7] == 9) {
                    Gun.setCount(0, 9, 0);
                }
                // Each case first calls setupTeams with the number of teams, then fills slots from
                // 0 upward. For each slot, addTeam sets the worm count, player flag and starting
                // health, and assignTeam picks its sprite index. In missions 1 to 12, slot 0 is
                // the player team at health 100.
                switch (this.state[7]) {
                    case 1: {
                        WormsCanvas.wormManager.setupTeams(2, 4, 0, 1, -1, -1);
                        addTeam(0, 4, true, 100);
                        assignTeam(0, 0);
                        addTeam(1, 4, false, 33);
                        assignTeam(1, 2);
                        // Stores the objective object's handle in state[11]; checkObjectives reads
                        // that object's health for missions 1, 2, 6, 8 and 11.
                        this.state[11] = createObject(5, 3, 100);
                        break;
                    }
                    case 3: {
                        WormsCanvas.wormManager.setupTeams(2, 4, 0, 1, -1, -1);
                        addTeam(0, 4, true, 100);
                        assignTeam(0, 0);
                        addTeam(1, 4, false, 40);
                        assignTeam(1, 2);
                        break;
                    }
                    case 4: {
                        WormsCanvas.wormManager.setupTeams(2, 4, 0, 1, -1, -1);
                        addTeam(0, 4, true, 100);
                        assignTeam(0, 0);
                        addTeam(1, 4, false, 50);
                        assignTeam(1, 1);
                        // Scatters 10 objects of type 7. checkObjectives wins mission 4 once 5 of
                        // them are collected; mission 5 uses the same scatter but wins when none
                        // remain.
                        scatterObjects(7, 10);
                        break;
                    }
                    case 9: {
                        WormsCanvas.wormManager.setupTeams(3, 4, 0, 1, -1, -1);
                        addTeam(0, 4, true, 100);
                        assignTeam(0, 0);
                        addTeam(1, 3, false, 100);
                        assignTeam(1, 1);
                        addTeam(2, 3, false, 100);
                        assignTeam(2, 2);
                        // Mission 9 scatters only 8 objects of type 7 but still needs 5 collected,
                        // so losing 4 of them makes the mission fail.
                        scatterObjects(7, 8);
                        break;
                    }
                    case 5: {
                        WormsCanvas.wormManager.setupTeams(2, 4, 0, 1, -1, -1);
                        addTeam(0, 4, true, 100);
                        assignTeam(0, 0);
                        addTeam(1, 4, false, 75);
                        assignTeam(1, 3);
                        scatterObjects(7, 10);
                        break;
                    }
                    case 2: {
                        WormsCanvas.wormManager.setupTeams(2, 4, 0, 1, -1, -1);
                        addTeam(0, 4, true, 100);
                        assignTeam(0, 0);
                        addTeam(1, 4, false, 33);
                        assignTeam(1, 3);
                        // The objective starts at health 50. Mission 2 is won at health 100 or
                        // with no enemies left, so it must be raised.
                        this.state[11] = createObject(5, 3, 50);
                        break;
                    }
                    case 6: {
                        WormsCanvas.wormManager.setupTeams(3, 4, 0, 1, -1, -1);
                        addTeam(0, 4, true, 100);
                        assignTeam(0, 0);
                        addTeam(1, 3, false, 100);
                        assignTeam(1, 3);
                        addTeam(2, 3, false, 100);
                        assignTeam(2, 2);
                        this.state[11] = createObject(5, 3, 50);
                        break;
                    }
                    case 8: {
                        WormsCanvas.wormManager.setupTeams(2, 4, 0, 1, -1, -1);
                        addTeam(0, 4, true, 100);
                        assignTeam(0, 0);
                        addTeam(1, 3, false, 100);
                        assignTeam(1, 3);
                        this.state[11] = createObject(8, 3, 50);
                        break;
                    }
                    case 10: {
                        WormsCanvas.wormManager.setupTeams(2, 4, 0, 1, -1, -1);
                        addTeam(0, 4, true, 100);
                        assignTeam(0, 0);
                        addTeam(1, 3, false, 100);
                        assignTeam(1, 3);
                        // Creates 4 objects of type 9, each at health 100; mission 10 is won when
                        // none of them remain. Inventory 6 is then set to 4 for team 0, overriding
                        // the tier value.
                        spawnObjects(9, 4);
                        setShotCount(0, 6, 4);
                        break;
                    }
                    case 11: {
                        WormsCanvas.wormManager.setupTeams(2, 4, 0, 1, -1, -1);
                        addTeam(0, 4, true, 100);
                        assignTeam(0, 0);
                        addTeam(1, 3, false, 100);
                        assignTeam(1, 2);
                        // Overrides team 0's inventory 13 with 8 after the tier set gave it 4.
                        setShotCount(0, 13, 8);
                        this.state[11] = createObject(8, 3, 100);
                        break;
                    }
                    case 12: {
                        WormsCanvas.wormManager.setupTeams(4, 4, 0, 1, -1, -1);
                        addTeam(0, 4, true, 100);
                        assignTeam(0, 0);
                        addTeam(1, 3, false, 100);
                        assignTeam(1, 2);
                        addTeam(2, 3, false, 100);
                        assignTeam(2, 3);
                        addTeam(3, 3, false, 100);
                        assignTeam(3, 1);
                        break;
                    }
                    case 7: {
                        WormsCanvas.wormManager.setupTeams(2, 4, 0, 1, -1, -1);
                        // Mission 7 pits a single player worm against a team of four.
                        addTeam(0, 1, true, 100);
                        assignTeam(0, 0);
                        addTeam(1, 4, false, 100);
                        assignTeam(1, 2);
                        break;
                    }
                    case 13: {
                        System.out.println("CUSTOM GAME WITH " + ScreenManager.countActiveTeams() + " PARTICIPANTS STARTING...");
                        WormsCanvas.wormManager.setupTeams(ScreenManager.countActiveTeams(), 4, 0, 1, -1, -1);
                        // Two passes fill the slots in order: first every type 0 team, as a
                        // player, then every team whose type is neither 0 nor 1, as a non-player;
                        // type 1 entries get no slot. For example, sides {2, 0, 1, 0} put index 1
                        // in slot 0, index 3 in slot 1 and index 0 in slot 2.
                        int slot = 0;
                        for (int j = 0; j < ScreenManager.teamSides.length; ++j) {
                            if (ScreenManager.teamSides[j] != 1 && ScreenManager.teamSides[j] == 0) {
                                addTeam(slot, 4, ScreenManager.teamSides[j] == 0, 100);
                                assignTeam(slot, j);
                                ++slot;
                            }
                        }
                        for (int k = 0; k < ScreenManager.teamSides.length; ++k) {
                            if (ScreenManager.teamSides[k] != 1 && ScreenManager.teamSides[k] != 0) {
                                addTeam(slot, 4, ScreenManager.teamSides[k] == 0, 100);
                                assignTeam(slot, k);
                                ++slot;
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Phase 0 (set up) is written only on the non-loading call; activate moves it on
                // to running.
                this.state[1] = 0;
            }
            return true;
        }
        return false;
    }

    /**
     * Clears briefingMission so a later briefing is rebuilt, then sets phase 1. Phase 1 is the
     * only phase in which checkObjectives acts.
     */
    public final void activate() {
        this.briefingMission = -1;
        this.state[1] = 1;
        WormsCanvas.battleScreen.startRound();
    }

    public final boolean isCustomGame() {
        if (this.state[7] == 13) {
            return true;
        }
        return false;
    }

    public final void checkObjectives() {
        // Acts only while running and while a mission is loaded. Each rule returns right after
        // endMission, so at most one outcome is applied per call.
        if (this.state[1] != 1) {
            return;
        }
        if (this.state[0] == 1) {
            // Outside the custom game, losing every human worm is a loss, and it is checked before
            // any mission rule.
            if (this.state[7] != 13 && countPlayerWorms() == 0) {
                System.out.println("MISSION HANDLER: All player worms were killed!");
                endMission(false, 1);
                return;
            }
            switch (this.state[7]) {
                case 9: {
                    // Mission 9 is won only with 5 of type 7 collected and no enemies left. Once 5
                    // are collected, the loss test below is skipped.
                    if (getCollected(7) >= 5) {
                        if (countEnemyWorms() == 0) {
                            endMission(true, 0);
                        }
                        break;
                    }
                    // Loss when 5 can no longer be reached: for example, 2 collected plus 2 still
                    // on the map gives 4, which is below 5.
                    if (getCount(7) + getCollected(7) < 5) {
                        endMission(false, 1);
                        return;
                    }
                    break;
                }
                case 10: {
                    if (getRemaining(9) == 0) {
                        System.out.println("MISSION HANDLER: All power generators destroyed!");
                        endMission(true, 0);
                        System.out.println("MISSION HANDLER: getDynamiteDestructiblesRemaining() reports that " + getRemaining(9) + "/4 Generators remain.");
                        return;
                    }
                    break;
                }
                case 5: {
                    // Mission 5 is won once no objects of type 7 remain on the map.
                    if (getCount(7) <= 0) {
                        endMission(true, 0);
                        return;
                    }
                    break;
                }
                case 11: {
                    // The win test comes before the objective test, so if the last enemy and the
                    // objective fall in the same tick, mission 11 counts as won. Mission 8 uses
                    // the same order.
                    if (countEnemyWorms() == 0) {
                        endMission(true, 0);
                        return;
                    }
                    if (getHealth(this.state[11]) <= 0) {
                        endMission(false, 1);
                        return;
                    }
                    break;
                }
                case 7: {
                    if (countEnemyWorms() == 0) {
                        endMission(true, 0);
                        return;
                    }
                    break;
                }
                case 13: {
                    // The custom game always ends as a win, once at most one team is still alive.
                    if (countActiveTeams() <= 1) {
                        endMission(true, 0);
                        return;
                    }
                    break;
                }
                case 12: {
                    if (countEnemyWorms() == 0) {
                        endMission(true, 0);
                        return;
                    }
                    break;
                }
                case 1: {
                    // Mission 1 checks the objective first, so if it dies in the same tick as the
                    // last enemy, the mission is lost.
                    if (getHealth(this.state[11]) <= 0) {
                        endMission(false, 1);
                        return;
                    }
                    if (countEnemyWorms() == 0) {
                        endMission(true, 0);
                        return;
                    }
                    break;
                }
                case 3: {
                    if (countEnemyWorms() == 0) {
                        endMission(true, 0);
                        return;
                    }
                    break;
                }
                case 2: {
                    if (getHealth(this.state[11]) <= 0) {
                        endMission(false, 1);
                        return;
                    }
                    // Mission 2 is won by raising the objective from its starting 50 to 100, or by
                    // clearing the enemies.
                    if (getHealth(this.state[11]) >= 100 || countEnemyWorms() == 0) {
                        endMission(true, 0);
                        return;
                    }
                    break;
                }
                case 6: {
                    if (getHealth(this.state[11]) <= 0) {
                        endMission(false, 1);
                        return;
                    }
                    // Mission 6 has only the health-100 win here. updateObjectiveScore writes
                    // health 100 once no enemies remain, and that in turn satisfies this test.
                    if (getHealth(this.state[11]) >= 100) {
                        endMission(true, 0);
                        return;
                    }
                    break;
                }
                case 8: {
                    if (countEnemyWorms() == 0) {
                        endMission(true, 0);
                        return;
                    }
                    if (getHealth(this.state[11]) <= 0) {
                        endMission(false, 1);
                        return;
                    }
                    break;
                }
                case 4: {
                    // Mission 4 has no loss rule of its own beyond the player-worm check.
                    if (getCollected(7) >= 5) {
                        endMission(true, 0);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Missions 2 and 6 score 10 per ten of the objective's health: health 74 gives 70. Mission 6
     * scores a flat 100 once no enemies remain. A game outside the campaign leaves the objects
     * alone, though a finished mission's state stays until the menu's quit clears it.
     */
    public final void updateObjectiveScore() {
        if (this.state[0] == 1 && WormsCanvas.battleScreen.campaignMode) {
            switch (this.state[7]) {
                case 2: {
                    // The score is written back as the objective's health through setScore, so the
                    // health that checkObjectives reads for missions 2 and 6 becomes this value
                    // rounded down to tens.
                    final int score = 10 * getHealthTens(this.state[11], 48);
                    this.objectiveScore = score;
                    setScore(this.state[11], score);
                    break;
                }
                case 1: {
                    break;
                }
                case 6: {
                    if (countEnemyWorms() == 0) {
                        final int fullScore = 100;
                        this.objectiveScore = fullScore;
                        setScore(this.state[11], fullScore);
                        break;
                    }
                    final int score = 10 * getHealthTens(this.state[11], 48);
                    this.objectiveScore = score;
                    setScore(this.state[11], score);
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    public final boolean campaignMissionStillActive() {
        // Reports false only after endMission has completed; the set-up, running and ending phases
        // all count as active.
        if (this.state[1] == 3) {
            System.out.println("MISSION HANDLER: campaignMissionStillActive reports that the mission is TERMINATED.");
            return false;
        }
        System.out.println("MISSION HANDLER: campaignMissionStillActive reports that the mission is ACTIVE.");
        return true;
    }

    public final void clearSuccess() {
        this.succeeded = false;
        // The menu's quit from a battle: the mission is no longer loaded, so a later quick game's
        // checkObjectives does not end it (and record its score as this mission's best).
        this.state[0] = 0;
    }

    private void endMission(final boolean won, final int reason) {
        System.out.println("MISSION HANDLER: endMission invoked");
        // A mission that has already ended is left alone, so repeated calls cannot rewrite
        // bestScores or newRecord.
        if (this.state[1] == 3) {
            return;
        }
        this.state[1] = 2;
        this.succeeded = won;
        if (this.succeeded) {
            // A win with teamScore[0] of 120 over a best of 100 stores 120 and sets newRecord. An
            // equal score stores nothing and clears newRecord.
            if (MissionHandler.bestScores[this.state[7]] < WormManager.teamScore[0]) {
                MissionHandler.bestScores[this.state[7]] = WormManager.teamScore[0];
                MissionHandler.newRecord = true;
            }
            else {
                MissionHandler.newRecord = false;
            }
        }
        else {
            MissionHandler.newRecord = false;
        }
        if (this.state[1] == 1) {
            System.out.println("MISSION HANDLER: Forced exit");
        }
        else if (this.state[1] == 2) {
            System.out.println("MISSION HANDLER: Graceful exit");
        }
        else {
            System.out.println("MISSION HANDLER: * * * UNEXPECTED EXIT * * *");
        }
        // Phase 3 is what campaignMissionStillActive and the guard above test for.
        this.state[1] = 3;
        System.out.println("MISSION HANDLER: Mission ended.");
    }

    private static boolean addTeam(final int team, final int size, final boolean isPlayer, final int health) {
        WormsCanvas.wormManager.initTeam(team, size, isPlayer, health);
        return true;
    }

    private static void assignTeam(final int team, final int spriteIndex) {
        WormManager.setTeamIndex(team, spriteIndex);
    }

    private static int getHealthTens(final int handle, final int statId) {
        return WormsCanvas.mapObjects.healthTensOf(handle, statId);
    }

    private static int countPlayerWorms() {
        return WormsCanvas.wormManager.countHumanWorms();
    }

    private static int countEnemyWorms() {
        return WormsCanvas.wormManager.countAiWorms();
    }

    private static int countActiveTeams() {
        return WormsCanvas.wormManager.countAliveTeams();
    }

    /**
     * Only landscape, levelMode and lightFlag reach runMissionSetup; its result becomes
     * startMission's return value for a loading call.
     */
    private static boolean loadLevelStep(final int landscape, final int levelMode, final int entity, final int lightFlag, final int spare) {
        return WormsCanvas.battleScreen.runMissionSetup(landscape, levelMode, lightFlag);
    }

    /**
     * Returns the handle from WormsCanvas.mapObjects.create. The amount argument is not passed on.
     */
    private static int createObject(final int type, final int amount, final int health) {
        return WormsCanvas.mapObjects.create(type, health);
    }

    /**
     * Stores the score in the object's health slot, so a score and a health share one value.
     */
    private static void setScore(final int index, final int score) {
        WormsCanvas.mapObjects.setHealth(index, score);
    }

    private static int getHealth(final int index) {
        return WormsCanvas.mapObjects.healthOf(index);
    }

    private static void scatterObjects(final int type, final int amount) {
        WormsCanvas.mapObjects.scatter(type, amount);
    }

    private static int getCollected(final int type) {
        return WormsCanvas.mapObjects.collected(type);
    }

    /**
     * Same query as getRemaining: the number of objects of the type still on the map.
     */
    private static int getCount(final int type) {
        return WormsCanvas.mapObjects.remaining(type);
    }

    /**
     * Creates amount objects at health 100 and keeps no handles; mission 10 later tracks them only
     * by type count.
     */
    private void spawnObjects(final int type, final int amount) {
        for (this.counter = 0; this.counter < amount; ++this.counter) {
            WormsCanvas.mapObjects.create(type, 100);
        }
    }

    private static int getRemaining(final int type) {
        return WormsCanvas.mapObjects.remaining(type);
    }

    /**
     * Writes inventory property shotType of the team, not a world tile.
     */
    private static void setShotCount(final int team, final int shotType, final int count) {
        // Used after the tier blocks in startMission so that the value set here overrides the
        // tier's value.
        Gun.setCount(team, shotType, count);
    }
}
