import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen implements Screen
{
  // ---- game state ---------------------------------------------------------
  long startTime = 0L;
  long lastUpdateTime = 0L;
  static GameScreen instance = null;
  static MainCanvas canvas = null;
  static byte state = 1;
  static int[] counters = new int[5];
  static boolean started = false;
  static Handler handler = null;
  static boolean locked = false;
  boolean visible = false;
  boolean running = false;
  int retryCount = 3;
  int columns = 4;
  MapCfg mapCfg = new MapCfg();
  NpcSprite currentNpc = new NpcSprite(this);
  SkillAnimation animation = new SkillAnimation(this);
  int speed = 3;
  int entryX = -1;
  int entryY = -1;
  boolean moved = false;
  static Vector messages = new Vector();
  static int currentScene = 1;
  String message = null;
  Player2 player;
  MissionCfg currentMission = null;
  Vector spriteList = new Vector();
  Vector effectList = new Vector(3, 3);
  Vector freeSecondList = new Vector();
  Vector mainList = new Vector(3);
  Vector wings = new Vector(5);
  Vector weapon = new Vector(5);
  Vector top = new Vector(5);
  Vector beneath = new Vector();
  Vector ornamental = new Vector(5);
  Vector shoes = new Vector(5);
  Vector npcList = new Vector(5);
  boolean visibility = false;
  int[][] gameFrame =
  {
    { -1, 0 } };
  SceneLoader sceneLoader = new SceneLoader(this);
  Vector pathList = new Vector();
  Vector eventList = new Vector();
  Vector talkList = null;
  Vector choiceList = null;
  Vector groundItems = new Vector();
  Vector synList = new Vector();
  ListPanel listPanel = null;
  int menuColumns = 4;
  boolean menuOpen = false;
  public boolean showHud = true;
  public boolean showMiniMap = true;
  public boolean controlEnabled = true;
  public int offsetX = 0;
  public int offsetY = 0;
  int[] camps = null;
  static int coins = 2000;
  boolean dragging = false;
  int touchX = 0;
  int touchY = 0;
  boolean touching = false;
  int targetIndex = -1;
  int menuIndex = 0;
  String[] menuLabels;
  int[] menuIds;
  int[] menuValues = null;
  Vector popupList = new Vector(3);
  int popupIndex = 0;
  Vector missionList = new Vector();
  boolean showMission;
  int missionIndex = 0;
  Vector itemsList = new Vector();
  boolean itemsOpen;
  String[] itemNames = null;
  boolean scrolling;
  int scrollY = 0;
  int scrollMax = 0;
  int scrollStep = 0;
  String title;
  boolean titleShown;
  int textX = 0;
  int textY = 0;
  int textWidth = 0;
  int textHeight = 0;
  Image bgImage = null;
  Image frameImage = null;
  int frameX = 0;
  int frameY = 0;
  int frameIndex = 0;
  int dialogId = -1;
  String dialogText;
  boolean dialogOpen = false;
  String[] dialogLines = null;
  Image dialogImage = null;
  String speakerName;
  int lineSpacing = 2;
  int charWidth = MainCanvas.fontWidth;
  /**
   * Rows are capped at 18 pixels even for taller fonts.
   */
  int rowHeight = MainCanvas.fontHeight > 18 ? 18 : MainCanvas.fontHeight;
  int rowCount;
  Image listImage;
  int listX;
  int listY;
  int listWidth;
  int listHeight;
  int cursorX = 0;
  int cursorY = 0;
  int cursorRow = 0;
  int cursorCol = 0;
  int scrollDelay = 40;
  int tick = 0;
  int frameCount = 0;
  int[] shakeOffsets = null;
  int marginX = 10;
  int marginY = 10;
  Image panelImage;
  boolean panelShown = false;
  Animation effectAnimation;
  boolean effectPlaying;
  int effectFrame = 0;
  /** loading progress, 0..100 */
  int currentProgress;
  String[] hintLines;
  static String[] hints;
  static int[][][] itemFormulas;
  int[][] stageChanges;
  Vector floatTexts = new Vector(5, 5);

  // ---- images and animations ----------------------------------------------
  static Image cursorImage;
  static Image cornerImage1;
  static Image cornerImage2;
  static Image arrowImage;
  static Image smallNumImage;
  static Image fingerImage;
  static Animation buttonAnimation;
  static Image pageImage;
  static Image expImage;
  Animation npcAnimation = null;
  int npcFrame = 0;
  Animation motionAnimation;
  Animation fountHintAnimation;
  Animation appearAnimation;
  Animation sendManAnimation;
  Image mapImage;
  Animation boxAnimation;
  Animation beHitAnimation;
  Animation sshAnimation;
  Animation tMotionAnimation;
  Animation battleAnimation;
  Animation tankPowerAnimation;
  Image tankTimeImage;
  Animation tankTimeAnimation;
  public int battleTime = 0;
  Image nextPageImage;
  Image delayImage;
  Image hurtNumImage;
  Image hurtEngImage;
  Image manImage;
  Image manLevelImage;
  Animation mapUiAnimation;
  Image shadowImage;
  int shakeX = 0;
  int shakeY = 0;
  GameEvent gameEvent = null;
  Image snapshot = null;
  Overlay overlay = null;
  SoundPlayer sound = null;
  public final int slotCount;
  static int lineHeight;
  Zone zone;
  Animation loadingAnimation;
  Image loadBarImage;
  String[] loadingAnimationFiles;
  int visibleLines;
  int firstLine;
  boolean restarted;
  boolean sceneChanged;
  int touchStartX;
  int touchStartY;
  int touchEndX;
  int touchEndY;
  int pressX;
  int pressY;
  int releaseX;
  int releaseY;
  int dragX;
  int dragY;
  Image bufferImage;
  Graphics bufferGraphics;
  int pointerX;
  int pointerY;
  int cameraX;
  int cameraY;
  int cameraSpeed;
  Route route;
  int routeStep;
  int activeNpcIndex;
  int battleX;
  int battleY;
  static int repaintCount = 0;
  boolean waiting;
  boolean confirmed;
  boolean cancelled;
  boolean ready;

  /**
   * Only the first call's canvas is used; later arguments are ignored.
   */
  public static GameScreen getInstance(MainCanvas mainCanvas)
  {
    if (instance == null)
    {
      instance = new GameScreen(mainCanvas);
    }
    return instance;
  }

  public GameScreen(MainCanvas mainCanvas)
  {
    // slotCount is final, so it can only be set here.
    slotCount = 9;
    zone = null;
    loadingAnimation = null;
    loadBarImage = null;
    loadingAnimationFiles = new String[]
    {
      "/monster/tank1.ani", "/monster/tank2.ani", "/monster/tank3.ani", "/mans/tank.ani"};
    visibleLines = 0;
    firstLine = 0;
    restarted = false;
    sceneChanged = false;
    touchStartX = -1;
    touchStartY = -1;
    touchEndX = -1;
    touchEndY = -1;
    pressX = -1;
    pressY = -1;
    releaseX = -1;
    releaseY = -1;
    dragX = -1;
    dragY = -1;
    bufferImage = null;
    bufferGraphics = null;
    pointerX = -1;
    pointerY = -1;
    cameraSpeed = 0;
    route = null;
    routeStep = 0;
    activeNpcIndex = -1;
    battleX = 0;
    battleY = 0;
    waiting = false;
    confirmed = false;
    cancelled = false;
    ready = false;
    GameScreen.canvas = mainCanvas;
    // The canvas size is cached once at construction; later size changes are not picked up here.
    GameScreen.canvas.canvasWidth = GameScreen.canvas.getWidth();
    GameScreen.canvas.canvasHeight = GameScreen.canvas.getHeight();
  }

  // ---- screen lifecycle --------------------------------------------------

  public void onPause()
  {
  }

  static void loadHints()
  {
    String text = canvas.readText("/option/hintTxt.txt");
    int from = 0;
    // The count sits between the "=" after "@count=" and the next CRLF, so the file needs Windows
    // line endings there.
    int pos = text.indexOf("=", text.indexOf("@count=", from));
    int count = Integer.parseInt(text.substring(pos + 1, text.indexOf("\r\n", pos)));
    hints = new String[count];
    for (int i = 0; i < count; i++)
    {
      // Each hint runs from an "@" to the following "|". Setting pos to the "|" keeps the next
      // search from finding the same entry again.
      int begin = text.indexOf("@", pos);
      int end = text.indexOf("|", begin);
      hints[i] = text.substring(begin + 1, end);
      pos = end;
    }
  }

  void loadStageChanges()
  {
    String text = canvas.readText("/option/stagechange.txt");
    int from = 0;
    int pos = text.indexOf("=", text.indexOf("@count=", from));
    int count = Integer.parseInt(text.substring(pos + 1, text.indexOf("\r\n", pos)));
    stageChanges = new int[count][7];
    for (int i = 0; i < count; i++)
    {
      // Each record must list its keys in the order stage, task, stage, sence, x, y, dir, because
      // every search starts from the previous match. The second "@stage" is only found because the
      // search resumes after the first.
      int begin = text.indexOf("=", text.indexOf("@stage", pos));
      int end = text.indexOf("|", begin);
      stageChanges[i][0] = Integer.parseInt(text.substring(begin + 1, end));
      begin = text.indexOf("=", text.indexOf("@task", begin));
      end = text.indexOf("|", begin);
      stageChanges[i][1] = Integer.parseInt(text.substring(begin + 1, end));
      begin = text.indexOf("=", text.indexOf("@stage", begin));
      end = text.indexOf("|", begin);
      stageChanges[i][2] = Integer.parseInt(text.substring(begin + 1, end));
      begin = text.indexOf("=", text.indexOf("@sence", begin));
      end = text.indexOf("|", begin);
      stageChanges[i][3] = Integer.parseInt(text.substring(begin + 1, end));
      begin = text.indexOf("=", text.indexOf("@x", begin));
      end = text.indexOf("|", begin);
      stageChanges[i][4] = Integer.parseInt(text.substring(begin + 1, end));
      begin = text.indexOf("=", text.indexOf("@y", begin));
      end = text.indexOf("|", begin);
      stageChanges[i][5] = Integer.parseInt(text.substring(begin + 1, end));
      // The next record's search starts from pos, so it begins after this record's dir value.
      pos = text.indexOf("=", text.indexOf("@dir", begin));
      end = text.indexOf("|", pos);
      stageChanges[i][6] = Integer.parseInt(text.substring(pos + 1, end));
    }
  }

  static void loadItemFormulas()
  {
    String text = canvas.readText("/option/itemFormula.txt");
    int from = 0;
    int pos = text.indexOf("=", text.indexOf("@count=", from));
    int count = Integer.parseInt(text.substring(pos + 1, text.indexOf("\r\n", pos)));
    itemFormulas = new int[count][3][3];
    for (int i = 0; i < count; i++)
    {
      int begin = text.indexOf("@", pos);
      int end = text.indexOf("|", begin);
      itemFormulas[i] = parseFormula(text.substring(begin + 1, end));
      pos = end;
    }
  }

  /** Looks up a formula matching both ingredients (in either order) and creates its result. */
  static MagicState combineItems(MagicState first, MagicState second)
  {
    for (int i = 0; i < itemFormulas.length; i++)
    {
      int[][] formula = itemFormulas[i];
      // The formula matches the two ingredients in either order. Each ingredient needs at least
      // the formula's amount, not exactly that amount.
      if (formula[0][0] == first.type && formula[0][1] == first.id && formula[0][2] <= first.count
          && formula[1][0] == second.type && formula[1][1] == second.id && formula[1][2] <= second.count
          || formula[0][0] == second.type && formula[0][1] == second.id && formula[0][2] <= second.count
          && formula[1][0] == first.type && formula[1][1] == first.id && formula[1][2] <= first.count)
      {
        first.count = formula[0][2];
        second.count = formula[1][2];
        return SpecialObjects.createItem(formula[2][0], formula[2][1]);
      }
    }
    // No formula fits this pair.
    return null;
  }

  /** Parses "a+b=c", each part holding three numbers. */
  static int[][] parseFormula(String text)
  {
    // The text splits at its first "+" and its first "=". Each of the three parts is read as three
    // numbers, the third part being the result's type and id.
    int[][] formula = new int[3][3];
    int start = 0;
    int plus = text.indexOf("+");
    text.substring(0, start);
    formula[0] = GameUtil.parseInts(text.substring(start, plus), 3);
    int next = plus + 1;
    int equals = text.indexOf("=");
    formula[1] = GameUtil.parseInts(text.substring(next++, equals), 3);
    formula[2] = GameUtil.parseInts(text.substring(equals + 1, text.length()), 3);
    return formula;
  }

  void prepareLoading()
  {
    loadingAnimation = null;
    loadingAnimation = new Animation(loadingAnimationFiles[GameUtil.random(loadingAnimationFiles.length)]);
    // State 13 is the loading state. loadMap checks for it to finish the progress bar, and onEnter
    // leaves it by setting state 1 at the end.
    setState((byte) 13);
    loadBarImage = GameUtil.loadImage(loadBarImage, "/loadbar.png");
    currentProgress = 0;
    hintLines = null;
    if (hints != null)
    {
      // Hints wrap to three fifths of the width, dividing first, e.g. 241 gives 48 * 3 = 144.
      hintLines = GameUtil.wrapText(hints[GameUtil.random(hints.length)], canvas.canvasWidth / 5 * 3, canvas);
    }
  }

  public void onEnter()
  {
    ready = false;
    prepareLoading();
    // Two rows are reserved, e.g. a height of 320 with 18-pixel rows gives 310 / 18 = 17, minus 2
    // = 15 lines.
    visibleLines = (canvas.canvasHeight - 10) / rowHeight;
    visibleLines -= 2;
    // Line height is never below 20, e.g. a 16-pixel font gives 20 and a 20-pixel font gives 22.
    lineHeight = MainCanvas.fontHeight + 2 > 20 ? MainCanvas.fontHeight + 2 : 20;
    loadItemFormulas();
    loadStageChanges();
    MagicTree.loadEffectConfig();
    // Each call adds 10 and repaints at once, so the loading bar moves while these blocking loads
    // run. Five calls here bring it to 50, and loadMap then jumps it to 100.
    setProgress(10, false);
    ItemTypes.load();
    MissionCfg.loadTaskCfg();
    setProgress(10, false);
    MapCfg.loadMapInfo(canvas);
    // The monster tables are loaded only once and kept across later entries.
    if (Monsters.maps == null)
      Monsters.loadMonsterCfg();
    if (Monsters.list == null)
      Monsters.loadMonsterList();
    SpecialObjects.loadNpcCfg();
    setProgress(10, false);
    startTime = System.currentTimeMillis();
    // A null techniqueLevel marks an NPC sprite that has not been loaded yet.
    if (currentNpc.techniqueLevel == null)
      currentNpc.load(canvas);

    loadAnimations();
    // This creates the player. It must run before upAnimation is set and before a save slot is
    // restored, so saved values replace the init file's.
    loadInitConfig();
    setProgress(10, false);
    player.upAnimation = new Animation("/up.ani");
    boolean restored = false;
    if (MainCanvas.pendingOption != -1)
    {
      restored = new SaveManager(this, canvas).loadSlot(MainCanvas.pendingOption);
      // The slot is cleared after use, so a later entry starts fresh unless a new slot is
      // requested.
      MainCanvas.pendingOption = -1;
    }

    setProgress(10, false);
    if (!restored)
    {
      resetItems();
      loadMap(currentScene);
      initDefaultMagicSkills();
      // The loading resources are freed only on a new game. On a restore, enterState runs with
      // them still held.
      loadingAnimation = null;
      loadBarImage = null;
    }
    else
    {
      // A restored game skips loadMap and enters the saved scene directly. Coordinates are snapped
      // down to multiples of 4, e.g. 37 becomes 36.
      enterState(currentScene, player.x / 4 * 4, player.y / 4 * 4, player.getDirection(), true);
      player.refresh();
    }
    state = 1;
  }

  public void setProgress(int step, boolean finished)
  {
    repaintCount++;
    if (finished)
      currentProgress = 100;
    else
    {
      // A step of 0 resets progress to 0. Any sum above 100 is clamped, e.g. 95 + 10 gives 100.
      if (step == 0)
        currentProgress = 0;
      currentProgress += step;
      if (currentProgress > 100)
        currentProgress = 100;
    }
    // serviceRepaints blocks until the pending paint is done, so progress shows even though the
    // caller keeps the thread busy.
    canvas.repaint();
    canvas.serviceRepaints();
  }

  public void resetItems()
  {
    for (int i = 0; i < ItemTypes.items.length; i++)
    {
      ItemTypes.items[i].spawned = false;
      ItemTypes.items[i].state = 0;
    }
    groundItems.removeAllElements();
  }

  void restartGame()
  {
    enterState(currentScene, player.x, player.y, player.getDirection(), true);
    restarted = true;
    controlEnabled = true;
    player.dying = false;
    player.dead = false;
    player.deathTimer = 0;
    // Slot 99 is loaded after entering the scene. If it fails, the player falls back to level 1
    // with 2000 coins.
    if (new SaveManager(instance, canvas).loadSlot(99))
    {
      // the saved game has been loaded
    }
    else
    {
      player.level = 1;
      coins = 2000;
      player.updateStats();
    }
  }

  void loadInitConfig()
  {
    player = new Player2(this, (byte) 0, 0, 0, 0);
    player.moveSpeed = 4;
    player.frameStep = 2;
    String mapStr = canvas.readText("/option/init.txt");

    int begin = mapStr.indexOf("=", mapStr.indexOf("@PhoneID")) + 1;
    int end;
    // PhoneID ends at CRLF; every other key ends at "|". Each key is searched from the start of
    // the file, so their order here does not matter.
    MainCanvas.phoneId = mapStr.substring(begin, end = mapStr.indexOf("\r\n", begin));

    begin = mapStr.indexOf("=", mapStr.indexOf("@CampCount")) + 1;
    camps = new int[Integer.parseInt(mapStr.substring(begin, mapStr.indexOf("|", begin)).toString())];

    begin = mapStr.indexOf("=", mapStr.indexOf("@currentSence")) + 1;
    currentScene = Integer.parseInt(mapStr.substring(begin, mapStr.indexOf("|", begin)).toString());

    begin = mapStr.indexOf("=", mapStr.indexOf("@manX")) + 1;
    int manX = Integer.parseInt(mapStr.substring(begin, mapStr.indexOf("|", begin)).toString());

    begin = mapStr.indexOf("=", mapStr.indexOf("@manY")) + 1;
    int manY = Integer.parseInt(mapStr.substring(begin, mapStr.indexOf("|", begin)).toString());

    begin = mapStr.indexOf("=", mapStr.indexOf("@manDir")) + 1;
    int manDir = Integer.parseInt(mapStr.substring(begin, mapStr.indexOf("|", begin)).toString());

    // The start position is snapped down to multiples of 4, e.g. 37 becomes 36. Negative values
    // round toward zero.
    player.x = manX / 4 * 4;
    player.y = manY / 4 * 4;
    player.face(manDir, 0, -1);

    begin = mapStr.indexOf("=", mapStr.indexOf("@initpower")) + 1;
    end = mapStr.indexOf("|", begin);
    player.basePower = Integer.parseInt(mapStr.substring(begin, end).toString());

    begin = mapStr.indexOf("=", mapStr.indexOf("@inittec")) + 1;
    end = mapStr.indexOf("|", begin);
    player.baseTech = Integer.parseInt(mapStr.substring(begin, end).toString());

    begin = mapStr.indexOf("=", mapStr.indexOf("@initknowledge")) + 1;
    end = mapStr.indexOf("|", begin);
    player.baseKnowledge = Integer.parseInt(mapStr.substring(begin, end).toString());

    begin = mapStr.indexOf("=", mapStr.indexOf("@initphysical")) + 1;
    end = mapStr.indexOf("|", begin);
    player.basePhysical = Integer.parseInt(mapStr.substring(begin, end).toString());

    begin = mapStr.indexOf("=", mapStr.indexOf("@initluck")) + 1;
    end = mapStr.indexOf("|", begin);
    player.baseLuck = Integer.parseInt(mapStr.substring(begin, end).toString());

    begin = mapStr.indexOf("=", mapStr.indexOf("@grownHp")) + 1;
    end = mapStr.indexOf("|", begin);
    player.hpGrowth = Integer.parseInt(mapStr.substring(begin, end).toString());

    begin = mapStr.indexOf("=", mapStr.indexOf("@grownMp")) + 1;
    end = mapStr.indexOf("|", begin);
    player.mpGrowth = Integer.parseInt(mapStr.substring(begin, end).toString());

    begin = mapStr.indexOf("=", mapStr.indexOf("@grownPattack")) + 1;
    end = mapStr.indexOf("|", begin);
    player.pAttackGrowth = Integer.parseInt(mapStr.substring(begin, end).toString());

    begin = mapStr.indexOf("=", mapStr.indexOf("@grownPdel")) + 1;
    end = mapStr.indexOf("|", begin);
    player.pDefenseGrowth = Integer.parseInt(mapStr.substring(begin, end).toString());

    begin = mapStr.indexOf("=", mapStr.indexOf("@grownTattack")) + 1;
    end = mapStr.indexOf("|", begin);
    player.tAttackGrowth = Integer.parseInt(mapStr.substring(begin, end).toString());

    begin = mapStr.indexOf("=", mapStr.indexOf("@grownTdel")) + 1;
    end = mapStr.indexOf("|", begin);
    player.tDefenseGrowth = Integer.parseInt(mapStr.substring(begin, end).toString());

    begin = mapStr.indexOf("=", mapStr.indexOf("@level")) + 1;
    end = mapStr.indexOf("|", begin);
    player.level = Integer.parseInt(mapStr.substring(begin, end).toString());

    player.updateStats();
  }

  // ---------------- animations / skills ------------------------------------

  public void initDefaultMagicSkills()
  {
    for (int i = 0; i < player.skills.length; i++)
    {
      ItemData data = MagicTree.getMagic(i);
      player.skills[i] = new Skill(instance, data.id, data.kind, 1);
      // Skill 10 starts at level 1 and all others at level 3. applyLevelStats must follow so the
      // stats match the level just set.
      if (i == 10)
      {
        player.skills[i].level = 1;
      }
      else
      {
        player.skills[i].level = 3;
      }
      animation.applyLevelStats(player.skills[i]);
    }
    // The first two skill slots start with skills 4 and 7.
    player.skillSlots[0] = 4;
    player.skillSlots[1] = 7;
    for (int i = 0; i < 5; i++)
    {
      // All five equipment slots start with the same item id 27, each of its own type.
      MagicState item = new MagicState(i, 27);
      player.equipped[i] = item;
    }
    player.hpRate = 100;
    player.mpRate = 100;
    player.attackRate = 100;
    player.defenseRate = 100;
    player.recalculate();
    // recalculate runs first, so hp and mp are filled to maxima that already include the 100
    // rates.
    player.hp = player.maxHp;
    player.mp = player.maxMp;
  }

  static void loadImages()
  {
    cornerImage1 = GameUtil.loadImage(cornerImage1, "/jiao1.png");
    cornerImage2 = GameUtil.loadImage(cornerImage2, "/jiao2.png");
    arrowImage = GameUtil.loadImage(arrowImage, "/arrow.png");
    smallNumImage = GameUtil.loadImage(smallNumImage, "/smallNum.png");
    expImage = GameUtil.loadImage(expImage, "/exp.png");
    pageImage = GameUtil.loadImage(pageImage, "/page.png");
    fingerImage = GameUtil.loadImage(fingerImage, "/finger.png");
    buttonAnimation = new Animation("/anniu.ani");
  }

  void loadAnimations()
  {
    motionAnimation = new Animation("/motion.ani");
    sendManAnimation = new Animation("/sendMan.ani");
    fountHintAnimation = new Animation("/fountHint.ani");
    appearAnimation = new Animation("/apear.ani");
    boxAnimation = new Animation("/box.ani");
    beHitAnimation = new Animation("/behit.ani");
    sshAnimation = new Animation("/ssh.ani");
    tMotionAnimation = new Animation("/Tmotion.ani");
    tankPowerAnimation = new Animation("/tankPower.ani");
    tankTimeAnimation = new Animation("/tankTime.ani");
    nextPageImage = GameUtil.loadImage(nextPageImage, "/nextpage.png");
    shadowImage = GameUtil.loadImage(shadowImage, "/Shadow.png");
    hurtNumImage = GameUtil.loadImage(hurtNumImage, "/hurtNum.png");
    hurtEngImage = GameUtil.loadImage(hurtEngImage, "/hurtEng.png");
    manImage = GameUtil.loadImage(manImage, "/man.png");
    manLevelImage = GameUtil.loadImage(manLevelImage, "/manlv.png");
    mapUiAnimation = new Animation("/mapUI.ani");
    delayImage = GameUtil.loadImage(delayImage, "/delay.png");
    tankTimeImage = GameUtil.loadImage(tankTimeImage, "/tanktime.png");
  }

  static void drawPageArrows(Graphics graphics, int mode)
  {
    // Mode 0 draws both arrows in the bottom corners, mode 1 only the right one, and mode 2 both
    // inset by 5 pixels. Any other mode draws nothing.
    switch (mode)
    {
      case 0:
        GameUtil.drawRegion(graphics, pageImage, 0, canvas.canvasHeight - 16, 16, 16, 2);
        // falls through to also draw the right arrow
      case 1:
        GameUtil.drawRegion(graphics, pageImage, canvas.canvasWidth - 16, canvas.canvasHeight - 16, 16, 16, 1);
        break;
      case 2:
        GameUtil.drawRegion(graphics, pageImage, 5, canvas.canvasHeight - 21, 16, 16, 0);
        GameUtil.drawRegion(graphics, pageImage, canvas.canvasWidth - 21, canvas.canvasHeight - 21, 16, 16, 2);
        break;
      default:
        break;
    }
  }

  // ---------------- map / camera -------------------------------------------

  void loadMap(int scene)
  {
    targetIndex = -1;
    player.pendingDrop = null;
    instance.activeNpcIndex = -1;
    // The position before the new map loads is kept as the entry point.
    entryX = player.x;
    entryY = player.y;
    canvas.loading = true;
    sceneChanged = true;
    canvas.clearKeys();
    player.stopMoving();

    StringBuffer map = new StringBuffer("/maps/");
    // The path is built from the scene number, e.g. scene 3 gives "/maps/3.map".
    map.append(String.valueOf(String.valueOf(scene)).concat(".map"));

    loadMap(map.toString(), entryX, entryY);
    // Only a load started from onEnter is in state 13. Later scene changes do not touch the
    // progress bar.
    if (state == 13)
    {
      setProgress(10, true);
    }
    sceneLoader.load(scene);
    // Frees the previous scene's data once the new one is loaded.
    System.gc();
  }
}
