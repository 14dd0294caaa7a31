/*
 * Reads a map's script text and turns its tagged blocks into game objects and event records on the
 * shared GameScreen. loadMap sets map-wide flags, the title and the music, then walks the
 * @phase...@phaseEnd blocks in file order. It keeps only the blocks whose mission task state
 * matches and hands each kept body to parseEvents, which dispatches on '#' tags to the NPC, box,
 * monster, trigger-area and event parsers. parseEvent stores each event as a Vector of header
 * strings followed by ActionList entries, which parseAction builds from one command line each.
 * loadMonsters is a second pass over caller-supplied text that builds only monsters, with the
 * preloading flag telling parseMonsters to drop blocked placements.
 */
import java.util.Vector;

/**
 * Between calls the class keeps only monsterIndex and the preloading flag. Everything it parses is
 * appended straight to the screen's lists, and nothing in this class clears those lists.
 */
public class MapScriptLoader {
    /**
     * The shared screen. The parsers append to its actors, monsters, groundCells, triggerAreas,
     * mapScripts and taskMarks lists, and read its clearedEvents, deletedEvents and
     * collectedRecords to decide what to skip.
     */
    GameScreen game;
    /**
     * Running number given to each new Monster and post-incremented for every placement parsed.
     * loadMap resets it to 0 but loadMonsters does not, so a loadMonsters pass continues from the
     * last value.
     */
    int monsterIndex = 0;
    /**
     * While true, parseMonsters keeps only placements that game.isBlocked accepts. loadMonsters
     * sets it and parseMonsters clears it after its loop.
     */
    boolean preloading = false;

    /**
     * Only stores the screen reference; no script is read until loadMap or loadMonsters is called.
     */
    public MapScriptLoader(GameScreen game) {
        this.game = game;
    }

    // Load the script for a given map and process phases
    public void loadMap(int mapId) {
        // The path is "/maps/" + mapId + "jb.txt", so map 12 reads "/maps/12jb.txt" through the
        // canvas. Header tags are applied before any phase is scanned. Only @name depends on where
        // it sits relative to the other tags. Every selected phase body appends to the game's
        // lists, so entries from several phases add up.
        StringBuffer sb = new StringBuffer("/maps/");
        sb.append(String.valueOf(mapId).concat("jb.txt"));
        this.monsterIndex = 0;
        String script = GameScreen.canvas.readText(sb.toString());
        // A missing or empty file returns here, leaving bossRoom, noLight, mapTitle and the music
        // from the previous map unchanged. monsterIndex has already been reset.
        if (script == null || script.equals("")) return;
        int pos = 0;
        int idx = script.indexOf("@city", pos);
        // Without @city the map plays track 1. With it, onCityMap is set, the player is reset to
        // stepSize 4, the clock sprite and attack state are cleared, and track 0 plays. Tracks
        // only play when audio is enabled.
        if (idx == -1) {
            // Non-city maps only clear onCityMap and play track 1; the player's movement settings
            // from an earlier city map are not touched here.
            GameScreen.canvas.onCityMap = false;
            if (GameScreen.audioEnabled) {
                GameScreen.audioPlayer.playTrack((byte) 1, -1);
            }
        } else {
            GameScreen.canvas.onCityMap = true;
            this.game.player.canFastMove = false;
            this.game.player.resetDirection();
            this.game.player.stepSize = 4;
            this.game.clockSprite = null;
            this.game.clockFrame = 0;
            if (GameScreen.audioEnabled) {
                GameScreen.audioPlayer.playTrack((byte) 0, -1);
            }
        }
        idx = script.indexOf("@bossroom", 0);
        // Each flag is cleared first and then set only when its tag appears anywhere in the text,
        // so bossRoom and noLight from the previous map never carry over once a file has been
        // read.
        this.game.bossRoom = false;
        if (idx != -1) {
            this.game.bossRoom = true;
        }
        idx = script.indexOf("@nolight", 0);
        this.game.noLight = false;
        if (idx != -1) {
            this.game.noLight = true;
        }
        // The @name search starts at idx, which at this point holds the @nolight position or -1.
        // String.indexOf treats a negative start as 0, so without @nolight the whole text is
        // searched, and with it only the text after @nolight.
        idx = script.indexOf("@name", idx);
        if (idx != -1) {
            // The title runs from just after the '=' to the next CRLF, so "@name=Harbor\r\n" gives
            // "Harbor". If no CRLF follows, end is -1 and substring throws.
            idx = script.indexOf("=", idx) + 1;
            int end = script.indexOf("\r\n", idx);
            this.game.mapTitle = script.substring(idx, end);
        } else {
            this.game.mapTitle = null;
        }
        // Phase search starts from the map name position
        pos = idx;
        // Every scan loop in this class also stops once MainCanvas.running is false, leaving
        // the map only partly loaded.
        while (MainCanvas.running && (idx = script.indexOf("@phase", pos)) != -1) {
            // The header form is "@phase<category>Start". The first "e" after the match is the one
            // in "phase", so startIdx is the first character of the category. "@phaseAllStart"
            // gives "All", "@phase3set2Start" gives phaseId 3 with status 2, and
            // "@phase3setOverStart" gives phaseId 3 with status -1.
            int startIdx = script.indexOf("e", idx) + 1;
            String category = script.substring(startIdx, script.indexOf("Start", startIdx));
            // A numbered category must be "<taskId>set<integer>" or "<taskId>setOver". Any other
            // text makes parseInt throw NumberFormatException, and taskId must be a valid index
            // into MissionCfg.tasks.
            if (!category.equals("All")) {
                int setIdx = category.indexOf("set");
                int phaseId = Integer.parseInt(category.substring(0, setIdx));
                int status = -1;
                String statusStr = category.substring(setIdx + 3, category.length());
                if (!statusStr.equals("Over")) {
                    status = Integer.parseInt(category.substring(setIdx + 3, category.length()));
                }
                // The body starts just past the '\n' that ends the header line and stops right
                // before the matching @phaseEnd.
                idx = script.indexOf("\r\n", startIdx) + 1;
                int endIdx = script.indexOf("@phaseEnd", idx);
                // A numbered phase runs only when its task is unfinished and task.state equals
                // status. "Over" (status -1) runs when the task is finished, or when it is
                // unfinished with state -1. For example, an unfinished task 3 with state 2 runs
                // "3set2" and skips both "3set1" and "3setOver".
                if (status != -1 || !MissionCfg.tasks[phaseId].finished) {
                    if (MissionCfg.tasks[phaseId].state != status || MissionCfg.tasks[phaseId].finished) {
                        // A skipped phase still moves pos past its @phaseEnd, so the scan goes on
                        // with the next header.
                        pos = endIdx + 1;
                        continue;
                    }
                }
                parseEvents(script.substring(idx, endIdx));
                // In screen state 13, setProgress(10, false) is called once for each phase
                // actually parsed; skipped phases do not call it.
                if (GameScreen.state == 13)
                    this.game.setProgress(10, false);
                // endIdx + 1 is enough to resume, because the next "@phase" match must begin with
                // '@'. That keeps the "@phaseEnd" at endIdx, which itself contains "@phase", from
                // being found again.
                pos = endIdx + 1;
            } else {
                // An "All" phase is parsed whatever the mission state is.
                int bodyStart = script.indexOf("\r\n", startIdx) + 1;
                int endIdx = script.indexOf("@phaseEnd", bodyStart);
                String body = script.substring(bodyStart, endIdx);
                parseEvents(body);
                pos = endIdx + 1;
                if (GameScreen.state == 13)
                    this.game.setProgress(10, false);
            }
        }
    }

    // Parse phases but only monsters (preloading)
    public void loadMonsters(String script) {
        // Takes script text from the caller instead of reading a file. It uses the same phase
        // headers and task-state selection as loadMap, but parses only the first #monster block of
        // each selected body. monsterIndex is not reset, so numbering continues from its current
        // value.
        int pos = 0;
        // preloading is set before the empty check, so on a null or empty script it stays true and
        // applies to the next parseMonsters call.
        this.preloading = true;
        if (script == null || script.equals("")) return;
        while (MainCanvas.running) {
            int idx = script.indexOf("@phase", pos);
            if (idx == -1) break;
            int startIdx = script.indexOf("e", idx) + 1;
            String category = script.substring(startIdx, script.indexOf("Start", startIdx));
            // The selection rule is the same as in loadMap: "All" is always parsed, and a numbered
            // phase only when its task state matches.
            if (category.equals("All")) {
                int bodyStart = script.indexOf("\r\n", startIdx) + 1;
                int endIdx = script.indexOf("@phaseEnd", bodyStart);
                String body = script.substring(bodyStart, endIdx);
                parseMonsterBlock(body);
                pos = endIdx + 1;
                if (GameScreen.state == 13)
                    this.game.setProgress(10, false);
            } else {
                int setIdx = category.indexOf("set");
                int phaseId = Integer.parseInt(category.substring(0, setIdx));
                int status = -1;
                String statusStr = category.substring(setIdx + 3, category.length());
                if (!statusStr.equals("Over")) {
                    status = Integer.parseInt(category.substring(setIdx + 3, category.length()));
                }
                idx = script.indexOf("\r\n", startIdx) + 1;
                int endIdx = script.indexOf("@phaseEnd", idx);
                if (status != -1 || !MissionCfg.tasks[phaseId].finished) {
                    if (MissionCfg.tasks[phaseId].state != status || MissionCfg.tasks[phaseId].finished) {
                        pos = endIdx + 1;
                        continue;
                    }
                }
                // Only the monster section of a selected body is used here. NPCs, boxes, areas and
                // events in the same phase are left to loadMap.
                parseMonsterBlock(script.substring(idx, endIdx));
                if (GameScreen.state == 13)
                    this.game.setProgress(10, false);
                pos = endIdx + 1;
            }
        }
    }

    // Parse block containing monsters only
    public void parseMonsterBlock(String block) {
        // Only the first #monster in the block is used, and later #monster sections in the same
        // body are ignored on this path. The substring starts at the CRLF ending the tag line and
        // stops before "monsterEnd". A block without #monster returns without touching the
        // monsters list, and the preloading flag stays as it was.
        int pos = 0;
        int idx = block.indexOf("#monster", pos);
        if (idx == -1) return;
        int startIdx = block.indexOf("\r\n", idx);
        parseMonsters(block.substring(startIdx, block.indexOf("monsterEnd", startIdx)));
    }

    // Parse general event definitions within the block
    public void parseEvents(String block) {
        // Tags are handled in the order they appear. The event parsers get a type code: 0 for
        // npcEventS, 1 for rectEventS and 2 for conEventS. parseNpc and parseRectArea check
        // clearedEvents with those same codes, 0 and 1. A tag name is the exact text from after
        // '#' up to the next CRLF, so trailing spaces make a tag unrecognized.
        int pos = 0;
        while (MainCanvas.running) {
            int idx = block.indexOf("#", pos);
            if (idx == -1) break;
            int start = idx + 1;
            // pos moves past the '#' before the dispatch, so an unrecognized tag is just stepped
            // over and the loop advances on every pass.
            pos = start;
            String tag = block.substring(start, block.indexOf("\r\n", start));
            if (tag.equals("rectArea")) {
                idx = block.indexOf("\r\n", start) + 1;
                int end = block.indexOf("@rectEnd", idx);
                parseRectArea(block.substring(idx, end));
                // pos is left at the body start, not its end, so the next '#' search runs through
                // the body. Any '#' found there is read as a tag and handled like any other.
                pos = idx;
            } else if (tag.equals("rectEventS")) {
                idx = block.indexOf("\r\n", start) + 1;
                int end = block.indexOf("rectEventE", idx);
                parseEvent(block.substring(idx, end), 1);
                pos = idx;
            } else if (tag.equals("monster")) {
                // The monster and box bodies keep their leading CRLF (no + 1). Their parsers only
                // look for '@' fields, so the extra characters do not matter.
                idx = block.indexOf("\r\n", start);
                int end = block.indexOf("monsterEnd", idx);
                parseMonsters(block.substring(idx, end));
                pos = idx;
            } else if (tag.equals("box")) {
                idx = block.indexOf("\r\n", start);
                int end = block.indexOf("boxEnd", idx);
                parseBoxes(block.substring(idx, end));
                pos = idx;
            } else if (tag.equals("npcState")) {
                idx = block.indexOf("\r\n", start) + 1;
                int end = block.indexOf("@npcEnd", idx);
                parseNpc(block.substring(idx, end));
                pos = idx;
            } else if (tag.equals("npcEventS")) {
                idx = block.indexOf("\r\n", start) + 1;
                int end = block.indexOf("npcEventE", idx);
                parseEvent(block.substring(idx, end), 0);
                pos = idx;
            } else if (tag.equals("conEventS")) {
                idx = block.indexOf("\r\n", start) + 1;
                int end = block.indexOf("conEventE", idx);
                parseEvent(block.substring(idx, end), 2);
                pos = idx;
            }
        }
    }

    // Parse NPC definitions
    public void parseNpc(String block) {
        // Fields are CRLF-terminated "@key=value" lines read in the order @id, optional @type, @x,
        // @y, @dir, optional @tm, each search starting after the previous value. If clearedEvents
        // already holds {current mapId, 0, id}, neither the NPC nor its task mark is created.
        int pos = 0;
        int idx = block.indexOf("=", block.indexOf("@id", pos)) + 1;
        int id = Integer.parseInt(block.substring(idx, block.indexOf("\r\n", idx)));
        int size = this.game.clearedEvents.size();
        for (int j = 0; j < size; j++) {
            int[] entry = (int[]) this.game.clearedEvents.elementAt(j);
            if (entry[0] == GameScreen.mapId && entry[1] == 0 && entry[2] == id) {
                return;
            }
        }
        // type defaults to 1 when the block has no @type. In that case idx becomes -1 and the @x
        // search restarts from the block start.
        int type = 1;
        idx = block.indexOf("@type", idx);
        if (idx != -1) {
            idx = block.indexOf("=", idx) + 1;
            type = Integer.parseInt(block.substring(idx, block.indexOf("\r\n", idx)));
        }
        idx = block.indexOf("=", block.indexOf("@x", idx)) + 1;
        int x = Integer.parseInt(block.substring(idx, block.indexOf("\r\n", idx)));
        idx = block.indexOf("=", block.indexOf("@y", idx)) + 1;
        int y = Integer.parseInt(block.substring(idx, block.indexOf("\r\n", idx)));
        idx = block.indexOf("=", block.indexOf("@dir", idx)) + 1;
        int dir = Integer.parseInt(block.substring(idx, block.indexOf("\r\n", idx)));
        int tm = -1;
        // @tm is only looked for after @dir. When present, {id, tm} is recorded in taskMarks
        // before the NPC is created.
        idx = block.indexOf("@tm", idx);
        if (idx != -1) {
            idx = block.indexOf("=", idx) + 1;
            tm = Integer.parseInt(block.substring(idx, block.indexOf("\r\n", idx)));
            int[] tmEntry = new int[]{id, tm};
            this.game.taskMarks.addElement(tmEntry);
        }
        // The sprite type comes from ActionTable.entries[id], so the NPC id must index that table.
        Monster2 npc = new Monster2(this.game, (byte)ActionTable.entries[id].spriteType, id, x, y, type, 0);
        npc.setDirection(dir, 0, -1);
        // @walk is matched anywhere in the block and no value is read; its presence alone turns on
        // autoMove.
        if (block.indexOf("@walk") != -1) {
            npc.autoMove = true;
        }
        // NPCs go into game.actors, while placements from parseMonsters go into game.monsters.
        this.game.actors.addElement(npc);
    }

    // Parse box triggers
    public void parseBoxes(String block) {
        // Each entry reads "@x=..|@y=..|@type=..|@tid=..|@count=..|", with every field ended by
        // '|' and read in that order. The next entry begins at the next @x after the @count value.
        int pos = 0;
        // boxIndex is the box's 0-based position within this block, and it is the key stored in
        // collectedRecords as {mapId, boxIndex}. Reordering or inserting boxes in a script changes
        // which boxes count as opened. Each #box block restarts at 0.
        int boxIndex = 0;
        while (MainCanvas.running) {
            int idx = block.indexOf("@x", pos);
            if (idx == -1) break;
            idx = block.indexOf("=", idx) + 1;
            int x = Integer.parseInt(block.substring(idx, block.indexOf("|", idx)));
            idx = block.indexOf("=", block.indexOf("@y", idx)) + 1;
            int y = Integer.parseInt(block.substring(idx, block.indexOf("|", idx)));
            idx = block.indexOf("=", block.indexOf("@type", idx)) + 1;
            int type = Integer.parseInt(block.substring(idx, block.indexOf("|", idx)));
            idx = block.indexOf("=", block.indexOf("@tid", idx)) + 1;
            int tid = Integer.parseInt(block.substring(idx, block.indexOf("|", idx)));
            idx = block.indexOf("=", block.indexOf("@count", idx)) + 1;
            int count = Integer.parseInt(block.substring(idx, block.indexOf("|", idx)));
            // A box is skipped when collectedRecords holds {current mapId, boxIndex}, but boxIndex
            // still advances so later boxes keep their numbers. For example, with a record {5, 1}
            // on map 5, boxes 0 and 2 are placed and box 1 is not.
            boolean available = true;
            int size = this.game.collectedRecords.size();
            for (int j = 0; j < size; j++) {
                int[] entry = (int[]) this.game.collectedRecords.elementAt(j);
                if (entry[0] == GameScreen.mapId && entry[1] == boxIndex) {
                    available = false;
                    break;
                }
            }
            if (available) {
                // The GridCell of kind 2 takes its contents from @type, @tid and @count. boxIndex
                // is stored on the cell so it matches the key checked above.
                GridCell box = new GridCell(2, x, y);
                box.itemType = type;
                box.itemId = tid;
                box.boxIndex = boxIndex;
                box.count = count;
                this.game.groundCells.addElement(box);
            }
            // pos sits just after the '=' of @count, so the next @x search starts past this
            // entry's fields.
            pos = idx;
            boxIndex++;
        }
    }

    // Parse monster placements
    public void parseMonsters(String block) {
        // Each entry needs @id, @level, @x, @y and @dir in that order, '|'-terminated, plus an
        // optional @keep. keepFacing stays -1 when no @keep belongs to the entry. Every parsed
        // monster takes the current monsterIndex as its index.
        int pos = 0;
        while (MainCanvas.running) {
            int idPos = block.indexOf("@id", pos);
            // The next @id bounds this entry, so a @keep is only taken when it lies before the
            // following monster; the last monster takes any @keep after it.
            int nextIdPos = block.indexOf("@id", idPos + 1);
            // nextIdPos is computed before this check. When idPos is -1 it searches from 0, and
            // the result is dropped by the break.
            if (idPos == -1) break;
            int start = block.indexOf("=", idPos) + 1;
            int id = Integer.parseInt(block.substring(start, block.indexOf("|", start)));
            start = block.indexOf("=", block.indexOf("@level", start)) + 1;
            int level = Integer.parseInt(block.substring(start, block.indexOf("|", start)));
            start = block.indexOf("=", block.indexOf("@x", start)) + 1;
            int x = Integer.parseInt(block.substring(start, block.indexOf("|", start)));
            start = block.indexOf("=", block.indexOf("@y", start)) + 1;
            int y = Integer.parseInt(block.substring(start, block.indexOf("|", start)));
            start = block.indexOf("=", block.indexOf("@dir", start)) + 1;
            int dir = Integer.parseInt(block.substring(start, block.indexOf("|", start)));
            int keepFacing = -1;
            int keepIdx = block.indexOf("@keep", start);
            // Example: monsters with @id at positions 0 and 60 and one @keep at 75. For the first
            // monster keepIdx is 75, which is not below 60, so it keeps -1. The second monster has
            // nextIdPos -1 and takes the @keep at 75.
            if ((keepIdx < nextIdPos || nextIdPos == -1) && keepIdx != -1) {
                start = block.indexOf("=", keepIdx) + 1;
                keepFacing = Integer.parseInt(block.substring(start, block.indexOf("|", start)));
            }
            Monster mon = new Monster(this.game, id, this.monsterIndex++, x, y, level);
            mon.setDirection(dir, 0, -1);
            mon.keepFacing = keepFacing;
            // While preloading, a placement that game.isBlocked rejects at its x, y is dropped.
            // monsterIndex has already advanced by then, so the kept monsters can have gaps in
            // their numbering.
            if (this.preloading) {
                if (!this.game.isBlocked(mon, x, y))
                    this.game.monsters.addElement(mon);
            } else {
                this.game.monsters.addElement(mon);
            }
            // pos becomes the last value position read (dir or keep), so the next @id search
            // starts inside this entry's tail and finds the following monster.
            pos = start;
        }
        // Preloading ends after the first block parsed here, so later monster blocks in the same
        // loadMonsters pass are added without the isBlocked check.
        this.preloading = false;
    }

    // Parse an event and its actions
    public void parseEvent(String block, int type) {
        // Builds one record Vector. Element 0 is the type as a string, 1 the @id, 2 the @beid, 3
        // either an int[3] condition or the string "1"/"0", and every later element an ActionList.
        // An event already cleared for {mapId, type, id} is dropped, as is one whose beid
        // GameUtil.hasEvent finds in deletedEvents for this map; in both cases nothing reaches
        // mapScripts.
        Vector record = new Vector();
        record.addElement("" + type);
        int start = block.indexOf("=", block.indexOf("@id")) + 1;
        int id = Integer.parseInt(block.substring(start, block.indexOf("\r\n", start)));
        int size = this.game.clearedEvents.size();
        for (int i = 0; i < size; i++) {
            int[] entry = (int[]) this.game.clearedEvents.elementAt(i);
            if (entry[0] == GameScreen.mapId && entry[1] == type && entry[2] == id) {
                return;
            }
        }
        record.addElement("" + id);
        // @beid is searched from after the @id value, so it has to follow @id in the block.
        start = block.indexOf("=", block.indexOf("@beid", start)) + 1;
        int beid = Integer.parseInt(block.substring(start, block.indexOf("\r\n", start)));
        record.addElement("" + beid);
        if (GameUtil.hasEvent(GameScreen.mapId, beid, this.game.deletedEvents))
            return;
        // Only conEventS (type 2) blocks with an id other than 0 or 3 carry a condition. @type and
        // @count are taken from their first occurrence in the whole block, and @id from after the
        // @type value, giving {type, id, count}. For example, "@type=1|", "@id=40|", "@count=3|"
        // gives {1, 40, 3}.
        if (type == 2 && id != 0 && id != 3) {
            int[] cond = new int[3];
            block.indexOf("@condition", start);
            int idx = block.indexOf("=", block.indexOf("@type")) + 1;
            cond[0] = Integer.parseInt(block.substring(idx, block.indexOf("|", idx)));
            idx = block.indexOf("=", block.indexOf("@id", idx)) + 1;
            cond[1] = Integer.parseInt(block.substring(idx, block.indexOf("|", idx)));
            start = block.indexOf("=", block.indexOf("@count")) + 1;
            cond[2] = Integer.parseInt(block.substring(start, block.indexOf("|", start)));
            record.addElement(cond);
        } else if (block.indexOf("@auto") == -1) {
            record.addElement("1");
        } else {
            record.addElement("0");
        }
        // Each action begins 5 characters past "@eid" (the 4-character tag plus one separator) and
        // runs to the CRLF. start then stays at the action text, so the next @eid search moves
        // forward. For example, "@eid=GETMONEY|@money=50|\r\n" gives the command line
        // "GETMONEY|@money=50|".
        while (MainCanvas.running) {
            int idx = block.indexOf("@eid", start);
            if (idx == -1) break;
            start = idx + 5;
            String action = block.substring(start, block.indexOf("\r\n", start));
            // The test is a substring match, so both STAGECHANGE and SETSTAGECHANGE lines first
            // get an extra code-19 entry, the code parseAction gives EFFECTSCREEN. Its value is
            // random(10) rounded down to an even number: r = 7 gives 6, and r = 4 stays 4.
            if (action.indexOf("STAGECHANGE") != -1) {
                int r = GameUtil.random(10);
                record.addElement(new ActionList(r - r % 2, 19));
            }
            record.addElement(this.parseAction(action));
        }
        // Only a record that passed both skip checks is appended to game.mapScripts, in the order
        // the blocks appear.
        this.game.mapScripts.addElement(record);
    }

    // Parse rectangle area definition
    public void parseRectArea(String block) {
        // Fields are CRLF-terminated, and each is searched from the block start, so the first
        // occurrence of each key is used whatever the order. An area is not created when
        // clearedEvents holds {current mapId, 1, id}; the 1 matches the type code parseEvents
        // gives rectEventS.
        int start = block.indexOf("=", block.indexOf("@id")) + 1;
        int id = Integer.parseInt(block.substring(start, block.indexOf("\r\n", start)));
        int size = this.game.clearedEvents.size();
        for (int i = 0; i < size; i++) {
            int[] entry = (int[]) this.game.clearedEvents.elementAt(i);
            if (entry[0] == GameScreen.mapId && entry[1] == 1 && entry[2] == id) {
                return;
            }
        }
        start = block.indexOf("=", block.indexOf("@x")) + 1;
        int x = Integer.parseInt(block.substring(start, block.indexOf("\r\n", start)));
        start = block.indexOf("=", block.indexOf("@y")) + 1;
        int y = Integer.parseInt(block.substring(start, block.indexOf("\r\n", start)));
        start = block.indexOf("=", block.indexOf("@width")) + 1;
        int width = Integer.parseInt(block.substring(start, block.indexOf("\r\n", start)));
        start = block.indexOf("=", block.indexOf("@height")) + 1;
        int height = Integer.parseInt(block.substring(start, block.indexOf("\r\n", start)));
        start = block.indexOf("=", block.indexOf("@dir")) + 1;
        int dir = Integer.parseInt(block.substring(start, block.indexOf("\r\n", start)));
        // A Monster3 serves as the trigger rectangle. scriptId holds the area's @id, and the
        // position, size and facing come straight from the block.
        Monster3 area = new Monster3();
        area.scriptId = id;
        area.x = x;
        area.y = y;
        area.width = width;
        area.height = height;
        area.facing = dir;
        this.game.triggerAreas.addElement(area);
    }

    // Parse an action command and return corresponding ActionList
    public ActionList parseAction(String action) {
        // The command name is the text before the first '|'. The matching branch reads its
        // "@key=value|" fields and wraps them in an ActionList whose last argument is the command
        // code, for example 18 for GETMONEY and 29 for WAIT. When a key is missing, indexOf
        // returns -1, the '=' search then starts at 0, and the first value in the line is read
        // instead. An unrecognized name leaves result null, and parseEvent stores that null in the
        // record as is.
        int start = 0;
        String type = action.substring(start, action.indexOf("|"));
        ActionList result = null;
        int idx;
        int map;
        int x, y, dir, value, length, i, id, lastStop;
        String content;
        if (type.equals("STAGECHANGE")) {
            idx = action.indexOf("=", action.indexOf("@map")) + 1;
            map = Integer.parseInt(action.substring(idx, action.indexOf("|", idx)));
            idx = action.indexOf("=", action.indexOf("@x")) + 1;
            x = Integer.parseInt(action.substring(idx, action.indexOf("|", idx)));
            idx = action.indexOf("=", action.indexOf("@y")) + 1;
            y = Integer.parseInt(action.substring(idx, action.indexOf("|", idx)));
            idx = action.indexOf("=", action.indexOf("@dir")) + 1;
            dir = Integer.parseInt(action.substring(idx, action.indexOf("|", idx)));
            result = new ActionList(map, x, y, dir, 0);
        } else if (type.equals("EFFECTSCREEN")) {
            // @a is optional and defaults to -1. APPEARMONSTERFRAME, MANUI and SETSTAGECHANGE read
            // it the same way and differ only in their code. The match is by prefix, so the first
            // key starting with "@a" is the one read.
            idx = action.indexOf("@a");
            value = -1;
            if (idx != -1) {
                idx = action.indexOf("=", idx) + 1;
                value = Integer.parseInt(action.substring(idx, action.indexOf("|", idx)));
            }
            result = new ActionList(value, 19);
        } else if (type.equals("MOVECG")) {
            idx = action.indexOf("=", action.indexOf("@img")) + 1;
            content = action.substring(idx, action.indexOf("|", idx));
            result = new ActionList(content, 69);
        } else if (type.equals("RUNTANK_EVENT")) {
            // Unlike the commands with a -1 default, this one reads @a without a presence check,
            // so the -1 assigned to value is always overwritten.
            idx = action.indexOf("@a");
            value = -1;
            idx = action.indexOf("=", idx) + 1;
            value = Integer.parseInt(action.substring(idx, action.indexOf("|", idx)));
            result = new ActionList(value, 70);
        } else if (type.equals("APPEARMONSTERFRAME")) {
            idx = action.indexOf("@a");
            value = -1;
            if (idx != -1) {
                idx = action.indexOf("=", idx) + 1;
                value = Integer.parseInt(action.substring(idx, action.indexOf("|", idx)));
            }
            result = new ActionList(value, 68);
        } else if (type.equals("MANUI")) {
            idx = action.indexOf("@a");
            value = -1;
            if (idx != -1) {
                idx = action.indexOf("=", idx) + 1;
                value = Integer.parseInt(action.substring(idx, action.indexOf("|", idx)));
            }
            result = new ActionList(value, 59);
        } else if (type.equals("SETSTAGECHANGE")) {
            idx = action.indexOf("@a");
            value = -1;
            if (idx != -1) {
                idx = action.indexOf("=", idx) + 1;
                value = Integer.parseInt(action.substring(idx, action.indexOf("|", idx)));
            }
            result = new ActionList(value, 65);
        } else if (type.equals("GETTASK")) {
            idx = action.indexOf("=", action.indexOf("@taskID")) + 1;
            value = Integer.parseInt(action.substring(idx, action.indexOf("|", idx)));
            result = new ActionList(value, 1);
        } else if (type.equals("ADDEXP")) {
            idx = action.indexOf("=", action.indexOf("@a")) + 1;
            value = Integer.parseInt(action.substring(idx, action.indexOf("|", idx)));
            result = new ActionList(value, 54);
        } else if (type.equals("COLOR")) {
            result = new ActionList(55);
        } else if (type.equals("SETTASK")) {
            idx = action.indexOf("=", action.indexOf("@taskID")) + 1;
            value = Integer.parseInt(action.substring(idx, action.indexOf("|", idx)));
            idx = action.indexOf("=", action.indexOf("@stage")) + 1;
            int stage = Integer.parseInt(action.substring(idx, action.indexOf("|", idx)));
            result = new ActionList(value, stage, 3);
        } else if (type.equals("PLAYMUSIC")) {
            idx = action.indexOf("=", action.indexOf("@type")) + 1;
            value = Integer.parseInt(action.substring(idx, action.indexOf("|", idx)));
            idx = action.indexOf("=", action.indexOf("@loop")) + 1;
            int loop = Integer.parseInt(action.substring(idx, action.indexOf("|", idx)));
            result = new ActionList(value, loop, 60);
        } else if (type.equals("CLEANHINT")) {
            idx = action.indexOf("=", action.indexOf("@type")) + 1;
            value = Integer.parseInt(action.substring(idx, action.indexOf("|", idx)));
            result = new ActionList(value, 61);
        } else if (type.equals("KEYPRESSED")) {
            // @a holds one key number or two joined by '&', and each becomes one bit. "3" gives 1
            // << 3 = 8, and "2&5" gives 4 | 32 = 36. Only the first '&' splits the text, so the
            // part after it must be a single number.
            idx = action.indexOf("=", action.indexOf("@a")) + 1;
            content = action.substring(idx, action.indexOf("|", idx));
            value = 0;
            int keyMask;
            if (content.indexOf("&") == -1) {
                keyMask = 1 << Integer.parseInt(content);
            } else {
                keyMask = 1 << Integer.parseInt(content.substring(0, content.indexOf("&")));
                keyMask |= 1 << Integer.parseInt(content.substring(content.indexOf("&") + 1, content.length()));
            }
            result = new ActionList(keyMask, 52);
        } else if (type.equals("KEYRELEASED")) {
            result = new ActionList(53);
        } else if (type.equals("MOVIE")) {
            // A @high of -1 or -2 is replaced at parse time by half or a quarter of canvasHeight,
            // plus 1; on a 320-pixel canvas these give 161 and 81. Any other value passes through
            // unchanged.
            idx = action.indexOf("=", action.indexOf("@high")) + 1;
            int high = Integer.parseInt(action.substring(idx, action.indexOf("|", idx)));
            idx = action.indexOf("=", action.indexOf("@speed")) + 1;
            int speed = Integer.parseInt(action.substring(idx, action.indexOf("|", idx)));
            if (high == -1) {
                high = GameScreen.canvas.canvasHeight / 2 + 1;
            } else if (high == -2) {
                high = GameScreen.canvas.canvasHeight / 4 + 1;
            }
            result = new ActionList(high, speed, 47);
        } else if (type.equals("OVERTASK")) {
            idx = action.indexOf("=", action.indexOf("@taskID")) + 1;
            value = Integer.parseInt(action.substring(idx, action.indexOf("|", idx)));
            result = new ActionList(value, 20);
        } else if (type.equals("GIVEUPTASK")) {
            idx = action.indexOf("=", action.indexOf("@taskID")) + 1;
            value = Integer.parseInt(action.substring(idx, action.indexOf("|", idx)));
            result = new ActionList(value, 37);
        } else if (type.equals("REINIT")) {
            result = new ActionList(2);
        } else if (type.equals("SPEAK")) {
            // @man and @str are required. "@return" anywhere in the line, with or without a value,
            // sets the wait flag passed first to ActionList.
            idx = action.indexOf("=", action.indexOf("@man")) + 1;
            int man = Integer.parseInt(action.substring(idx, action.indexOf("|", idx)));
            idx = action.indexOf("=", action.indexOf("@str")) + 1;
            content = action.substring(idx, action.indexOf("|", idx));
            boolean wait = false;
            if (action.indexOf("@return") != -1) {
                wait = true;
            }
            result = new ActionList(wait, content, man, 4);
        } else if (type.equals("SMS")) {
            idx = action.indexOf("=", action.indexOf("@costid")) + 1;
            int costId = Integer.parseInt(action.substring(idx, action.indexOf("|", idx)));
            result = new ActionList(costId, 45);
        } else if (type.equals("SENCELAYOUT")) {
            // @src is read only when @isbg is present. Without @isbg, or with @isbg but no @src,
            // content stays null. The -1 fills the numeric slot of the same four-argument
            // ActionList form that SPEAK uses.
            boolean bg = false;
            if (action.indexOf("@isbg") != -1) {
                bg = true;
            }
            content = null;
            if (bg) {
                idx = action.indexOf("@src");
                if (idx != -1) {
                    idx = action.indexOf("=", idx) + 1;
                    content = action.substring(idx, action.indexOf("|", idx));
                }
            }
            result = new ActionList(bg, content, -1, 5);
        } else if (type.equals("GOTOEVENT")) {
            idx = action.indexOf("=", action.indexOf("@beid")) + 1;
            value = Integer.parseInt(action.substring(idx, action.indexOf("|", idx)));
            result = new ActionList(value, 6);
        } else if (type.equals("DELEVENT")) {
            // @map is optional and defaults to the map being loaded (GameScreen.mapId); x is
            // reused to hold that map number. RECEVENT below has no such default and requires
            // @map.
            idx = action.indexOf("=", action.indexOf("@beid")) + 1;
            int beid = Integer.parseInt(action.substring(idx, action.indexOf("|", idx)));
            x = GameScreen.mapId;
            idx = action.indexOf("@map");
            if (idx != -1) {
                idx = action.indexOf("=", idx) + 1;
                x = Integer.parseInt(action.substring(idx, action.indexOf("|", idx)));
            }
            result = new ActionList(beid, x, 7);
        } else if (type.equals("RECEVENT")) {
            idx = action.indexOf("=", action.indexOf("@beid")) + 1;
            value = Integer.parseInt(action.substring(idx, action.indexOf("|", idx)));
            idx = action.indexOf("=", action.indexOf("@map")) + 1;
            map = Integer.parseInt(action.substring(idx, action.indexOf("|", idx)));
            result = new ActionList(value, map, 25);
        } else if (type.equals("MOVESCREEN")) {
            // Coordinates use two sentinels that are resolved here, while the script loads. -1
            // means the canvas centre, so a 240-wide canvas gives x = 120, and -99 means the
            // player's current x or y. A -99 target therefore uses where the player stands at load
            // time, not when the action runs.
            idx = action.indexOf("=", action.indexOf("@x")) + 1;
            x = Integer.parseInt(action.substring(idx, action.indexOf("|", idx)));
            idx = action.indexOf("=", action.indexOf("@y")) + 1;
            y = Integer.parseInt(action.substring(idx, action.indexOf("|", idx)));
            if (x == -1) {
                x = GameScreen.canvas.canvasWidth / 2;
            } else if (x == -99) {
                x = this.game.player.x;
            }
            if (y == -1) {
                y = GameScreen.canvas.canvasHeight / 2;
            } else if (y == -99) {
                y = this.game.player.y;
            }
            idx = action.indexOf("=", action.indexOf("@speed")) + 1;
            int speed = Integer.parseInt(action.substring(idx, action.indexOf("|", idx)));
            result = new ActionList(x, y, speed, 8);
        } else if (type.equals("FOCUSSCREEN")) {
            idx = action.indexOf("=", action.indexOf("@man")) + 1;
            value = Integer.parseInt(action.substring(idx, action.indexOf("|", idx)));
            idx = action.indexOf("=", action.indexOf("@speed")) + 1;
            int speed = Integer.parseInt(action.substring(idx, action.indexOf("|", idx)));
            result = new ActionList(value, speed, 10);
        } else if (type.equals("NPCMOVE")) {
            // Reads {man, x, y, dir} entries until no further @man is found. start moves to the
            // @dir value, so each search resumes after the previous entry. x and y get the same
            // -1/-99 translation as MOVESCREEN.
            Vector npcList = new Vector(3);
            while (MainCanvas.running) {
                int entryPos = action.indexOf("@man", start);
                if (entryPos == -1) break;
                entryPos = action.indexOf("=", entryPos) + 1;
                int man = Integer.parseInt(action.substring(entryPos, action.indexOf("|", entryPos)));
                entryPos = action.indexOf("=", action.indexOf("@x", entryPos)) + 1;
                x = Integer.parseInt(action.substring(entryPos, action.indexOf("|", entryPos)));
                entryPos = action.indexOf("=", action.indexOf("@y", entryPos)) + 1;
                y = Integer.parseInt(action.substring(entryPos, action.indexOf("|", entryPos)));
                entryPos = action.indexOf("=", action.indexOf("@dir", entryPos)) + 1;
                start = entryPos;
                dir = Integer.parseInt(action.substring(entryPos, action.indexOf("|", entryPos)));
                if (x == -1) {
                    x = GameScreen.canvas.canvasWidth / 2;
                } else if (x == -99) {
                    x = this.game.player.x;
                }
                if (y == -1) {
                    y = GameScreen.canvas.canvasHeight / 2;
                } else if (y == -99) {
                    y = this.game.player.y;
                }
                int[] coords = new int[]{man, x, y, dir};
                npcList.addElement(coords);
            }
            // Each preallocated row is replaced by a parsed entry, so row i is the i-th 4-element
            // array built above, and an action with no @man gives an empty list.
            int[][] list = new int[npcList.size()][4];
            for (i = 0; i < list.length; i++) {
                list[i] = (int[]) npcList.elementAt(i);
            }
            content = null;
            result = new ActionList(list, 9);
        } else if (type.equals("NPCACTION")) {
            // Entries are {npc, action, loop}. @action is searched after the @npc value and @loop
            // after that, so each entry must list them in that order.
            Vector npcActions = new Vector(3);
            while (MainCanvas.running) {
                int entryPos = action.indexOf("@npc", start);
                if (entryPos == -1) break;
                entryPos = action.indexOf("=", entryPos) + 1;
                int npc = Integer.parseInt(action.substring(entryPos, action.indexOf("|", entryPos)));
                entryPos = action.indexOf("=", action.indexOf("@action", entryPos)) + 1;
                int actionId = Integer.parseInt(action.substring(entryPos, action.indexOf("|", entryPos)));
                entryPos = action.indexOf("=", action.indexOf("@loop", entryPos)) + 1;
                start = entryPos;
                int loop = Integer.parseInt(action.substring(entryPos, action.indexOf("|", entryPos)));
                int[] entry = new int[]{npc, actionId, loop};
                npcActions.addElement(entry);
            }
            int[][] list = new int[npcActions.size()][3];
            for (i = 0; i < list.length; i++) {
                list[i] = (int[]) npcActions.elementAt(i);
            }
            content = null;
            result = new ActionList(list, 49);
        } else if (type.equals("GOTOSHOP")) {
            idx = action.indexOf("=", action.indexOf("@a")) + 1;
            value = Integer.parseInt(action.substring(idx, action.indexOf("|", idx)));
            result = new ActionList(value, 11);
        } else if (type.equals("GOTOEQUIP")) {
            result = new ActionList(51);
        } else if (type.equals("SELEVENT")) {
            // @a gives the number of choices, then that many @str/@beid pairs are read in
            // sequence, each search starting after the previous value. With @a=2 and two pairs,
            // both arrays have length 2 and index i pairs the i-th text with the i-th target; with
            // @a=0 both arrays are empty.
            idx = action.indexOf("=", action.indexOf("@a")) + 1;
            value = Integer.parseInt(action.substring(idx, action.indexOf("|", idx)));
            String[] texts = new String[value];
            int[] beidArr = new int[value];
            for (i = 0; i < value; i++) {
                idx = action.indexOf("=", action.indexOf("@str", idx)) + 1;
                texts[i] = action.substring(idx, action.indexOf("|", idx));
                idx = action.indexOf("=", action.indexOf("@beid", idx)) + 1;
                beidArr[i] = Integer.parseInt(action.substring(idx, action.indexOf("|", idx)));
            }
            Integer.parseInt(action.substring(idx, action.indexOf("|", idx)));
            result = new ActionList(texts, beidArr, 12);
        } else if (type.equals("ISHAVEITEM")) {
            // Reads @type, @id and an optional @count (default 1), then two @beid values in order:
            // the first becomes thenScript and the second elseScript. @id is searched after the
            // @type value, so that order must hold in the line.
            idx = action.indexOf("=", action.indexOf("@type")) + 1;
            value = Integer.parseInt(action.substring(idx, action.indexOf("|", idx)));
            idx = action.indexOf("=", action.indexOf("@id", idx)) + 1;
            id = Integer.parseInt(action.substring(idx, action.indexOf("|", idx)));
            int count = 1;
            if (action.indexOf("@count", idx) != -1) {
                idx = action.indexOf("=", action.indexOf("@count", idx)) + 1;
                count = Integer.parseInt(action.substring(idx, action.indexOf("|", idx)));
            }
            idx = action.indexOf("=", action.indexOf("@beid", idx)) + 1;
            int thenScript = Integer.parseInt(action.substring(idx, action.indexOf("|", idx)));
            idx = action.indexOf("=", action.indexOf("@beid", idx)) + 1;
            int elseScript = Integer.parseInt(action.substring(idx, action.indexOf("|", idx)));
            result = new ActionList(value, id, count, thenScript, elseScript, 13);
        } else if (type.equals("LOSTITEM")) {
            // Reads @type, @id and @count the same way as ISHAVEITEM, without branch targets.
            // GETITEM below differs only in its code, 17 instead of 15.
            idx = action.indexOf("=", action.indexOf("@type")) + 1;
            value = Integer.parseInt(action.substring(idx, action.indexOf("|", idx)));
            idx = action.indexOf("=", action.indexOf("@id", idx)) + 1;
            id = Integer.parseInt(action.substring(idx, action.indexOf("|", idx)));
            int count = 1;
            if (action.indexOf("@count", idx) != -1) {
                idx = action.indexOf("=", action.indexOf("@count", idx)) + 1;
                count = Integer.parseInt(action.substring(idx, action.indexOf("|", idx)));
            }
            result = new ActionList(value, id, count, 15);
        } else if (type.equals("GETITEM")) {
            idx = action.indexOf("=", action.indexOf("@type")) + 1;
            value = Integer.parseInt(action.substring(idx, action.indexOf("|", idx)));
            idx = action.indexOf("=", action.indexOf("@id", idx)) + 1;
            id = Integer.parseInt(action.substring(idx, action.indexOf("|", idx)));
            int count = 1;
            if (action.indexOf("@count", idx) != -1) {
                idx = action.indexOf("=", action.indexOf("@count", idx)) + 1;
                count = Integer.parseInt(action.substring(idx, action.indexOf("|", idx)));
            }
            result = new ActionList(value, id, count, 17);
        } else if (type.equals("ISHAVESW")) {
            // The two @beid values are read first, then @sw and @camp from the line start.
            // ActionList receives (camp, then, else, sw), an order unlike the line's.
            idx = action.indexOf("=", action.indexOf("@beid", start)) + 1;
            int thenScript = Integer.parseInt(action.substring(idx, action.indexOf("|", idx)));
            idx = action.indexOf("=", action.indexOf("@beid", idx)) + 1;
            int elseScript = Integer.parseInt(action.substring(idx, action.indexOf("|", idx)));
            idx = action.indexOf("=", action.indexOf("@sw")) + 1;
            int sw = Integer.parseInt(action.substring(idx, action.indexOf("|", idx)));
            idx = action.indexOf("=", action.indexOf("@camp")) + 1;
            int camp = Integer.parseInt(action.substring(idx, action.indexOf("|", idx)));
            result = new ActionList(camp, thenScript, elseScript, sw, 62);
        } else if (type.equals("ISHAVEMONEY")) {
            // The argument order is (then, else, money). ISHAVELEVEL, MONSTERNOW and ISSMS use the
            // same then, else, value order, while ISKILL puts the monster id first.
            idx = action.indexOf("=", action.indexOf("@beid", start)) + 1;
            int thenScript = Integer.parseInt(action.substring(idx, action.indexOf("|", idx)));
            idx = action.indexOf("=", action.indexOf("@beid", idx)) + 1;
            int elseScript = Integer.parseInt(action.substring(idx, action.indexOf("|", idx)));
            idx = action.indexOf("=", action.indexOf("@money")) + 1;
            int money = Integer.parseInt(action.substring(idx, action.indexOf("|", idx)));
            result = new ActionList(thenScript, elseScript, money, 14);
        } else if (type.equals("NOKEYTIME")) {
            idx = action.indexOf("=", action.indexOf("@a", start)) + 1;
            int time = Integer.parseInt(action.substring(idx, action.indexOf("|", idx)));
            result = new ActionList(time, 58);
        } else if (type.equals("ISHAVELEVEL")) {
            idx = action.indexOf("=", action.indexOf("@level")) + 1;
            int level = Integer.parseInt(action.substring(idx, action.indexOf("|", idx)));
            idx = action.indexOf("=", action.indexOf("@beid", idx)) + 1;
            int thenScript = Integer.parseInt(action.substring(idx, action.indexOf("|", idx)));
            idx = action.indexOf("=", action.indexOf("@beid", idx)) + 1;
            int elseScript = Integer.parseInt(action.substring(idx, action.indexOf("|", idx)));
            result = new ActionList(thenScript, elseScript, level, 56);
        } else if (type.equals("ISKILL")) {
            // @monster and @count are found from the line start, and the first @beid search begins
            // after the @count value, so both targets must come after @count.
            idx = action.indexOf("=", action.indexOf("@monster")) + 1;
            int monster = Integer.parseInt(action.substring(idx, action.indexOf("|", idx)));
            idx = action.indexOf("=", action.indexOf("@count")) + 1;
            int count = Integer.parseInt(action.substring(idx, action.indexOf("|", idx)));
            idx = action.indexOf("=", action.indexOf("@beid", idx)) + 1;
            int thenScript = Integer.parseInt(action.substring(idx, action.indexOf("|", idx)));
            idx = action.indexOf("=", action.indexOf("@beid", idx)) + 1;
            int elseScript = Integer.parseInt(action.substring(idx, action.indexOf("|", idx)));
            result = new ActionList(monster, thenScript, elseScript, count, 48);
        } else if (type.equals("MONSTERNOW")) {
            idx = action.indexOf("=", action.indexOf("@count")) + 1;
            int count = Integer.parseInt(action.substring(idx, action.indexOf("|", idx)));
            idx = action.indexOf("=", action.indexOf("@beid", idx)) + 1;
            int thenScript = Integer.parseInt(action.substring(idx, action.indexOf("|", idx)));
            idx = action.indexOf("=", action.indexOf("@beid", idx)) + 1;
            int elseScript = Integer.parseInt(action.substring(idx, action.indexOf("|", idx)));
            result = new ActionList(thenScript, elseScript, count, 67);
        } else if (type.equals("ISSMS")) {
            idx = action.indexOf("=", action.indexOf("@beid", start)) + 1;
            int thenScript = Integer.parseInt(action.substring(idx, action.indexOf("|", idx)));
            idx = action.indexOf("=", action.indexOf("@beid", idx)) + 1;
            int elseScript = Integer.parseInt(action.substring(idx, action.indexOf("|", idx)));
            idx = action.indexOf("=", action.indexOf("@costid")) + 1;
            int costId = Integer.parseInt(action.substring(idx, action.indexOf("|", idx)));
            result = new ActionList(thenScript, elseScript, costId, 46);
        } else if (type.equals("LOSTMONEY")) {
            idx = action.indexOf("=", action.indexOf("@money")) + 1;
            value = Integer.parseInt(action.substring(idx, action.indexOf("|", idx)));
            result = new ActionList(value, 16);
        } else if (type.equals("GETMONEY")) {
            idx = action.indexOf("=", action.indexOf("@money")) + 1;
            value = Integer.parseInt(action.substring(idx, action.indexOf("|", idx)));
            result = new ActionList(value, 18);
        } else if (type.equals("LOSTSW")) {
            // Reads an (sw, camp) pair. LOSTSW and ADDSW differ only in their code, 64 and 63.
            idx = action.indexOf("=", action.indexOf("@sw")) + 1;
            value = Integer.parseInt(action.substring(idx, action.indexOf("|", idx)));
            idx = action.indexOf("=", action.indexOf("@camp")) + 1;
            int camp = Integer.parseInt(action.substring(idx, action.indexOf("|", idx)));
            result = new ActionList(value, camp, 64);
        } else if (type.equals("ADDSW")) {
            idx = action.indexOf("=", action.indexOf("@sw")) + 1;
            value = Integer.parseInt(action.substring(idx, action.indexOf("|", idx)));
            idx = action.indexOf("=", action.indexOf("@camp")) + 1;
            int camp = Integer.parseInt(action.substring(idx, action.indexOf("|", idx)));
            result = new ActionList(value, camp, 63);
        } else if (type.equals("GAMEHINT")) {
            // The arguments go to ActionList as (text, type), the reverse of the line's @type then
            // @str.
            idx = action.indexOf("=", action.indexOf("@type")) + 1;
            value = Integer.parseInt(action.substring(idx, action.indexOf("|", idx)));
            idx = action.indexOf("=", action.indexOf("@str")) + 1;
            content = action.substring(idx, action.indexOf("|", idx));
            result = new ActionList(content, value, 21);
        } else if (type.equals("SETMOTION")) {
            // @count gives the number of {man, a} pairs. With a count of 0 or less, arr stays null
            // and the loop does not run, so ActionList receives null. SETTASKMOTION and NPCDIR
            // have the same shape, with @tm and @dir as the second field.
            idx = action.indexOf("=", action.indexOf("@count")) + 1;
            length = Integer.parseInt(action.substring(idx, action.indexOf("|", idx)));
            int[][] arr = null;
            if (length > 0) {
                arr = new int[length][2];
            }
            for (i = 0; i < length; i++) {
                idx = action.indexOf("=", action.indexOf("@man", idx)) + 1;
                arr[i][0] = Integer.parseInt(action.substring(idx, action.indexOf("|", idx)));
                idx = action.indexOf("=", action.indexOf("@a", idx)) + 1;
                arr[i][1] = Integer.parseInt(action.substring(idx, action.indexOf("|", idx)));
            }
            result = new ActionList(arr, 22);
        } else if (type.equals("DELVECTOR")) {
            // Reads @type, @id and @map in that order but stores them as {map, type, id}, the same
            // layout as the clearedEvents entries checked in parseNpc and parseEvent. RECVECTOR
            // builds the same array with code 24.
            idx = action.indexOf("=", action.indexOf("@type", start)) + 1;
            int npcType = Integer.parseInt(action.substring(idx, action.indexOf("|", idx)));
            idx = action.indexOf("=", action.indexOf("@id", idx)) + 1;
            int npcId = Integer.parseInt(action.substring(idx, action.indexOf("|", idx)));
            idx = action.indexOf("=", action.indexOf("@map", idx)) + 1;
            int mapNum = Integer.parseInt(action.substring(idx, action.indexOf("|", idx)));
            int[] args = new int[]{mapNum, npcType, npcId};
            result = new ActionList(null, args, 23);
        } else if (type.equals("RECVECTOR")) {
            idx = action.indexOf("=", action.indexOf("@type", start)) + 1;
            int npcType = Integer.parseInt(action.substring(idx, action.indexOf("|", idx)));
            idx = action.indexOf("=", action.indexOf("@id", idx)) + 1;
            int npcId = Integer.parseInt(action.substring(idx, action.indexOf("|", idx)));
            idx = action.indexOf("=", action.indexOf("@map", idx)) + 1;
            int mapNum = Integer.parseInt(action.substring(idx, action.indexOf("|", idx)));
            int[] args = new int[]{mapNum, npcType, npcId};
            result = new ActionList(null, args, 24);
        } else if (type.equals("SENDMAN")) {
            // Same entry format and -1/-99 translation as NPCMOVE, stored with code 27; SETNPCPOS
            // below repeats it with code 66.
            Vector senders = new Vector(3);
            while (MainCanvas.running) {
                int entryPos = action.indexOf("@man", start);
                if (entryPos == -1) break;
                entryPos = action.indexOf("=", entryPos) + 1;
                int man = Integer.parseInt(action.substring(entryPos, action.indexOf("|", entryPos)));
                entryPos = action.indexOf("=", action.indexOf("@x", entryPos)) + 1;
                x = Integer.parseInt(action.substring(entryPos, action.indexOf("|", entryPos)));
                entryPos = action.indexOf("=", action.indexOf("@y", entryPos)) + 1;
                y = Integer.parseInt(action.substring(entryPos, action.indexOf("|", entryPos)));
                entryPos = action.indexOf("=", action.indexOf("@dir", entryPos)) + 1;
                start = entryPos;
                dir = Integer.parseInt(action.substring(entryPos, action.indexOf("|", entryPos)));
                if (x == -1) {
                    x = GameScreen.canvas.canvasWidth / 2;
                } else if (x == -99) {
                    x = this.game.player.x;
                }
                if (y == -1) {
                    y = GameScreen.canvas.canvasHeight / 2;
                } else if (y == -99) {
                    y = this.game.player.y;
                }
                int[] coords = new int[]{man, x, y, dir};
                senders.addElement(coords);
            }
            int[][] list = new int[senders.size()][4];
            for (i = 0; i < list.length; i++) {
                list[i] = (int[]) senders.elementAt(i);
            }
            content = null;
            result = new ActionList(list, 27);
        } else if (type.equals("SETNPCPOS")) {
            Vector npcList = new Vector(3);
            while (MainCanvas.running) {
                int entryPos = action.indexOf("@man", start);
                if (entryPos == -1) break;
                entryPos = action.indexOf("=", entryPos) + 1;
                int man = Integer.parseInt(action.substring(entryPos, action.indexOf("|", entryPos)));
                entryPos = action.indexOf("=", action.indexOf("@x", entryPos)) + 1;
                x = Integer.parseInt(action.substring(entryPos, action.indexOf("|", entryPos)));
                entryPos = action.indexOf("=", action.indexOf("@y", entryPos)) + 1;
                y = Integer.parseInt(action.substring(entryPos, action.indexOf("|", entryPos)));
                entryPos = action.indexOf("=", action.indexOf("@dir", entryPos)) + 1;
                start = entryPos;
                dir = Integer.parseInt(action.substring(entryPos, action.indexOf("|", entryPos)));
                if (x == -1) {
                    x = GameScreen.canvas.canvasWidth / 2;
                } else if (x == -99) {
                    x = this.game.player.x;
                }
                if (y == -1) {
                    y = GameScreen.canvas.canvasHeight / 2;
                } else if (y == -99) {
                    y = this.game.player.y;
                }
                int[] coords = new int[]{man, x, y, dir};
                npcList.addElement(coords);
            }
            int[][] list = new int[npcList.size()][4];
            for (i = 0; i < list.length; i++) {
                list[i] = (int[]) npcList.elementAt(i);
            }
            content = null;
            result = new ActionList(list, 66);
        } else if (type.equals("RELIVE")) {
            result = new ActionList(28);
        } else if (type.equals("CLEANPOINT")) {
            result = new ActionList(38);
        } else if (type.equals("GAMESTART")) {
            result = new ActionList(39);
        } else if (type.equals("GAMEOVER")) {
            // @a is optional here, and its default is 0 rather than the -1 used by the other
            // optional-@a commands.
            value = 0;
            idx = action.indexOf("@a", start);
            if (idx != -1) {
                idx = action.indexOf("=", idx) + 1;
                value = Integer.parseInt(action.substring(idx, action.indexOf("|", idx)));
            }
            result = new ActionList(value, 42);
        } else if (type.equals("DELANI")) {
            idx = action.indexOf("=", action.indexOf("@id", start)) + 1;
            int animId = Integer.parseInt(action.substring(idx, action.indexOf("|", idx)));
            result = new ActionList(animId, 44);
        } else if (type.equals("PLAYANI")) {
            // Each entry has eight fields, read in the fixed order @id, @type, @typeid, @x, @y,
            // @action, @loop, @laststop and stored in that order. "@typeid" also begins with
            // "@type", so @type must come before @typeid within an entry or the @type search would
            // land on @typeid.
            Vector anis = new Vector(3);
            while (MainCanvas.running) {
                int entryPos = action.indexOf("@id", start);
                if (entryPos == -1) break;
                entryPos = action.indexOf("=", entryPos) + 1;
                int animId = Integer.parseInt(action.substring(entryPos, action.indexOf("|", entryPos)));
                entryPos = action.indexOf("=", action.indexOf("@type", entryPos)) + 1;
                int animType = Integer.parseInt(action.substring(entryPos, action.indexOf("|", entryPos)));
                entryPos = action.indexOf("=", action.indexOf("@typeid", entryPos)) + 1;
                int typeId = Integer.parseInt(action.substring(entryPos, action.indexOf("|", entryPos)));
                entryPos = action.indexOf("=", action.indexOf("@x", entryPos)) + 1;
                x = Integer.parseInt(action.substring(entryPos, action.indexOf("|", entryPos)));
                entryPos = action.indexOf("=", action.indexOf("@y", entryPos)) + 1;
                y = Integer.parseInt(action.substring(entryPos, action.indexOf("|", entryPos)));
                entryPos = action.indexOf("=", action.indexOf("@action", entryPos)) + 1;
                int actionVal = Integer.parseInt(action.substring(entryPos, action.indexOf("|", entryPos)));
                entryPos = action.indexOf("=", action.indexOf("@loop", entryPos)) + 1;
                int loopTime = Integer.parseInt(action.substring(entryPos, action.indexOf("|", entryPos)));
                entryPos = action.indexOf("=", action.indexOf("@laststop", entryPos)) + 1;
                start = entryPos;
                lastStop = Integer.parseInt(action.substring(entryPos, action.indexOf("|", entryPos)));
                int[] ani = new int[]{animId, animType, typeId, x, y, actionVal, loopTime, lastStop};
                anis.addElement(ani);
            }
            int[][] list = new int[anis.size()][8];
            for (i = 0; i < list.length; i++) {
                list[i] = (int[]) anis.elementAt(i);
            }
            content = null;
            result = new ActionList(list, 43);
        } else if (type.equals("GAMESAVE")) {
            idx = action.indexOf("=", action.indexOf("@a", start)) + 1;
            value = Integer.parseInt(action.substring(idx, action.indexOf("|", idx)));
            result = new ActionList(value, 40);
        } else if (type.equals("WAIT")) {
            idx = action.indexOf("=", action.indexOf("@a", start)) + 1;
            value = Integer.parseInt(action.substring(idx, action.indexOf("|", idx)));
            result = new ActionList(value, 29);
        } else if (type.equals("MONSTERITEM")) {
            // Each drop is {monsterId, itemType, itemId, rnd}, read from @id, @type, @tid and
            // @rnd. start moves to the @rnd value, so the next @id search finds the next drop.
            Vector drops = new Vector(3);
            while (MainCanvas.running) {
                int entryPos = action.indexOf("@id", start);
                if (entryPos == -1) break;
                entryPos = action.indexOf("=", entryPos) + 1;
                int monsterId = Integer.parseInt(action.substring(entryPos, action.indexOf("|", entryPos)));
                entryPos = action.indexOf("=", action.indexOf("@type", entryPos)) + 1;
                int itemType = Integer.parseInt(action.substring(entryPos, action.indexOf("|", entryPos)));
                entryPos = action.indexOf("=", action.indexOf("@tid", entryPos)) + 1;
                int itemId = Integer.parseInt(action.substring(entryPos, action.indexOf("|", entryPos)));
                entryPos = action.indexOf("=", action.indexOf("@rnd", entryPos)) + 1;
                start = entryPos;
                int rnd = Integer.parseInt(action.substring(entryPos, action.indexOf("|", entryPos)));
                int[] entry = new int[]{monsterId, itemType, itemId, rnd};
                drops.addElement(entry);
            }
            int[][] list = new int[drops.size()][4];
            for (i = 0; i < list.length; i++) {
                list[i] = (int[]) drops.elementAt(i);
            }
            content = null;
            result = new ActionList(list, 30);
        } else if (type.equals("DELMONSTERITEM")) {
            idx = action.indexOf("=", action.indexOf("@id", start)) + 1;
            id = Integer.parseInt(action.substring(idx, action.indexOf("|", idx)));
            result = new ActionList(id, 31);
        } else if (type.equals("ADDPOINT")) {
            // Reads @type, then @num after it, giving (type, num) with code 32.
            idx = action.indexOf("=", action.indexOf("@type", start)) + 1;
            value = Integer.parseInt(action.substring(idx, action.indexOf("|", idx)));
            idx = action.indexOf("=", action.indexOf("@num", idx)) + 1;
            int num = Integer.parseInt(action.substring(idx, action.indexOf("|", idx)));
            result = new ActionList(value, num, 32);
        } else if (type.equals("COUNTKILL")) {
            idx = action.indexOf("=", action.indexOf("@id", start)) + 1;
            id = Integer.parseInt(action.substring(idx, action.indexOf("|", idx)));
            result = new ActionList(id, 33);
        } else if (type.equals("DELCOUNTKILL")) {
            idx = action.indexOf("=", action.indexOf("@id", start)) + 1;
            id = Integer.parseInt(action.substring(idx, action.indexOf("|", idx)));
            result = new ActionList(id, 34);
        } else if (type.equals("COUNTTIME")) {
            idx = action.indexOf("=", action.indexOf("@id", start)) + 1;
            id = Integer.parseInt(action.substring(idx, action.indexOf("|", idx)));
            result = new ActionList(id, 35);
        } else if (type.equals("DELCOUNTTIME")) {
            result = new ActionList(36);
        } else if (type.equals("QUAKE")) {
            idx = action.indexOf("=", action.indexOf("@a", start)) + 1;
            value = Integer.parseInt(action.substring(idx, action.indexOf("|", idx)));
            result = new ActionList(value, 41);
        } else if (type.equals("SETTASKMOTION")) {
            idx = action.indexOf("=", action.indexOf("@count")) + 1;
            length = Integer.parseInt(action.substring(idx, action.indexOf("|", idx)));
            int[][] arr = null;
            if (length > 0) {
                arr = new int[length][2];
            }
            // Same pair loop as SETMOTION, with @tm as the second field of each {man, tm} entry.
            for (i = 0; i < length; i++) {
                idx = action.indexOf("=", action.indexOf("@man", idx)) + 1;
                arr[i][0] = Integer.parseInt(action.substring(idx, action.indexOf("|", idx)));
                idx = action.indexOf("=", action.indexOf("@tm", idx)) + 1;
                arr[i][1] = Integer.parseInt(action.substring(idx, action.indexOf("|", idx)));
            }
            result = new ActionList(arr, 57);
        } else if (type.equals("NPCDIR")) {
            idx = action.indexOf("=", action.indexOf("@count")) + 1;
            length = Integer.parseInt(action.substring(idx, action.indexOf("|", idx)));
            int[][] arr = null;
            if (length > 0) {
                arr = new int[length][2];
            }
            for (i = 0; i < length; i++) {
                idx = action.indexOf("=", action.indexOf("@man", idx)) + 1;
                arr[i][0] = Integer.parseInt(action.substring(idx, action.indexOf("|", idx)));
                idx = action.indexOf("=", action.indexOf("@dir", idx)) + 1;
                arr[i][1] = Integer.parseInt(action.substring(idx, action.indexOf("|", idx)));
            }
            result = new ActionList(arr, 50);
        }
        return result;
    }
}
