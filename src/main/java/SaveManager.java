/*
 * Persists game state in MIDP record stores using a hand-built byte format. One settings store
 * holds audio and option flags plus a summary for each save slot, and each slot has its own store
 * for player, world and quest state. Save methods fill a shared 10000-byte buffer through writeInt
 * and writeBoolean, then store the used prefix as record 1. Load methods fetch record 1 into the
 * same buffer and read it back field by field in exactly the write order. Because buffer and
 * bufferPos are shared, save and load calls must not overlap, and every reader must mirror its
 * writer field for field.
 */
import javax.microedition.rms.RecordStore;

public class SaveManager {
    GameScreen game;
    MainCanvas canvas;
    /**
     * Working byte array for the current save or load: saves replace it with a fresh array, loads
     * with the bytes returned by getRecord.
     */
    byte[] buffer = null;
    /**
     * Index of the next byte to read or write; each boolean moves it by 1 and each int by 5.
     */
    int bufferPos = 0;

    public SaveManager(GameScreen game, MainCanvas canvas) {
        this.game = game;
        this.canvas = canvas;
        this.bufferPos = 0;
    }

    // 保存游戏
    public void saveSettings(int slotIndex) {
        // Builds the settings record as volume, seven option flags and difficulty, then one entry
        // per slot label, and stores it as record 1 of the settings store. Any exception, such as
        // a label that fails to parse or a write past the buffer's end, is caught and only
        // printed, so a failure before the record write leaves the stored record as it was.
        try {
            buffer = null;
            // Fixed capacity of 10000 bytes; here every value takes 1 byte (boolean) or 5 bytes
            // (int).
            buffer = new byte[5000 * 2];
            bufferPos = 0;

            this.writeInt(SoundManager.volume);
            this.writeBoolean(Config.musicOn);
            this.writeBoolean(Config.sfxOn);
            this.writeBoolean(Config.vibrateOn);
            this.writeBoolean(Config.autoAim);
            this.writeBoolean(Config.showFps);
            this.writeBoolean(Config.shadows);
            this.writeBoolean(Config.fullScreen);
            this.writeInt(Config.difficulty);

            // Opened with create set to true, so the first save creates the store.
            RecordStore rs = RecordStore.openRecordStore(MainCanvas.gameName + "GameStore", true);

            // Only slots below 3 update the play clock and label. For example, 150000 ms since
            // lastPlayMillis gives 150 s, then 2 whole minutes, plus 1, so 3 minutes are added;
            // the +1 means even an immediate save counts one minute.
            if (slotIndex < 3) {
                this.game.playMinutes += (System.currentTimeMillis() - this.game.lastPlayMillis) / 1000L / 60L + 1L;
                this.game.lastPlayMillis = System.currentTimeMillis();
                // Updating the label before the loop below means the entry written for this slot
                // already carries the new minutes and level.
                this.canvas.setSlotLabel(slotIndex, this.game.playMinutes, this.game.player.level);
            }

            // Each label becomes a presence flag and, if filled, two ints: total minutes, then
            // level. loadSettings passes these back to setSlotLabel in that order.
            for (int index = 0; index < this.canvas.levelTimeLabels.length; ++index) {
                if (this.canvas.levelTimeLabels[index].equals("\u7a7a")) {
                    this.writeBoolean(false); // empty slot
                    continue;
                }
                this.writeBoolean(true);
                int scanPos = 0;
                int colonPos = this.canvas.levelTimeLabels[index].indexOf(":", scanPos);
                // Minutes are rebuilt from the label text: the two characters before the first
                // colon are hours and everything after it is minutes, so a label ending "12:34"
                // gives 12*60+34 = 754. The time must therefore be the last part of the label.
                this.writeInt(Integer.parseInt(this.canvas.levelTimeLabels[index].substring(colonPos - 2, colonPos)) * 60
                        + Integer.parseInt(this.canvas.levelTimeLabels[index].substring(colonPos + 1,
                        this.canvas.levelTimeLabels[index].length())));
                // The level is the digits between the level marker and the next space. With no
                // space after it, indexOf returns -1, substring throws, and the save ends in the
                // catch.
                int levelStart = this.canvas.levelTimeLabels[index].indexOf("等级", scanPos);
                int levelEnd = this.canvas.levelTimeLabels[index].indexOf(" ", levelStart);
                this.writeInt(Integer.parseInt(this.canvas.levelTimeLabels[index]
                        .substring(levelStart + 2, levelEnd)));
            }

            // addRecord in an empty new store yields record ID 1, which later saves overwrite with
            // setRecord. Only the first bufferPos bytes are stored, not the whole buffer.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(this.buffer, 0, this.bufferPos);
            } else {
                rs.setRecord(1, this.buffer, 0, this.bufferPos);
            }

            rs.closeRecordStore();
            rs = null;
        } catch (Exception ex) {
            System.out.println("save game error");
        }
    }

    // 读取游戏
    public void loadSettings() {
        // Restores settings and slot labels from record 1 of the settings store; with no record
        // yet, everything keeps its current value. Errors are printed and swallowed, possibly
        // after some fields were already assigned.
        try {
            RecordStore rs = RecordStore.openRecordStore(MainCanvas.gameName + "GameStore", true);

            if (rs.getNumRecords() == 0) {
                rs.closeRecordStore();
                return;
            }

            this.bufferPos = 0;
            // getRecord returns exactly the stored bytes, so reading more fields than were written
            // runs off the end and lands in the catch.
            this.buffer = rs.getRecord(1);

            // Same order as saveSettings: volume, seven flags, difficulty, then one entry per slot
            // label.
            SoundManager.volume = this.readInt();
            Config.musicOn = this.readBoolean();
            Config.sfxOn = this.readBoolean();
            Config.vibrateOn = this.readBoolean();
            Config.autoAim = this.readBoolean();
            Config.showFps = this.readBoolean();
            Config.shadows = this.readBoolean();
            Config.fullScreen = this.readBoolean();
            Config.difficulty = this.readInt();

            // The loop count comes from the current label array, so it must have as many entries
            // as when saving. Empty entries are skipped and leave their label unchanged.
            for (int index = 0; index < this.canvas.levelTimeLabels.length; ++index) {
                if (this.readBoolean()) {
                    // Java evaluates arguments left to right, so the first readInt is the minutes
                    // and the second the level, matching the write order.
                    this.canvas.setSlotLabel(index, this.readInt(), this.readInt());
                }
            }

            rs.closeRecordStore();
            rs = null;
        } catch (Exception ex) {
            System.out.println("load game error");
        }
    }

    // 保存存档
    public void saveSlot(int slotIndex) {
        // Slot 99 skips the settings save and the exp, map, reputation, quest, mission, event,
        // drop, record, skill-slot and task sections, so its record is shorter and can only be
        // read by loadSlot(99). Other slots first refresh the settings store, so the slot label
        // matches this save.
        if (slotIndex != 99) {
            this.saveSettings(slotIndex);
        }
        try {
            buffer = null;
            buffer = new byte[5000 * 2];
            bufferPos = 0;

            // Each slot has its own store, named from the game name, "Game" and the slot index.
            RecordStore rs = RecordStore.openRecordStore(MainCanvas.gameName + "Game" + slotIndex, true);

            this.writeInt(MainCanvas.playthrough);

            if (slotIndex != 99) {
                this.writeInt(this.game.player.expCurrent);
                this.writeInt(this.game.player.skillDefense);
                // The computed getExpBase() is stored; loadSlot writes it straight into the expBase
                // field.
                this.writeInt(this.game.player.getExpBase());
                this.writeInt(GameScreen.mapId);
            }

            this.writeBoolean(this.game.player.alive);
            this.writeBoolean(this.game.busy);
            this.writeBoolean(GameScreen.showHitboxes);
            this.writeBoolean(this.game.tutorialDone);
            this.writeInt(GameScreen.coins);
            this.writeBoolean(this.game.countdownActive);
            this.writeInt(this.game.countdownSeconds);
            this.writeInt(this.game.player.level);
            this.writeInt(this.game.player.mana);
            this.writeInt(this.game.player.maxMana);
            this.writeInt(this.game.player.skillPoints);
            this.writeInt(this.game.player.health);
            this.writeInt(this.game.player.attack);
            this.writeInt(this.game.player.defense);
            this.writeInt(this.game.player.levelUpTick);
            this.writeInt(this.game.player.evasion);
            this.writeBoolean(this.game.player.onGround);
            this.writeInt(this.game.spriteManager.maxHealthPercent);
            this.writeInt(this.game.spriteManager.maxManaPercent);
            this.writeInt(this.game.spriteManager.attackPercent);
            this.writeInt(this.game.spriteManager.defensePercent);
            this.writeInt(this.game.spriteManager.skillAttackPercent);
            this.writeInt(this.game.spriteManager.skillDefensePercent);
            this.writeBoolean(this.game.periodicScriptOn);
            this.writeInt(this.game.periodicScriptInterval);

            if (slotIndex != 99) {
                // Fixed-length arrays such as reputation are written without a count. loadSlot
                // reads back as many values as its current array holds, so changing a length
                // misaligns older records.
                for (int index = 0; index < this.game.reputation.length; ++index) {
                    this.writeInt(this.game.reputation[index]);
                }

                // Vectors are written as a count followed by that many fixed-width entries;
                // taskMarks entries are int pairs.
                int questCount = this.game.taskMarks.size();
                this.writeInt(questCount);
                for (int index = 0; index < questCount; ++index) {
                    int[] quest = (int[]) this.game.taskMarks.elementAt(index);
                    this.writeInt(quest[0]);
                    this.writeInt(quest[1]);
                }

                // killCounts is written with its length because loadSlot reallocates it to that
                // size.
                this.writeInt(this.game.killCounts.length);
                for (int index = 0; index < this.game.killCounts.length; ++index) {
                    this.writeInt(this.game.killCounts[index][0]);
                    this.writeInt(this.game.killCounts[index][1]);
                }

                // Each mission in MissionCfg.tasks gets one state int and one finished flag, with
                // no count.
                for (int index = 0; index < MissionCfg.tasks.length; ++index) {
                    this.writeInt(MissionCfg.tasks[index].state);
                    this.writeBoolean(MissionCfg.tasks[index].finished);
                }

                // clearedEvents holds int triples, deletedEvents pairs, dropChances quadruples and
                // collectedRecords pairs; only those leading elements of each array are saved.
                int eventCount = this.game.clearedEvents.size();
                this.writeInt(eventCount);
                for (int index = 0; index < eventCount; ++index) {
                    int[] event = (int[]) this.game.clearedEvents.elementAt(index);
                    this.writeInt(event[0]);
                    this.writeInt(event[1]);
                    this.writeInt(event[2]);
                }

                int keyCount = this.game.deletedEvents.size();
                this.writeInt(keyCount);
                for (int index = 0; index < keyCount; ++index) {
                    int[] key = (int[]) this.game.deletedEvents.elementAt(index);
                    this.writeInt(key[0]);
                    this.writeInt(key[1]);
                }

                int dropCount = this.game.dropChances.size();
                this.writeInt(dropCount);
                for (int index = 0; index < dropCount; ++index) {
                    int[] drop = (int[]) this.game.dropChances.elementAt(index);
                    this.writeInt(drop[0]);
                    this.writeInt(drop[1]);
                    this.writeInt(drop[2]);
                    this.writeInt(drop[3]);
                }

                int recordCount = this.game.collectedRecords.size();
                this.writeInt(recordCount);
                for (int index = 0; index < recordCount; ++index) {
                    int[] record = (int[]) this.game.collectedRecords.elementAt(index);
                    this.writeInt(record[0]);
                    this.writeInt(record[1]);
                }
            }

            this.writeInt(this.game.player.stamina);
            this.writeInt(this.game.player.critRate);

            // Every item writes type, level and count, and type 6 adds a counter int, so the
            // record length depends on the items held.
            int itemCount = this.game.player.items.size();
            this.writeInt(itemCount);
            for (int index = 0; index < itemCount; ++index) {
                MagicState item = (MagicState) this.game.player.items.elementAt(index);
                this.writeInt(item.typeIndex);
                this.writeInt(item.levelIndex);
                this.writeInt(item.count);
                if (item.typeIndex == 6) {
                    this.writeInt(item.counter);
                }
            }

            // Each equipment slot begins with a presence flag; an empty slot is a single false
            // byte.
            for (int index = 0; index < this.game.player.equipped.length; ++index) {
                MagicState slot = this.game.player.equipped[index];
                if (slot == null) {
                    this.writeBoolean(false);
                    continue;
                }
                this.writeBoolean(true);
                this.writeInt(slot.typeIndex);
                this.writeInt(slot.levelIndex);
                this.writeInt(slot.count);
                if (slot.typeIndex == 6) {
                    this.writeInt(slot.counter);
                }
            }

            this.writeInt(this.game.player.facing);
            this.writeInt(this.game.player.shield);
            this.writeInt(this.game.player.direction);
            this.writeInt(this.game.player.weapon);

            // Skill slots, quick-slot pairs, side-task flags and the current task are written
            // without counts, relying on fixed array lengths.
            if (slotIndex != 99) {
                for (int index = 0; index < this.game.player.skillSlots.length; ++index) {
                    this.writeInt(this.game.player.skillSlots[index]);
                }
                for (int index = 0; index < this.game.player.quickSlots.length; ++index) {
                    this.writeInt(this.game.player.quickSlots[index][0]);
                    this.writeInt(this.game.player.quickSlots[index][1]);
                }
                for (int index = 0; index < this.game.player.sideTaskFlags.length; ++index) {
                    this.writeInt(this.game.player.sideTaskFlags[index]);
                }
                this.writeInt(this.game.player.currentTask);
            }

            // Skills use the same presence-flag scheme, followed by sheet index, type and level.
            for (int index = 0; index < this.game.player.skills.length; ++index) {
                Skill skill = this.game.player.skills[index];
                if (skill == null) {
                    this.writeBoolean(false);
                    continue;
                }
                this.writeBoolean(true);
                this.writeInt(skill.sheetIndex);
                this.writeInt(skill.type);
                this.writeInt(skill.level);
            }

            if (rs.getNumRecords() == 0) {
                rs.addRecord(this.buffer, 0, this.bufferPos);
            } else {
                rs.setRecord(1, this.buffer, 0, this.bufferPos);
            }

            rs.closeRecordStore();
            rs = null;

            // Reported only once the record is written and the store closed.
            if (slotIndex != 99) {
                this.game.addWrappedText("保存成功");
            }
        } catch (Exception ex) {
            System.out.println("save game error");
        }
    }

    // 读取存档
    public boolean loadSlot(int slotIndex) {
        // Restores a slot into the live game objects and returns true only when a record was found
        // and read without error. For slots other than 99, an empty label returns false before the
        // store is touched.
        if (slotIndex != 99) {
            // Labels ending in the empty marker have no save behind them.
            if (this.canvas.levelTimeLabels[slotIndex].endsWith("空")) {
                return false;
            }

            int scanPos = 0;
            int colonPos = this.canvas.levelTimeLabels[slotIndex].indexOf(":", scanPos);
            scanPos = colonPos;
            // Rebuilds playMinutes from the label with the same colon rule saveSettings uses
            // ("…12:34" gives 754). Resetting lastPlayMillis starts the elapsed count from this
            // load.
            int hours = Integer.parseInt(this.canvas.levelTimeLabels[slotIndex]
                    .substring(scanPos - 2, scanPos));
            int minutes = Integer.parseInt(this.canvas.levelTimeLabels[slotIndex]
                    .substring(scanPos + 1, this.canvas.levelTimeLabels[slotIndex].length()));
            this.game.playMinutes = hours * 60 + minutes;
            this.game.lastPlayMillis = System.currentTimeMillis();
        }

        try {
            // Opening with create set to true makes an empty store if none exists; the zero-record
            // check then reports false.
            RecordStore rs = RecordStore.openRecordStore(MainCanvas.gameName + "Game" + slotIndex, true);

            if (rs.getNumRecords() == 0) {
                rs.closeRecordStore();
                return false;
            }

            this.buffer = rs.getRecord(1);
            this.bufferPos = 0;

            // The fields below are read in saveSlot's write order. The 99 checks must match the
            // slot index used when saving, or every later field is misread.
            MainCanvas.playthrough = this.readInt();

            if (slotIndex != 99) {
                this.game.player.expCurrent = this.readInt();
                this.game.player.skillDefense = this.readInt();
                this.game.player.expBase = this.readInt();
                GameScreen.mapId = this.readInt();
            }

            this.game.player.alive = this.readBoolean();
            this.game.busy = this.readBoolean();
            GameScreen.showHitboxes = this.readBoolean();
            this.game.tutorialDone = this.readBoolean();
            GameScreen.coins = this.readInt();
            this.game.countdownActive = this.readBoolean();
            this.game.countdownSeconds = this.readInt();
            this.game.player.level = this.readInt();
            this.game.player.mana = this.readInt();
            this.game.player.maxMana = this.readInt();
            this.game.player.skillPoints = this.readInt();
            this.game.player.health = this.readInt();
            this.game.player.attack = this.readInt();
            this.game.player.defense = this.readInt();
            this.game.player.levelUpTick = this.readInt();
            this.game.player.evasion = this.readInt();
            this.game.player.onGround = this.readBoolean();
            this.game.spriteManager.maxHealthPercent = this.readInt();
            this.game.spriteManager.maxManaPercent = this.readInt();
            this.game.spriteManager.attackPercent = this.readInt();
            this.game.spriteManager.defensePercent = this.readInt();
            this.game.spriteManager.skillAttackPercent = this.readInt();
            this.game.spriteManager.skillDefensePercent = this.readInt();
            this.game.periodicScriptOn = this.readBoolean();
            this.game.periodicScriptInterval = this.readInt();

            if (slotIndex != 99) {
                for (int index = 0; index < this.game.reputation.length; ++index) {
                    this.game.reputation[index] = this.readInt();
                }

                // Loaded entries are appended to taskMarks, clearedEvents, deletedEvents,
                // dropChances and collectedRecords without clearing them first, so these vectors
                // also keep whatever they held before the call.
                int questCount = this.readInt();
                for (int index = 0; index < questCount; ++index) {
                    int[] quest = new int[]{this.readInt(), this.readInt()};
                    this.game.taskMarks.addElement(quest);
                }

                int killTypeCount = this.readInt();
                // killCounts is replaced by a new array sized from the stored count, unlike the
                // vectors, which are appended to.
                this.game.killCounts = new int[killTypeCount][2];
                for (int index = 0; index < killTypeCount; ++index) {
                    this.game.killCounts[index][0] = this.readInt();
                    this.game.killCounts[index][1] = this.readInt();
                }

                // The mission count is taken from the current MissionCfg.tasks length, as it was
                // when writing.
                for (int index = 0; index < MissionCfg.tasks.length; ++index) {
                    MissionCfg.tasks[index].state = this.readInt();
                    MissionCfg.tasks[index].finished = this.readBoolean();
                }

                int eventCount = this.readInt();
                for (int index = 0; index < eventCount; ++index) {
                    int[] event = new int[3];
                    event[0] = this.readInt();
                    event[1] = this.readInt();
                    event[2] = this.readInt();
                    this.game.clearedEvents.addElement(event);
                }

                int keyCount = this.readInt();
                for (int index = 0; index < keyCount; ++index) {
                    int[] key = new int[2];
                    key[0] = this.readInt();
                    key[1] = this.readInt();
                    this.game.deletedEvents.addElement(key);
                }

                int dropCount = this.readInt();
                for (int index = 0; index < dropCount; ++index) {
                    int[] drop = new int[4];
                    drop[0] = this.readInt();
                    drop[1] = this.readInt();
                    drop[2] = this.readInt();
                    drop[3] = this.readInt();
                    this.game.dropChances.addElement(drop);
                }

                int recordCount = this.readInt();
                for (int index = 0; index < recordCount; ++index) {
                    // Only the first two of the four ints are filled from the record; the other
                    // two stay 0.
                    int[] record = new int[4];
                    record[0] = this.readInt();
                    record[1] = this.readInt();
                    this.game.collectedRecords.addElement(record);
                }
            }

            this.game.player.stamina = this.readInt();
            this.game.player.critRate = this.readInt();

            int itemCount = this.readInt();
            for (int index = 0; index < itemCount; ++index) {
                // The two readInt arguments run left to right, giving type index then level index.
                // The counter is read only when the rebuilt item's typeIndex is 6, the same test
                // used when writing.
                MagicState item = IconTable.newItemRef(this.readInt(), this.readInt());
                item.count = this.readInt();
                if (item.typeIndex == 6) {
                    item.counter = this.readInt();
                }
                this.game.player.items.addElement(item);
            }

            // A false presence flag leaves that equipment slot as it was, so an empty saved slot
            // does not clear a filled one.
            for (int index = 0; index < this.game.player.equipped.length; ++index) {
                if (!this.readBoolean()) {
                    continue;
                }
                MagicState slot = IconTable.newItemRef(this.readInt(), this.readInt());
                slot.count = this.readInt();
                if (slot.typeIndex == 6) {
                    slot.counter = this.readInt();
                }
                this.game.player.equipped[index] = slot;
            }

            this.game.player.facing = this.readInt();
            this.game.player.shield = this.readInt();
            this.game.player.direction = this.readInt();
            this.game.player.weapon = this.readInt();

            if (slotIndex != 99) {
                for (int index = 0; index < this.game.player.skillSlots.length; ++index) {
                    this.game.player.skillSlots[index] = this.readInt();
                }
                for (int index = 0; index < this.game.player.quickSlots.length; ++index) {
                    this.game.player.quickSlots[index][0] = this.readInt();
                    this.game.player.quickSlots[index][1] = this.readInt();
                }
                for (int index = 0; index < this.game.player.sideTaskFlags.length; ++index) {
                    this.game.player.sideTaskFlags[index] = this.readInt();
                }
                this.game.player.currentTask = this.readInt();
            }

            for (int index = 0; index < this.game.player.skills.length; ++index) {
                if (!this.readBoolean()) {
                    continue;
                }
                // The sprite id is read first and narrowed to byte, then the magic index, then the
                // level. Each rebuilt skill is attached to the sprite manager.
                this.game.player.skills[index] = new Skill(this.game, (byte) this.readInt(), this.readInt(), 1);
                // The constructor received level 1; the stored level replaces it before the stats
                // are applied.
                this.game.player.skills[index].level = this.readInt();
                this.game.spriteManager.applyLevelStats(this.game.player.skills[index]);
            }

            rs.closeRecordStore();
            rs = null;
            return true;
        } catch (Exception ex) {
            System.out.println("load game error");
            return false;
        }
    }

    // Sign flag byte followed by a little-endian magnitude; only the low 4 bits of the top byte are read
    private int readInt() {
        // The sign flag is read first, and any byte other than 1 makes the value negative. Masking
        // the top byte with 15 keeps 28 bits, so magnitudes up to 268435455 round-trip; for
        // example, bytes 2C 01 00 00 after a false flag give -300.
        int sign = 1;
        if (!this.readBoolean()) sign = -1;
        int value = (((buffer[3 + bufferPos] & 15) << 8 | buffer[2 + bufferPos] & 255) << 8
                | buffer[1 + bufferPos] & 255) << 8
                | buffer[0 + bufferPos] & 255;
        bufferPos += 4;
        return value * sign;
    }

    /**
     * Writes a sign flag (true for zero and positive values), then the magnitude as four
     * little-endian bytes, five bytes in all; -300 becomes flag -1, then 2C 01 00 00.
     */
    private void writeInt(int value) {
        if (value < 0) {
            value *= (-1);
            this.writeBoolean(false);
        } else {
            this.writeBoolean(true);
        }

        // Byte k of the magnitude goes to bufferPos+k, shifted down by 8*k bits.
        for (int index = bufferPos; index < 4 + bufferPos; ++index) {
            buffer[index] = (byte) ((value >> 8 * (index - bufferPos)) & 255);
        }
        bufferPos += 4;
    }

    /**
     * True is stored as 1 and false as -1, and readBoolean accepts only 1 as true. Writing past
     * the buffer's end throws ArrayIndexOutOfBoundsException, which the save methods catch.
     */
    private void writeBoolean(boolean value) {
        if (value) {
            buffer[bufferPos] = 1;
        } else {
            buffer[bufferPos] = (-1);
        }
        bufferPos++;
    }

    private boolean readBoolean() {
        boolean value = false;
        if (buffer[bufferPos] == 1) {
            value = true;
        }
        bufferPos++;
        return value;
    }
}
