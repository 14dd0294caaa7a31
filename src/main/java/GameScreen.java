/*
 * Runs the in-game world as one shared screen. It parses text config files, builds the player,
 * loads a map into a wrapped tile buffer that scrolls with the view centre, and paints tiles,
 * units, combat, the HUD and text overlays. A static state byte and a five-slot stack decide which
 * key handler, update and painter run: pushState saves the current state and popState restores it.
 * onExit drives one tick: keys, then the state's update, then script actions fed from
 * currentActions to runCommand. loadMap and the scroll and shift methods keep viewCenterX/Y,
 * cameraX/Y, bufferStartCol/Row, bufferShiftX/Y and drawOffsetX/Y in step.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements the Screen callbacks. onPause, onResume, idle and onPointerDragged do nothing, and
 * getInstance hands out the one shared instance.
 */
public class GameScreen implements Screen
{
  // ---- game state ---------------------------------------------------------
  long lastPlayMillis = 0L;
  long playMinutes = 0L;
  // Instancia unica de la pantalla
  static GameScreen instance = null;
  // Canvas principal de referencia
  static MainCanvas canvas = null;
  // Estado general de la pantalla
  static byte state = 1;
  /**
   * Saved states for pushState and popState. A zero slot is empty, so state 0 is never saved.
   * pushState fills the first empty slot and popState takes the last filled one, which gives
   * last-in first-out order. When all five slots are full, pushState still switches state but
   * saves nothing.
   */
  static int[] stateStack = new int[5];
  /**
   * When set, paint outlines each trigger area's rectangle in the current colour.
   */
  static boolean showHitboxes = false;
  /**
   * Shared sound player. paint calls playEffect on it for every sprite it draws, and the purchase,
   * ending and script paths call playTrack, so it must be set before the world is drawn.
   */
  static SoundManager audioPlayer = null;
  /**
   * Gates the playTrack calls made when leaving the ending screen or quitting to the menu.
   */
  static boolean audioEnabled = false;
  boolean bossRoom = false;
  boolean noLight = false;
  int retryCount = 3;
  int columnCount = 4;
  // Mapa principal del nivel
  TileMap tileMap = new TileMap();
  /**
   * Resolves a unit's sheetIndex and subIndex to its Animation. Collision, culling, hit tests and
   * drawing all read frame bounds through it, so a unit's dir and frame must be valid for that
   * animation.
   */
  AnimationTable animationTable = new AnimationTable(this);
  /**
   * Advances skill sprites on each world tick through updateSkills, and applies level stats to
   * newly built skills.
   */
  SpriteManager spriteManager = new SpriteManager(this);
  // Temporizador de escritura del texto y de espera de cada aviso
  int bubbleTimer = 3;
  // Centro de la vista, comparado con el destino del desplazamiento de camara
  int viewCenterX = -1;
  int viewCenterY = -1;
  /**
   * Cleared at the start of each world tick and set again while the player's dir is in an attack
   * range, or when a hit lands in paint. paint builds pendingHit from the player's frame only
   * while this is set.
   */
  boolean attackActive = false;
  static Vector frameDelays = new Vector();
  // Identificador del mapa cargado
  static int mapId = 1;
  /**
   * Shown as a notice by enterScene when a scene is entered with reload set. null shows nothing.
   */
  String mapTitle = null;
  // Jugador principal
  Player2 player;
  ActionTable activeScene = null;
  // Unidades del mapa
  Vector actors = new Vector();
  /**
   * Entries are int[]{unit type, marker group}. Type 0 is the player. paint draws the group of
   * taskMarkSprite above the first mark that matches each unit.
   */
  Vector taskMarks = new Vector(3, 3);
  // Monstruos del mapa, buscados por identificador
  Vector monsters = new Vector();
  /**
   * Drawn with the units and sorted by y, like actors and monsters.
   */
  Vector pendingItems = new Vector(3);
  /**
   * Skill sprites that take part in the y sort with units. unsortedSkills are instead drawn after
   * the top tile layer, without sorting.
   */
  Vector sortedSkills = new Vector(5);
  Vector unsortedSkills = new Vector(5);
  Vector deadList = new Vector(5);
  // Objetos recogibles y casillas de evento del mapa
  Vector groundCells = new Vector();
  // Registro de recompensas recogidas (mapa, marca)
  Vector collectedRecords = new Vector(5);
  /**
   * Records are int[] keyed by their first three values. updateDropEntries overwrites element 3 of
   * a matching record or appends the entry.
   */
  Vector dropChances = new Vector(5);
  /**
   * Effect sprites from addEffects. updateWorld animates them and drops each one whose repeatCount
   * reaches 0, and paint draws them over the top tile layer.
   */
  Vector effects = new Vector(5);
  /**
   * While set, the minimap is drawn over the world, updateWorld does nothing, and the next key
   * press only closes it.
   */
  boolean minimapVisible = false;
  /**
   * Rows are {monster type id, kills}. An id of -1 marks a free row that addTrackedId reuses.
   * paint adds one kill when a tracked monster's death animation ends.
   */
  int[][] killCounts =
  {
    { -1, 0 } };
  // Interprete de scripts del mapa
  MapScriptLoader mapLoader = new MapScriptLoader(this);
  /**
   * Monster3 rectangles with a facing and a scriptId. updateWorld tests them with canInteract to
   * find a script started by confirm.
   */
  Vector triggerAreas = new Vector();
  /**
   * Each entry is a Vector. Element 0 is the trigger type, 1 the trigger id, 2 the script id and 3
   * a header value, and actions start at index 4. The numeric headers are parsed with
   * Integer.parseInt each time they are compared.
   */
  Vector mapScripts = new Vector();
  // Acciones pendientes del script
  Vector currentActions = null;
  /**
   * Script found this tick for the player's position. It is cleared at the start of each
   * updateWorld and started either by confirm or at once when its header value is 0.
   */
  Vector triggeredScript = null;
  /**
   * int[]{scene id, script id} pairs. disableScript adds them, and enableScript or resetTasks
   * removes them.
   */
  Vector deletedEvents = new Vector();
  /**
   * int[3] records. addClearedEvent adds them without duplicates and removeClearedEvent removes
   * them.
   */
  Vector clearedEvents = new Vector();
  // Acción actual del script de evento
  ActionList currentAction = null;
  // script entries hold four header fields before the first action
  int actionIndex = 4;
  /**
   * While set, paint returns without drawing anything. A scene change sets it and startGridWipe
   * clears it.
   */
  boolean paused = false;
  boolean frozen;
  /**
   * hudVisible is cleared by tickIdle once the HUD has slid away and set again by resetIdle.
   * hudEnabled is the script switch from action 59. Both must be set for the HUD to draw.
   */
  public boolean hudVisible = true;
  public boolean hudEnabled = true;
  public boolean controlEnabled = true;
  /**
   * Pixels the HUD has slid off screen, 0 to 56. The top panel moves up and the bottom icons move
   * down by this amount.
   */
  public int hudOffset = 0;
  public int idleTicks = 0;
  int[] reputation = null;
  static int coins = 2000;
  /**
   * Countdown from action 35. paint draws it as minutes and seconds and lowers countdownSeconds
   * once per second's worth of frames. chooseAutoScript starts the timeout script when it reaches
   * 0.
   */
  boolean countdownActive = false;
  int countdownSeconds = 0;
  int countdownTicks = 0;
  // Indica que se espera la tecla de confirmar (texto completo o evento disponible)
  boolean confirmHint = false;
  // Unidad que sigue la cámara
  int followActorId = -1;
  /**
   * menuIndex selects one of menuLabels, and menuScriptIds holds the script started for each
   * label. Action 12 sets all three.
   */
  int menuIndex = 0;
  String[] menuLabels;
  int[] menuScriptIds;
  // Identificadores requeridos para completar la acción actual
  int[] requiredIds = null;
  /**
   * Scrolling labels near the bottom right, each a String[]{text, start offset as a decimal
   * string}.
   */
  Vector tickerLabels = new Vector(3);
  int tickerScroll = 0;
  /**
   * Queued top notices. render shows the first one and removes it after it has slid back out.
   */
  Vector notices = new Vector();
  boolean noticeActive;
  int noticeOffset = 0;
  /**
   * Pages of wrapped text, each a String[]. The head page is shown while dialogVisible is set, and
   * confirm drops it.
   */
  Vector chatLog = new Vector();
  boolean dialogVisible;
  /**
   * Wrapped lines of the bottom crawl set by setBottomText. bottomOffset is the y of its first
   * line and bottomHeight the panel height.
   */
  String[] bottomLines = null;
  boolean bottomActive;
  int bottomStep = 0;
  int bottomHeight = 0;
  int bottomOffset = 0;
  /**
   * Single-line caption that slides in from the right at the bottom of the screen.
   */
  String caption;
  boolean captionSet;
  int captionPanelHeight = 0;
  int captionWidth = 0;
  int captionSpeed = 0;
  int captionX = 0;
  /**
   * Banner set by loadBanner. bannerStripImage scrolls behind bannerImage, which glides in and
   * then out, and onExit freezes the world while it is present.
   */
  Image bannerImage = null;
  Image bannerStripImage = null;
  int bannerStripOffset = 0;
  int bannerX = 0;
  int bannerSpeed = 0;
  int counter = 0;
  // Intervalo de ejecucion del script del mapa
  int periodicScriptInterval = -1;
  // Texto del script del mapa
  String periodicScriptText;
  // Activa la ejecucion periodica del script del mapa
  boolean periodicScriptOn = false;
  // Lineas de texto mostradas
  String[] textLines = null;
  // Imagen de cabecera del texto
  Image endingImage = null;
  String speakerName;
  // Numero de lineas visibles por pagina
  int visibleLines = 2;
  /**
   * rowHeight is the font height capped at 18 px and is the line pitch of every text panel here.
   */
  int charWidth = MainCanvas.cjkCharWidth;
  int rowHeight = MainCanvas.fontHeight > 18 ? 18 : MainCanvas.fontHeight;
  /**
   * Action value of the dialog's speaker. 0 and 7 mean the player. Other values name an actor type
   * and index ActionTable.entries.
   */
  int speakerId;
  Image headImage;
  // Linea actual o posicion vertical del texto
  int textPosition;
  // Caracteres mostrados de la linea actual
  int charIndex;
  // Linea inicial de la pagina actual
  int pageFirstLine;
  int listHeight;
  // Valor final de la barra (-99 para vaciarla)
  int letterboxTarget = 0;
  // Incremento por paso de la barra
  int letterboxStep = 0;
  // Valor actual de la barra
  int letterbox = 0;
  // Modo del efecto de transicion
  int transitionMode = 0;
  // Paso actual del efecto de transicion
  int cellSize = 40;
  /**
   * Grid size of the wipe, set by startGridWipe: the canvas size divided by the starting cell size
   * (or by cellGap when that is 0), plus one.
   */
  int columns = 0;
  int gridRows = 0;
  // Valores por columna del efecto de transicion
  int[] columnWidths = null;
  // Valor limite del efecto de transicion
  int cellGap = 10;
  int marginY = 10;
  /**
   * Picture from action 5. pictureShown replaces the whole world view with a black screen and the
   * picture.
   */
  Image pictureImage;
  boolean pictureIsSprite = false;
  Animation pictureSprite;
  boolean pictureShown;
  /**
   * 0, 1 or 2. The dialog box is drawn at a quarter, a half and then full height on its first
   * three frames.
   */
  int textBoxPhase = 0;
  /** loading progress, 0..100 */
  int currentProgress;
  // Lineas de texto mostradas sobre la barra de progreso
  String[] hintLines;
  /**
   * Loading-screen hint strings read from hintTxt.txt. One is picked at random for each load.
   */
  static String[] hints;
  /**
   * Indexed [formula][part][value]. Parts 0 and 1 are the ingredients and part 2 the result, each
   * {type, level, count}.
   */
  static int[][][] itemFormulas;
  /**
   * Rows read from stagechange.txt, seven ints each. enterTaskStage uses the columns.
   */
  int[][] stageChanges;
  /**
   * Entries are int[]{x, y, animation group, frame} in map pixels, drawn with energyOrbSprite.
   */
  Vector energyOrbs = new Vector(5, 5);

  // ---- images and animations ----------------------------------------------
  static Image cursorImage;
  static Image cornerImage1;
  static Image cornerImage2;
  static Image arrowIcon;
  static Image smallNumImage;
  static Image fingerImage;
  static Animation confirmButtonSprite;
  static Image pageImage;
  static Image statIcon;
  static Image tileImage;
  static Image sharedImage;
  static Image startImage;
  /**
   * Clock shown while the player can fast move. It is created on demand and released once
   * fastMoveTime runs out.
   */
  Animation clockSprite = null;
  int clockFrame = 0;
  Animation markerSprite;
  Animation areaHintSprite;
  Animation spawnSprite;
  Animation teleportSprite;
  Image titleImage;
  Animation boxSprite;
  Animation hitMarkSprite;
  Animation hudSprite;
  Animation taskMarkSprite;
  Animation flashSprite;
  Animation energyGaugeSprite;
  Image energyGaugeImage;
  Animation energyOrbSprite;
  public int flashX = 0;
  Image arrowImage;
  Image cooldownImage;
  Image damageDigitsImage;
  Image damageLabelImage;
  Image statusPanelImage;
  Image levelDigitsImage;
  Animation frameSprite;
  Image shadowImage;
  /**
   * Group of teleportSprite drawn in place of hidden units during state 11: 0 before they are
   * placed and 1 after.
   */
  int teleportPhase = 0;
  // Fotograma actual del efecto de teletransporte
  int teleportFrame = 0;
  /**
   * Each menu object lives only while its state (7, 12 or 10) is current. handleKeyInput sets it
   * to null once the state changes.
   */
  ShopMenu shopMenu = null;
  ShopMenu2 bonusMenu = null;
  MainMenuPanel menuPanel = null;
  SoundManager sound = null;
  public final int slotCount;
  /**
   * Line pitch for menus: fontHeight + 2 or 20, whichever is larger.
   */
  static int lineHeight;
  ComposeMenu composeMenu;
  // Animacion que avanza sobre la barra de progreso
  Animation loadingAnimation;
  // Mosaico de la barra de progreso
  Image loadBarImage;
  /**
   * One of these is picked at random in prepareLoading for the progress bar animation.
   */
  String[] loadingAnimationFiles;
  /**
   * Dialog lines shown at once, and the first line shown when a page is taller than that.
   * chatFirstLine is moved by keys during a purchase prompt and clamped by render.
   */
  int chatVisibleLines;
  int chatFirstLine;
  /**
   * Running sums fed by addOffset.
   */
  int totalOffsetX;
  int totalOffsetY;
  /**
   * Set by restartGame. While it is set, onExit stops a player in walk state 3 only while
   * canvas.inputActive is set.
   */
  boolean busy;
  boolean tutorialDone;
  /**
   * Set on every map load. The first world tick that is not in the middle of a wipe action clears
   * it, together with canvas.scriptRunning.
   */
  boolean exitPending;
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
  /**
   * Tiles across and down the visible view. loadMap makes them equal to the whole map when the map
   * is small.
   */
  int viewCols;
  int viewRows;
  // Celdas del buffer en cada eje
  int bufferCols;
  int bufferRows;
  // Desplazamiento de dibujo del mapa
  int drawOffsetX;
  int drawOffsetY;
  /**
   * Off-screen image holding bufferCols by bufferRows tiles. bufferGraphics is fetched for a
   * redraw and set back to null afterwards.
   */
  Image bufferImage;
  Graphics bufferGraphics;
  // Primera celda del mapa guardada en el buffer
  int bufferStartCol;
  int bufferStartRow;
  /**
   * Wrap points of the tile buffer: the buffer column and row that hold bufferStartCol and
   * bufferStartRow.
   */
  int bufferShiftX;
  int bufferShiftY;
  /**
   * Horizontal offset of the dialog portrait. startDialog sets it to -30 or 30, and drawDialog
   * eases it to 0.
   */
  int portraitOffset;
  int pointerX;
  int pointerY;
  /**
   * Top-left map pixel of the view, held in range by clampViewport.
   */
  int cameraX;
  int cameraY;
  int cameraSpeed;
  /**
   * The player's hit box in screen pixels for the current attack frame, or null. paint tests
   * monsters against it.
   */
  Bounds pendingHit;
  /**
   * 0 means no attack, 1 a player attack frame and 2 a landed hit. paint resets it each frame and
   * plays effect combatState - 1.
   */
  int combatState;
  /**
   * Shake strength in pixels, with -1 meaning no shake. Action 41 sets it and the flash sprite
   * lowers it.
   */
  int shakeTime;
  // Desplazamiento del temblor de pantalla
  int shakeOffsetX;
  int shakeOffsetY;
  // Contador global de ticks
  static int blinkTick = 0;
  /**
   * When set, paint fills the screen white and draws nothing else. Action 55 toggles it.
   */
  boolean blank;
  // Fase de reposicion de las unidades
  boolean placingUnits;
  /**
   * Centres the confirm button for one frame. paint clears it after drawing.
   */
  boolean confirmHintCentred;
  /**
   * Set when the player dies and no death script exists. Closing the resulting dialog sets
   * MainCanvas.pendingScreen to 1.
   */
  boolean dead;

  /**
   * Creates the screen on the first call. Later calls return the same object and ignore
   * mainCanvas. update sets instance back to null, so the next call builds a new screen.
   */
  public static GameScreen getInstance(MainCanvas mainCanvas)
  {
    if (instance == null)
    {
      instance = new GameScreen(mainCanvas);
    }
    return instance;
  }

  /**
   * Stores the canvas in the static field and copies its size into canvasWidth and canvasHeight,
   * which all layout here reads.
   */
  public GameScreen(MainCanvas mainCanvas)
  {
    slotCount = 9;
    composeMenu = null;
    loadingAnimation = null;
    loadBarImage = null;
    loadingAnimationFiles = new String[]
    {
      "/monster/tank1.ani", "/monster/tank2.ani", "/monster/tank3.ani", "/mans/tank.ani"};
    chatVisibleLines = 0;
    chatFirstLine = 0;
    busy = false;
    exitPending = false;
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
    pendingHit = null;
    combatState = 0;
    shakeTime = -1;
    shakeOffsetX = 0;
    shakeOffsetY = 0;
    blank = false;
    placingUnits = false;
    confirmHintCentred = false;
    dead = false;
    GameScreen.canvas = mainCanvas;
    GameScreen.canvas.canvasWidth = GameScreen.canvas.getWidth();
    GameScreen.canvas.canvasHeight = GameScreen.canvas.getHeight();
  }

  // ---- screen lifecycle --------------------------------------------------

  public void onPause()
  {
  }

  public void onResume()
  {
  }

  static void loadHints()
  {
    String text = canvas.readText("/option/hintTxt.txt");
    // The = found is the one inside @count= itself. The count is the text from there up to the
    // next CRLF.
    int pos = text.indexOf("=", text.indexOf("@count="));
    int count = Integer.parseInt(text.substring(pos + 1, text.indexOf("\r\n", pos)));
    hints = new String[count];
    for (int i = 0; i < count; i++)
    {
      int begin = text.indexOf("@", pos);
      int end = text.indexOf("|", begin);
      hints[i] = text.substring(begin + 1, end);
      pos = end;
    }
  }

  void loadStageChanges()
  {
    String text = canvas.readText("/option/stagechange.txt");
    int pos = text.indexOf("=", text.indexOf("@count="));
    int count = Integer.parseInt(text.substring(pos + 1, text.indexOf("\r\n", pos)));
    stageChanges = new int[count][7];
    for (int i = 0; i < count; i++)
    {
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
      // pos ends at the @dir value so that the next record's search starts after it.
      pos = text.indexOf("=", text.indexOf("@dir", begin));
      end = text.indexOf("|", pos);
      stageChanges[i][6] = Integer.parseInt(text.substring(pos + 1, end));
    }
  }

  static void loadItemFormulas()
  {
    String text = canvas.readText("/option/itemFormula.txt");
    int pos = text.indexOf("=", text.indexOf("@count="));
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
    // The first matching formula wins. Example: formula {{1,2,3},{4,5,1},{7,0,0}} with first {type
    // 1, level 2, count 5} and second {4, 5, 2} matches in order. first.count becomes 3,
    // second.count becomes 1, and the result is item type 7, level 0. The result's third value is
    // not used here.
    for (int i = 0; i < itemFormulas.length; i++)
    {
      int[][] formula = itemFormulas[i];
      boolean inOrder = formula[0][0] == first.typeIndex && formula[0][1] == first.levelIndex && formula[0][2] <= first.count
          && formula[1][0] == second.typeIndex && formula[1][1] == second.levelIndex && formula[1][2] <= second.count;
      if (inOrder
          || formula[0][0] == second.typeIndex && formula[0][1] == second.levelIndex && formula[0][2] <= second.count
          && formula[1][0] == first.typeIndex && formula[1][1] == first.levelIndex && formula[1][2] <= first.count)
      {
        // Each ingredient gives the amount of its own part of the formula.
        int firstPart = inOrder ? 0 : 1;
        first.count = formula[firstPart][2];
        second.count = formula[1 - firstPart][2];
        return IconTable.newItemRef(formula[2][0], formula[2][1]);
      }
    }
    // null when no formula matches in either order.
    return null;
  }

  /** Parses "a+b=c", each part holding three numbers. */
  static int[][] parseFormula(String text)
  {
    // Splits at the first + and the first =, and GameUtil.parseInts reads three numbers from each
    // part. A text without + makes substring(0, -1) throw.
    int[][] formula = new int[3][3];
    int plus = text.indexOf("+");
    formula[0] = GameUtil.parseInts(text.substring(0, plus), 3);
    int next = plus + 1;
    int equals = text.indexOf("=");
    formula[1] = GameUtil.parseInts(text.substring(next, equals), 3);
    formula[2] = GameUtil.parseInts(text.substring(equals + 1, text.length()), 3);
    return formula;
  }

  /**
   * Sets up the loading screen: a random tank animation, the tiled bar image, progress 0 and a
   * wrapped hint. Any hint picked earlier is dropped first.
   */
  void prepareLoading()
  {
    loadingAnimation = null;
    loadingAnimation = new Animation(loadingAnimationFiles[GameUtil.random(loadingAnimationFiles.length)]);
    // State 13 is the loading state. loadMap checks for it to finish the progress bar, and onEnter
    // leaves it by emptying the state stack and setting state 1 at the end.
    pushState((byte) 13);
    loadBarImage = GameUtil.loadImage(loadBarImage, "/loadbar.png");
    currentProgress = 0;
    hintLines = null;
    if (hints != null)
    {
      // hints stays null until loadHints has run. A random hint is wrapped to three fifths of the
      // canvas width, for example 144 px on a 240 px canvas.
      hintLines = GameUtil.wrapText(hints[GameUtil.random(hints.length)], canvas.canvasWidth / 5 * 3, canvas);
    }
  }

  /**
   * Loads everything in a fixed order: config tables, the shared animations, the player from
   * init.txt, and then either a save slot or a new game on mapId. Progress goes up by 10 after
   * each group.
   */
  public void onEnter()
  {
    dead = false;
    prepareLoading();
    // Lines that fit in the dialog panel, (canvasHeight - 10) / rowHeight less two. A 320 px
    // canvas with rowHeight 18 gives 17 - 2 = 15.
    chatVisibleLines = (canvas.canvasHeight - 10) / rowHeight;
    chatVisibleLines -= 2;
    lineHeight = MainCanvas.fontHeight + 2 > 20 ? MainCanvas.fontHeight + 2 : 20;
    loadItemFormulas();
    loadStageChanges();
    MagicTree.loadMagic();
    setProgress(10, false);
    IconTable.loadItemData();
    MissionCfg.loadTaskCfg();
    setProgress(10, false);
    TileMap.loadMapValues(canvas);
    // The monster tables are static and loaded once, and later entries reuse them.
    if (MonsterConfig.aiTypes == null)
      MonsterConfig.loadAiTypes();
    if (MonsterConfig.properties == null)
      MonsterConfig.loadProperties();
    ActionTable.loadNpcCfg();
    setProgress(10, false);
    lastPlayMillis = System.currentTimeMillis();
    // A null npcAnimations marks an animation table that has not been loaded yet.
    if (animationTable.npcAnimations == null)
      animationTable.load(canvas);

    loadAnimations();
    // This creates the player. It must run before levelUpAnim is set and before a save slot is
    // restored, so saved values replace the init file's.
    loadInitConfig();
    setProgress(10, false);
    player.levelUpAnim = new Animation("/up.ani");
    boolean restored = false;
    // pendingSlot names a save chosen before this screen started. It is consumed here, so the next
    // onEnter starts a new game unless it is set again.
    if (MainCanvas.pendingSlot != -1)
    {
      restored = new SaveManager(this, canvas).loadSlot(MainCanvas.pendingSlot);
      MainCanvas.pendingSlot = -1;
    }

    setProgress(10, false);
    // A new game resets task states, loads the start map and gives the default skills. mapId and
    // the player position come from init.txt.
    if (!restored)
    {
      resetTasks();
      loadMap(mapId);
      initDefaultMagicSkills();
      // The loading resources are freed only on a new game. On a restore, enterScene runs with
      // them still held.
      loadingAnimation = null;
      loadBarImage = null;
    }
    else
    {
      // The saved position is snapped down to the 4 px grid, so 37 becomes 36. reload is true, so
      // the map title is shown.
      enterScene(mapId, player.x / 4 * 4, player.y / 4 * 4, player.getFacing(), true);
      player.refresh();
    }
    // Play starts on an empty state stack: the new-game path never pops the loading state, and an
    // earlier game may have left states stacked (an ending's 18 under the title).
    stateStack = new int[5];
    state = 1;
  }

  /**
   * Moves the loading bar and forces an immediate paint with repaint and serviceRepaints, so the
   * bar updates while loading continues. step 0 resets to 0, finished jumps to 100, and any other
   * step is capped, so 95 + 10 gives 100. blinkTick advances so the bar animation steps with each
   * call.
   */
  public void setProgress(int step, boolean finished)
  {
    blinkTick++;
    if (finished)
      currentProgress = 100;
    else
    {
      if (step == 0)
        currentProgress = 0;
      currentProgress += step;
      if (currentProgress > 100)
        currentProgress = 100;
    }
    canvas.repaint();
    canvas.serviceRepaints();
  }

  /**
   * Marks every task not started and not finished, and re-enables every script switched off by
   * disableScript.
   */
  public void resetTasks()
  {
    for (int i = 0; i < MissionCfg.tasks.length; i++)
    {
      MissionCfg.tasks[i].finished = false;
      MissionCfg.tasks[i].state = 0;
    }
    deletedEvents.removeAllElements();
  }

  /**
   * Reloads the current map with the player where it stands, clears the death state, then loads
   * save slot 99. With no such save the player returns to level 1 with 2000 coins.
   */
  void restartGame()
  {
    enterScene(mapId, player.x, player.y, player.getFacing(), true);
    busy = true;
    controlEnabled = true;
    player.killed = false;
    dead = false;
    player.deathTimer = 0;
    if (new SaveManager(instance, canvas).loadSlot(99))
    {
      // the saved game has been loaded
    }
    else
    {
      player.level = 1;
      coins = 2000;
      player.resetAll();
    }
  }

  void loadInitConfig()
  {
    player = new Player2(this, (byte) 0, 0, 0, 0);
    player.stepSize = 4;
    player.frameTicks = 2;
    String text = canvas.readText("/option/init.txt");

    int begin = text.indexOf("=", text.indexOf("@PhoneID")) + 1;
    int end;
    MainCanvas.phoneId = text.substring(begin, end = text.indexOf("\r\n", begin));

    begin = text.indexOf("=", text.indexOf("@CampCount")) + 1;
    // The camp count sizes the reputation array.
    reputation = new int[Integer.parseInt(text.substring(begin, text.indexOf("|", begin)))];

    begin = text.indexOf("=", text.indexOf("@currentSence")) + 1;
    mapId = Integer.parseInt(text.substring(begin, text.indexOf("|", begin)));

    begin = text.indexOf("=", text.indexOf("@manX")) + 1;
    int manX = Integer.parseInt(text.substring(begin, text.indexOf("|", begin)));

    begin = text.indexOf("=", text.indexOf("@manY")) + 1;
    int manY = Integer.parseInt(text.substring(begin, text.indexOf("|", begin)));

    begin = text.indexOf("=", text.indexOf("@manDir")) + 1;
    int manDir = Integer.parseInt(text.substring(begin, text.indexOf("|", begin)));

    // The start position is snapped down to the 4 px grid used by movement, so 150 becomes 148.
    player.x = manX / 4 * 4;
    player.y = manY / 4 * 4;
    player.setDirection(manDir, 0, -1);

    begin = text.indexOf("=", text.indexOf("@initpower")) + 1;
    end = text.indexOf("|", begin);
    player.baseStrength = Integer.parseInt(text.substring(begin, end));

    begin = text.indexOf("=", text.indexOf("@inittec")) + 1;
    end = text.indexOf("|", begin);
    player.baseSpirit = Integer.parseInt(text.substring(begin, end));

    begin = text.indexOf("=", text.indexOf("@initknowledge")) + 1;
    end = text.indexOf("|", begin);
    player.baseIntelligence = Integer.parseInt(text.substring(begin, end));

    begin = text.indexOf("=", text.indexOf("@initphysical")) + 1;
    end = text.indexOf("|", begin);
    player.baseAgility = Integer.parseInt(text.substring(begin, end));

    begin = text.indexOf("=", text.indexOf("@initluck")) + 1;
    end = text.indexOf("|", begin);
    player.baseEvasion = Integer.parseInt(text.substring(begin, end));

    begin = text.indexOf("=", text.indexOf("@grownHp")) + 1;
    end = text.indexOf("|", begin);
    player.healthPerAgility = Integer.parseInt(text.substring(begin, end));

    begin = text.indexOf("=", text.indexOf("@grownMp")) + 1;
    end = text.indexOf("|", begin);
    player.manaPerSpirit = Integer.parseInt(text.substring(begin, end));

    begin = text.indexOf("=", text.indexOf("@grownPattack")) + 1;
    end = text.indexOf("|", begin);
    player.attackPerStrength = Integer.parseInt(text.substring(begin, end));

    begin = text.indexOf("=", text.indexOf("@grownPdel")) + 1;
    end = text.indexOf("|", begin);
    player.defensePerAgility = Integer.parseInt(text.substring(begin, end));

    begin = text.indexOf("=", text.indexOf("@grownTattack")) + 1;
    end = text.indexOf("|", begin);
    player.skillAttackPerIntelligence = Integer.parseInt(text.substring(begin, end));

    begin = text.indexOf("=", text.indexOf("@grownTdel")) + 1;
    end = text.indexOf("|", begin);
    player.skillDefensePerSpirit = Integer.parseInt(text.substring(begin, end));

    begin = text.indexOf("=", text.indexOf("@level")) + 1;
    end = text.indexOf("|", begin);
    player.level = Integer.parseInt(text.substring(begin, end));

    player.resetAll();
  }

  // ---------------- animations / skills ------------------------------------

  public void initDefaultMagicSkills()
  {
    // Gives the player one skill per entry of player.skills, taken from MagicTree in index order.
    // Skill 10 starts at level 1 and every other skill at 3. Skills 4 and 7 go into the first two
    // skill slots, and five MagicState(i, 27) items are equipped.
    for (int i = 0; i < player.skills.length; i++)
    {
      ItemData data = MagicTree.getMagic(i);
      player.skills[i] = new Skill(instance, data.animId, data.index, 1);
      if (i == 10)
      {
        player.skills[i].level = 1;
      }
      else
      {
        player.skills[i].level = 3;
      }
      spriteManager.applyLevelStats(player.skills[i]);
    }
    player.skillSlots[0] = 4;
    player.skillSlots[1] = 7;
    for (int i = 0; i < 5; i++)
    {
      MagicState item = new MagicState(i, 27);
      player.equipped[i] = item;
    }
    player.hpRate = 100;
    player.mpRate = 100;
    player.attackRate = 100;
    player.defenseRate = 100;
    // recomputeMaxStats runs before health and mana are filled, so they take the new maxima.
    player.recomputeMaxStats();
    player.health = player.maxHealth;
    player.mana = player.maxMana;
  }

  /**
   * Loads the static images and the confirm button sprite that all instances share.
   */
  static void loadImages()
  {
    cornerImage1 = GameUtil.loadImage(cornerImage1, "/jiao1.png");
    cornerImage2 = GameUtil.loadImage(cornerImage2, "/jiao2.png");
    arrowIcon = GameUtil.loadImage(arrowIcon, "/arrow.png");
    smallNumImage = GameUtil.loadImage(smallNumImage, "/smallNum.png");
    statIcon = GameUtil.loadImage(statIcon, "/exp.png");
    pageImage = GameUtil.loadImage(pageImage, "/page.png");
    fingerImage = GameUtil.loadImage(fingerImage, "/finger.png");
    confirmButtonSprite = new Animation("/anniu.ani");
  }

  void loadAnimations()
  {
    // Loads the per-screen sprites and images that paint uses. onEnter calls this before the
    // player exists.
    markerSprite = new Animation("/motion.ani");
    teleportSprite = new Animation("/sendMan.ani");
    areaHintSprite = new Animation("/fountHint.ani");
    spawnSprite = new Animation("/apear.ani");
    boxSprite = new Animation("/box.ani");
    hitMarkSprite = new Animation("/behit.ani");
    hudSprite = new Animation("/ssh.ani");
    taskMarkSprite = new Animation("/Tmotion.ani");
    energyGaugeSprite = new Animation("/tankPower.ani");
    energyOrbSprite = new Animation("/tankTime.ani");
    arrowImage = GameUtil.loadImage(arrowImage, "/nextpage.png");
    shadowImage = GameUtil.loadImage(shadowImage, "/Shadow.png");
    damageDigitsImage = GameUtil.loadImage(damageDigitsImage, "/hurtNum.png");
    damageLabelImage = GameUtil.loadImage(damageLabelImage, "/hurtEng.png");
    statusPanelImage = GameUtil.loadImage(statusPanelImage, "/man.png");
    levelDigitsImage = GameUtil.loadImage(levelDigitsImage, "/manlv.png");
    frameSprite = new Animation("/mapUI.ani");
    cooldownImage = GameUtil.loadImage(cooldownImage, "/delay.png");
    energyGaugeImage = GameUtil.loadImage(energyGaugeImage, "/tanktime.png");
  }

  static void drawPageArrows(Graphics graphics, int mode)
  {
    // Mode 0 draws arrows at both bottom corners, 1 only the right one, and 2 both arrows 5 px
    // further in. Any other mode draws nothing.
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
    // Resets per-map view state and loads /maps/<scene>.map around the player's position, so scene
    // 3 reads /maps/3.map. It then finishes the loading bar if it is shown and passes scene to
    // mapLoader.loadMap.
    followActorId = -1;
    player.lastHitMonster = null;
    instance.shakeTime = -1;
    // The player's position becomes the starting view centre, so it must be set before this runs.
    viewCenterX = player.x;
    viewCenterY = player.y;
    canvas.loading = true;
    exitPending = true;
    canvas.clearKeys();
    player.resetDirection();

    StringBuffer path = new StringBuffer("/maps/");
    path.append(String.valueOf(scene).concat(".map"));

    loadMap(path.toString(), viewCenterX, viewCenterY);
    if (state == 13)
    {
      setProgress(10, true);
    }
    mapLoader.loadMap(scene);
    System.gc();
  }

  // ---------------- input / collision -------------------------------------

    void handleKeyInput() {
        // Routes the current key press. A pending purchase takes keys first, then an open dialog,
        // then the script input lock, and only then the handler for the current state. Most paths
        // call clearKeys so the same press is not handled twice.
        if (Config.pendingItem != -1) {
            // Keys during a purchase prompt: up and down scroll the prompt text, 32 pays, 64
            // cancels, and any other key is ignored without being cleared.
            switch (MainCanvas.pressedKeys) {
            case 512:
            case 1:
                this.chatFirstLine--;
                canvas.clearKeys();
                return;
            case 2:
            case 32768:
                this.chatFirstLine++;
                canvas.clearKeys();
                return;
            case 32:
                // Each press adds at most one paid step. With price 2 and paidCount 0, the first
                // press raises paidCount to 1 and shows the error text through the else branch
                // below. The second press reaches 2, which is spent, and the reward is applied.
                if (Config.paidCount < Config.price) {
                    this.chatLog.removeAllElements();
                    // The wait message is painted at once with serviceRepaints, before canAfford
                    // runs.
                    addWrappedText("请稍等....");
                    canvas.repaint();
                    canvas.serviceRepaints();
                    if (!Config.canAfford()) {
                        Config.pendingSave = true;
                        this.chatLog.removeAllElements();
                        String message = Config.getBuyError(Config.pendingItem, null);
                        if (message != null) {
                            this.addWrappedText(message);
                        }
                        canvas.clearKeys();
                        return;
                    }
                    Config.paidCount++;
                }
                if (Config.paidCount >= Config.price) {
                    // Any paidCount above price stays for the next purchase.
                    Config.paidCount -= Config.price;
                    this.chatLog.removeAllElements();
                    this.addWrappedText("购买成功");
                    this.applyReward(Config.pendingItem);
                    Config.pendingItem = -1;
                    if (Config.soundOn) {
                        audioPlayer.playTrack((byte)-99, 0);
                    }
                } else {
                    Config.pendingSave = true;
                    this.chatLog.removeAllElements();
                    String message = Config.getBuyError(Config.pendingItem, null);
                    if (message != null) {
                        this.addWrappedText(message);
                    }
                }
                canvas.clearKeys();
                return;
            case 64:
                // Cancel does not return. After this switch the same key 64 reaches the dialog
                // handling below, which drops the emptied dialog and clears keys. With no dialog
                // open it goes on to the state handler.
                this.chatLog.removeAllElements();
                this.notices.removeAllElements();
                this.tickerLabels.removeAllElements();
                switch (Config.pendingItem) {
                case 8:
                    this.showEndScreen(2);
                    break;
                }
                Config.pendingItem = -1;
                if (Config.soundOn) {
                    audioPlayer.playTrack((byte)-99, 0);
                }
                break;
                default: return;
            }
        }
        if (this.dialogVisible) {
            // Keys 4096, 16, 32 and 64 close the head page. Any key is consumed while a dialog
            // shows.
            if (MainCanvas.pressedKeys == 4096 || MainCanvas.pressedKeys == 16 || MainCanvas.pressedKeys == 32 || MainCanvas.pressedKeys == 64) {
                if (!this.chatLog.isEmpty()) {
                    this.chatLog.removeElementAt(0);
                }
                if (this.chatLog.isEmpty()) {
                    this.dialogVisible = false;
                }
                // dead was set by chooseAutoScript. Closing its message sets
                // MainCanvas.pendingScreen to 1.
                if (this.dead) {
                    this.dead = false;
                    MainCanvas.pendingScreen = 1;
                }
                Config.pendingItem = -1;
            }
            canvas.clearKeys();
        } else if (!canvas.scriptInputEnabled && state == 1 && this.currentActions != null) {
            canvas.clearKeys();
        } else {
            switch (state) {
            case 1:
                handleMoveKey();
                break;
            case 4:
                scrollText();
                break;
            case 7:
                this.shopMenu.handleKey();
                // A menu whose handleKey changed the state is dropped, so the next visit builds a
                // fresh one.
                if (state != 7) {
                    this.shopMenu = null;
                }
                break;
            case 8:
                moveMenuCursor();
                break;
            case 10:
                this.menuPanel.update();
                if (state != 10) {
                    this.menuPanel = null;
                }
                break;
            case 12:
                this.bonusMenu.handleKey();
                if (state != 12) {
                    this.bonusMenu = null;
                }
                break;
            case 17:
                this.composeMenu.handleKey();
                if (state != 17) {
                    this.composeMenu = null;
                }
                break;
            case 18:
                // In the ending only key 64 leaves, by setting pendingScreen to 1. Other keys are
                // cleared.
                if (MainCanvas.pressedKeys == 64) {
                    MainCanvas.pendingScreen = 1;
                    if (audioEnabled) {
                        audioPlayer.playTrack((byte)1, -1);
                    }
                } else {
                    canvas.clearKeys();
                }
            }
        }
    }
    /**
     * Grants a purchased reward by item number and always ends by writing save slot 0, even for -1
     * and unknown items. Each branch shows its result through addWrappedText.
     */
    void applyReward(int item) {
        switch (item) {
        case -1:
            break;
        case 0:
            Config.enableBonus(item);
            this.addWrappedText("双倍经验开启");
            break;
        case 1:
            Config.enableBonus(item);
            this.addWrappedText("双倍金币开启");
            break;
        case 2:
            Config.enableBonus(item);
            this.addWrappedText("双倍掉落开启");
            break;
        case 3:
            coins += 10000;
            this.addWrappedText("得到10000金币");
            break;
        case 4:
            int oldLevel = this.player.level;
            // Up to three level-ups, stopping at level 99. Starting at 97 gives two, and the
            // message reports 2.
            for (int idx = 0; idx < 3 && this.player.level != 99; idx++) {
                this.player.levelUp();
            }
            this.addWrappedText("等级提升" + (this.player.level - oldLevel) + "级");
            break;

        case 5:
            // Gives one of the last item of the type last selected in ShopMenu2.
            this.gainItem(ShopMenu2.lastSelected, IconTable.itemTypes[ShopMenu2.lastSelected].items.length - 1, 1, true);
            break;
        case 6:
            instance.player.resetBaseStats();
            this.addWrappedText("洗点成功");
            break;
        case 7:
            Config.enableBonus(item);
            this.addWrappedText("即使保存开启");
            // This needs menuPanel to be non-null, so item 7 can only be applied while that menu
            // exists.
            this.menuPanel.treeSliding = true;
            break;
        // Restores the player on the spot: clears the pending drop and the skill sprites, refills
        // health and energy, and drops the target.
        case 8:
            this.player.lastHitMonster = null;
            this.player.animating = true;
            this.player.spawned = true;
            this.player.setDirection(this.player.getFacing(), 0, -1);
            this.player.health = this.player.maxHealth;
            this.player.energy = this.player.maxEnergy;
            this.player.statusEffect = -1;
            this.unsortedSkills.removeAllElements();
            this.sortedSkills.removeAllElements();
            this.player.levelUpState = -1;
            int size = this.monsters.size();

            for (int idx = 0; idx < size; idx++) {
                Monster monster = (Monster)this.monsters.elementAt(idx);
                // Only monsters that are both animating and spawned are touched. They lose
                // invincibility, and their health is halved for template types 9 and 11 and
                // zeroed for all others.
                if (monster.animating && monster.spawned) {
                    monster.casting = false;
                    if (monster.template.code == 9 || monster.template.code == 11) {
                        monster.health /= 2;
                    } else {
                        monster.health = 0;
                    }
                }
            }

            this.player.resetFlag = false;
            break;
        case 9:
            Config.enableBonus(item);
            this.addWrappedText("传送功能开启");
            break;
        case 10:
            // Both skillPoints and skillPointsTotal go up by the same 5.
            this.player.skillPoints += 5;
            this.player.skillPointsTotal += 5;
            this.addWrappedText("技能点增加5点");
            break;
        case 11:
        case 12:
        case 13:
            Config.enableBonus(item);
            this.addWrappedText("剧情开启");
            break;
        default:
            // Unknown items only print a diagnostic. The save below still runs.
            System.out.print("sms error" + String.valueOf(item));
            break;
        }
        new SaveManager(instance, canvas).saveSlot(0);
    }
    public void updateIdle() {
        // Drops whatever key is pressed.
        switch (MainCanvas.pressedKeys) {
        default:
            canvas.clearKeys();
        }
    }
    public void moveMenuCursor() {
        // Up, left and their alternate codes move the cursor up, wrapping from 0 to the last
        // entry. Down and right wrap from the last entry to 0. With three entries, pressing up at
        // 0 gives 2.
        switch (MainCanvas.pressedKeys) {
        case 64:
            this.clearActions();
            this.popState();
            // falls through to the cursor movement below
        case 1:
        case 4:
        case 512:
        case 2048:
            this.menuIndex--;
            if (this.menuIndex < 0) {
                this.menuIndex = this.menuScriptIds.length - 1;
            }
            break;
        case 2:
        case 8:
        case 8192:
        case 32768:
            this.menuIndex++;
            if (this.menuIndex > this.menuScriptIds.length - 1) {
                this.menuIndex = 0;
            }
            break;
        case 16:
        case 4096:
            // The script is started before popState, so switchToScript runs while this menu's
            // state is still current.
            this.switchToScript(this.menuScriptIds[this.menuIndex]);
            this.popState();
            break;
        }

        canvas.clearKeys();
    }
    public void scrollText() {
        // Confirm first shows the rest of the current line, then moves the page down one line per
        // press, and closes the dialog once the last line is on the page.
        if (MainCanvas.pressedKeys == 16 || MainCanvas.pressedKeys == 4096 || MainCanvas.pressedKeys == 64) {
            // charIndex becomes length - 1, so the next updateTyping step passes the end and
            // finishes the line. With 10 characters and charIndex 4, it jumps to 9.
            if (this.charIndex < this.textLines[this.textPosition].length() - 1) {
                this.charIndex = this.textLines[this.textPosition].length() - 1;
            } else if (this.pageFirstLine + this.visibleLines < this.textLines.length) {
                this.pageFirstLine++;
            } else {
                // On close, speakerId 0 or 7 releases the player's target. Any other value
                // releases only the first actor whose type equals it.
                if (this.speakerId == 0 || this.speakerId == 7) {
                    this.player.markerId = -1;
                } else {
                    int size = this.actors.size();

                    for (int idx = 0; idx < size; idx++) {
                        Monster2 unit = (Monster2)this.actors.elementAt(idx);
                        if (unit.type == this.speakerId) {
                            unit.markerId = -1;
                            break;
                        }
                    }
                }

                this.popState();
            }
        }

        canvas.clearKeys();
    }
    public void handleMoveKey() {
        // A key press first closes an open minimap.
        if (this.minimapVisible) {
            this.minimapVisible = false;
            canvas.clearKeys();
        }

        // A dir above 28 locks out all input.
        if (this.player.dir > 28) {
            canvas.clearKeys();
        } else if (MainCanvas.pressedKeys == 64 || MainCanvas.pressedKeys == 32 || this.player.statusEffect != 0 && this.player.statusEffect != 2) {
            int oldX;
            int oldY;
            int slide;
            // Key codes: 1 or 512 up, 2 or 32768 down, 4 or 2048 left, 8 or 8192 right. Diagonals
            // use the sum of two codes, for example 5 = 1 + 4 and 2560 = 512 + 2048 for up-left.
            switch (MainCanvas.pressedKeys) {
            case 1:
            case 512:
                if (this.player.getFacing() != 0) {
                    this.player.setDirection(0, 0, -1);
                }

                // The player turns first and moves only if the step is free. The camera then
                // scrolls, and the player's x and y change by exactly how far viewCenterX and viewCenterY
                // moved during that scroll.
                if (this.tryMove(this.player, this.player.getFacing()) == 0) {
                    this.player.setDirection(0, 1, -1);
                    oldX = this.viewCenterX;
                    oldY = this.viewCenterY;
                    this.scrollUp(this.player.stepSize);
                    // scrollUp leaves viewCenterX alone, so the x term is 0 and only y changes: by
                    // 4 when stepSize is 4 and the scroll was not undone.
                    this.player.x += oldX - this.viewCenterX;
                    this.player.y -= oldY - this.viewCenterY;
                } else {
                    // A blocked step may slide around a corner: 1 tries a step left, -1 a step
                    // right, and 0 gives up.
                    slide = this.findAlternateMove(this.player, this.player.getFacing());
                    if (slide != 0) {
                        if (slide == 1) {
                            if (this.tryMove(this.player, 2) == 0) {
                                oldX = this.viewCenterX;
                                oldY = this.viewCenterY;
                                this.scrollLeft(this.player.stepSize);
                                this.player.x -= oldX - this.viewCenterX;
                                this.player.y += oldY - this.viewCenterY;
                            }
                        } else if (this.tryMove(this.player, 3) == 0) {
                            oldX = this.viewCenterX;
                            oldY = this.viewCenterY;
                            this.scrollRight(this.player.stepSize);
                            this.player.x += this.viewCenterX - oldX;
                            this.player.y += oldY - this.viewCenterY;
                        }
                    }
                }
                break;
            case 2:
            case 32768:
                if (this.player.getFacing() != 1) {
                    this.player.setDirection(1, 0, -1);
                }

                if (this.tryMove(this.player, this.player.getFacing()) == 0) {
                    this.player.setDirection(1, 1, -1);
                    oldX = this.viewCenterX;
                    oldY = this.viewCenterY;
                    this.scrollDown(this.player.stepSize);
                    this.player.x += oldX - this.viewCenterX;
                    this.player.y += this.viewCenterY - oldY;
                } else {
                    slide = this.findAlternateMove(this.player, this.player.getFacing());
                    if (slide != 0) {
                        if (slide == 1) {
                            if (this.tryMove(this.player, 2) == 0) {
                                oldX = this.viewCenterX;
                                oldY = this.viewCenterY;
                                this.scrollLeft(this.player.stepSize);
                                this.player.x -= oldX - this.viewCenterX;
                                this.player.y += oldY - this.viewCenterY;
                            }
                        } else if (this.tryMove(this.player, 3) == 0) {
                            oldX = this.viewCenterX;
                            oldY = this.viewCenterY;
                            this.scrollRight(this.player.stepSize);
                            this.player.x += this.viewCenterX - oldX;
                            this.player.y += oldY - this.viewCenterY;
                        }
                    }
                }
                break;
            case 4:
            case 2048:
                if (this.player.getFacing() != 2) {
                    this.player.setDirection(2, 0, -1);
                }

                if (this.tryMove(this.player, this.player.getFacing()) == 0) {
                    this.player.setDirection(2, 1, -1);
                    oldX = this.viewCenterX;
                    oldY = this.viewCenterY;
                    this.scrollLeft(this.player.stepSize);
                    this.player.x -= oldX - this.viewCenterX;
                    this.player.y += oldY - this.viewCenterY;
                } else {
                    // For horizontal moves the slide is vertical: 1 tries up and -1 down.
                    slide = this.findAlternateMove(this.player, this.player.getFacing());
                    if (slide != 0) {
                        if (slide == 1) {
                            if (this.tryMove(this.player, 0) == 0) {
                                oldX = this.viewCenterX;
                                oldY = this.viewCenterY;
                                this.scrollUp(this.player.stepSize);
                                this.player.x += oldX - this.viewCenterX;
                                this.player.y -= oldY - this.viewCenterY;
                            }
                        } else if (this.tryMove(this.player, 1) == 0) {
                            oldX = this.viewCenterX;
                            oldY = this.viewCenterY;
                            this.scrollDown(this.player.stepSize);
                            this.player.x += oldX - this.viewCenterX;
                            this.player.y += this.viewCenterY - oldY;
                        }
                    }
                }
                break;
            case 5:
            case 2560:
                if (this.player.getFacing() != 2) {
                    this.player.setDirection(2, 0, -1);
                }

                // Diagonals have no slide. The player faces the horizontal part (left for 4 and 6,
                // right for 5 and 7), and tryMove tests the combined step.
                if (this.tryMove(this.player, 4) == 0) {
                    this.player.setDirection(2, 1, -1);
                    oldX = this.viewCenterX;
                    oldY = this.viewCenterY;
                    this.scrollUp(this.player.stepSize);
                    this.scrollLeft(this.player.stepSize);
                    // Both scrolls have run, so both axes follow the view centre. For up-left both
                    // terms are positive and the player moves 4 px up and 4 px left.
                    this.player.x -= oldX - this.viewCenterX;
                    this.player.y -= oldY - this.viewCenterY;
                }
                break;
            case 6:
            case 34816:
                if (this.player.getFacing() != 2) {
                    this.player.setDirection(2, 0, -1);
                }

                if (this.tryMove(this.player, 6) == 0) {
                    this.player.setDirection(2, 1, -1);
                    oldX = this.viewCenterX;
                    oldY = this.viewCenterY;
                    this.scrollDown(this.player.stepSize);
                    this.scrollLeft(this.player.stepSize);
                    this.player.x -= oldX - this.viewCenterX;
                    this.player.y -= oldY - this.viewCenterY;
                }
                break;
            case 8:
            case 8192:
                if (this.player.getFacing() != 3) {
                    this.player.setDirection(3, 0, -1);
                }

                if (this.tryMove(this.player, this.player.getFacing()) == 0) {
                    this.player.setDirection(3, 1, -1);
                    oldX = this.viewCenterX;
                    oldY = this.viewCenterY;
                    this.scrollRight(this.player.stepSize);
                    this.player.x += this.viewCenterX - oldX;
                    this.player.y += oldY - this.viewCenterY;
                } else {
                    slide = this.findAlternateMove(this.player, this.player.getFacing());
                    if (slide != 0) {
                        if (slide == 1) {
                            if (this.tryMove(this.player, 0) == 0) {
                                oldX = this.viewCenterX;
                                oldY = this.viewCenterY;
                                this.scrollUp(this.player.stepSize);
                                this.player.x += oldX - this.viewCenterX;
                                this.player.y -= oldY - this.viewCenterY;
                            }
                        } else if (this.tryMove(this.player, 1) == 0) {
                            oldX = this.viewCenterX;
                            oldY = this.viewCenterY;
                            this.scrollDown(this.player.stepSize);
                            this.player.x += oldX - this.viewCenterX;
                            this.player.y += this.viewCenterY - oldY;
                        }
                    }
                }
                break;
            case 9:
            case 8704:
                if (this.player.getFacing() != 3) {
                    this.player.setDirection(3, 0, -1);
                }

                if (this.tryMove(this.player, 5) == 0) {
                    this.player.setDirection(3, 1, -1);
                    oldX = this.viewCenterX;
                    oldY = this.viewCenterY;
                    this.scrollUp(this.player.stepSize);
                    this.scrollRight(this.player.stepSize);
                    // scrollRight raised viewCenterX, so oldX - viewCenterX is negative and
                    // subtracting it moves the player right.
                    this.player.x -= oldX - this.viewCenterX;
                    this.player.y -= oldY - this.viewCenterY;
                }
                break;
            case 10:
            case 40960:
                if (this.player.getFacing() != 3) {
                    this.player.setDirection(3, 0, -1);
                }

                if (this.tryMove(this.player, 7) == 0) {
                    this.player.setDirection(3, 1, -1);
                    oldX = this.viewCenterX;
                    oldY = this.viewCenterY;
                    this.scrollDown(this.player.stepSize);
                    this.scrollRight(this.player.stepSize);
                    this.player.x -= oldX - this.viewCenterX;
                    this.player.y -= oldY - this.viewCenterY;
                }
                break;
            case 16:
            case 4096:
                this.resetIdle();
                if (this.confirmHint) {
                    this.confirmHint = false;
                }

                // Confirm does nothing while the player is casting. Otherwise it opens the box
                // the player stands on, or else starts the triggered script, or transforms when
                // there is no triggered script.
                if (!this.player.casting) {
                    boolean opened = this.openBox();
                    if (!opened) {
                        if (this.triggeredScript == null) {
                            this.player.startTransform();
                        } else {
                            // Keys are cleared here so the running script is not interrupted by the
                            // same press.
                            this.currentActions = this.triggeredScript;
                            canvas.clearKeys();
                        }
                    } else {
                        canvas.clearKeys();
                    }
                }
                break;
            case 32:
                // Key 32 opens the main menu panel in state 10, and 64 opens the bonus shop in
                // state 12.
                this.showMenuPanel();
                this.pushState((byte)10);
                break;
            case 64:
                this.showBonusMenu();
                this.pushState((byte)12);
                break;
            case 128:
                this.resetIdle();
                this.minimapVisible = true;
                canvas.clearKeys();
                break;
            case 256:
            case 1024:
            case 16384:
                // The key code itself tells useSkill which skill key was pressed.
                this.player.useSkill(MainCanvas.pressedKeys);
                canvas.clearKeys();
                break;
            case 65536:
                // The normal attack (combo, or the tank's shot); none on @city maps, where
                // onCityMap is set.
                if (!canvas.onCityMap) {
                    this.player.normalAttack();
                }

                canvas.clearKeys();
                break;
            case 131072:
                this.resetIdle();
                // The two quick-item keys pass true and false to useQuickSlot. onPointerPressed
                // maps its two item icons to these same codes.
                this.player.useQuickSlot(true);
                canvas.clearKeys();
                break;
            case 262144:
                this.resetIdle();
                this.player.useQuickSlot(false);
                canvas.clearKeys();
            }
        }
    }
    // Lists the tile cells (column, row) covered by the given pixel rectangle.
    int[][] getTileRange(int x, int y, int w, int h) {
        // Example with 16 px tiles: x 20 and w 16 span columns 1 to 35 / 16 = 2, while x 32 and w
        // 16 span only column 2. Cells are listed column by column with the top row first, so the
        // first entry is the top-left cell.
        int startX = x / TileMap.tileWidth;
        int endX;
        if (x % TileMap.tileWidth == 0) {
            endX = startX + (w - 1) / TileMap.tileWidth;
        } else {
            endX = (x + w - 1) / TileMap.tileWidth;
        }

        int startY = y / TileMap.tileHeight;
        int endY;
        if (y % TileMap.tileHeight == 0) {
            endY = startY + (h - 1) / TileMap.tileHeight;
        } else {
            endY = (y + h - 1) / TileMap.tileHeight;
        }

        // One entry per covered cell, so two columns by two rows give four.
        int[][] result = new int[(endX - startX + 1) * (endY - startY + 1)][2];
        int idx = 0;

        for (int col = startX; col <= endX; col++) {
            for (int row = startY; row <= endY; row++) {
                result[idx][0] = col;
                result[idx][1] = row;
                idx++;
            }
        }

        return result;
    }
    boolean isBlocked(Monster2 unit, int x, int y) {
        // The bounds come from the unit's current dir and frame, placed at the candidate x and y,
        // not from the frame the unit would show after moving.
        Bounds bounds = Animation.getBounds(animationTable.getAnimation(unit.sheetIndex, unit.subIndex), unit.dir, unit.frame);
        bounds.x += x;
        bounds.y += y;
        Bounds playerBounds = Animation.getBounds(animationTable.getAnimation(this.player.sheetIndex, this.player.subIndex), this.player.dir, this.player.frame);
        playerBounds.x += this.player.x;
        playerBounds.y += this.player.y;
        // A unit with type 0 and subIndex 1 is not tested against the player, so the player does
        // not block itself.
        if ((unit.type != 0 || unit.subIndex != 1) && GameUtil.rectsOverlap(bounds.x, bounds.y, bounds.width, bounds.height, playerBounds.x, playerBounds.y, playerBounds.width, playerBounds.height)) {
            return true;
        }

        int size;
        size = this.actors.size();

        for (int idx = 0; idx < size; idx++) {
            Monster2 other = (Monster2)this.actors.elementAt(idx);
            Bounds otherBounds = Animation.getBounds(animationTable.getAnimation(other.sheetIndex, other.subIndex), other.dir, other.frame);
            otherBounds.x += other.x;
            otherBounds.y += other.y;
            // Actors of the same type are skipped only when unit.subIndex is 1, so an actor is not
            // blocked by itself.
            if ((unit.type != other.type || unit.subIndex != 1) && GameUtil.rectsOverlap(bounds.x, bounds.y, bounds.width, bounds.height, otherBounds.x, otherBounds.y, otherBounds.width, otherBounds.height)) {
                return true;
            }
        }

        size = this.monsters.size();

        for (int idx = 0; idx < size; idx++) {
            Monster blocker = (Monster)this.monsters.elementAt(idx);
            // Only animating monsters whose template.flying is false are tested. Same-type
            // monsters are ignored when unit.subIndex is 0.
            if (blocker.animating && !blocker.template.flying) {
                Bounds blockerBounds = Animation.getBounds(animationTable.getAnimation(blocker.sheetIndex, blocker.subIndex), blocker.dir, blocker.frame);
                blockerBounds.x += blocker.x;
                blockerBounds.y += blocker.y;
                if ((unit.type != blocker.type || unit.subIndex != 0) && GameUtil.rectsOverlap(bounds.x, bounds.y, bounds.width, bounds.height, blockerBounds.x, blockerBounds.y, blockerBounds.width, blockerBounds.height)) {
                    return true;
                }
            }
        }

        return false;
    }
    /**
     * Returns 0 when the unit can take one stepSize step in dir and 1 when it cannot. Directions
     * are 0 up, 1 down, 2 left, 3 right, 4 up-left, 5 up-right, 6 down-left and 7 down-right. Any
     * other dir tests the current position.
     */
    int tryMove(Monster2 unit, int dir) {
        int newX = unit.x;
        int newY = unit.y;
        Bounds bounds = Animation.getBounds(this.animationTable.getAnimation(unit.sheetIndex, unit.subIndex), unit.dir, unit.frame);
        switch (dir) {
        case 0:
            newY -= unit.stepSize;
            break;
        case 1:
            newY += unit.stepSize;
            break;
        case 2:
            newX -= unit.stepSize;
            break;
        case 3:
            newX += unit.stepSize;
            break;
        case 4:
            newY -= unit.stepSize;
            newX -= unit.stepSize;
            break;
        case 5:
            newY -= unit.stepSize;
            newX += unit.stepSize;
            break;
        case 6:
            newY += unit.stepSize;
            newX -= unit.stepSize;
            break;
        case 7:
            newY += unit.stepSize;
            newX += unit.stepSize;
        }
        
        // Units are checked before tiles.
        if (this.isBlocked(unit, newX, newY)) {
            return 1;
        }
        
        // The whole frame must lie inside the map, measured with 16 px tiles. Any part outside
        // blocks.
        if (newX + bounds.x >= 0 && newX + bounds.x + bounds.width <= this.tileMap.mapColumns * 16
                && newY + bounds.y >= 0
                && newY + bounds.y + bounds.height <= this.tileMap.mapRows * 16) {
            int[][] tiles = this.getTileRange(newX + bounds.x, newY + bounds.y, bounds.width, bounds.height);

            for (int idx = 0; idx < tiles.length; idx++) {
                if (tiles[idx][0] < 0 || tiles[idx][0] >= this.tileMap.mapColumns || tiles[idx][1] < 0 || tiles[idx][1] >= this.tileMap.mapRows) {
                    return 1;
                }

                // Every layer except the last is tested. A cell with tile 0 on layer 0 has no
                // ground, and a tile whose getTileFrame is non-zero is solid.
                for (int layer = 0; layer < this.tileMap.layers.length - 1; layer++) {
                    short tile = this.tileMap.layers[layer][tiles[idx][0]][tiles[idx][1]];
                    if (layer == 0 && tile == 0) {
                        return 1;
                    }

                    if (this.tileMap.getTileFrame(tile) != 0) {
                        return 1;
                    }
                }
            }

            return 0;
        } else {
            return 1;
        }
    }
    /**
     * Probes a full 16 px step in dir to find a way around a blocked corner; diagonals probe their
     * vertical part. Returns 0 when there is no way, 1 when the first covered cell is open, and -1
     * when only later cells are open.
     */
    public int findAlternateMove(Monster2 unit, int dir) {
        int newX = unit.x;
        int newY = unit.y;
        Bounds bounds = Animation.getBounds(this.animationTable.getAnimation(unit.sheetIndex, unit.subIndex), unit.dir, unit.frame);
        switch (dir) {
        case 0:
        case 4:
        case 5:
            newY -= 16;
            break;
        case 1:
        case 6:
        case 7:
            newY += 16;
            break;
        case 2:
            newX -= 16;
            break;
        case 3:
            newX += 16;
        }

        if (this.isBlocked(unit, newX, newY)) {
            return 0;
        }
        
        int[][] tiles = this.getTileRange(newX + bounds.x, newY + bounds.y, bounds.width, bounds.height);
        int firstCellResult = 1;
        int laterCellsResult = -1;
        
        // A probe covering a single cell has no side to slide toward.
        if (tiles.length == 1) {
            return 0;
        }

        for (int idx = 0; idx < tiles.length; idx++) {
            if (tiles[idx][0] < 0 || tiles[idx][0] >= this.tileMap.mapColumns || tiles[idx][1] < 0 || tiles[idx][1] >= this.tileMap.mapRows) {
                return 0;
            }

            for (int layer = 0; layer < this.tileMap.layers.length - 1; layer++) {
                short tile = this.tileMap.layers[layer][tiles[idx][0]][tiles[idx][1]];
                if (layer == 0 && tile == 0) {
                    return 0;
                }

                if (this.tileMap.getTileFrame(tile) != 0) {
                    // Only the first cell sets firstCellResult. Any other blocked cell sets
                    // laterCellsResult, so an open first cell returns 1 even if the others are blocked.
                    if (idx == 0) {
                        firstCellResult = 0;
                    } else {
                        laterCellsResult = 0;
                    }
                }
            }
        }
        
        // For an upward move the first cell is the top-left one, so 1 sends handleMoveKey left and
        // -1 sends it right.
        if (firstCellResult != 0) {
            return firstCellResult;
        } else if (laterCellsResult != 0) {
            return laterCellsResult;
        }

        return 0;
    }
    /**
     * Same tile rule as tryMove for one cell: 1 when the cell is outside the map, has no ground or
     * is solid, and 0 otherwise. The minimap and the drop placement search use it.
     */
    int isTileBlocked(int x, int y) {
        if (x < 0 || y < 0 || x > this.tileMap.mapColumns - 1 || y > this.tileMap.mapRows - 1) {
            return 1;
        }

        for (int layer = 0; layer < this.tileMap.layers.length - 1; layer++) {
            short tile = this.tileMap.layers[layer][x][y];
            if (layer == 0 && tile == 0) {
                return 1;
            }

            if (this.tileMap.getTileFrame(tile) != 0) {
                return 1;
            }
        }

        return 0;
    }
    void onUnitStep(Monster2 unit, int tileX, int tileY) {
    }
    void addOffset(int x, int y) {
        this.totalOffsetX += x;
        this.totalOffsetY += y;
    }

  // ---------------- map view / render -------------------------------------
  // Map screen that scrolls a wrapped tile buffer in place, redrawing one row or column at a time.
  // It draws the dialog, banner and label overlays on top according to the static state.

   /**
    * Loads mapName and builds the tile buffer around the start position. A startX or startY of -1
    * places the view centre at the map centre on that axis instead.
    */
   void loadMap(String mapName, int startX, int startY) {
      this.tileMap.load(mapName);
      // Tiles needed to cover the canvas, rounded up. A 180 px wide canvas with 16 px tiles needs
      // 12, and a 176 px one exactly 11.
      int visibleCols = canvas.canvasWidth % TileMap.tileWidth != 0 ? canvas.canvasWidth / TileMap.tileWidth + 1 : canvas.canvasWidth / TileMap.tileWidth;
      int visibleRows = canvas.canvasHeight % TileMap.tileHeight != 0 ? canvas.canvasHeight / TileMap.tileHeight + 1 : canvas.canvasHeight / TileMap.tileHeight;
      // A map no more than two tiles wider than the view is buffered whole. A 16-column map on a
      // 15-column view is buffered whole, while a 40-column map gets viewCols 15 and one spare
      // buffer column for scrolling.
      if(this.tileMap.mapColumns - 2 < visibleCols) {
         this.viewCols = this.tileMap.mapColumns;
         this.bufferCols = this.tileMap.mapColumns;
      } else {
         this.viewCols = visibleCols;
         this.bufferCols = this.viewCols + 1;
      }

      if(this.tileMap.mapRows - 2 < visibleRows) {
         this.viewRows = this.tileMap.mapRows;
         this.bufferRows = this.tileMap.mapRows;
      } else {
         this.viewRows = visibleRows;
         this.bufferRows = this.viewRows + 1;
      }

      this.bufferImage = null;
      // The previous buffer is released first, then a new one is created at the buffer's pixel
      // size.
      this.bufferImage = Image.createImage(TileMap.tileWidth * this.bufferCols, TileMap.tileHeight * this.bufferRows);
      this.bufferGraphics = this.bufferImage.getGraphics();
      if(startX == -1) {
         // -1 centres the view using this formula: a 20-column map gives 20 * 16 / 2 + 16 = 176,
         // and an odd column count adds half a tile.
         this.viewCenterX = this.tileMap.mapColumns * TileMap.tileWidth / 2 + TileMap.tileWidth;
         if(this.tileMap.mapColumns % 2 != 0) {
            this.viewCenterX += TileMap.tileWidth / 2;
         }
      } else {
         this.viewCenterX = startX;
      }

      if(startY == -1) {
         this.viewCenterY = this.tileMap.mapRows * TileMap.tileHeight / 2;
         if(this.tileMap.mapRows % 2 != 0) {
            this.viewCenterY += TileMap.tileHeight / 2;
         }
      } else {
         this.viewCenterY = startY;
      }

      // cameraX and cameraY must be clamped before the first buffered cell is derived from them.
      this.clampViewport();
      // bufferStartCol is the first map column held in the buffer, and bufferStartRow is the
      // first map row. A camera exactly on a tile edge starts one tile earlier: cameraX 32 gives 1
      // and 40 gives 2 with 16 px tiles.
      this.bufferStartCol = this.cameraX % TileMap.tileWidth != 0?this.cameraX / TileMap.tileWidth:this.cameraX / TileMap.tileWidth - 1;
      this.bufferStartRow = this.cameraY % TileMap.tileHeight != 0?this.cameraY / TileMap.tileHeight:this.cameraY / TileMap.tileHeight - 1;
      // The window is then kept inside the map. The upper limit is mapColumns - bufferCols, which
      // is 0 for a map buffered whole.
      if(this.bufferStartCol < 0) {
         this.bufferStartCol = 0;
      } else if(this.bufferStartCol > this.tileMap.mapColumns - this.bufferCols) {
         this.bufferStartCol = this.tileMap.mapColumns - this.bufferCols;
      }

      if(this.bufferStartRow < 0) {
         this.bufferStartRow = 0;
      } else if(this.bufferStartRow > this.tileMap.mapRows - this.bufferRows) {
         this.bufferStartRow = this.tileMap.mapRows - this.bufferRows;
      }

      // Must run after bufferStartCol and bufferStartRow are final, since the buffer is filled from them.
      this.renderTiles();
      // Screen X of the buffer: minus how far the camera lies inside the first buffered tile,
      // minus half the amount the view overhangs the canvas. For cameraX 40, bufferStartCol 2, viewCols
      // 12 and a 180 px canvas, this is -8 - 6 = -14.
      this.drawOffsetX = -1 * (this.cameraX - this.bufferStartCol * TileMap.tileWidth) - (this.viewCols * TileMap.tileWidth - canvas.canvasWidth) / 2;
      this.drawOffsetY = -1 * (this.cameraY - this.bufferStartRow * TileMap.tileHeight) - (this.viewRows * TileMap.tileHeight - canvas.canvasHeight) / 2;
   }

   /**
    * Moves the view centre up by amount pixels and scrolls the buffer to follow. The move is undone if
    * the view centre, or the top of the player's current frame, would go above the map.
    */
   void scrollUp(int amount) {
      // The view centre moves first and is put back if the move leaves the map.
      this.viewCenterY -= amount;
      if(this.viewCenterY < 0) {
         this.viewCenterY += amount;
      } else {
         Bounds frame = Animation.getBounds(this.animationTable.getAnimation(this.player.sheetIndex, this.player.subIndex), this.player.dir, this.player.frame);
         if(this.viewCenterY + frame.y < 0) {
            this.viewCenterY += amount;
         } else {
            this.clampViewport();
            // viewTop is the view's top edge before clamping, and decides whether the tiles should
            // scroll.
            int viewTop = this.viewCenterY - this.viewRows * TileMap.tileHeight / 2;
            // Tiles scroll only while the unclamped view top is inside the scroll range. Near a
            // map edge the view centre moves but the view holds still.
            if(viewTop >= 0 && viewTop < this.tileMap.mapRows * TileMap.tileHeight - this.viewRows * TileMap.tileHeight) {
               // drawOffsetY rises by amount as the view goes up. With a top margin of -6 and an
               // offset of -6, a 4 px step gives -2, which passes the margin, so a row comes in
               // and the offset becomes -18. At row 0 nothing shifts and the offset is left
               // unchanged.
               int newOffset = this.drawOffsetY + amount;
               if(newOffset > (canvas.canvasHeight - this.viewRows * TileMap.tileHeight) / 2) {
                  int newRow = this.bufferStartRow - 1;
                  if(newRow >= 0) {
                     this.shiftRowsUp(newRow);
                     this.drawOffsetY = newOffset - TileMap.tileHeight;
                  }
               } else {
                  this.drawOffsetY = newOffset;
               }

            }
         }
      }
   }

   /**
    * Moves the view centre right by amount and scrolls the buffer. The move is undone if the view
    * centre, or the right edge of the player's frame, would pass the right edge of the map.
    */
   void scrollRight(int amount) {
      this.viewCenterX += amount;
      if(this.viewCenterX > this.tileMap.mapColumns * TileMap.tileWidth) {
         this.viewCenterX -= amount;
      } else {
         Bounds frame = Animation.getBounds(this.animationTable.getAnimation(this.player.sheetIndex, this.player.subIndex), this.player.dir, this.player.frame);
         if(this.viewCenterX + frame.x + frame.width > this.tileMap.mapColumns * TileMap.tileWidth) {
            this.viewCenterX -= amount;
         } else {
            this.clampViewport();
            int viewLeft = this.viewCenterX - this.viewCols * TileMap.tileWidth / 2;
            // Tiles scroll only while the view's left edge, after the move, lies inside the map's
            // scroll range.
            if(viewLeft > 0 && viewLeft <= this.tileMap.mapColumns * TileMap.tileWidth - this.viewCols * TileMap.tileWidth) {
               int newOffset = this.drawOffsetX - amount;
               // A shift happens when the buffer's right edge would pass left of the view's right
               // margin. A new column comes in only while bufferStartCol + 1 + bufferCols still fits in
               // the map.
               if(newOffset + this.bufferCols * TileMap.tileWidth < canvas.canvasWidth - (canvas.canvasWidth - this.viewCols * TileMap.tileWidth) / 2) {
                  int newColumn = this.bufferStartCol + 1;
                  if(newColumn + this.bufferCols <= this.tileMap.mapColumns) {
                     this.shiftColumnsRight(newColumn);
                     this.drawOffsetX = newOffset + TileMap.tileWidth;
                  }
               } else {
                  this.drawOffsetX = newOffset;
               }

            }
         }
      }
   }

   /**
    * Unlike the other directions, only the view centre itself is checked against the map bottom, not
    * the player's frame.
    */
   void scrollDown(int amount) {
      // Moves the view centre down by amount and brings in rows at the bottom, mirroring scrollUp.
      this.viewCenterY += amount;
      if(this.viewCenterY > this.tileMap.mapRows * TileMap.tileHeight) {
         this.viewCenterY -= amount;
      } else {
         if(this.viewCenterY > this.tileMap.mapRows * TileMap.tileHeight) {
            this.viewCenterY -= amount;
            return;
         }

         this.clampViewport();
         int viewTop = this.viewCenterY - this.viewRows * TileMap.tileHeight / 2;
         // Same range test as scrollRight, on the vertical axis.
         if(viewTop > 0 && viewTop <= this.tileMap.mapRows * TileMap.tileHeight - this.viewRows * TileMap.tileHeight) {
            int newOffset = this.drawOffsetY - amount;
            // A new bottom row is needed once the buffer's lower edge would rise above the view's
            // bottom margin. The offset then moves back down by one tile.
            if(newOffset + this.bufferRows * TileMap.tileHeight < canvas.canvasHeight - (canvas.canvasHeight - this.viewRows * TileMap.tileHeight) / 2) {
               int newRow = this.bufferStartRow + 1;
               if(newRow + this.bufferRows <= this.tileMap.mapRows) {
                  this.shiftRowsDown(newRow);
                  this.drawOffsetY = newOffset + TileMap.tileHeight;
               }
            } else {
               this.drawOffsetY = newOffset;
            }

         }
      }
   }

   /**
    * Mirror of scrollRight. The left edge of the player's frame must stay at x 0 or more.
    */
   void scrollLeft(int amount) {
      this.viewCenterX -= amount;
      if(this.viewCenterX < 0) {
         this.viewCenterX += amount;
      } else {
         Bounds frame = Animation.getBounds(this.animationTable.getAnimation(this.player.sheetIndex, this.player.subIndex), this.player.dir, this.player.frame);
         if(this.viewCenterX + frame.x < 0) {
            this.viewCenterX += amount;
         } else {
            this.clampViewport();
            int viewLeft = this.viewCenterX - this.viewCols * TileMap.tileWidth / 2;
            if(viewLeft >= 0 && viewLeft < this.tileMap.mapColumns * TileMap.tileWidth - this.viewCols * TileMap.tileWidth) {
               int newOffset = this.drawOffsetX + amount;
               // The left margin is (canvasWidth - viewCols * tileWidth) / 2. Passing it brings in
               // the column before bufferStartCol.
               if(newOffset > (canvas.canvasWidth - this.viewCols * TileMap.tileWidth) / 2) {
                  int newColumn = this.bufferStartCol - 1;
                  if(newColumn >= 0) {
                     this.shiftColumnsLeft(newColumn);
                     this.drawOffsetX = newOffset - TileMap.tileWidth;
                  }
               } else {
                  this.drawOffsetX = newOffset;
               }

            }
         }
      }
   }

   // The tile buffer wraps around: bufferShiftX/bufferShiftY mark where its first column and row now lie.
   void shiftRowsUp(int row) {
      // Moving up, the wrap point steps back first. That slot, which held the old bottom row, is
      // then overwritten with the new top map row, bufferStartRow.
      this.bufferStartRow = row;
      // Wrapping -1 to bufferRows - 1 keeps the wrap point inside the buffer, so with 13 rows 0
      // becomes 12.
      --this.bufferShiftY;
      if(this.bufferShiftY < 0) {
         this.bufferShiftY = this.bufferRows - 1;
      }

      // renderTiles and every shift method set bufferGraphics to null after use, so it is fetched
      // again here.
      if(this.bufferGraphics == null) {
         this.bufferGraphics = this.bufferImage.getGraphics();
      }

      int column;
      for(column = 0; column < this.bufferShiftX; ++column) {
         // Buffer column c holds map column bufferStartCol + ((c - bufferShiftX) mod bufferCols), so the
         // columns left of bufferShiftX carry the right end of the window. With bufferCols 12 and
         // bufferShiftX 3, buffer column 0 draws map column bufferStartCol + 9.
         this.tileMap.drawLayers(this.bufferGraphics, column * TileMap.tileWidth, this.bufferShiftY * TileMap.tileHeight, column + this.bufferStartCol + (this.bufferCols - this.bufferShiftX), this.bufferStartRow);
      }

      // Columns from bufferShiftX on hold the left part of the window in order, so buffer column
      // bufferShiftX draws map column bufferStartCol.
      for(column = this.bufferShiftX; column < this.bufferCols; ++column) {
         this.tileMap.drawLayers(this.bufferGraphics, column * TileMap.tileWidth, this.bufferShiftY * TileMap.tileHeight, column - this.bufferShiftX + this.bufferStartCol, this.bufferStartRow);
      }

      this.bufferGraphics = null;
   }

   /**
    * Called with bufferStartRow + 1. With bufferRows 13 and a new start row 5, map row 17 is drawn
    * into the slot at bufferShiftY, which held the old top row 4.
    */
   void shiftRowsDown(int row) {
      this.bufferStartRow = row;
      if(this.bufferGraphics == null) {
         this.bufferGraphics = this.bufferImage.getGraphics();
      }

      int column;
      for(column = 0; column < this.bufferShiftX; ++column) {
         // Moving down, the current top slot is redrawn with the new bottom map row (bufferStartRow +
         // bufferRows - 1) before bufferShiftY advances, so that slot becomes the last row of the
         // window.
         this.tileMap.drawLayers(this.bufferGraphics, column * TileMap.tileWidth, this.bufferShiftY * TileMap.tileHeight, column + this.bufferStartCol + (this.bufferCols - this.bufferShiftX), this.bufferRows - 1 + this.bufferStartRow);
      }

      for(column = this.bufferShiftX; column < this.bufferCols; ++column) {
         this.tileMap.drawLayers(this.bufferGraphics, column * TileMap.tileWidth, this.bufferShiftY * TileMap.tileHeight, column - this.bufferShiftX + this.bufferStartCol, this.bufferRows - 1 + this.bufferStartRow);
      }

      // After the slot is filled the wrap point moves down one row, and reaching bufferRows wraps
      // it to 0.
      ++this.bufferShiftY;
      if(this.bufferShiftY % this.bufferRows == 0) {
         this.bufferShiftY = 0;
      }

      this.bufferGraphics = null;
   }

   /**
    * Called with bufferStartCol + 1. The slot at bufferShiftX, which held the old left column,
    * receives map column bufferStartCol + bufferCols - 1.
    */
   void shiftColumnsRight(int column) {
      this.bufferStartCol = column;
      if(this.bufferGraphics == null) {
         this.bufferGraphics = this.bufferImage.getGraphics();
      }

      int row;
      for(row = 0; row < this.bufferShiftY; ++row) {
         // Rows follow the same wrap rule: buffer row r holds map row bufferStartRow + ((r -
         // bufferShiftY) mod bufferRows). The slot at bufferShiftX was the leftmost column. It
         // receives the new rightmost map column before the shift advances.
         this.tileMap.drawLayers(this.bufferGraphics, this.bufferShiftX * TileMap.tileWidth, row * TileMap.tileHeight, this.bufferCols - 1 + this.bufferStartCol, row + this.bufferStartRow + (this.bufferRows - this.bufferShiftY));
      }

      for(row = this.bufferShiftY; row < this.bufferRows; ++row) {
         this.tileMap.drawLayers(this.bufferGraphics, this.bufferShiftX * TileMap.tileWidth, row * TileMap.tileHeight, this.bufferCols - 1 + this.bufferStartCol, row - this.bufferShiftY + this.bufferStartRow);
      }

      ++this.bufferShiftX;
      if(this.bufferShiftX % this.bufferCols == 0) {
         this.bufferShiftX = 0;
      }

      this.bufferGraphics = null;
   }

   void shiftColumnsLeft(int column) {
      this.bufferStartCol = column;
      // The wrap point steps back first, and that slot is then filled with map column bufferStartCol,
      // the new leftmost column.
      --this.bufferShiftX;
      if(this.bufferShiftX < 0) {
         this.bufferShiftX = this.bufferCols - 1;
      }

      if(this.bufferGraphics == null) {
         this.bufferGraphics = this.bufferImage.getGraphics();
      }

      int row;
      int pass;
      for(pass = 0; pass < 1; ++pass) {
         // Rows before bufferShiftY hold the bottom of the window, offset by bufferRows -
         // bufferShiftY as in the row shifts.
         for(row = 0; row < this.bufferShiftY; ++row) {
            this.tileMap.drawLayers(this.bufferGraphics, this.bufferShiftX * TileMap.tileWidth, row * TileMap.tileHeight, this.bufferStartCol, row + this.bufferStartRow + (this.bufferRows - this.bufferShiftY));
         }
      }

      for(pass = 0; pass < 1; ++pass) {
         for(row = this.bufferShiftY; row < this.bufferRows; ++row) {
            this.tileMap.drawLayers(this.bufferGraphics, this.bufferShiftX * TileMap.tileWidth, row * TileMap.tileHeight, this.bufferStartCol, row - this.bufferShiftY + this.bufferStartRow);
         }
      }

      this.bufferGraphics = null;
   }

   /**
    * Draws every buffered cell from buffer cell (0,0), stopping at the map edge. It draws through
    * bufferGraphics as it stands, so it must run just after loadMap fetches the graphics.
    */
   void renderTiles() {
      for(int column = 0; column < this.bufferCols; ++column) {
         for(int row = 0; row < this.bufferRows && column + this.bufferStartCol < this.tileMap.mapColumns && row + this.bufferStartRow < this.tileMap.mapRows; ++row) {
            this.tileMap.drawLayers(this.bufferGraphics, column * TileMap.tileWidth, row * TileMap.tileHeight, column + this.bufferStartCol, row + this.bufferStartRow);
         }
      }

      this.bufferGraphics = null;
      // Resetting the wrap points is what makes a full redraw valid: buffer cell (0,0) again holds
      // map cell (bufferStartCol, bufferStartRow).
      this.bufferShiftX = 0;
      this.bufferShiftY = 0;
   }

   /**
    * The camera is the view centre minus half the view, held within 0..(mapColumns - viewCols) *
    * tileWidth. When the whole map fits, viewCols equals mapColumns and the camera stays at 0.
    */
   void clampViewport() {
      // Example: viewCenterX 100 with 15 view columns of 16 px gives 100 - 120 = -20, clamped to
      // 0.
      this.cameraX = this.viewCenterX - this.viewCols * TileMap.tileWidth / 2;
      if(this.cameraX < 0) {
         this.cameraX = 0;
      } else if(this.cameraX > this.tileMap.mapColumns * TileMap.tileWidth - this.viewCols * TileMap.tileWidth) {
         this.cameraX = this.tileMap.mapColumns * TileMap.tileWidth - this.viewCols * TileMap.tileWidth;
      }

      this.cameraY = this.viewCenterY - this.viewRows * TileMap.tileHeight / 2;
      if(this.cameraY < 0) {
         this.cameraY = 0;
      } else if(this.cameraY > this.tileMap.mapRows * TileMap.tileHeight - this.viewRows * TileMap.tileHeight) {
         this.cameraY = this.tileMap.mapRows * TileMap.tileHeight - this.viewRows * TileMap.tileHeight;
      }

   }

   // Draws the wrapped tile buffer in up to four pieces so that it appears contiguous.
   void drawMapBuffer(Graphics gfx) {
      // shakeOffsetX and shakeOffsetY shift every piece equally, on top of the scroll offset.
      int shakeX = this.shakeOffsetX;
      int shakeY = this.shakeOffsetY;
      // Nothing is drawn until the first map load creates the buffer.
      if(this.bufferImage == null) {
         return;
      }

      // A map narrower than the canvas is centred, replacing the scrolled offset, so a 10-column
      // map on a 240 px canvas sits at x 40.
      if(this.tileMap.mapColumns * TileMap.tileWidth <= canvas.canvasWidth) {
         this.drawOffsetX = canvas.canvasWidth - this.tileMap.mapColumns * TileMap.tileWidth >> 1;
      }

      if(this.tileMap.mapRows * TileMap.tileHeight <= canvas.canvasHeight) {
         this.drawOffsetY = canvas.canvasHeight - this.tileMap.mapRows * TileMap.tileHeight >> 1;
      }

      // Buffer column bufferShiftX holds the left of the window, so the part from there to the
      // buffer's end is drawn first and the wrapped part after it. With 16 columns and
      // bufferShiftX 3, 13 columns come first and the other 3 are placed 208 px to their right.
      if(this.bufferShiftX == 0 && this.bufferShiftY == 0) {
         gfx.drawImage(this.bufferImage, this.drawOffsetX + shakeX, this.drawOffsetY + shakeY, 0);
      } else if(this.bufferShiftX != 0 && this.bufferShiftY == 0) {
         GameUtil.drawRegion(gfx, this.bufferImage, this.drawOffsetX + shakeX, this.drawOffsetY + shakeY, this.bufferShiftX * TileMap.tileWidth, 0, (this.bufferCols - this.bufferShiftX) * TileMap.tileWidth, this.bufferRows * TileMap.tileHeight);
         GameUtil.drawRegion(gfx, this.bufferImage, this.drawOffsetX + shakeX + (this.bufferCols - this.bufferShiftX) * TileMap.tileWidth, this.drawOffsetY + shakeY, 0, 0, this.bufferShiftX * TileMap.tileWidth, this.bufferRows * TileMap.tileHeight);
      } else if(this.bufferShiftX == 0 && this.bufferShiftY != 0) {
         GameUtil.drawRegion(gfx, this.bufferImage, this.drawOffsetX + shakeX, this.drawOffsetY + shakeY, 0, this.bufferShiftY * TileMap.tileHeight, this.bufferCols * TileMap.tileWidth, (this.bufferRows - this.bufferShiftY) * TileMap.tileHeight);
         GameUtil.drawRegion(gfx, this.bufferImage, this.drawOffsetX + shakeX, this.drawOffsetY + shakeY + (this.bufferRows - this.bufferShiftY) * TileMap.tileHeight, 0, 0, this.bufferCols * TileMap.tileWidth, this.bufferShiftY * TileMap.tileHeight);
      } else {
         // With both axes wrapped, the four quarters are placed the same way in each direction.
         GameUtil.drawRegion(gfx, this.bufferImage, this.drawOffsetX + shakeX, this.drawOffsetY + shakeY, this.bufferShiftX * TileMap.tileWidth, this.bufferShiftY * TileMap.tileHeight, (this.bufferCols - this.bufferShiftX) * TileMap.tileWidth, (this.bufferRows - this.bufferShiftY) * TileMap.tileHeight);
         GameUtil.drawRegion(gfx, this.bufferImage, this.drawOffsetX + shakeX, this.drawOffsetY + shakeY + (this.bufferRows - this.bufferShiftY) * TileMap.tileHeight, this.bufferShiftX * TileMap.tileWidth, 0, (this.bufferCols - this.bufferShiftX) * TileMap.tileWidth, this.bufferShiftY * TileMap.tileHeight);
         GameUtil.drawRegion(gfx, this.bufferImage, this.drawOffsetX + shakeX + (this.bufferCols - this.bufferShiftX) * TileMap.tileWidth, this.drawOffsetY + shakeY, 0, this.bufferShiftY * TileMap.tileHeight, this.bufferShiftX * TileMap.tileWidth, (this.bufferRows - this.bufferShiftY) * TileMap.tileHeight);
         GameUtil.drawRegion(gfx, this.bufferImage, this.drawOffsetX + shakeX + (this.bufferCols - this.bufferShiftX) * TileMap.tileWidth, this.drawOffsetY + shakeY + (this.bufferRows - this.bufferShiftY) * TileMap.tileHeight, 0, 0, this.bufferShiftX * TileMap.tileWidth, this.bufferShiftY * TileMap.tileHeight);
      }

   }

   public void showMenuPanel() {
      // An existing panel is reused and opened again.
      if(this.menuPanel == null) {
         this.menuPanel = new MainMenuPanel(this);
      }

      this.menuPanel.openMenu();
      canvas.clearKeys();
   }

   public void showBonusMenu() {
      if(this.bonusMenu == null) {
         this.bonusMenu = new ShopMenu2(this);
      }

      this.bonusMenu.showMain();
      canvas.clearKeys();
   }

   public void render(Graphics gfx) {
      // Draws by state. The world states paint the map, sprites and banner; 4 draws the dialog, 7,
      // 10, 12 and 17 their menus, 8 a choice list, 9 the wipe, 13 the loading bar and 18 the
      // ending. Overlays follow in a fixed order: dialog pages, notice, caption, ticker, bottom
      // crawl and purchase bar. An overlay that finds its content empty returns, which skips the
      // overlays after it for that frame.
      switch(state) {
      case 1:
      case 5:
      case 6:
      case 11:
      case 14:
      case 15:
         this.paint(gfx);
         this.drawBanner(gfx);
         if(this.minimapVisible) {
            // The minimap is 176 by 208 px, centred on the canvas.
            this.drawMinimap(gfx, (canvas.canvasWidth - 176) / 2, (canvas.canvasHeight - 208) / 2, 176, 208);
         }
         break;
      case 4:
         // A dialog drawing error is caught and only printed, so the frame goes on to the
         // overlays.
         try {
            this.drawDialog(gfx);
         } catch (Exception e) {
            System.out.println("drawSpeak error");
         }
         break;
      case 7:
         this.shopMenu.paint(gfx);
         break;
      case 8:
         this.drawMenu(gfx);
         break;
      case 9:
         this.drawGridWipe(gfx);
         break;
      case 10:
         // The menu panel is created on first use. States 7 and 12 have no such guard and need
         // shopMenu or bonusMenu set beforehand.
         if(this.menuPanel == null) {
            this.showMenuPanel();
         }

         this.menuPanel.paint(gfx);
         break;
      case 12:
         this.bonusMenu.paint(gfx);
         break;
      case 13:
         this.paintProgressBar(gfx);
         break;
      case 17:
         this.drawMapBuffer(gfx);
         this.paintTopLayer(gfx);
         this.composeMenu.paint(gfx);
         break;
      case 18:
         this.paintEnding(gfx);
      }

      if(this.dialogVisible) {
         if(this.chatLog.isEmpty()) {
            this.dialogVisible = false;
            return;
         }

         // The head of chatLog is a String[] of lines. At most chatVisibleLines of them are shown,
         // starting at chatFirstLine, which is clamped to 0..length - chatVisibleLines.
         String[] lines = (String[])this.chatLog.elementAt(0);
         int shownLines = lines.length;
         if(shownLines > this.chatVisibleLines) {
            shownLines = this.chatVisibleLines;
         }

         // The panel is sized to the shown lines: 15 lines of 18 px give 280 px, centred
         // vertically.
         GameUtil.drawPanel(gfx, 0, (canvas.canvasHeight - this.rowHeight * shownLines - 10) / 2, canvas.canvasWidth, this.rowHeight * shownLines + 10, true, 3);
         gfx.setColor(0);
         // Example: 20 lines with 15 visible allow chatFirstLine from 0 to 5.
         if(lines.length - this.chatVisibleLines > 0) {
            if(this.chatFirstLine > lines.length - this.chatVisibleLines) {
               this.chatFirstLine = lines.length - this.chatVisibleLines;
            } else if(this.chatFirstLine < 0) {
               this.chatFirstLine = 0;
            }

            for(int line = this.chatFirstLine; line < this.chatFirstLine + this.chatVisibleLines; ++line) {
               // Left-aligned at x 20 while Config.pendingItem is set, centred otherwise.
               GameUtil.drawText(canvas, gfx, lines[line], Config.pendingItem != -1?20:(canvas.canvasWidth - MainCanvas.font.stringWidth(lines[line])) / 2, (canvas.canvasHeight - this.rowHeight * this.chatVisibleLines - 10) / 2 + 5 + (line - this.chatFirstLine) * this.rowHeight, 0);
            }
         } else {
            for(int line = 0; line < lines.length; ++line) {
               GameUtil.drawText(canvas, gfx, lines[line], Config.pendingItem != -1?20:(canvas.canvasWidth - MainCanvas.font.stringWidth(lines[line])) / 2, (canvas.canvasHeight - this.rowHeight * lines.length - 10) / 2 + 5 + line * this.rowHeight, 0);
            }
         }

         if(lines.length > this.chatVisibleLines && this.chatFirstLine != lines.length - this.chatVisibleLines) {
            // The BOTTOM|RIGHT anchor puts the arrow at the lower-right corner, and it jitters 0
            // to 2 px every three frames while more lines remain.
            gfx.drawImage(this.arrowImage, canvas.canvasWidth + canvas.frameCounter / 3 % 3, canvas.canvasHeight, Graphics.BOTTOM | Graphics.RIGHT);
         }
      }

      String message;
      if(this.noticeActive) {
         if(this.notices.isEmpty()) {
            this.noticeActive = false;
            return;
         }

         message = this.notices.elementAt(0).toString();
         // The banner slides down 2 px per frame to rowHeight + 10 and holds there for
         // bubbleTimer frames. It then slides back up, and the message is dropped once hidden.
         if(this.bubbleTimer > 0) {
            this.noticeOffset += 2;
            if(this.noticeOffset > this.rowHeight + 10) {
               this.noticeOffset = this.rowHeight + 10;
               --this.bubbleTimer;
            }
         } else {
            this.noticeOffset -= 2;
            if(this.noticeOffset < 0) {
               this.notices.removeElementAt(0);
               this.bubbleTimer = 4;
               this.noticeOffset = 0;
            }
         }

         GameUtil.drawPanel(gfx, 0, this.noticeOffset - (this.rowHeight + 10), canvas.canvasWidth, this.rowHeight + 10, true, 3);
         gfx.setColor(0);
         GameUtil.drawText(canvas, gfx, message, (canvas.canvasWidth - MainCanvas.font.stringWidth(message)) / 2, this.noticeOffset - this.rowHeight - 5, 0);
      }

      if(this.captionSet) {
         if(this.caption == null) {
            this.captionSet = false;
            return;
         }

         // The caption runs in phases. While captionX equals the canvas width, the panel rises.
         // Once it is full height, the text moves left by captionSpeed per frame until it is
         // captionWidth + 10 px past the left edge; then the panel sinks and the caption is
         // cleared. A captionSpeed of 0 keeps it in the first phase.
         if(this.captionX == canvas.canvasWidth) {
            this.captionPanelHeight += 2;
            if(this.captionPanelHeight > this.rowHeight + 10) {
               this.captionPanelHeight = this.rowHeight + 10;
               this.captionX -= this.captionSpeed;
            }
         } else if(this.captionX > -(this.captionWidth + 10)) {
            this.captionX -= this.captionSpeed;
         } else {
            this.captionX -= this.captionSpeed;
            this.captionPanelHeight -= 2;
            if(this.captionPanelHeight < 0) {
               this.captionPanelHeight = 0;
               this.caption = null;
               this.captionSet = false;
               return;
            }
         }

         GameUtil.drawPanel(gfx, 0, canvas.canvasHeight - this.captionPanelHeight, canvas.canvasWidth, this.rowHeight + 10, true, 3);
         gfx.setColor(0);
         gfx.setClip(10, 0, canvas.canvasWidth - 20, canvas.canvasHeight);
         GameUtil.drawText(canvas, gfx, this.caption, this.captionX, canvas.canvasHeight - this.rowHeight - 5, 0);
         gfx.setClip(0, 0, canvas.canvasWidth, canvas.canvasHeight);
      }

      if(this.tickerLabels != null && this.tickerLabels.size() != 0) {
         this.tickerScroll += 3;
         int size = this.tickerLabels.size();
         // Labels are clipped to the right half of the canvas, in a one-line strip 31 px above the
         // bottom.
         gfx.setClip(canvas.canvasWidth / 2, canvas.canvasHeight - this.rowHeight - 31, canvas.canvasWidth / 2, this.rowHeight);
         gfx.setColor(0);

         for(int i = 0; i < size; ++i) {
            String[] label = (String[])this.tickerLabels.elementAt(i);
            // Each entry is {text, delay}, and the delay must parse as an int or
            // NumberFormatException escapes. An entry appears once tickerScroll, advancing 3 px per
            // frame, reaches its delay, and it enters from the right edge.
            int delay = Integer.parseInt(label[1]);
            if(delay <= this.tickerScroll) {
               GameUtil.drawText(canvas, gfx, label[0], canvas.canvasWidth - this.tickerScroll + delay, canvas.canvasHeight - this.rowHeight - 31, 0);
               // A label whose right end has left the canvas is removed, and i and size step back
               // so the next label is not skipped.
               if(canvas.canvasWidth - this.tickerScroll + delay + MainCanvas.font.stringWidth(label[0]) < 0) {
                  this.tickerLabels.removeElementAt(i);
                  --i;
                  --size;
               }
            }
         }

         gfx.setClip(0, 0, canvas.canvasWidth, canvas.canvasHeight);
         // Once every label is gone the scroll restarts at 0, matching addLabel's empty-list case.
         if(this.tickerLabels.size() == 0) {
            this.tickerScroll = 0;
         }
      }

      if(this.bottomActive) {
         if(this.bottomLines == null) {
            this.bottomActive = false;
            return;
         }

         // The panel grows 4 px per frame up to three lines while bottomOffset is still at the
         // canvas height. The lines then scroll up by bottomStep until bottomOffset is (lines + 3)
         // * (rowHeight + 4) above the bottom, and the panel shrinks. With 2 lines and rowHeight
         // 18 that distance is 110 px.
         if(this.bottomHeight < this.rowHeight * 3 && this.bottomOffset == canvas.canvasHeight) {
            this.bottomHeight += 4;
         } else if(this.bottomOffset >= canvas.canvasHeight - (this.bottomLines.length + 3) * (this.rowHeight + 4)) {
            this.bottomOffset -= this.bottomStep;
         } else {
            this.bottomHeight -= 4;
            if(this.bottomHeight <= 0) {
               this.bottomLines = null;
               this.bottomActive = false;
               return;
            }
         }

         GameUtil.drawPanel(gfx, 0, canvas.canvasHeight - this.bottomHeight, canvas.canvasWidth, this.bottomHeight, true, 3);
         gfx.setColor(0);
         // Text is clipped to three rows above the bottom edge, so lines scroll into view from
         // below.
         gfx.setClip(10, canvas.canvasHeight - this.rowHeight * 3 + 5, canvas.canvasWidth, this.rowHeight * 3 - 10);

         for(int line = 0; line < this.bottomLines.length; ++line) {
            GameUtil.drawText(canvas, gfx, this.bottomLines[line], 10, this.bottomOffset + (this.rowHeight + 4) * line, 0);
         }

         gfx.setClip(0, 0, canvas.canvasWidth, canvas.canvasHeight);
      }

      // While a purchase is pending, a black strip across the bottom carries two labels: a white
      // one at the right and a red one at the left.
      if(Config.pendingItem != -1) {
         message = Config.getBuyError(Config.pendingItem, null);
         if(message != null) {
            this.addWrappedText(message);
         }

         gfx.setColor(0);
         gfx.fillRect(0, canvas.canvasHeight - MainCanvas.fontHeight, canvas.canvasWidth, MainCanvas.fontHeight);
         gfx.setColor(16777215);
         gfx.drawString("返回", canvas.canvasWidth - MainCanvas.font.stringWidth("返回"), canvas.canvasHeight - MainCanvas.fontHeight, 0);
         gfx.setColor(16711680);
         gfx.drawString("点播", 0, canvas.canvasHeight - MainCanvas.fontHeight, 0);
      }

   }

   /**
    * Draws the map as square cells around the player, one colour per cell in priority order: the
    * blinking player, trigger areas, monsters, actors, open ground and blocked ground.
    */
   public void drawMinimap(Graphics gfx, int left, int top, int width, int height) {
      int cellSize;
      // cellSize is the smaller of the two per-axis fits. A 40 by 30 map in 176 by 208 gives 176 /
      // 40 = 4 and 208 / 30 = 6, so 4. A map with more columns than width has pixels gives 0, and
      // the division by cellSize that follows throws.
      if(width / this.tileMap.mapColumns > height / this.tileMap.mapRows) {
         cellSize = height / this.tileMap.mapRows;
      } else {
         cellSize = width / this.tileMap.mapColumns;
      }

      int cols = width / cellSize;
      int rows = height / cellSize;
      int playerCol = this.player.x / 16;
      // The player's cell is one row above the tile that holds player.y.
      int playerRow = this.player.y / 16 - 1;
      // The window is centred on the player and then kept inside the map. A map smaller than the
      // window is shown whole, starting at 0.
      int firstCol = playerCol - cols / 2;
      int firstRow = playerRow - rows / 2;
      if(firstCol < 0) {
         firstCol = 0;
      } else if(firstCol + cols >= this.tileMap.mapColumns) {
         firstCol = this.tileMap.mapColumns - cols;
      }

      if(firstRow < 0) {
         firstRow = 0;
      } else if(firstRow + rows >= this.tileMap.mapRows) {
         firstRow = this.tileMap.mapRows - rows;
      }

      if(this.tileMap.mapColumns < cols) {
         firstCol = 0;
         cols = this.tileMap.mapColumns;
      }

      if(this.tileMap.mapRows < rows) {
         firstRow = 0;
         rows = this.tileMap.mapRows;
      }

      // Any leftover space is split evenly around the cells.
      int originX = left + (width - cols * cellSize) / 2;
      int originY = top + (height - rows * cellSize) / 2;

      for(int col = firstCol; col < firstCol + cols; ++col) {
         for(int row = firstRow; row < firstRow + rows; ++row) {
            if(col == playerCol && row == playerRow) {
               if(blinkTick / 3 % 2 == 0) {
                  gfx.setColor(16777215);
               } else {
                  gfx.setColor(65535);
               }
            } else if(this.hasMarkerAt(col, row, 0)) {
               gfx.setColor(3407616);
            } else if(this.hasMarkerAt(col, row, 1)) {
               gfx.setColor(16711680);
            } else if(this.hasMarkerAt(col, row, 2)) {
               gfx.setColor(16776960);
            } else if(instance.isTileBlocked(col, row) == 0) {
               gfx.setColor(6591981);
            } else {
               gfx.setColor(1513239);
            }

            gfx.fillRect(originX + cellSize * (col - firstCol), originY + cellSize * (row - firstRow), cellSize, cellSize);
         }
      }

      GameUtil.drawPanel(gfx, originX - 4, originY - 4, cols * cellSize + 8, rows * cellSize + 7, false, 2);
   }

   /**
    * Linear scan of the triggerAreas (kind 0), monsters (1) or actors (2) of the static instance, not
    * this, for an entry whose 16 px cell matches. Any other kind gives false.
    */
   public boolean hasMarkerAt(int col, int row, int kind) {
      switch(kind) {
      case 0: {
         int size = instance.triggerAreas.size();
         for(int i = 0; i < size; ++i) {
            Monster3 area = (Monster3)instance.triggerAreas.elementAt(i);
            if(col == area.x / 16 && row == area.y / 16) {
               return true;
            }
         }
         break;
      }
      case 1: {
         int size = instance.monsters.size();
         for(int i = 0; i < size; ++i) {
            Monster blocker = (Monster)instance.monsters.elementAt(i);
            if(col == blocker.x / 16 && row == blocker.y / 16) {
               return true;
            }
         }
         break;
      }
      case 2: {
         int size = instance.actors.size();
         for(int i = 0; i < size; ++i) {
            Monster2 actor = (Monster2)instance.actors.elementAt(i);
            if(col == actor.x / 16 && row == actor.y / 16) {
               return true;
            }
         }
         break;
      }
      default:
         break;
      }

      return false;
   }

  // ---------------- messages / dialog / wipe ------------------------------

	public void setTransformUnlocked(int unlocked) {
		// Values other than 0 and 1 leave the flag unchanged.
		if (unlocked == 0) {
			player.transformUnlocked = false;
		} else if (unlocked == 1) {
			player.transformUnlocked = true;
		}
	}

	/**
	 * The strip image is fixed and shared by every banner, and only the foreground image varies.
	 * bannerSpeed 20 starts the glide that updateBanner slows down.
	 */
	public void loadBanner(String imagePath) {
		bannerStripImage = null;
		bannerImage = null;
		bannerStripImage = GameUtil.loadImage(bannerStripImage, "/cg/movecg.png");
		bannerImage = GameUtil.loadImage(bannerImage, imagePath);
		bannerStripOffset = 0;
		bannerX = 0;
		bannerSpeed = 20;
	}

	public void drawBanner(Graphics graphics) {
		if (bannerImage == null) {
			return;
		}
		int stripWidth = bannerStripImage.getWidth();
		int stripHeight = bannerStripImage.getHeight();
		// Two extra tiles keep the strip covering the full width while it is shifted left by
		// bannerStripOffset.
		for (int i = 0; i < (canvas.canvasWidth / stripWidth) + 2; i++) {
			graphics.drawImage(bannerStripImage, (stripWidth * i) - bannerStripOffset,
					(canvas.canvasHeight - stripHeight) / 2, 0);
		}
		// The banner's bottom sits on the strip's bottom edge, at (canvasHeight + stripHeight) /
		// 2.
		graphics.drawImage(bannerImage, bannerX, (canvas.canvasHeight + stripHeight) / 2, Graphics.BOTTOM | Graphics.LEFT);
	}

	/**
	 * Advances the banner one tick and returns true while it is present. onExit skips the rest of
	 * the tick while this returns true.
	 */
	public boolean updateBanner() {
		if (bannerImage == null) {
			return false;
		}
		bannerStripOffset += 15;
		if (bannerStripOffset >= bannerStripImage.getWidth()) {
			bannerStripOffset = 0;
		}
		// The glide halves the speed each tick: 20, 10, 5, 2 and 1 move the banner 38 px right. It
		// then drifts left 3 px per tick and is released on the tick it reaches -3 or less, the
		// fourteenth tick after 38.
		if (bannerSpeed > 0) {
			bannerX += bannerSpeed;
			bannerSpeed /= 2;
		} else {
			bannerX -= 3;
			if (bannerX <= -3) {
				bannerImage = null;
				bannerStripImage = null;
			}
		}
		return true;
	}

	public void addNotice(String line) {
		// The hold timer is reset only when no notice is on screen, so queueing a second notice
		// does not extend the first one's wait.
		if (noticeOffset == 0) {
			bubbleTimer = 4;
		}
		notices.addElement(line);
		noticeActive = true;
	}

	/**
	 * Each label is stored as {text, x as a string}. A new label starts 20 pixels past the end of
	 * the previous one, or at tickerScroll if that is further right. An empty list resets the
	 * position to 0.
	 */
	public void addLabel(String label) {
		int startX = tickerScroll;
		if (tickerLabels.size() == 0) {
			startX = tickerScroll = 0;
		} else {
			String[] prevLabel = (String[]) tickerLabels
					.elementAt(tickerLabels.size() - 1);
			// Example: the previous label starts at 0 and is 60 px wide, so the new one starts at
			// 80 unless tickerScroll is already past 80.
			if (Integer.parseInt(prevLabel[1])
					+ MainCanvas.font.stringWidth(prevLabel[0]) + 20 > tickerScroll) {
				startX = Integer.parseInt(prevLabel[1])
						+ MainCanvas.font.stringWidth(prevLabel[0]) + 20;
			}
		}
		String[] newLabel = { label, String.valueOf(startX) };
		tickerLabels.addElement(newLabel);
	}

	public void setBottomText(String text, boolean replace) {
		// An active text is only replaced when replace is true. New text starts below the screen,
		// at canvasHeight.
		if (!bottomActive || replace) {
			bottomActive = true;
			// Lines are wrapped to 40 px less than the canvas width. bottomStep 2 is the scroll
			// speed that render uses.
			bottomLines = GameUtil.wrapText(text, canvas.canvasWidth - 40, canvas);
			bottomStep = 2;
			bottomHeight = 0;
			bottomOffset = canvas.canvasHeight;
		}
	}

	public void addWrappedText(String text) {
		// Each call adds one page. Pages are shown one at a time and confirm drops the head page.
		// The 40 px margin matches the bottom crawl.
		chatLog.addElement(GameUtil.wrapText(text, canvas.canvasWidth - 40, canvas));
		dialogVisible = true;
	}

	public void setCaption(String title, boolean replace) {
		// An active caption is only replaced when replace is true. It starts just off the right
		// edge.
		if (!captionSet || replace) {
			captionSet = true;
			caption = title;
			// The width is measured once here, and render slides the text until it is captionWidth
			// + 10 px past the left edge.
			captionWidth = MainCanvas.font.stringWidth(caption);
			captionX = canvas.canvasWidth;
			captionSpeed = 2;
		}
	}

	public void drawGridWipe(Graphics graphics) {
		// The world is drawn first, then black shapes over it. Modes 0 and 1 draw squares of side
		// cellSize on a grid of pitch cellGap, 2 and 3 vertical bars, 4 and 5 horizontal bars, and
		// 6 to 9 vertical bars whose widths come from columnWidths. The cellGap / 2 shift centres
		// each shape on its grid line.
		paint(graphics);
		switch (transitionMode) {
		case 0:
		case 1:
			graphics.setColor(0, 0, 0);
			for (int x = 0; x <= columns; x++) {
				for (int y = 0; y <= gridRows; y++) {
					graphics.fillRect((x * cellGap) - (cellGap / 2),
							(y * cellGap) - (cellGap / 2), cellSize, cellSize);
				}
			}
			break;
		case 2:
		case 3:
			graphics.setColor(0, 0, 0);
			for (int x = 0; x <= columns; x++) {
				graphics.fillRect((x * cellGap) - (cellGap / 2), 0, cellSize,
						canvas.canvasHeight);
			}
			break;
		case 4:
		case 5:
			graphics.setColor(0, 0, 0);
			for (int y = 0; y <= gridRows; y++) {
				graphics.fillRect(0, (y * cellGap) - (cellGap / 2),
						canvas.canvasWidth, cellSize);
			}
			break;
		case 6:
		case 7:
		case 8:
		case 9:
			graphics.setColor(0, 0, 0);
			for (int x = 0; x < columns; x++) {
				graphics.fillRect((x * cellGap) - (cellGap / 2), 0,
						columnWidths[x], canvas.canvasHeight);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Draws the world, a centred panel with one centred label per row, and an arrow to the right
	 * of the selected label.
	 */
	void drawMenu(Graphics g) {
		paint(g);
		// Example: 4 items at rowHeight 18 give an 82 pixel panel, centred vertically.
		int panelHeight = (menuLabels.length * rowHeight) + 10;
		GameUtil
				.drawPanel(g, 0, (canvas.canvasHeight - panelHeight) / 2, canvas.canvasWidth, panelHeight,
						true, 2);
		for (int line = 0; line < menuLabels.length; line++) {
			g.drawString(menuLabels[line], (canvas.canvasWidth - MainCanvas.font
					.stringWidth(menuLabels[line])) / 2,
					((canvas.canvasHeight - panelHeight) / 2) + 5 + (line * rowHeight), 0);
		}
		int arrowX = (canvas.canvasWidth / 2)
				+ (MainCanvas.font.stringWidth(menuLabels[menuIndex]) / 2) + 10;
		// The arrow sits 10 px right of the label's end, but no further right than 33 px from the
		// right edge.
		g.drawImage(arrowIcon, arrowX > (canvas.canvasWidth - 30) - 3 ? (canvas.canvasWidth - 30) - 3
				: arrowX, ((canvas.canvasHeight - panelHeight) / 2) + 10 + (menuIndex * rowHeight),
				0);
	}

	/**
	 * Draws the world, then the speaker's portrait, a text box that grows over three frames, the
	 * name plate and the typed text.
	 */
	void drawDialog(Graphics g) {
		paint(g);
		// slide the head image back towards its resting position
		if (portraitOffset > 0) {
			portraitOffset -= 5;
			if (portraitOffset < 0)
				portraitOffset = 0;
		} else if (portraitOffset < 0) {
			portraitOffset += 5;
			if (portraitOffset > 0)
				portraitOffset = 0;
		}
		// Two text rows plus 14 px, so 50 px with rowHeight 18.
		int panelHeight = (rowHeight * 2) + 14;
		if (headImage != null) {
			// The player's portrait (speakers 0 and 7) is on the left and any other speaker's on
			// the right. portraitOffset makes it slide in.
			g
					.drawImage(headImage, ((speakerId != 0 && speakerId != 7) ? canvas.canvasWidth
							- headImage.getWidth() : 0)
							+ portraitOffset, canvas.canvasHeight - panelHeight
							- headImage.getHeight(), 0);
		}
		if (textBoxPhase == 0) {
			GameUtil.drawPanel(g, 0, canvas.canvasHeight - (panelHeight / 4),
					canvas.canvasWidth, panelHeight / 4, true, 1);
			textBoxPhase++;
			return;
		} else if (textBoxPhase == 1) {
			GameUtil.drawPanel(g, 0, canvas.canvasHeight - (panelHeight / 2),
					canvas.canvasWidth, panelHeight / 2, true, 1);
			textBoxPhase++;
			return;
		} else if (textBoxPhase == 2) {
			GameUtil.drawPanel(g, 0, canvas.canvasHeight - panelHeight, canvas.canvasWidth, panelHeight,
					true, 1);
		}
		// The name plate goes on the side opposite the portrait: left for other speakers, right
		// for the player.
		if (!speakerName.equals("")) {
			GameUtil.drawPanel(
					g,
					(speakerId != 0 && speakerId != 7) ? 0 : canvas.canvasWidth
							- MainCanvas.font.stringWidth(speakerName) - 20
							- 1,
					(canvas.canvasHeight - panelHeight) - MainCanvas.fontHeight - 11,
					MainCanvas.font.stringWidth(speakerName) + 20,
					MainCanvas.fontHeight + 10, true, 3);
			g.setColor(0);
			g
					.drawString(
							speakerName,
							(speakerId != 0 && speakerId != 7) ? 10
									: canvas.canvasWidth
											- MainCanvas.font
													.stringWidth(speakerName)
											- 10,
							(canvas.canvasHeight - panelHeight) - MainCanvas.fontHeight - 6,
							0);
		}
		// textLines is null when wrapping returned null.
		if (textLines == null) {
			return;
		}
		g.setColor(0xffffff);
		// Draws lines pageFirstLine..textPosition, showing only the first charIndex characters of the last
		// one. Drawing stops at the first null line.
		for (int line = pageFirstLine; line <= textPosition; line++) {
			if (line == textPosition) {
				if (textLines[textPosition] == null) {
					return;
				}
			} else {
				if (textLines[line] == null) {
					return;
				}
			}
			GameUtil
					.drawText(
							canvas,
							g,
							line == textPosition ? textLines[textPosition].substring(0, charIndex)
									: textLines[line],
							10,
							(canvas.canvasHeight - panelHeight) + 7 + (rowHeight * (line - pageFirstLine)), 0);
		}
		// The next arrow jitters 0 to 2 px right of the corner every three frames while confirm is
		// expected.
		if (confirmHint) {
			g.drawImage(arrowImage, canvas.canvasWidth + (canvas.frameCounter / 3)
					% 3, canvas.canvasHeight,
					Graphics.RIGHT | Graphics.BOTTOM);
		}
	}

  // ---------------- world painter -----------------------------------------

	void paint(Graphics g) {
		// combatState starts at 0 each frame and is raised while sprites are drawn.
		combatState = 0;
		if (blank) {
			g.setColor(16777215);
			g.fillRect(0, 0, canvas.canvasWidth, canvas.canvasHeight);
			return;
		}
		// While paused nothing is drawn, not even the background.
		if (paused) {
			return;
		}
		// A shown picture leaves only a black screen with the centred image, whose sprite flips frame
		// every 3 canvas frames.
		if (pictureShown) {
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, canvas.canvasWidth, canvas.canvasHeight);
			if (pictureImage != null) {
				g.drawImage(pictureImage, (canvas.canvasWidth - pictureImage.getWidth()) / 2,
						(canvas.canvasHeight - pictureImage.getHeight()) / 2, 0);
			}
			if (pictureSprite != null) {
				Animation.draw(pictureSprite, g, canvas.canvasWidth / 2, canvas.canvasHeight / 2, 0, canvas.frameCounter / 3 % 2, false);
			}
			return;
		}
		// screen shake: alternate between a random offset and no offset
		if (shakeTime != -1) {
			// Each axis gets -2 * shakeTime plus random(4 * shakeTime). The offsets are zeroed
			// near the end of paint, so each frame normally picks a new one.
			if ((shakeOffsetX == 0) && (shakeOffsetY == 0)) {
				shakeOffsetX -= shakeTime * 2;
				shakeOffsetX += GameUtil.random(shakeTime * 4);
				shakeOffsetY -= shakeTime * 2;
				shakeOffsetY += GameUtil.random(shakeTime * 4);
			} else {
				shakeOffsetX = 0;
				shakeOffsetY = 0;
			}
		}
		g.setColor(0);
		g.setClip(0, 0, canvas.canvasWidth, canvas.canvasHeight);
		g.fillRect(0, 0, canvas.canvasWidth, canvas.canvasHeight);
		// While a skill is in use the map is not drawn, only the units over the black fill.
		if (!this.player.skillUsed) {
			drawMapBuffer(g);
		}
		// shiftX and shiftY centre the map on the canvas plus the shake offset. 20 columns of 16 px
		// on a 240-wide canvas give shiftX = (320 - 240) / 2 = 40.
		int shiftX = (this.viewCols * TileMap.tileWidth - canvas.canvasWidth) / 2 + this.shakeOffsetX;
		int shiftY = (this.viewRows * TileMap.tileHeight - canvas.canvasHeight) / 2 + this.shakeOffsetY;
		g.setColor(0, 0, 0);
		// Ground cells are drawn from boxSprite with the cell's group as the animation group,
		// changing frame every three ticks.
		int cellCount = groundCells.size();
		for (int i = 0; i < cellCount; i++) {
			GridCell cell = (GridCell) groundCells.elementAt(i);
			Animation.draw(this.boxSprite, g, cell.x - this.cameraX - shiftX, cell.y - this.cameraY - shiftY,
					cell.groupId, blinkTick / 3 % Animation.frameCount(this.boxSprite, cell.groupId), false);
		}
		int areaCount = this.triggerAreas.size();
		for (int i = 0; i < areaCount; i++) {
			Monster3 area = (Monster3) this.triggerAreas.elementAt(i);
			// Each trigger area draws its hint animation at the area's centre, in the group named
			// by the area's facing.
			Animation.draw(this.areaHintSprite, g, area.x + area.width / 2 - this.cameraX - shiftX, area.y + area.height / 2 - this.cameraY - shiftY, area.facing,
					blinkTick / 3 % Animation.frameCount(this.areaHintSprite, area.facing), false);
			if (showHitboxes) {
				g.drawRect(area.x - this.cameraX - shiftX, area.y - this.cameraY - shiftY, area.width, area.height);
			}
		}
		// Actors, monsters, pending items and sorted skills are merged with the player and sorted
		// by y, so lower sprites are drawn later and appear in front.
		Vector sprites = concatNodes(concatNodes(concatNodes(this.actors, this.monsters), this.pendingItems), this.sortedSkills);
		sprites.addElement(this.player);
		sprites = sortNodes(sprites);
		int spriteCount = sprites.size();
		// The player's frame bounds in screen pixels, used below to test monster attacks.
		Bounds playerBox = Animation.getBounds(this.animationTable.getAnimation(this.player.sheetIndex, this.player.subIndex), this.player.dir, this.player.frame);
		playerBox.x += this.player.x - this.cameraX - shiftX;
		playerBox.y += this.player.y - this.cameraY - shiftY;
		
		for (int p = 0; p < spriteCount; p++) {
			Sprite sprite = (Sprite) sprites.elementAt(p);
			if (!sprite.spawned) {
				continue;
			}
			// subIndex 0 marks a monster, whose shadow depends on spec.shadow. subIndex 1 and 4
			// get a shadow except for types 43, 44, 45 and 33.
			if (sprite.subIndex == 0) {
				Monster monster = findMonsterById(sprite.type);
				if ((monster.spec.shadow != -1) && (monster.animating)) {
					g.drawImage(this.shadowImage, sprite.x - this.cameraX - shiftX - 14, sprite.y - this.cameraY - shiftY - 6, 0);
				}
			} else if (((sprite.subIndex == 1) || (sprite.subIndex == 4)) && (sprite.type != 43) && (sprite.type != 44)
					&& (sprite.type != 45) && (sprite.type != 33)) {
				g.drawImage(this.shadowImage, sprite.x - this.cameraX - shiftX - 14, sprite.y - this.cameraY - shiftY - 6, 0);
			}
			if (sprite.animating) {
				// A sprite is drawn only when part of it can be on screen: half a frame width of
				// slack on x, the foot at screen y 0 or lower, and the frame's top no lower than
				// the bottom edge.
				int[] size = Animation.getSize(this.animationTable.getAnimation(sprite.sheetIndex, sprite.subIndex), sprite.dir, sprite.frame);
				if (sprite.x - this.cameraX - shiftX + size[0] / 2 >= 0) {
					if (sprite.x - this.cameraX - shiftX - size[0] / 2 <= canvas.canvasWidth) {
						if (sprite.y - this.cameraY - shiftY >= 0) {
							if (sprite.y - this.cameraY - shiftY - size[1] <= canvas.canvasHeight) {
								Animation.draw(this.animationTable.getAnimation(sprite.sheetIndex, sprite.subIndex), g, sprite.x - this.cameraX + sprite.knockbackX - shiftX, sprite.y
										- this.cameraY + sprite.knockbackY - shiftY, sprite.dir, sprite.frame, false);
							}
						}
					}
				}
			} else if ((state == 11) && (sprite.subIndex == 1)) {
				// A hidden unit during teleport shows teleportSprite instead of itself.
				Animation.draw(this.teleportSprite, g, sprite.x - this.cameraX - shiftX, sprite.y - this.cameraY - shiftY, this.teleportPhase, this.teleportFrame, false);
			}
			// Sprites with subIndex 1 handle the player's attack and task marks, and are skipped
			// while the player is paused. Monsters (subIndex 0) take hits, attack the player and
			// show health.
			if ((sprite.subIndex == 1) && (!this.player.paused)) {
				if (sprite.type == 0) {
					// A hit box is built only on the last tick of a frame (frameRemaining 1).
					// Attack states 4 and 5 hit on frame 3, state 6 on frame 5, state 7 on frame
					// 1, and any other attacking state on every frame.
					if ((this.attackActive) && (this.player.frameRemaining == 1)) {
						if ((((!this.player.isInState(4)) && (!this.player.isInState(5))) || (this.player.frame == 3))
								&& ((!this.player.isInState(6)) || (this.player.frame == 5))
								&& ((!this.player.isInState(7)) || (this.player.frame == 1))) {
							this.combatState = 1;
							// Because the list is sorted by y, monsters drawn before the player in
							// this pass are tested against the pendingHit left from the previous
							// frame.
							this.pendingHit = Animation.getHitBox(this.animationTable.getAnimation(sprite.sheetIndex, sprite.subIndex), sprite.dir, sprite.frame);
							if (this.pendingHit.width != 0) {
								this.pendingHit.x += sprite.x - this.cameraX - shiftX;
								this.pendingHit.y += sprite.y - this.cameraY - shiftY;
							}
						}
					} else {
						this.pendingHit = null;
					}
					// Only the first mark for type 0 is drawn above the player, at the frame
					// height less 5 px above the feet.
					int markCount = this.taskMarks.size();
					for (int i = 0; i < markCount; i++) {
						int[] mark = (int[]) this.taskMarks.elementAt(i);
						if (mark[0] != 0) {
							continue;
						}
						int spriteHeight = Animation.getSize(this.animationTable.getAnimation(sprite.sheetIndex, sprite.subIndex), sprite.dir, sprite.frame)[1];
						Animation.draw(this.taskMarkSprite, g, sprite.x - this.cameraX - shiftX, sprite.y - this.cameraY - shiftY - spriteHeight + 5, mark[1],
								blinkTick / 3 % Animation.frameCount(this.taskMarkSprite, mark[1]), false);
						break;
					}
				} else {
					// For other actor sprites the first mark whose type matches the actor is
					// drawn.
					Monster2 actor = findActorById(sprite.type);
					int markCount = this.taskMarks.size();
					for (int i = 0; i < markCount; i++) {
						int[] mark = (int[]) this.taskMarks.elementAt(i);
						if (mark[0] != actor.type) {
							continue;
						}
						int spriteHeight = Animation.getSize(this.animationTable.getAnimation(sprite.sheetIndex, sprite.subIndex), sprite.dir, sprite.frame)[1];
						Animation.draw(this.taskMarkSprite, g, sprite.x - this.cameraX - shiftX, sprite.y - this.cameraY - shiftY - spriteHeight + 5, mark[1],
								blinkTick / 3 % Animation.frameCount(this.taskMarkSprite, mark[1]), false);
						break;
					}
				}
			} else if (sprite.subIndex == 0) {
				Monster monster = findMonsterById(sprite.type);
				Animation monsterAnim = this.animationTable.getAnimation(sprite.sheetIndex, sprite.subIndex);
				// The size of frame 0 in direction 0 places the hit mark and health bar, so they
				// do not jump with the animation.
				int[] size = Animation.getSize(monsterAnim, 0, 0);
				if ((monster.hitMark >= 0) && (monster.hitMark < 3)) {
					// The hit mark of combo step hitMark (set by takeDamage) plays once at 2
					// ticks per frame, and hitMark -1 ends it.
					Animation.draw(this.hitMarkSprite, g, sprite.x - this.cameraX - shiftX, sprite.y - this.cameraY - shiftY - size[1] / 2, monster.hitMark,
							monster.hitMarkTick / 2, false);
					monster.hitMarkTick += 1;
					if (monster.hitMarkTick == Animation.frameCount(this.hitMarkSprite, monster.hitMark) * 2) {
						monster.hitMark = -1;
					}
				}
				// A monster can be hit only while it is animating and still has health. The test
				// uses its current frame bounds in screen pixels.
				if ((this.pendingHit != null) && (monster.animating)) {
					if (monster.health <= 0) {
						continue;
					}
					Bounds monsterBox = Animation.getBounds(monsterAnim, sprite.dir, sprite.frame);
					if (((this.pendingHit.width != 0) || (this.pendingHit.height != 0))
							&& (GameUtil.rectsOverlap(this.pendingHit.x, this.pendingHit.y, this.pendingHit.width, this.pendingHit.height,
									monsterBox.x + sprite.x - this.cameraX - shiftX, monsterBox.y + sprite.y - this.cameraY - shiftY, monsterBox.width, monsterBox.height))) {
						this.combatState = 2;
						// States 9 and 10 replace the base damage with the slot-8 skill formula.
						// For example, skillAttack plus bonus of 50, values 120 and 10 and rank 3 give 50
						// * 140 / 100 = 70, truncated.
						int attack = this.player.attack + this.player.attackBonus + this.player.extraAttack;
						if (this.player.isInState(10)) {
							ItemData magic = MagicTree.getMagic(this.player.skills[8].type);
							attack = (instance.player.skillAttack + instance.player.skillAttackBonus) * (magic.params[1] + magic.params[2] * (this.player.skills[8].level - 1))
									/ 100;
						} else if (this.player.isInState(9)) {
							ItemData magic = MagicTree.getMagic(this.player.skills[8].type);
							attack = (instance.player.skillAttack + instance.player.skillAttackBonus) * (magic.params[1] + magic.params[2] * (this.player.skills[8].level - 1))
									/ 100;
						}
						// The combo step passed to takeDamage is (state index - 4) % 3, so state
						// index 5 gives step 1.
						int damage = monster.takeDamage(attack, true, (this.player.getStateIndex() - 4) % 3);
	
						// A critical hit is returned as a negative number so the popup pass below draws
						// it with the extra frame.
						if (monster.critical) {
							damage *= -1;
						}
						// A non-zero result keeps the attack active for the rest of the frame and
						// pushes the monster. States 4 to 6 step a movable monster by 2 and always
						// knock it back, state 7 knocks back a movable monster, and states 9 or 10
						// step it by 3 when isLastFrameAfter(2) holds.
						if (damage != 0) {
							this.attackActive = true;
							if ((!this.player.isInState(4)) && (!this.player.isInState(5)) && (!this.player.isInState(6))) {
								if ((!this.player.isInState(6)) && (!this.player.isInState(7))) {
									if (((this.player.isInState(9)) || (this.player.isInState(10)))
											&& (this.player.isLastFrameAfter(2))) {
										monster.step(instance.player.getFacing(), 3);
									}
								} else if (!monster.template.stationary) {
									knockBack(monster, this.player.getFacing(), 5, true);
								}
							} else {
								if (!monster.template.stationary) {
									monster.step(this.player.getFacing(), 2);
								}
								knockBack(monster, this.player.getFacing(), 5, true);
							}
							// Monsters with template code below 10 flinch into state 4. Code 11
							// flinches only after taking more than a tenth of its maxHealth, and
							// then restarts that count.
							if (monster.template.code < 10) {
								monster.setDirection(monster.getFacing(), 4, 1);
							} else if ((monster.template.code == 11)
									&& (monster.damageTaken > monster.maxHealth / 10)) {
								monster.damageTaken = 0;
								monster.state = 3;
								monster.setDirection(monster.getFacing(), 4, 4);
							}
						}
	
						// Every result is pushed as a popup, including 0, which is drawn as a
						// label image instead of digits.
						monster.pushDamage(damage);
					}
				} else if (!this.player.skillUsed) {
					// During state 9 with frames after 2 and a vertical facing, knockbackY is
					// zeroed at once. knockbackX is always zeroed, and whatever remains of
					// knockbackY eases back below.
					if ((this.player.isInState(9)) && (this.player.hasFramesAfter(2)) && (this.player.getFacing() < 2)) {
						monster.knockbackY = 0;
					}
					monster.knockbackX = 0;
					// knockbackY and knockbackX are the y and x draw offsets added in the sprite
					// draw. The recoil eases 4 px per frame toward 0, e.g. 10 goes to 6, then 2,
					// then is clamped to 0 and the direction is reset.
					if (monster.knockbackY > 0) {
						monster.knockbackY -= 4;
						if (monster.knockbackY <= 0) {
							monster.resetDirection();
							monster.knockbackY = 0;
						}
					} else if (monster.knockbackY < 0) {
						monster.knockbackY += 4;
						if (monster.knockbackY >= 0) {
							monster.resetDirection();
							monster.knockbackY = 0;
						}
					}
				}
				// A monster in state 2 hits the player on the tick its frameRemaining is 4, if its
				// hit box overlaps the player's box and the player's dir / 4 is at most 6.
				if (monster.isInState(2)) {
					Bounds hitBox = Animation.getHitBox(monsterAnim, sprite.dir, sprite.frame);
					if (hitBox.width != 0) {
						if ((this.player.health <= 0) && (this.player.killed)) {
							continue;
						}
						if (((playerBox.width != 0) || (playerBox.height != 0))
								&& (GameUtil.rectsOverlap(playerBox.x, playerBox.y, playerBox.width, playerBox.height, hitBox.x + sprite.x - this.cameraX - shiftX, hitBox.y + sprite.y - this.cameraY
										- shiftY, hitBox.width, hitBox.height))
								&& (monster.frameRemaining == 4) && (this.player.dir / 4 <= 6)) {
							boolean physicalHit = false;

							// The flag is set when random(60) plus the monster's level exceeds
							// the player's evasion. A higher level therefore sets it more often.
							if (GameUtil.random(60) + monster.level > this.player.evasion) {
								physicalHit = true;
							}

							// Example for the flag: level 10 against evasion 40 sets it whenever
							// random(60) returns more than 30.
							int damage = this.player.takeDamage(monster.attack + monster.attackBonus, physicalHit);
							if (this.player.critical) {
								damage *= -1;
							}
							// Status effect 13 passes from the monster's current spell only to a
							// player with no effect, only on a non-zero hit, with a params[2]
							// percent chance. params[0] and params[1] become the time and value.
							if ((monster.currentSpell != null) && (monster.currentSpell.statusEffect == 13)
									&& (instance.player.statusEffect == -1) && (damage != 0)
									&& (GameUtil.random(100) < monster.currentSpell.params[2])) {
								instance.player.statusEffect = monster.currentSpell.statusEffect;
								instance.player.statusTime = monster.currentSpell.params[0];
								instance.player.statusValue = monster.currentSpell.params[1];
							}
							if (damage != 0) {
								resetIdle();
								this.player.setDirection(this.player.getFacing(), 11, 1);
							}
	
							this.player.pushDamage(damage);
							// Once the player's value hits zero, later monsters in this pass skip
							// their attack test through the killed check above.
							if (this.player.health <= 0) {
								this.player.killed = true;
								this.player.needsRespawn = true;
							}
						}
					}
				}
				// A monster's death or spawn step runs only once its three damage popups are gone,
				// so the last damage number finishes first.
				if ((monster.recentDamage[0] == -1) && (monster.recentDamage[1] == -1) && (monster.recentDamage[2] == -1)) {
					if (monster.animating) {
						if (monster.health <= 0) {
							monster.animating = false;
							monster.spawnState = 1;
						}
					} else if (monster.spawnState != -1) {
						// Six ticks per frame and five frames (0 to 4), so the animation ends on
						// the tick after spawnStateTick reaches 30. Only spawnState 1 removes the
						// monster, counts the kill and spawns drops. Any other state makes it
						// active again.
						if (monster.spawnStateTick++ / 6 != 5) {
							Animation.draw(this.spawnSprite, g, sprite.x - this.cameraX - shiftX, sprite.y - this.cameraY - shiftY, monster.spawnState,
									(monster.spawnStateTick - 1) / 6, false);
						} else {
							monster.spawnStateTick = 0;
							if (monster.spawnState == 1) {
								monster.spawned = false;
								for (int i = 0; i < this.killCounts.length; i++) {
									if (this.killCounts[i][0] == monster.typeId) {
										this.killCounts[i][1] += 1;
										break;
									}
								}
								monster.spawnDrops();
							} else {
								monster.animating = true;
							}
							monster.spawnState = -1;
						}
					}
				}
				// health bar below the monster, colored by level difference
				if (monster.health > 0) {
					// The fill is the share of health out of maxHealth. Width 24 with 30 of
					// 120 gives 24 * 100 * 30 / 120 / 100 = 6 px. The colour turns red or white
					// only past a five-level gap.
					int barWidth = size[0];
					int fillWidth = barWidth * 100 * monster.health / monster.maxHealth / 100;
					g.setColor(2367050);
					int barX = sprite.x - this.cameraX - (barWidth + 2) / 2 - shiftX;
					int barY = sprite.y - this.cameraY - shiftY + 2;
					g.drawRect(barX, barY, barWidth + 1, 4);
					if (monster.level - this.player.level > 5) {
						g.setColor(16711680);
					} else if (this.player.level - monster.level > 5) {
						g.setColor(16777215);
					} else {
						g.setColor(1044480);
					}
					g.fillRect(barX + 1, barY + 1, fillWidth, 3);
				}
			}
			// Called for every sprite in the pass with the combat state reached so far, so the
			// value is -1 until an attack frame comes up.
			audioPlayer.playEffect((byte) (this.combatState - 1));
			// A marker with markerIntro set plays group 0 once over 9 ticks (markerTick / 3
			// reaching 3), then loops its own group.
			if (sprite.markerId != -1) {
				if (sprite.markerIntro) {
					Animation.draw(this.markerSprite, g, sprite.x - this.cameraX - shiftX, sprite.y - this.cameraY - shiftY
							- Animation.getSize(this.animationTable.getAnimation(sprite.sheetIndex, sprite.subIndex), sprite.dir, sprite.frame)[1] + 8, 0,
							sprite.markerTick++ / 3, false);
					if (sprite.markerTick / 3 == 3) {
						sprite.markerIntro = false;
					}
				} else {
					Animation.draw(this.markerSprite, g, sprite.x - this.cameraX - shiftX, sprite.y - this.cameraY - shiftY
							- Animation.getSize(this.animationTable.getAnimation(sprite.sheetIndex, sprite.subIndex), sprite.dir, sprite.frame)[1] + 8, sprite.markerId,
							blinkTick / 3 % Animation.frameCount(this.markerSprite, sprite.markerId), false);
				}
			}
		}
		
		// While a skill is in use the top layer, effects, popups and HUD are skipped.
		if (this.player.skillUsed) {
			return;
		}
		// The top tile layer is drawn after the sorted units so it covers them.
		paintTopLayer(g);
		if (!this.effects.isEmpty()) {
			int effectCount = this.effects.size();
			for (int p = 0; p < effectCount; p++) {
				Sprite effect = (Sprite) this.effects.elementAt(p);
				Animation.draw(this.animationTable.getAnimation(effect.sheetIndex, effect.subIndex), g, effect.x - this.cameraX - shiftX, effect.y - this.cameraY - shiftY,
						effect.dir, effect.frame, false);
			}
		}
		// unsortedSkills are drawn last, over the effects and without y sorting. Only animating
		// ones show.
		int skillCount = instance.unsortedSkills.size();
		for (int p = 0; p < skillCount; p++) {
			Skill skill = (Skill) this.unsortedSkills.elementAt(p);
			if (skill.animating) {
				Animation.draw(this.animationTable.getAnimation(skill.sheetIndex, skill.subIndex), g, skill.x - this.cameraX - shiftX, skill.y - this.cameraY - shiftY,
						skill.dir, skill.frame, false);
			}
		}
		for (int p = 0; p < spriteCount; p++) {
			Sprite sprite = (Sprite) sprites.elementAt(p);
			// Popups are drawn only for monsters (subIndex 0) and for the player (subIndex 1, type
			// 0).
			if ((sprite.subIndex != 0) && ((sprite.subIndex != 1) || (sprite.type != 0))) {
				continue;
			}
			Monster2 unit;
			if (sprite.subIndex == 1) {
				unit = this.player;
			} else {
				unit = findMonsterById(sprite.type);
			}
			int[] size = Animation.getSize(this.animationTable.getAnimation(sprite.sheetIndex, sprite.subIndex), 0, 0);
			// Each filled slot advances damagePopupTick once per frame. Past 3, pushDamage(-1)
			// drops the oldest entry, and rows are stacked 5 px apart by slot.
			for (int slot = 2; slot >= 0; slot--) {
				if (unit.recentDamage[slot] != -1) {
					if (unit.recentDamage[slot] > 0) {
						// Positive values draw as digits, 0 as label frame (2 - slot) * 2, and
						// negative values as digits plus label frame (2 - slot) * 2 + 1. Row 2 -
						// slot also picks the digit style.
						GameUtil.drawDigits(g, this.damageDigitsImage, sprite.x - this.cameraX - shiftX, sprite.y - this.cameraY - unit.damagePopupTick - shiftY - size[1] - slot * 5,
								unit.recentDamage[slot] + "", 2 - slot, 7, 12);
					} else if (unit.recentDamage[slot] == 0) {
						GameUtil.drawFrame(g, this.damageLabelImage, sprite.x - this.cameraX - shiftX - 17, sprite.y - this.cameraY - shiftY - 12 - size[1] - unit.damagePopupTick - slot * 5, 38, 19,
								(2 - slot) * 2);
					} else if (unit.recentDamage[slot] < 0) {
						GameUtil.drawDigits(g, this.damageDigitsImage, sprite.x - this.cameraX - shiftX, sprite.y - this.cameraY - shiftY - size[1] - unit.damagePopupTick - slot * 5,
								-unit.recentDamage[slot] + "", 2 - slot, 7, 12);
						GameUtil.drawFrame(g, this.damageLabelImage, sprite.x - this.cameraX - shiftX - 17, sprite.y - this.cameraY - shiftY - 15 - size[1] - unit.damagePopupTick - slot * 5, 38, 19,
								((2 - slot) * 2 + 1));
					}
					unit.damagePopupTick += 1;
				}
				if ((sprite.subIndex != 1) || (sprite.type != 0) || (this.player.recentExpGains[slot] == -1)) {
					continue;
				}
				// Experience gains pop up 40 px above the player, 3 px apart per slot, with
				// statIcon frame 2 beside them.
				GameUtil.drawFrame(g, statIcon, sprite.x - this.cameraX - 22 - shiftX, sprite.y - this.cameraY - shiftY - 40 - this.player.expPopupTick - slot * 3, 24, 7, 2);
				GameUtil.drawDigits(g, sprite.x - this.cameraX - 5 - shiftX, sprite.y - this.cameraY - shiftY - 40 - this.player.expPopupTick - slot * 3, "+" + this.player.recentExpGains[slot], 2,
						false);
				this.player.expPopupTick += 1;
			}
			// The tick counters advance once per filled slot each frame. With one filled slot an
			// entry retires on the fourth frame, and with three on the second.
			if (this.player.expPopupTick > 3) {
				this.player.expPopupTick = 0;
				this.player.pushExpGain(-1);
			}
			if (unit.damagePopupTick > 3) {
				unit.pushDamage(-1);
				unit.damagePopupTick = 0;
			}
		}
		// The shake offset is cleared after use, so the next frame's shake starts from zero.
		this.shakeOffsetX = 0;
		this.shakeOffsetY = 0;
		if (this.player.levelUpFlag) {
			paintLevelUp(this.player, g, this.player.x - this.cameraX - shiftX, this.player.y - this.cameraY - shiftY);
		}
		// The energy gauge shows only once transform is unlocked. A full gauge blinks group 1, or
		// group 3 once energyIdleTicks passes 800. Group 2 shows during a transform at half energy
		// or less.
		if (this.player.transformUnlocked) {
			g.drawImage(this.energyGaugeImage, 0, canvas.canvasHeight - this.energyGaugeImage.getHeight() - 31, 0);
			if (this.player.maxEnergy == this.player.energy) {
				Animation.draw(this.energyGaugeSprite, g, 3, canvas.canvasHeight - this.energyGaugeImage.getHeight() - 31 + 6,
						this.player.energyIdleTicks > 800 ? 3 : 1, blinkTick / 3 % 2, false);
			}
			else if ((instance.player.transformActive) && (this.player.maxEnergy / 2 >= this.player.energy)) {
				Animation.draw(this.energyGaugeSprite, g, 3, canvas.canvasHeight - this.energyGaugeImage.getHeight() - 31 + 6, 2, 0, false);
			}

			g.setColor(14277081);
			// The grey strip covers the spent part, up to 77 px. Max 200 and energy 50 give 150 *
			// 100 / 200 = 75, then 75 * 77 / 100 = 57 px.
			g.fillRect(3, canvas.canvasHeight - this.energyGaugeImage.getHeight() - 31 + 5, 6, (this.player.maxEnergy - this.player.energy) * 100 / this.player.maxEnergy * 77 / 100);
		}
		// Energy orbs are drawn at their stored animation group and frame, and nothing here
		// advances them.
		int orbCount = instance.energyOrbs.size();
		for (int i = 0; i < orbCount; i++) {
			int[] orb = (int[]) instance.energyOrbs.elementAt(i);
			Animation.draw(this.energyOrbSprite, g, orb[0] - this.cameraX - shiftX, orb[1] - this.cameraY - shiftY, orb[2], orb[3], false);
		}
		// The HUD has the status panel at the top and frame sprites at both bottom corners, all
		// shifted by hudOffset as it slides away.
		if ((this.hudVisible) && (this.hudEnabled)) {
			g.drawImage(this.statusPanelImage, 0, -this.hudOffset, 0);
			Animation.draw(this.frameSprite, g, 0, canvas.canvasHeight + this.hudOffset, 0, 0, false);
			Animation.draw(this.frameSprite, g, canvas.canvasWidth, canvas.canvasHeight + this.hudOffset, 1, 0, false);
			// The name, health and level of the monster last hit are listed under the status
			// panel.
			if (this.player.lastHitMonster != null) {
				GameUtil.drawColoredString(g, this.player.lastHitMonster.spec.name, 0, this.statusPanelImage.getHeight() - this.hudOffset, 16724736, 0);
				GameUtil.drawDigits(g, 0, MainCanvas.fontHeight + 2 + this.statusPanelImage.getHeight() - this.hudOffset, this.player.lastHitMonster.health + "/"
						+ this.player.lastHitMonster.maxHealth, 2, false);
				GameUtil.drawFrame(g, statIcon, 0, MainCanvas.fontHeight + 10 + this.statusPanelImage.getHeight() - this.hudOffset, 24, 7, 3);
				GameUtil.drawDigits(g, 20, MainCanvas.fontHeight + 10 + this.statusPanelImage.getHeight() - this.hudOffset, this.player.lastHitMonster.level + "", 0, false);
			}
			GameUtil.drawDigits(g, this.levelDigitsImage, 75, 35 - this.hudOffset, this.player.level + "", 0, 10, 12);
			// The dark rectangles cover the empty part of each bar. 30 of 120 gives hpWidth = 15,
			// hiding 46 of 61 px. maxHealth and maxMana must be non-zero.
			int hpWidth = 61 * this.player.health / this.player.maxHealth;
			int mpWidth = 67 * this.player.mana / this.player.maxMana;
			g.setColor(5525841);
			g.fillRect(54 + hpWidth, 19 - this.hudOffset, 61 - hpWidth, 4);
			g.fillRect(41 + mpWidth, 26 - this.hudOffset, 67 - mpWidth, 4);
			for (int slot = 0; slot < 2; slot++) {
				// A quick slot whose item is no longer held is emptied here, during drawing.
				if (this.player.quickSlots[slot][0] != -1) {
					MagicState itemRef = IconTable.newItemRef(this.player.quickSlots[slot][0], this.player.quickSlots[slot][1]);
					if (this.player.hasItemCount(itemRef.typeIndex, itemRef.levelIndex, 1)) {
						IconTable.drawItem(itemRef, g, canvas.canvasWidth - 68 + slot * 21, canvas.canvasHeight - 21 + this.hudOffset, false);
					}
					else {
						this.player.quickSlots[slot][0] = -1;
					}
				}
			}
			// Up to three skill icons, each with a dark cover that shows the remaining cooldown.
			for (int slot = 0; slot < 3; slot++) {
				if (this.player.skillSlots[slot] != -1) {
					MagicTree.drawIcon(this.player.skillSlots[slot], g, 33 + 21 * slot, canvas.canvasHeight - 22 + this.hudOffset);
					ItemData magic = MagicTree.getMagic(this.player.skillSlots[slot]);
					Skill skill = instance.player.skills[this.player.skillSlots[slot]];
					// Remaining cooldown shown as a filled share of 16 px: cooldown 2 with cooldownTime 3 gives
					// 16 * 2 / 4 = 8 px.
					GameUtil.drawRegion(g, this.cooldownImage, 33 + 21 * slot, canvas.canvasHeight - 22 + (16 - 16 * skill.cooldown / (magic.cooldownTime + 1)) + this.hudOffset, 0,
							16 - 16 * skill.cooldown / (magic.cooldownTime + 1), 16, 16 * skill.cooldown / (magic.cooldownTime + 1));
				}
			}
		}
		// Colour 2 from 120 seconds up, 0 below 120 and 1 below 60. The text is minutes, a slash
		// and seconds, each two digits, so 125 gives 02/05.
		if (this.countdownActive) {
			int color = 2;
			if (this.countdownSeconds < 120) {
				color = 0;
			}
			if (this.countdownSeconds < 60) {
				color = 1;
			}
			StringBuffer sb = new StringBuffer();
			if (this.countdownSeconds / 60 < 10) {
				sb.append("0");
				sb.append(this.countdownSeconds / 60);
			} else {
				sb.append(this.countdownSeconds / 60);
			}
			sb.append("/");
			if (this.countdownSeconds % 60 < 10) {
				sb.append("0");
				sb.append(this.countdownSeconds % 60);
			} else {
				sb.append(this.countdownSeconds % 60);
			}
			GameUtil.drawDigits(g, canvas.canvasWidth - 35, 0, sb.toString(), color, false);
			this.countdownTicks += 1;
			// One second is 1000 / frameDelay frames, so 20 frames at a 50 ms delay.
			if (this.countdownTicks >= 1000 / MainCanvas.frameDelay) {
				this.countdownTicks = 0;
				this.countdownSeconds -= 1;
			}
		}
		if (instance.player.canFastMove) {
			// The clock is loaded on demand and released as soon as fastMoveTime goes negative. The
			// frame advances every fourth tick until frame 4, then the number is shown.
			if (this.clockSprite == null) {
				this.clockSprite = new Animation("/time.ani");
				this.clockFrame = 0;
			}
			Animation.draw(this.clockSprite, g, canvas.canvasWidth - 15, canvas.canvasHeight - 10 - 60, 0, this.clockFrame, false);
			if ((this.clockFrame < 4) && (blinkTick % 4 == 1)) {
				this.clockFrame += 1;
			} else if ((this.clockFrame == 4) && (this.player.fastMoveTime >= 0)) {
				GameUtil.drawDigits(g, canvas.canvasWidth - 30 + 6, canvas.canvasHeight - 20 - 60 + 6, this.player.fastMoveTime + "", 0, false);
			}
			if (this.player.fastMoveTime < 0) {
				this.player.canFastMove = false;
				this.player.resetDirection();
				this.player.stepSize = 4;
				this.clockSprite = null;
				System.gc();
			}
		}
		if (this.confirmHint) {
			Animation.draw(confirmButtonSprite, g, this.confirmHintCentred ? canvas.canvasWidth / 2 : canvas.canvasWidth - 10, canvas.canvasHeight, 0, blinkTick / 5 % 2, false);
			// A centred button is shown for one frame only. Later frames draw it at the right edge
			// until confirmHintCentred is set again.
			this.confirmHintCentred = false;
		}
		// hudSprite group 0 blinks while free attribute points remain, and group 1 while
		// displayLevel is non-zero.
		if (this.player.freePoints != 0) {
			Animation.draw(this.hudSprite, g, canvas.canvasWidth - 21, 8, 0, blinkTick / 5 % 3, false);
		}
		if (this.player.displayLevel != 0) {
			Animation.draw(this.hudSprite, g, canvas.canvasWidth - 21, 16, 1, blinkTick / 5 % 3, false);
		}
		// Bars letterbox px tall cover the top and bottom. updateLetterbox drives the height.
		if (this.letterbox != 0) {
			g.setColor(0);
			g.fillRect(0, 0, canvas.canvasWidth, this.letterbox);
			g.fillRect(0, canvas.canvasHeight - this.letterbox, canvas.canvasWidth, this.letterbox);
		}
		// The flash sprite sweeps left 10 px per frame from flashX and is released at -120. Every
		// 15 ticks it lowers shakeTime toward 1, and its release ends the shake.
		if (this.flashSprite != null) {
			Animation.draw(this.flashSprite, g, this.flashX, 0, 0, blinkTick % 5, false);
			this.flashX -= 10;
			if ((blinkTick % 15 == 0) && (this.shakeTime > 1)) {
				this.shakeTime -= 1;
			}
			if (this.flashX <= -120) {
				this.shakeTime = -1;
				this.flashSprite = null;
			}
		}
	}

  // ---------------- per-tick state machine --------------------------------

  void paintTopLayer(Graphics g) {
    // Draws the top tile layer straight from the map for every buffered cell, with the same
    // drawOffset and shake as the buffer. It does not read the wrapped buffer, so bufferShiftX and
    // bufferShiftY play no part here.
    for (int i = this.bufferStartCol; i < this.bufferStartCol + bufferCols; ++i) {
      for (int j = this.bufferStartRow; j < this.bufferStartRow + bufferRows; ++j) {
        this.tileMap.drawTopLayer(g, (i - this.bufferStartCol) * TileMap.tileWidth + this.drawOffsetX + this.shakeOffsetX, (j - this.bufferStartRow) * TileMap.tileHeight + this.drawOffsetY + this.shakeOffsetY, i, j);
      }
    }
  }

  /**
   * Adds a draw offset to a monster. paint eases knockbackY back to 0 by 4 px per frame and zeroes
   * knockbackX.
   */
  public void knockBack(Monster monster, int direction, int distance, boolean directional) {
    // With directional set, directions 0 and 1 change knockbackY and 2 and 3 knockbackX; other
    // values change nothing.
    if (directional) {
      if (direction == 0)
        monster.knockbackY -= distance;
      else if (direction == 1)
        monster.knockbackY += distance;
      else if (direction == 2)
        monster.knockbackX -= distance;
      else if (direction == 3)
        monster.knockbackX += distance;
    } else {
      // Without directional, the offset always points straight up by distance and replaces any
      // earlier value.
      monster.knockbackY = -distance;
    }
  }
  
  /**
   * Draws the scrolling ending text under a black band that holds endingImage, plus a bottom strip
   * with one label. textPosition is the y of the first line, and scrollEnding moves it up.
   */
  void paintEnding(Graphics g) {
    g.setColor(0, 0, 0);
    g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
  
    g.setColor(255, 255, 255);
    int lineHeight = MainCanvas.font.getHeight();
    for (int i = 0; i < textLines.length; ++i) {
      g.drawString(textLines[i], 5, textPosition + i * (lineHeight + 3), 0);
    }
  
    g.setColor(0, 0, 0);
    // The top band hides lines that have scrolled up under the image. It is 10 px tall when there
    // is no image.
    g.fillRect(0, 0, canvas.getWidth(), (endingImage != null ? endingImage.getHeight() : 0) + 10);
  
    if (endingImage != null)
      g.drawImage(endingImage, (canvas.canvasWidth - endingImage.getWidth()) / 2, 5, 0);
  
    g.fillRect(0, canvas.canvasHeight - lineHeight, canvas.getWidth(), lineHeight);
    g.setColor(255, 255, 255);
    g.drawString("\u7ed3\u675f", canvas.canvasWidth - MainCanvas.font.stringWidth("\u8df3\u8fc7"), canvas.canvasHeight - lineHeight, 0);
  }
  
  /* ============================================================================
   * BARRA DE PROGRESO
   * ==========================================================================*/

  /**
   * Dibuja la barra de progreso inferior con la animacion que avanza sobre
   * ella y, si las hay, las lineas de texto centradas.
   */
  void paintProgressBar(Graphics g) {
    // Limpiamos toda la pantalla en negro
    g.setColor(0, 0, 0);
    g.fillRect(0, 0, canvas.canvasWidth, canvas.canvasHeight);

    int bottom = canvas.canvasHeight - 15;
    // Bar width is the progress share of the canvas. A 240 px canvas at 50 gives 120 px, drawn
    // with 120 / 18 + 1 = 7 tiles placed 18 px apart.
    int progressWidth = canvas.canvasWidth * 100 * currentProgress / 10000;
    int tilesVisible = progressWidth / 18 + 1;

    // Dibujamos la banda inferior usando mosaicos repetidos
    for (int i = 0; i < tilesVisible; i++) {
      g.drawImage(loadBarImage, i * 18, bottom, 0);
    }

    // Animacion avanzando sobre la barra de progreso
    Animation.draw(loadingAnimation, g, progressWidth, canvas.canvasHeight - 2, 7, blinkTick % Animation.frameCount(loadingAnimation, 7), false);

    if (hintLines != null) {
      // The hint lines are centred vertically as a block and start at one fifth of the width.
      int start = canvas.canvasHeight / 2 - hintLines.length * MainCanvas.fontHeight / 2;
      g.setColor(255, 255, 255);
      for (int i = 0; i < hintLines.length; i++) {
        GameUtil.drawText(canvas, g, hintLines[i], canvas.canvasWidth / 5, start, 0);
        start += MainCanvas.font.getHeight();
      }
    }
  }

  /**
   * Dibuja la animacion sobre la unidad indicada y la desactiva cuando ha
   * mostrado dos veces cada fotograma.
   */
  public void paintLevelUp(Monster2 unit, Graphics g, int x, int y) {
    // Skipped while levelUpState is -1 or no animation is set. Several paths set -1 to cancel the
    // animation.
    if (unit.levelUpState == -1 || unit.levelUpAnim == null) {
      return;
    }

    // levelUpTick is used as a tick counter; each frame shows for two ticks, so 5 frames end
    // after 10 calls.
    Animation.draw(unit.levelUpAnim, g, x, y - 30, 0, unit.levelUpTick / 2, false);
    unit.levelUpTick++;
    if (unit.levelUpTick == Animation.frameCount(unit.levelUpAnim, 0) * 2) {
      // levelUpState of -1 stops the animation and also clears the player's level-up flag.
      unit.levelUpState = -1;
      player.levelUpFlag = false;
    }
  }

  /**
   * Busca un objeto del mapa por su identificador.
   */
  public Monster findMonsterById(int id) {
    // Returns the first monster whose type equals id, or null. paint looks up every monster sprite
    // this way.
    int len = monsters.size();
    for (int i = 0; i < len; i++) {
      if (((Monster) monsters.elementAt(i)).type == id) {
        return (Monster) monsters.elementAt(i);
      }
    }

    return null;
  }

  /**
   * Returns the first actor whose type equals id, or null.
   */
  public Monster2 findActorById(int id) {
    int len = actors.size();
    for (int i = 0; i < len; i++) {
      if (((Monster2) actors.elementAt(i)).type == id) {
        return (Monster2) actors.elementAt(i);
      }
    }

    return null;
  }
  // ==========================================================
  // METODOS AUXILIARES DE EVENTOS
  // ==========================================================

  /**
   * Devuelve las casillas cuyo grupo coincide con alguno de los dos indicados.
   */
  public Vector getCellsByGroup(int groupId1, int groupId2) {
    int len = groundCells.size();
    // A new Vector is returned, so removing from it leaves groundCells unchanged.
    Vector cells = new Vector();
    for (int i = 0; i < len; i++) {
      GridCell cell = (GridCell) groundCells.elementAt(i);
      if (cell.groupId == groupId1 || cell.groupId == groupId2) {
        cells.addElement(cell);
      }
    }

    return cells;
  }

  /**
   * Acerca al jugador los objetos recogibles cercanos y los entrega
   * cuando llegan a su posicion.
   */
  public void updateDrops() {
    // Groups 0 and 1 are collectable drops. Group 2 cells are boxes and stay put.
    Vector cells = getCellsByGroup(0, 1);
    if (cells.size() == 0) {
      return;
    }

    // Avanzamos los objetos cercanos hacia el jugador. Si se solapan, el
    // jugador los recoge.
    int len = cells.size();
    for (int i = 0; i < len; i++) {
      GridCell cell = (GridCell) cells.elementAt(i);
      // A drop is pulled in when its 16 px cell overlaps the 80 px square centred on the player's
      // x and y.
      if (GameUtil.rectsOverlap(cell.x, cell.y, 16, 16, GameScreen.instance.player.x - 40, GameScreen.instance.player.y - 40, 80, 80)) {
        // Avanzamos en el eje Y
        if (cell.y > GameScreen.instance.player.y) {
          // Each axis closes by 4 px per tick without overshooting, so 10 px takes 4, then 4, then
          // the last 2.
          cell.y -= 4;
          if (cell.y < GameScreen.instance.player.y) {
            cell.y = GameScreen.instance.player.y;
          }
        } else if (cell.y < GameScreen.instance.player.y) {
          cell.y += 4;
          if (cell.y > GameScreen.instance.player.y) {
            cell.y = GameScreen.instance.player.y;
          }
        }

        // Avanzamos en el eje X
        if (cell.x > GameScreen.instance.player.x) {
          cell.x -= 4;
          if (cell.x < GameScreen.instance.player.x) {
            cell.x = GameScreen.instance.player.x;
          }
        } else if (cell.x < GameScreen.instance.player.x) {
          cell.x += 4;
          if (cell.x > GameScreen.instance.player.x) {
            cell.x = GameScreen.instance.player.x;
          }
        }

        // Comprobamos la colision
        if (GameUtil.rectsOverlap(cell.x, cell.y, 16, 16, GameScreen.instance.player.x, GameScreen.instance.player.y, 16, 16)) {
          // Group 1 gives gold of amount itemType; other groups give item itemId of type
          // itemType.
          if (cell.groupId == 1) {
            gainGold(cell.itemType, false);
          } else {
            gainItem(cell.itemType, cell.itemId, 1, false);
          }

          // The drop is removed from both the copy and groundCells, and i and len step back so the
          // next drop in the copy is not skipped.
          cells.removeElement(cell);
          groundCells.removeElement(cell);
          --len;
          --i;
        }
      }
    }
  }

  /**
   * Indica si el jugador esta sobre una casilla de evento.
   */
  public boolean isOnBox() {
    // Boxes (group 2) are tested in list order, and the scan stops at the first cell of any other
    // group, so only boxes listed before every drop are found.
    int len = groundCells.size();
    for (int i = 0; i < len; i++) {
      GridCell cell = (GridCell) groundCells.elementAt(i);
      if (cell.groupId != 2) {
        return false;
      }
      if (GameUtil.rectsOverlap(cell.x, cell.y, 16, 16, GameScreen.instance.player.x, GameScreen.instance.player.y, 16, 16)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Si el jugador esta sobre una casilla de evento, la quita del mapa,
   * guarda la marca en el registro y entrega su recompensa.
   */
  public boolean openBox() {
    // Uses the same scan as isOnBox, stopping at the first cell that is not a box, and opens only
    // the first box under the player.
    int len = groundCells.size();
    for (int i = 0; i < len; i++) {
      GridCell cell = (GridCell) groundCells.elementAt(i);
      if (cell.groupId != 2) {
        return false;
      }
      if (GameUtil.rectsOverlap(cell.x, cell.y, 16, 16, GameScreen.instance.player.x, GameScreen.instance.player.y, 16, 16)) {
        // The record pairs the current map with the cell's boxIndex and is stored before the
        // reward is given.
        int[] record = { mapId, cell.boxIndex };
        collectedRecords.addElement(record);
        groundCells.removeElementAt(i);
        --len;
        --i;

        // An itemType of -99 marks a gold reward whose amount is itemId.
        if (cell.itemType == -99) {
          gainGold(cell.itemId, false);
        } else {
          gainItem(cell.itemType, cell.itemId, cell.count, false);
        }
        return true;
      }
    }

    return false;
  }

  /**
   * Ordena los sprites segun su posicion en el eje Y: primero los no
   * bloqueados y despues los bloqueados.
   */
  Vector sortNodes(Vector sprites) {
    // Two insertion sorts by y. A sprite goes before the first one with an equal or larger y, so
    // sprites sharing a y end up in reverse input order. Locked sprites all come after unlocked
    // ones and are drawn on top whatever their y. Example: unlocked y values 30a, 10, 30b become
    // 10, 30b, 30a.
    Vector unlockedSprites = new Vector();
    Vector lockedSprites = new Vector();

    boolean added = false;
    int len = sprites.size();
    int i;
    for (i = 0; i < len; i++) {
      Sprite sprite = (Sprite) sprites.elementAt(i);
      if (sprite.locked) {
        continue;
      }

      int size = unlockedSprites.size();
      added = false;
      for (int j = 0; j < size; j++) {
        Sprite other = (Sprite) unlockedSprites.elementAt(j);
        if (sprite.y <= other.y) {
          unlockedSprites.insertElementAt(sprite, j);
          added = true;
          break;
        }
      }

      if (!added) {
        unlockedSprites.addElement(sprite);
      }
    }

    // Aqui ordenamos los sprites bloqueados
    for (i = 0; i < len; i++) {
      Sprite sprite = (Sprite) sprites.elementAt(i);
      if (!sprite.locked) {
        continue;
      }

      int size = lockedSprites.size();
      added = false;
      for (int j = 0; j < size; j++) {
        Sprite other = (Sprite) lockedSprites.elementAt(j);
        if (sprite.y <= other.y) {
          lockedSprites.insertElementAt(sprite, j);
          added = true;
          break;
        }
      }

      if (!added) {
        lockedSprites.addElement(sprite);
      }
    }

    return concatNodes(unlockedSprites, lockedSprites);
  }

  // Concatena vectores de habilidades
  public Vector concatSkills(Vector first, Vector second) {
    // Returns a new Vector with the elements of first followed by those of second, and a null
    // argument adds nothing. Every element is cast to Skill, so any other element throws
    // ClassCastException.
    Vector skills = new Vector();
    if (first != null) {
      for (int i = 0; i < first.size(); i++) {
        skills.addElement((Skill) first.elementAt(i));
      }
    }

    if (second != null) {
      for (int i = 0; i < second.size(); i++) {
        skills.addElement((Skill) second.elementAt(i));
      }
    }

    return skills;
  }

  // Concatena vectores de sprites
  public Vector concatNodes(Vector first, Vector second) {
    // Same as concatSkills with a Sprite cast. paint adds the player to the result, and because
    // the result is a new Vector, actors and monsters stay unchanged.
    Vector nodes = new Vector();
    if (first != null) {
      for (int i = 0; i < first.size(); i++) {
        nodes.addElement((Sprite) first.elementAt(i));
      }
    }

    if (second != null) {
      for (int i = 0; i < second.size(); i++) {
        nodes.addElement((Sprite) second.elementAt(i));
      }
    }

    return nodes;
  }

  /*
   * ============================================================================
   * MAQUINA DE ESTADOS
   * ==========================================================================
   */
  public void onExit() {
    // Runs one game tick: input, then the banner and dialog pauses, the periodic script, the
    // current state's update, and finally the script step. Key handling runs even when the rest of
    // the tick is skipped.
    if (MainCanvas.pressedKeys != 0) {
      handleKeyInput();
    } else if (player != null && (player.isInState(1) || player.isInState(3) && (!busy || canvas.inputActive)) && state == 1) {
      player.stopWalking();
    }
    if (updateBanner()) {
      return;
    }
    // An open dialog halts the tick unless a script is running and its current action is type 29
    // or 61.
    if (dialogVisible && (!canvas.scriptRunning || currentAction == null || currentAction.actionType != 61 && currentAction.actionType != 29)) {
      return;
    }
    blinkTick++;

    // Ejecucion periodica del script del mapa
    if (periodicScriptOn && blinkTick % periodicScriptInterval == 0) {
      if (periodicScriptText == null) {
        StringBuffer buffer = new StringBuffer("/maps/");
        buffer.append(String.valueOf(mapId).concat("jb.txt"));
        periodicScriptText = canvas.readText(buffer.toString());
      }
      mapLoader.loadMonsters(periodicScriptText);
    }
    if (blinkTick > 5000) {
      blinkTick = 0;
    }

    switch (state) {
    case 1:
      updateWorld();
      // exitPending from a map load is cleared on the first world tick that is not in the middle
      // of a wipe action (19).
      if (exitPending && (currentAction == null || currentAction.actionType != 19)) {
        exitPending = false;
        canvas.scriptRunning = false;
      }
      break;
    case 4:
      updateTyping();
      break;
    case 5:
      scrollToTarget();
      break;
    case 6:
      updateMoves();
      break;
    case 7:
      if (shopMenu != null) {
        shopMenu.handleKey();
      }
      break;
    case 9:
      updateGridWipe();
      break;
    case 10:
      if (menuPanel != null) {
        menuPanel.update();
      }
      break;
    case 11:
      updateTeleport();
      break;
    case 14:
      updateLetterbox();
      break;
    case 15:
      checkCompletion();
      break;
    case 17:
      if (composeMenu != null) {
        composeMenu.handleKey();
      }
      break;
    case 18:
      scrollEnding();
      break;
    default:
      break;
    }

    // A list with no current action loads its next action here, so a newly started script begins
    // on the same tick.
    if (currentActions != null && currentAction == null) {
      advanceAction();
    }
    // Actions run in the world state and while a menu state (7, 10, 12 or 17) is current. Of the
    // states named in the inner test, only 16 can reach it, and then only for types 29, 52, 53 and
    // 21.
    if (state != 1 && state != 17 && state != 10 && state != 12 && state != 7) {
      if ((state == 16 || state == 17 || state == 10 || state == 12 || state == 7) && currentAction != null
          && (currentAction.actionType == 29 || currentAction.actionType == 52 || currentAction.actionType == 53 || currentAction.actionType == 21)) {
        runCommand();
      }
    } else {
      runCommand();
    }
  }

  public void idle() {}

  /*
   * ============================================================================
   * PANTALLAS ACTIVAS
   * ==========================================================================
   */
  public void updateGridWipe() {
    // Steps the wipe started by startGridWipe and pops state 9 when it is done.
    boolean done = false;
    switch (transitionMode) {
    case 0:
    case 2:
    case 4:
      // Growing modes end when cellSize passes cellGap, so mode 0 from 0 with gap 20 takes 21
      // ticks. Shrinking modes end when cellSize drops below 0.
      cellSize++;
      if (cellSize > cellGap) {
        done = true;
      }
      break;
    case 1:
    case 3:
    case 5:
      cellSize--;
      if (cellSize < 0) {
        done = true;
      }
      break;
    case 6:
      // Mode 6 sweeps left to right. Each tick every started column grows by 5, the first column
      // still at 0 starts at 5, and the loop stops there. A column past 30 snaps back to cellGap,
      // and the wipe ends on a tick when the last column equals cellGap.
      for (int i = 0; i < columnWidths.length; ++i) {
        if (columnWidths[i] > 30) {
          columnWidths[i] = cellGap;
        } else {
          if (columnWidths[i] == 0) {
            columnWidths[i] += 5;
            break;
          }
          columnWidths[i] += 5;
        }
      }

      if (columnWidths[columnWidths.length - 1] == cellGap) {
        done = true;
      }
      break;
    case 7:
      // Mode 7 reverses mode 6. Columns shrink by 5, the first column still at cellGap starts
      // shrinking and stops the loop, and the wipe ends when the last column reaches 0.
      for (int i = 0; i < columnWidths.length; ++i) {
        if (columnWidths[i] <= 0) {
          columnWidths[i] = 0;
        } else {
          if (columnWidths[i] == cellGap) {
            columnWidths[i] -= 5;
            break;
          }
          columnWidths[i] -= 5;
        }
      }
      if (columnWidths[columnWidths.length - 1] == 0) {
        done = true;
      }
      break;
    case 8:
      // Modes 8 and 9 are modes 6 and 7 run from the right, and end on column 0.
      for (int i = columnWidths.length - 1; i >= 0; --i) {
        if (columnWidths[i] > 30) {
          columnWidths[i] = cellGap;
        } else {
          if (columnWidths[i] == 0) {
            columnWidths[i] += 5;
            break;
          }
          columnWidths[i] += 5;
        }
      }
      if (columnWidths[0] == cellGap) {
        done = true;
      }
      break;
    case 9:
      for (int i = columnWidths.length - 1; i >= 0; --i) {
        if (columnWidths[i] <= 0) {
          columnWidths[i] = 0;
        } else {
          if (columnWidths[i] == cellGap) {
            columnWidths[i] -= 5;
            break;
          }
          columnWidths[i] -= 5;
        }
      }
      if (columnWidths[0] == 0) {
        done = true;
      }
      break;
    default:
      break;
    }

    if (done) {
      popState();
    }
  }

  // Desplaza la camara: 0 arriba, 1 abajo, 2 izquierda, 3 derecha
  public void scrollToward(int dir, int distance) {
    switch (dir) {
    case 0:
      scrollUp(distance);
      break;
    case 1:
      scrollDown(distance);
      break;
    case 2:
      scrollLeft(distance);
      break;
    case 3:
      scrollRight(distance);
      break;
    default:
      break;
    }
  }

  /*
   * ============================================================================
   * AUTOMAS
   * ==========================================================================
   */
  public void checkCompletion() {
    // State 15 from action 49 runs this. Every unit keeps animating while it waits for each unit
    // in requiredIds to count its repeats down to 0, with id 0 meaning the player. A required id
    // with no matching actor does not hold the wait.
    player.updateAnimation();
    int len = actors.size();
    for (int i = 0; i < len; i++) {
      ((Sprite) actors.elementAt(i)).updateAnimation();
    }

    // Esperamos a que todas las unidades requeridas terminen sus repeticiones
    for (int i = 0; i < requiredIds.length; ++i) {
      if (requiredIds[i] == 0) {
        if (player.repeatCount > 0) {
          return;
        }
      } else {
        int size = actors.size();
        for (int j = 0; j < size; j++) {
          if (requiredIds[i] == ((Monster2) actors.elementAt(j)).type && ((Monster2) actors.elementAt(j)).repeatCount > 0) {
            return;
          }
        }
      }
    }

    // runCommand already moved past action 49, so leaving the state lets the script go on.
    popState();
  }

  public void updateMoves() {
    int startX = 0;
    int startY = 0;
    int endX = 0;
    int endY = 0;
    // The followed unit's position before this tick's steps. The camera follows the difference.
    if (followActorId != -1) {
      Monster2 actor = findUnitById(followActorId);
      startX = actor.x;
      startY = actor.y;
    }

    if (player.walkingToTarget) {
      // A unit with walkingToTarget set walks to walkTargetX, walkTargetY; on arrival the
      // target is cleared and it faces walkEndFacing.
      if (player.stepTowardTarget(player.walkTargetX, player.walkTargetY, true)) {
        player.walkingToTarget = false;
        player.walkTargetX = 0;
        player.walkTargetY = 0;
        player.setDirection(player.walkEndFacing, 0, -1);
      } else {
        player.updateAnimation();
      }
    }

    int len = actors.size();
    for (int i = 0; i < len; i++) {
      Monster2 unit = (Monster2) actors.elementAt(i);
      if (unit.walkingToTarget) {
        if (unit.stepTowardTarget(unit.walkTargetX, unit.walkTargetY, true)) {
          unit.walkingToTarget = false;
          unit.walkTargetX = 0;
          unit.walkTargetY = 0;
          unit.setDirection(unit.walkEndFacing, 0, -1);
        } else {
          unit.updateAnimation();
        }
      }
    }

    // La camara acompaña a la unidad seguida
    if (followActorId != -1) {
      Monster2 actor = findUnitById(followActorId);
      endX = actor.x;
      endY = actor.y;
      // Only one axis scrolls per tick, x first, so a unit that moved 4 px left and 4 px up
      // scrolls the view left only.
      if (startX - endX > 0) {
        scrollToward(2, startX - endX);
      } else if (startX - endX < 0) {
        scrollToward(3, endX - startX);
      } else if (startY - endY > 0) {
        scrollToward(0, startY - endY);
      } else if (startY - endY < 0) {
        scrollToward(1, endY - startY);
      }
    }

    boolean allArrived = true;
    for (int i = 0; i < len; i++) {
      if (((Monster2) actors.elementAt(i)).walkingToTarget) {
        allArrived = false;
      }
    }

    if (player.walkingToTarget) {
      allArrived = false;
    }

    // State 6 ends when no unit is still walking, and the follow target is dropped too.
    if (allArrived) {
      popState();
      followActorId = -1;
    }
  }

  public void updateTeleport() {
    // teleportFrame runs 0 to 6, changing every 3 counts; reaching 6 triggers the next phase.
    teleportFrame = blinkTick++ / 3 % 7;
    if (teleportFrame == 6) {
      teleportFrame = 0;

      // First pass: each listed unit is moved to its entry {type, x, y, facing} while hidden, then
      // teleportPhase becomes 1 for the second pass.
      if (placingUnits) {
        int len = actors.size();
        for (int i = 0; i < currentAction.entries.length; ++i) {
          int[] entry = currentAction.entries[i];
          if (entry[0] != 0) {
            for (int j = 0; j < len; j++) {
              if (((Monster2) actors.elementAt(j)).type == entry[0]) {
                // Recolocamos a la unidad indicada
                ((Monster2) actors.elementAt(j)).x = entry[1];
                ((Monster2) actors.elementAt(j)).y = entry[2];
                ((Monster2) actors.elementAt(j)).setDirection(entry[3], 0, -1);
                break;
              }
            }
          } else {
            // Recolocamos al jugador
            player.x = entry[1];
            player.y = entry[2];
            player.setDirection(entry[3], 0, -1);
          }
        }
        teleportPhase = 1;
        placingUnits = false;
      } else {
        // Second pass: the units are shown again with active cleared, the action advances and
        // state 11 is left.
        int len = actors.size();
        for (int i = 0; i < currentAction.entries.length; ++i) {
          int[] entry = currentAction.entries[i];
          if (entry[0] != 0) {
            for (int j = 0; j < len; j++) {
              if (((Monster2) actors.elementAt(j)).type == entry[0]) {
                ((Monster2) actors.elementAt(j)).animating = true;
                ((Monster2) actors.elementAt(j)).active = false;
                break;
              }
            }
          } else {
            player.animating = true;
            player.active = false;
          }
        }

        nextAction();
        popState();
      }
    }
  }

  public void scrollToTarget() {
    // Movemos la camara hacia el destino
    if (viewCenterX - currentAction.arg1 > 0) {
      scrollLeft(currentAction.amount);
    } else if (viewCenterX - currentAction.arg1 < 0) {
      scrollRight(currentAction.amount);
    }

    if (viewCenterY - currentAction.arg2 > 0) {
      scrollUp(currentAction.amount);
    } else if (viewCenterY - currentAction.arg2 < 0) {
      scrollDown(currentAction.amount);
    }

    // Destino alcanzado
    if (viewCenterY == currentAction.arg2 && viewCenterX == currentAction.arg1) {
      popState();
      nextAction();
    }
  }

  public void scrollEnding() {
    // The text rises 1 px per tick and restarts at the bottom once the block has mostly gone. 10
    // lines of 16 px restart when the first line is above 60 - 160 = -100.
    --textPosition;
    int lineHeight = MainCanvas.font.getHeight();
    if (textPosition < 60 - textLines.length * lineHeight) {
      textPosition = canvas.getHeight();
    }
  }

  public void updateLetterbox() {
    // letterboxTarget of -99 drains the bar and drops the current action; otherwise the bar fills and the
    // script advances. Filling to 100 by 30 gives 30, 60, 90, then 100.
    if (letterboxTarget == -99) {
      // Barra que se va consumiendo
      letterbox -= letterboxStep;
      if (letterbox <= 0) {
        letterbox = 0;
        currentAction = null;
        popState();
      }
    } else {
      // Barra que se va llenando
      letterbox += letterboxStep;
      if (letterbox >= letterboxTarget) {
        letterbox = letterboxTarget;
        nextAction();
        popState();
      }
    }
  }

  public void updateTyping() {
    // One more character every three ticks.
    if (--bubbleTimer <= 0) {
      bubbleTimer = 3;
      ++charIndex;

      // Passing the end of a line moves to the next line from character 0, unless the page is
      // full.
      if (textLines != null && charIndex > textLines[textPosition].length()) {
        // Typing stops at the last line or at the last line of the page starting at pageFirstLine; with
        // visibleLines 2 and pageFirstLine 4 it stops on line 5.
        if (textPosition == textLines.length - 1 || textPosition == visibleLines + pageFirstLine - 1) {
          charIndex = textLines[textPosition].length();
          confirmHint = true;
        } else {
          ++textPosition;
          charIndex = 0;
        }
      }
    }
  }
  
  // =========================================
  // SISTEMA DE ITEMS
  // =========================================
  /**
   * Agrega un objeto al mapa. Si su casilla ya esta ocupada por otro objeto
   * se prueban casillas en espiral alrededor hasta encontrar una libre.
   */
  public void addDrop(GridCell cell) {
    int size = groundCells.size();
    boolean cellFree = true;
    int index = 1;
    // Objects share a cell when their positions divided by 16 match; the loop ends only once cell is
    // added or MainCanvas.running is false, in which case nothing is added.
    while (MainCanvas.running) {
      // Comprobamos si la casilla ya esta ocupada
      cellFree = true;
      for (int i = 0; i < size; i++) {
        GridCell other = (GridCell) groundCells.elementAt(i);
        if (cell.x / 16 == other.x / 16 &&
            cell.y / 16 == other.y / 16) {
          cellFree = false;
          break;
        }
      }

      // Si esta libre lo colocamos
      if (cellFree) {
        groundCells.addElement(cell);
        break;
      }

      // Recalculamos la posicion sobre la que colocar el objeto
      index = moveToFreeCell(cell, index);
      ++index;
    }
  }

  /**
   * Moves cell to the first unblocked 16-pixel cell of the spiral, starting at step index; it keeps
   * searching while MainCanvas.running holds.
   */
  public int moveToFreeCell(GridCell cell, int index) {
    int x0 = cell.x / 16;
    int y0 = cell.y / 16;
    int x = x0;
    int y = y0;

    int ring, side, position, pass, offset;
    while (MainCanvas.running) {
      ring = 1; // Distancia del anillo al origen
      while (true) {
        // The search index maps onto square rings around the start cell; ring is the smallest
        // distance whose square of side 2*ring+1 holds index. For index 10: 10 > 9, so ring = 2, side
        // = 4, position = 10 - 9 = 1, pass 0, offset 1, giving cell (x0-2, y0-1).
        if (index > (ring * 2 + 1) * (ring * 2 + 1)) {
          ++ring;
        } else {
          break;
        }
      }
      // side is 2 * ring, and position counts along the ring from its start at (x0 - ring, y0 -
      // ring).
      side = ((ring * 2) + 1) - 1; // Longitud de los lados del anillo
      position = index - ((side - 1) * (side - 1));
      pass = position / side;
      offset = position % side;
      x = x0;
      y = y0;

      // Pass 0 walks down the left side, 1 right along the bottom, 2 up the right side and 3 left
      // along the top. Index 1 gives (x0 - 1, y0 - 1).
      switch (pass) {
      case 0:
        x -= ring;
        y -= ring;
        y += offset;
        break;
      case 1:
        x -= ring;
        y += ring;
        x += offset;
        break;
      case 2:
        x += ring;
        y += ring;
        y -= offset;
        break;
      case 3:
        x += ring;
        y -= ring;
        x -= offset;
        break;
      default:
        break;
      }

      // Si la casilla esta libre colocamos el objeto en ella
      if (isTileBlocked(x, y) == 0) {
        cell.x = x * 16;
        cell.y = y * 16;
        break;
      } else {
        ++index;
      }
    }

    return index;
  }

  // ---------------- script interpreter ------------------------------------

    // Executes the current script action; most actions then advance to the next one.
    public void runCommand() {
        if (currentAction == null) {
            return;
        }

        // Branching actions call switchToScript, which resets actionIndex to 4, and the nextAction
        // at the end then loads the new script's first action at once. If no script has that id,
        // currentActions is null and the action list ends.
        switch (currentAction.actionType) {
        case 0:
            changeScene();
            break;
        case 1:
            acquireTask();
            break;
        case 2:
            enterScene(mapId, player.x, player.y, player.getFacing(), false);
            break;
        case 3:
            // Action 3 sets a task's state to amount, but only for a task already started.
            if (MissionCfg.tasks[currentAction.value].state != 0) {
                MissionCfg.tasks[currentAction.value].state = currentAction.amount;
            }
            break;
        case 4:
            // The dialog state is pushed before startDialog, so the popState that startDialog
            // makes when wrapping gives null returns to the previous state.
            pushState((byte) 4);
            startDialog();
            break;
        case 5:
            loadPicture();
            break;
        case 6:
            switchToScript(currentAction.value);
            break;
        case 7:
            disableScript();
            break;
        // Action 10 loads a camera target and falls through to 8, which only enters state 5 with
        // the target already in arg1 and arg2.
        case 10:
            loadCameraTarget();
        case 8:
            pushState((byte) 5);
            break;
        case 9:
            pushState((byte) 6);
            applyWalkTargets();
            break;
        case 11:
            // With value -1 and an empty item list, only a message is shown and no shop state is
            // pushed.
            if (currentAction.value == -1 && instance.player.items.size() == 0) {
                addWrappedText("背包为空");
                break;
            }
            pushState((byte) 7);
            if (shopMenu == null) {
                shopMenu = new ShopMenu(this, currentAction.value);
            }
            break;
        case 12:
            pushState((byte) 8);
            // The menu takes its labels and script ids by reference from the action.
            menuLabels = currentAction.names;
            menuScriptIds = currentAction.values;
            menuIndex = 0;
            break;
        case 13:
            checkItemCount();
            break;
        case 14:
            checkGold();
            break;
        case 15:
            loseItem();
            break;
        case 16:
            loseGold(currentAction.value);
            break;
        case 17:
            gainItem(currentAction.arg1, currentAction.arg2, currentAction.amount, true);
            break;
        case 18:
            gainGold(currentAction.value, true);
            break;
        case 19:
            startGridWipe();
            break;
        case 20:
            completeTask();
            break;
        case 21:
            showMessage();
            break;
        case 22:
            setMarkers();
            break;
        case 23:
            addClearedEvent();
            break;
        case 24:
            removeClearedEvent();
            break;
        case 25:
            enableScript();
            break;
        case 27:
            pushState((byte) 11);
            startTeleport();
            break;
        case 28:
            player.restoreFull();
            break;
        case 29:
            // A wait of value calls, counted down on the action itself, so value 3 lasts three
            // calls. The value is not restored, so the same ActionList waits only once.
            currentAction.value--;
            if (currentAction.value <= 0) {
                nextAction();
                return;
            }

            break;
        case 30:
            updateDropEntries();
            break;
        case 31:
            removeDropEntries();
            break;
        case 32:
            grantPoints();
            break;
        case 33:
            addTrackedId(currentAction.value);
            break;
        case 34:
            removeTrackedId(currentAction.value);
            break;
        case 35:
            countdownActive = true;
            countdownSeconds = currentAction.value;
            break;
        case 36:
            countdownActive = false;
            countdownSeconds = 0;
            break;
        case 37:
            abandonTask();
            break;
        case 38:
            player.resetBaseStats();
            break;
        case 39:
            restartGame();
            break;
        case 40:
            saveToSlot();
            break;
        case 41:
            shakeTime = currentAction.value;
            break;
        case 42:
            showEndScreen(currentAction.value);
            break;
        case 43:
            addEffects();
            break;
        case 44:
            removeEffect();
            break;
        case 45:
            applyConfig();
            break;
        case 46:
            checkItemOwned();
            break;
        case 47:
            pushState((byte) 14);

            // letterboxTarget -99 drains the bars. Any other target fills them by amount per tick
            // in state 14.
            letterboxTarget = currentAction.value;
            letterboxStep = currentAction.amount;
            break;
        case 48:
            checkKillCount();
            break;
        case 49:
            pushState((byte) 15);

            applyActionRepeats();
            break;
        case 50:
            applyFacings();
            break;
        case 51:
            // A new compose menu is built for each action 51.
            composeMenu = new ComposeMenu(this);
            composeMenu.initialize();
            pushState((byte) 17);
            break;
        case 52:
            canvas.clearKeys();

            canvas.addKeyMask(currentAction.value);
            break;
        case 53:
            canvas.clearKeys();
            break;
        case 54:
            player.addExperience(currentAction.value);
            break;
        case 55:
            if (!blank) {
                blank = true;
            } else {
                blank = false;
            }
            break;
        case 56:
            checkLevel();
            break;
        case 57:
            updateTaskMarks();
            break;
        case 58:
            // 0 drops the player's keys while a script runs; any other value lets them through.
            // Pending keys are cleared either way.
            if (currentAction.value == 0) {
                canvas.scriptInputEnabled = false;
            } else {
                canvas.scriptInputEnabled = true;
            }
            canvas.clearKeys();
            break;
        case 59:
            // Only a value of 1 enables the HUD and its idle count. Anything else disables it.
            if (currentAction.value == 1) {
                hudEnabled = true;
            } else {
                hudEnabled = false;
            }
            break;
        case 60:
            audioPlayer.playTrack((byte) currentAction.value, currentAction.amount);
            break;
        case 61:
            clearMessages(currentAction.value);
            break;
        case 62:
            checkReputation();
            break;
        case 63:
            gainReputation();
            break;
        case 64:
            loseReputation();
            break;
        case 65:
            enterTaskStage();
            break;
        case 66:
            applyPositions();
            break;
        case 67:
            checkMonsterCount();
            break;
        case 68:
            loadPeriodicScript();
            break;
        case 69:
            loadBanner(currentAction.text);
            break;
        case 70:
            setTransformUnlocked(currentAction.value);
            break;
        default:
            break;
        }

        // A type 0 action is swapped for a fresh ActionList built from ++transitionMode and 19, with
        // paused set. It returns before nextAction.
        if (currentAction.actionType == 0) {
            paused = true;
            currentAction = new ActionList(++transitionMode, 19);
            return;
        }

        // These five actions advance later from their own code: 8 and 10 in scrollToTarget, 27 in
        // updateTeleport, 29 by its countdown, and 47 in updateLetterbox.
        if (currentAction.actionType != 8 && currentAction.actionType != 10 && currentAction.actionType != 27
                && currentAction.actionType != 29 && currentAction.actionType != 47) {
            nextAction();
        }
    }

    public void loadPeriodicScript() {
        // A value of zero or below turns the periodic script off and drops the map text. Otherwise
        // the interval is value * 25, so 2 gives 50. The file name is built from mapId, so map 3 reads
        // "/maps/3jb.txt".
        if (currentAction.value <= 0) {
            periodicScriptText = null;
            periodicScriptOn = false;
            periodicScriptInterval = -1;
        } else {
            periodicScriptOn = true;
            periodicScriptInterval = currentAction.value * 25;
            StringBuffer buffer = new StringBuffer("/maps/");
            buffer.append((mapId) + "jb.txt");
            periodicScriptText = canvas.readText(buffer.toString());
        }

    }

    public void applyConfig() {
        Config.tryUnlock(currentAction.value);
    }

    public void clearMessages(int type) {

        // 0 closes the dialog pages, 1 drops the caption and stops the bottom crawl, and 2 drops
        // the crawl's lines. Other types do nothing.
        switch (type) {
        case 0:
            chatLog.removeAllElements();
            dialogVisible = false;
            break;
        case 1:
            caption = null;
            bottomActive = false;
            break;
        case 2:
            bottomLines = null;
            bottomActive = false;
            break;
        default:
            break;
        }

    }

    public void changeScene() {
        // Caption and crawl text are cleared so they do not carry into the new map. prepareLoading
        // pushes the loading state that enterScene pops once the map is in. value is the map id,
        // arg1 and arg2 the position, and arg4 the facing.
        caption = null;
        bottomLines = null;

        prepareLoading();
        setProgress(0, false);

        enterScene(currentAction.value, currentAction.arg1, currentAction.arg2, currentAction.arg4, true);
    }

    public void enterTaskStage() {
        int[] row = new int[7];
        int i;
        // Each stageChanges row holds 7 ints. [0] is matched against the action value, [1] indexes
        // MissionCfg.tasks, [2] is the task state required, and [3..6] are the map, x, y and facing
        // passed to enterScene.
        for (i = 0; i < stageChanges.length; i++) {
            row = stageChanges[i];
            // The first row whose stage id matches and whose task is in the required state is
            // used.
            if (row[0] == currentAction.value && MissionCfg.tasks[row[1]].state == row[2]) {
                break;
            }
        }

        // When no row matched, a message is shown and the scene stays.
        if (i == stageChanges.length) {
            addWrappedText("还未接到任务");
            return;
        }

        caption = null;
        bottomLines = null;

        prepareLoading();
        setProgress(0, false);

        enterScene(row[3], row[4], row[5], row[6], true);
    }

    public void addEffects() {
        Sprite effect;
        for (int i = 0; i < currentAction.entries.length; i++) {
            // Entry columns: [2] sprite type, [0], [3], [4], [5] and [1] go to the Sprite
            // constructor, [6] is the repeat count, and [7] == 1 sets holdLastFrame.
            effect = new Sprite(this, (byte) currentAction.entries[i][2], currentAction.entries[i][0],

            currentAction.entries[i][3], currentAction.entries[i][4], 0, currentAction.entries[i][5], (byte) 4,
                    currentAction.entries[i][1], 0);

            effect.repeatCount = currentAction.entries[i][6];
            if (currentAction.entries[i][7] == 1) {
                effect.holdLastFrame = true;
            }

            effects.addElement(effect);
        }

    }

    public void removeEffect() {
        // Removes only the first effect whose type equals value.
        if (!effects.isEmpty()) {
            for (int i = 0; i < effects.size(); i++) {
                if (((Sprite) effects.elementAt(i)).type == currentAction.value) {
                    effects.removeElementAt(i);
                    break;
                }
            }
        }
    }

    public void quitToMenu() {
        // Leaves for screen 1 and empties every per-map list, the scripts, the event records and
        // the messages. Fast move is cancelled and stepSize is restored to 4.
        canvas.onCityMap = true;

        player.canFastMove = false;
        player.resetDirection();
        player.stepSize = 4;

        MainCanvas.pendingScreen = 1;

        if (audioEnabled) {
            audioPlayer.playTrack((byte) 1, -1);
        }

        chatLog.removeAllElements();
        notices.removeAllElements();
        tickerLabels.removeAllElements();
        bottomLines = null;
        caption = null;
        triggerAreas.removeAllElements();
        mapScripts.removeAllElements();
        currentActions = null;

        triggeredScript = null;
        deletedEvents.removeAllElements();

        clearedEvents.removeAllElements();
        actors.removeAllElements();
        monsters.removeAllElements();
        pendingItems.removeAllElements();
        player.levelUpState = -1;
        sortedSkills.removeAllElements();
        unsortedSkills.removeAllElements();
        deadList.removeAllElements();
        groundCells.removeAllElements();
        collectedRecords.removeAllElements();
        dropChances.removeAllElements();

    }

    /**
     * Clears the same lists as quitToMenu, then shows an ending in state 18. Kind 0 uses end1 and
     * over1, kind 2 a fixed text with end2, and any other kind end2 and over2.
     */
    public void showEndScreen(int kind) {
        chatLog.removeAllElements();
        notices.removeAllElements();
        tickerLabels.removeAllElements();
        bottomLines = null;
        caption = null;
        triggerAreas.removeAllElements();
        mapScripts.removeAllElements();
        currentActions = null;

        triggeredScript = null;
        deletedEvents.removeAllElements();

        clearedEvents.removeAllElements();
        actors.removeAllElements();
        monsters.removeAllElements();
        pendingItems.removeAllElements();
        player.levelUpState = -1;

        sortedSkills.removeAllElements();
        unsortedSkills.removeAllElements();
        deadList.removeAllElements();
        groundCells.removeAllElements();
        collectedRecords.removeAllElements();
        dropChances.removeAllElements();

        textPosition = canvas.canvasHeight;

        String endText = null;

        endingImage = null;

        if (kind == 0) {
            endingImage = GameUtil.loadImage(endingImage, "/menu/end1.png");
            endText = canvas.readText("/over1");
        } else {
            endingImage = GameUtil.loadImage(endingImage, "/menu/end2.png");
            if (kind == 2) {
                endText = "你没能抵挡住机械军团的进攻，光荣牺牲了，帝国的未来还有谁能拯救……";
            } else {
                endText = canvas.readText("/over2");
            }

        }
        // The text's first character is dropped before wrapping, for the fixed text as well as the
        // files.
        textLines = GameUtil.wrapText(endText.substring(1, endText.length()), canvas.getWidth() - 10, canvas);

        pushState((byte) 18);

        // Kind 2 counts no playthrough and writes no save. The others increase playthrough and
        // write slot 99, which restartGame loads.
        if (kind != 2) {
            MainCanvas.playthrough++;

            SaveManager sm = new SaveManager(instance, canvas);
            sm.saveSlot(99);
            sm = null;
        }

    }

    public void saveToSlot() {
        SaveManager sm = new SaveManager(instance, canvas);
        sm.saveSlot(currentAction.value);
        sm = null;
    }

    public void addTrackedId(int id) {
        // Adds a kill counter for id unless one exists. A free row (id -1) is reused, and
        // otherwise a new row {id, 0} is appended.
        int i;
        for (i = 0; i < killCounts.length; i++) {
            if (killCounts[i][0] == id) {
                break;
            }
        }

        if (i == killCounts.length) {
            int j;
            for (j = 0; j < killCounts.length; j++) {
                if (killCounts[j][0] == -1) {
                    killCounts[j][0] = id;
                    break;
                }
            }

            if (j == killCounts.length) {
                int[] row = new int[2];

                row[0] = id;
                row[1] = 0;

                killCounts = GameUtil.appendRow(killCounts, row);

            }
        }

    }

    public void removeTrackedId(int id) {
        // Frees the row for id and zeroes its count, leaving the row for reuse.
        for (int i = 0; i < killCounts.length; i++) {
            if (killCounts[i][0] == id) {
                killCounts[i][0] = -1;
                killCounts[i][1] = 0;
                break;
            }

        }

    }

    public void grantPoints() {
        // value 0 grants attribute points, raising freePointsMax and refilling freePoints to it.
        // Any other value grants skill points.
        if (currentAction.value == 0) {
            player.extraPoints += currentAction.amount;
            player.freePointsMax += currentAction.amount;

            player.freePoints = player.freePointsMax;
        } else {
            player.skillPoints += currentAction.amount;

            player.skillPointsTotal += currentAction.amount;
        }

        StringBuffer buffer = new StringBuffer("奖励$");
        if (currentAction.value == 0) {
            buffer.append("属性点/  *");
        } else {
            buffer.append("技能点/  *");
        }
        buffer.append((currentAction.amount));
        buffer.append("/  点");
        addWrappedText(buffer.toString());
    }

    public void addClearedEvent() {
        int i, recordCount;
        int[] record;
        boolean isNew = true;

        recordCount = clearedEvents.size();

        // Records match on their first three values. The action's own values array is stored, not
        // a copy.
        for (i = 0; i < recordCount; i++) {
            record = (int[]) clearedEvents.elementAt(i);
            if (record[0] == currentAction.values[0] && record[1] == currentAction.values[1]
                    && record[2] == currentAction.values[2]) {
                isNew = false;
                break;
            }
        }

        if (isNew) {
            clearedEvents.addElement(currentAction.values);
        }
    }

    public void removeDropEntries() {
        int[] record;
        int i, recordCount;

        recordCount = dropChances.size();

        for (i = 0; i < recordCount; i++) {
            record = (int[]) dropChances.elementAt(i);
            if (record[0] == currentAction.value) {
                dropChances.removeElementAt(i);
                // Every matching record is removed. Stepping i and recordCount back keeps the shifted
                // next element from being skipped.
                i--;
                recordCount--;
            }
        }
    }

    public void updateDropEntries() {

        int[] record;
        int i, j, recordCount;

        recordCount = dropChances.size();

        // For each entry, a record with the same first three values has element 3 replaced.
        // Otherwise the entry array itself is appended and counted, so later entries in the same
        // action can update it.
        for (i = 0; i < currentAction.entries.length; i++) {
            for (j = 0; j < recordCount; j++) {
                record = (int[]) dropChances.elementAt(j);
                if (record[0] == currentAction.entries[i][0] && record[1] == currentAction.entries[i][1]
                        && record[2] == currentAction.entries[i][2]) {
                    record[3] = currentAction.entries[i][3];
                    break;
                }
            }

            if (j == recordCount) {
                dropChances.addElement(currentAction.entries[i]);
                recordCount++;
            }
        }
    }

    public void removeClearedEvent() {
        int i, recordCount;
        int[] record;

        recordCount = clearedEvents.size();

        // Removes only the first matching record.
        for (i = 0; i < recordCount; i++) {
            record = (int[]) clearedEvents.elementAt(i);
            if (record[0] == currentAction.values[0] && record[1] == currentAction.values[1]
                    && record[2] == currentAction.values[2]) {
                clearedEvents.removeElementAt(i);
                break;
            }
        }
    }

    public void setMarkers() {
        int i, actorCount, k;
        Monster2 monster;

        // With no entries, every actor and the player gets markerId -1 and markerIntro set
        // again.
        if (currentAction.entries == null) {
            actorCount = actors.size();
            for (i = 0; i < actorCount; i++) {
                ((Monster2) actors.elementAt(i)).markerId = -1;
                ((Monster2) actors.elementAt(i)).markerIntro = true;
            }

            player.markerId = -1;
            player.markerIntro = true;
        } else {
            actorCount = actors.size();
            for (k = 0; k < currentAction.entries.length; k++) {
                // Entries are {unit type, marker group}. Type 0 is the player, and any other type
                // marks the first actor of that type. markerIntro is not reset here.
                if (currentAction.entries[k][0] == 0) {
                    player.markerId = currentAction.entries[k][1];
                    continue;
                }

                for (i = 0; i < actorCount; i++) {
                    monster = (Monster2) actors.elementAt(i);
                    if (monster.type == currentAction.entries[k][0]) {
                        monster.markerId = currentAction.entries[k][1];
                        break;
                    }
                }
            }
        }

    }

    public void applyFacings() {
        int i, actorCount, k;
        Monster2 monster;

        actorCount = actors.size();

        // Entries are {unit type, facing}. Type 0 is the player, and any other type turns the
        // first actor of that type.
        for (k = 0; k < currentAction.entries.length; k++) {
            if (currentAction.entries[k][0] == 0) {
                player.setDirection(currentAction.entries[k][1], 0, -1);
                continue;
            }

            for (i = 0; i < actorCount; i++) {
                monster = (Monster2) actors.elementAt(i);
                if (currentAction.entries[k][0] == monster.type) {
                    monster.setDirection(currentAction.entries[k][1], 0, -1);
                    break;
                }
            }
        }

    }

    public void updateTaskMarks() {
        int i, k, limit;
        int[] record;
        for (k = 0; k < currentAction.entries.length; k++) {
            i = 0;

            limit = taskMarks.size();
            while (i < limit) {
                record = (int[]) taskMarks.elementAt(i);
                // An entry value of -1 deletes the matching mark. Any other value overwrites
                // it, or adds the entry if the id is absent.
                if (record[0] == currentAction.entries[k][0]) {
                    if (currentAction.entries[k][1] == -1) // 删除
                    {
                        taskMarks.removeElementAt(i);
                        // k steps back so the same entry runs again. Every mark with that id is
                        // removed in turn, and the last pass finds none and adds nothing.
                        k--;
                    } else {
                        record[1] = currentAction.entries[k][1];
                    }

                    break;
                }

                i++;
            }

            if (i == limit) {
                if (currentAction.entries[k][1] != -1) {
                    taskMarks.addElement(currentAction.entries[k]);
                }
            }
        }
    }

    public void acquireTask() {
        MissionCfg.tasks[currentAction.value].state = 1;

        MissionCfg.tasks[currentAction.value].finished = false;

        String type = "主线任务 *";
        // Tasks below mainTaskCount are main tasks tracked in currentTask. Side tasks are flagged
        // in sideTaskFlags at an offset. With mainTaskCount 10, task 12 uses sideTaskFlags[2].
        if (currentAction.value < MissionCfg.mainTaskCount) {
            player.currentTask = currentAction.value;
        } else {
            player.sideTaskFlags[currentAction.value - MissionCfg.mainTaskCount] = 1;
            type = "支线任务 $";
        }

        StringBuffer buffer = new StringBuffer("得到");

        buffer.append(type);
        buffer.append(MissionCfg.tasks[currentAction.value].title);
        buffer.append("/ 任务");

        addWrappedText(buffer.toString());

        // A kill counter is added for the required monster id (requirement[0]), if any.
        if (MissionCfg.tasks[currentAction.value].requirement != null) {
            addTrackedId(MissionCfg.tasks[currentAction.value].requirement[0]);
        }
    }

    public void abandonTask() {
        // Resets the task and clears the player's tracking of it. The kill counter added by
        // acquireTask is kept.
        MissionCfg.tasks[currentAction.value].finished = false;
        MissionCfg.tasks[currentAction.value].state = 0;

        if (currentAction.value < MissionCfg.mainTaskCount) {
            player.currentTask = -1;
        } else {
            player.sideTaskFlags[currentAction.value - MissionCfg.mainTaskCount] = 0;
        }
    }

    public void completeTask() {
        // Only a started task is marked finished (state -1), but the tracking reset, the message
        // and the kill-counter removal happen either way.
        if (MissionCfg.tasks[currentAction.value].state != 0) {
            MissionCfg.tasks[currentAction.value].finished = true;
            MissionCfg.tasks[currentAction.value].state = -1;
        }

        String type = "主线任务 *";
        if (currentAction.value < MissionCfg.mainTaskCount) {
            player.currentTask = -1;
        } else {
            player.sideTaskFlags[currentAction.value - MissionCfg.mainTaskCount] = 0;
            type = "支线任务 $";
        }

        StringBuffer buffer = new StringBuffer("完成");

        buffer.append(type);
        buffer.append(MissionCfg.tasks[currentAction.value].title);
        buffer.append("/ 任务");

        addWrappedText(buffer.toString());

        if (MissionCfg.tasks[currentAction.value].requirement != null) {
            removeTrackedId(MissionCfg.tasks[currentAction.value].requirement[0]);
        }
    }

    public void showMessage() {
        // 0 and unknown values add a dialog page, 1 queues a notice, and 2 shows a caption that
        // does not replace one already running.
        switch (currentAction.value) {
        case 0:
            addWrappedText(currentAction.text);
            break;
        case 1:
            addNotice(currentAction.text);
            break;
        case 2:
            setCaption(currentAction.text, false);
            break;
        default:
            addWrappedText(currentAction.text);
            break;
        }

    }

    public void startGridWipe() {
        tickerLabels.removeAllElements();

        if (paused) {
            paused = false;
        }

        // value selects the mode that drawGridWipe draws. Growing modes start at cellSize 0, and
        // shrinking ones at cellGap.
        transitionMode = currentAction.value;

        cellGap = 0;
        switch (transitionMode) {
        case 0:
            cellSize = 0;
            cellGap = 20;
            break;
        case 1:
            cellSize = 20;
            cellGap = 20;
            break;
        case 2:
        case 4:
            cellSize = 0;
            cellGap = 16;
            break;
        case 3:
        case 5:
            cellSize = 16;
            cellGap = 16;
            break;
        case 6:
        case 7:
        case 8:
        case 9:
            cellSize = 20;
            cellGap = 20;
            break;
        default:
            break;
        }

        // Example: mode 0 on a 240 px canvas gives 240 / 20 + 1 = 13 columns. Mode 1 divides by
        // its cellSize of 20 for the same result.
        columns = canvas.canvasWidth / ((cellSize == 0) ? cellGap : cellSize) + 1;

        if (transitionMode == 6 || transitionMode == 7 || transitionMode == 8 || transitionMode == 9) {
            columnWidths = new int[columns];
        }

        // Closing column modes 7 and 9 start fully covered.
        if (transitionMode == 7 || transitionMode == 9) {
            for (int i = 0; i < columnWidths.length; i++) {
                columnWidths[i] = cellSize;
            }
        }

        gridRows = canvas.canvasHeight / ((cellSize == 0) ? cellGap : cellSize) + 1;
        pushState((byte) 9);
    }

    public void loseGold(int amount) {
        // No lower bound is applied, so coins can go below zero.
        coins -= amount;

        StringBuffer buffer = new StringBuffer("失去 #");

        buffer.append(amount);
        buffer.append("/金币");
        addWrappedText(buffer.toString());
    }

    public void loseReputation() {
        // amount picks the reputation entry and value is the change.
        reputation[currentAction.amount] -= currentAction.value;

        StringBuffer buffer = new StringBuffer("失去 #");

        buffer.append(currentAction.value);
        buffer.append("/ 声望");
        addWrappedText(buffer.toString());
    }

    public void gainGold(int amount, boolean show) {
        coins += amount;

        StringBuffer buffer = new StringBuffer("得到 #");

        buffer.append(amount);
        buffer.append("/金币");
        // show true opens a dialog page. false adds a ticker label, as drop pickups do.
        if (show) {
            addWrappedText(buffer.toString());
        } else {
            addLabel(buffer.toString());
        }
    }

    public void gainReputation() {
        // Same indexing as loseReputation: amount picks the entry and value is added.
        reputation[currentAction.amount] += currentAction.value;

        StringBuffer buffer = new StringBuffer("声望加 #");

        buffer.append(currentAction.value);
        addWrappedText(buffer.toString());
    }

    public void gainItem(int type, int id, int amount, boolean show) {
        int remaining = amount;

        MagicState item = IconTable.newItemRef(type, id);

        // Category 0 items are added one at a time, amount times. Others go in stacks of at most
        // 50, so 120 is added as 50, 50 and 20, each call passing the same MagicState with a new
        // count.
        if (IconTable.itemTypes[item.typeIndex].category == 0) {
            for (int i = 0; i < remaining; i++) {
                player.addItem(item);
            }
        } else {
            // stackable items are added in stacks of at most 50
            while (remaining > 0) {
                if (remaining > 50) {
                    item.count = 50;

                    remaining -= 50;
                } else {
                    item.count = remaining;
                    remaining -= item.count;
                }

                player.addItem(item);
            }
        }

        StringBuffer buffer = new StringBuffer("得到 @");

        buffer.append(IconTable.getItemInfoAt(type, id).name);

        // The message shows a count only when more than one item was given.
        if (amount == 1) {
            buffer.append("/");

        } else {
            buffer.append("/ x ");
            buffer.append(amount);
        }
        if (show) {
            addWrappedText(buffer.toString());
        } else {
            addLabel(buffer.toString());
        }

        item = null;
    }

    public void loseItem() {
        StringBuffer buffer = new StringBuffer("失去 @");

        buffer.append(IconTable.getItemInfoAt(currentAction.arg1, currentAction.arg2).name);

        // When consumeItems reports too few items, only the failure text is shown. An amount of
        // -99 is shown without a count.
        if (!player.consumeItems(currentAction.arg1, currentAction.arg2, currentAction.amount)) {
            addWrappedText("无或不够此物品");

        } else {
            if (currentAction.amount == 1 || currentAction.amount == -99) {
                buffer.append("/");

            } else {
                buffer.append("/ x ");
                buffer.append(currentAction.amount);
            }
            addWrappedText(buffer.toString());
        }
        buffer = null;
    }

    public void checkItemOwned() {
        // Branches on Config.isEnabled(amount): arg1 when it is enabled, arg2 otherwise.
        if (Config.isEnabled(currentAction.amount)) {
            switchToScript(currentAction.arg1);
        } else {
            switchToScript(currentAction.arg2);
        }
    }

    public void checkReputation() {
        // arg1 when reputation[value] is at least arg4, inclusive.
        if (currentAction.arg4 <= reputation[currentAction.value]) {
            switchToScript(currentAction.arg1);
        } else {
            switchToScript(currentAction.arg2);
        }
    }

    public void checkGold() {
        // The threshold is inclusive. Exactly amount coins takes arg1.
        if (currentAction.amount <= coins) {
            switchToScript(currentAction.arg1);
        } else {
            switchToScript(currentAction.arg2);
        }
    }

    public void checkLevel() {
        // Inclusive: a player at exactly level amount takes arg1.
        if (currentAction.amount <= player.level) {
            switchToScript(currentAction.arg1);
        } else {
            switchToScript(currentAction.arg2);
        }
    }

    public void checkMonsterCount() {
        // Counts entries in monsters. Reaching amount takes arg1, and fewer takes arg2.
        if (monsters.size() >= currentAction.amount) {
            switchToScript(currentAction.arg1);
        } else {
            switchToScript(currentAction.arg2);
        }
    }

  // ---------------- script control / world tick / teardown ----------------

    public void checkKillCount() {
        // Each killCounts row is {id, count}. A count at or above arg4 takes arg1; a
        // smaller count, or an id with no row, takes arg2.
        for (int i = 0; i < this.killCounts.length; i++) {
            if (this.killCounts[i][0] == this.currentAction.value) {
                if (this.killCounts[i][1] >= this.currentAction.arg4) {
                    switchToScript(this.currentAction.arg1);
                } else {
                    switchToScript(this.currentAction.arg2);
                }
                return;
            }
        }
        switchToScript(this.currentAction.arg2);
    }

    public void checkItemCount() {
        // arg3 is the item type, value the item id and arg4 the count needed.
        if (this.player.hasItemCount(this.currentAction.arg3, this.currentAction.value, this.currentAction.arg4)) {
            switchToScript(this.currentAction.arg1);
        } else {
            switchToScript(this.currentAction.arg2);
        }
    }

    public void loadCameraTarget() {
        followActorId = this.currentAction.value;
        Monster2 unit = findUnitById(this.currentAction.value);
        if (unit == null) {
            // No unit of that type is on the map: the camera stays where it is and follows nobody.
            followActorId = -1;
            this.currentAction.arg1 = viewCenterX;
            this.currentAction.arg2 = viewCenterY;
            return;
        }
        // Reuses arg1 and arg2 to hold the x and y of the unit, so they no longer name
        // actions after this.
        this.currentAction.arg1 = unit.x;
        this.currentAction.arg2 = unit.y;
    }

    public void applyActionRepeats() {
        // Entries are {unit type, dir, repeat count}, with type 0 meaning the player. dir is
        // written directly rather than through setDirection. requiredIds keeps the types so
        // checkCompletion can wait on them.
        int size = this.actors.size();
        this.requiredIds = new int[this.currentAction.entries.length];
        for (int i = 0; i < this.currentAction.entries.length; i++) {
            int[] entry = this.currentAction.entries[i];
            this.requiredIds[i] = entry[0];
            if (entry[0] != 0) {
                for (int j = 0; j < size; j++) {
                    if (((Monster2) this.actors.elementAt(j)).type == entry[0]) {
                        ((Monster2) this.actors.elementAt(j)).repeatCount = entry[2];
                        ((Monster2) this.actors.elementAt(j)).dir = entry[1];
                        break;
                    }
                }
            } else {
                this.player.repeatCount = entry[2];
                this.player.dir = entry[1];
            }
        }
    }

    public void applyWalkTargets() {
        int size = this.actors.size();
        for (int i = 0; i < this.currentAction.entries.length; i++) {
            int[] entry = this.currentAction.entries[i];
            if (entry[0] != 0) {
                for (int j = 0; j < size; j++) {
                    // Row layout is {type, walkTargetX, walkTargetY, walkEndFacing}; type 0
                    // targets the player.
                    if (((Monster2) this.actors.elementAt(j)).type == entry[0]) {
                        ((Monster2) this.actors.elementAt(j)).walkingToTarget = true;
                        ((Monster2) this.actors.elementAt(j)).walkTargetX = entry[1];
                        ((Monster2) this.actors.elementAt(j)).walkTargetY = entry[2];
                        ((Monster2) this.actors.elementAt(j)).walkEndFacing = entry[3];
                        break;
                    }
                }
            } else {
                this.player.walkingToTarget = true;
                this.player.walkTargetX = entry[1];
                this.player.walkTargetY = entry[2];
                this.player.walkEndFacing = entry[3];
            }
        }
    }

    public void applyPositions() {
        // Same {type, x, y, facing} rows as applyWalkTargets, but each unit jumps there at once.
        int size = this.actors.size();
        for (int i = 0; i < this.currentAction.entries.length; i++) {
            int[] entry = this.currentAction.entries[i];
            if (entry[0] != 0) {
                for (int j = 0; j < size; j++) {
                    if (((Monster2) this.actors.elementAt(j)).type == entry[0]) {
                        ((Monster2) this.actors.elementAt(j)).x = entry[1];
                        ((Monster2) this.actors.elementAt(j)).y = entry[2];
                        ((Monster2) this.actors.elementAt(j)).setDirection(entry[3], 0, -1);
                        break;
                    }
                }
            } else {
                this.player.x = entry[1];
                this.player.y = entry[2];
                this.player.setDirection(entry[3], 0, -1);
            }
        }
    }

    /**
     * Hides and pauses every listed unit. State 11 then runs updateTeleport over the same entries,
     * which stay in currentAction because action 27 is not advanced by runCommand.
     */
    public void startTeleport() {
        this.teleportPhase = 0;
        this.teleportFrame = 0;
        this.placingUnits = true;
        int size = this.actors.size();
        for (int i = 0; i < this.currentAction.entries.length; i++) {
            int[] entry = this.currentAction.entries[i];
            if (entry[0] != 0) {
                for (int j = 0; j < size; j++) {
                    if (((Monster2) this.actors.elementAt(j)).type == entry[0]) {
                        ((Monster2) this.actors.elementAt(j)).animating = false;
                        ((Monster2) this.actors.elementAt(j)).paused = true;
                        break;
                    }
                }
            } else {
                this.player.animating = false;
                this.player.paused = true;
            }
        }
    }

    public Monster2 findUnitById(int id) {
        // id 0 is the player. Any other id gives the first actor of that type, or null.
        if (id == 0)
            return this.player;
        int size = this.actors.size();
        for (int j = 0; j < size; j++) {
            if (((Monster2) this.actors.elementAt(j)).type == id)
                return (Monster2) this.actors.elementAt(j);
        }
        return null;
    }

    public void switchToScript(int scriptId) {
        // Clearing first resets actionIndex to 4, the first action after the header.
        clearActions();
        this.currentActions = findScriptById(scriptId);
    }

    public void disableScript() {
        // A key is the pair (scene in amount, script id in value); a pair already present is ignored.
        int[] key = { this.currentAction.amount, this.currentAction.value };
        int size = this.deletedEvents.size();
        for (int i = 0; i < size; i++) {
            int[] existing = (int[]) this.deletedEvents.elementAt(i);
            if (existing[0] == key[0] && existing[1] == key[1])
                return;
        }
        this.deletedEvents.addElement(key);
        // If the key's scene is the map now loaded, the first script whose id equals value is
        // also removed from the live list, so the change applies without reloading the map.
        if (this.currentAction.amount == mapId) {
            int scriptCount = this.mapScripts.size();
            for (int i = 0; i < scriptCount; i++) {
                if (Integer.parseInt((String) ((Vector) this.mapScripts.elementAt(i)).elementAt(2)) == this.currentAction.value) {
                    this.mapScripts.removeElementAt(i);
                    return;
                }
            }
        }
    }

    public void enableScript() {
        // Removes the first matching pair. mapScripts is not changed here.
        int size = this.deletedEvents.size();
        for (int i = 0; i < size; i++) {
            int[] key = (int[]) this.deletedEvents.elementAt(i);
            if (key[0] == this.currentAction.amount && key[1] == this.currentAction.value) {
                this.deletedEvents.removeElementAt(i);
                break;
            }
        }
    }

    public Vector findScriptById(int id) {
        Vector found = null;
        int size = this.mapScripts.size();
        // There is no break, so the last script with that id wins. findScriptEntry, by contrast,
        // returns the first match.
        for (int j = 0; j < size; j++) {
            if (Integer.parseInt(((Vector) this.mapScripts.elementAt(j)).elementAt(2).toString()) == id)
                found = (Vector) this.mapScripts.elementAt(j);
        }
        return found;
    }

    public void loadPicture() {
        // autoFlag decides whether the picture takes over the screen. Empty text clears both
        // picture forms, a text containing .png loads an image, and any other text loads an
        // animation.
        this.pictureShown = this.currentAction.autoFlag;
        if (this.currentAction.text == null || this.currentAction.text.equals("")) {
            this.pictureImage = null;
            this.pictureSprite = null;
        } else if (this.currentAction.text.indexOf(".png") != -1) {
            this.pictureIsSprite = false;
            this.pictureImage = GameUtil.loadImage(this.pictureImage, this.currentAction.text);
        } else {
            this.pictureIsSprite = true;
            this.pictureSprite = new Animation(this.currentAction.text);
        }
    }

    public void startDialog() {
        // Monsters on screen return to their base direction, script input is locked, and skills,
        // the level-up animation, ticker, notices and crawl are cleared before the text is set.
        int size = this.monsters.size();
        for (int i = 0; i < size; i++) {
            Monster mon = (Monster) this.monsters.elementAt(i);
            if (mon.animating && mon.spawned)
                mon.resetDirection();
        }
        canvas.scriptInputEnabled = false;
        instance.sortedSkills.removeAllElements();
        this.player.levelUpState = -1;
        instance.unsortedSkills.removeAllElements();
        if (this.tickerLabels != null)
            this.tickerLabels.removeAllElements();
        if (this.notices != null)
            this.notices.removeAllElements();
        if (this.bottomLines != null)
            this.bottomLines = null;
        // 24 px narrower than the canvas, which leaves room for the 10 px text margin.
        this.textLines = GameUtil.wrapText(this.currentAction.text, canvas.canvasWidth - 24, canvas);
        // popState here does not end the method. The speaker and text fields are still set below.
        if (this.textLines == null)
            popState();
        // value indexes ActionTable.entries for both the name and the portrait.
        this.speakerName = ActionTable.entries[this.currentAction.value].name;
        this.speakerId = this.currentAction.value;
        this.textBoxPhase = 0;
        // Speakers 0 and 7 are the player and get portraitOffset -30. Any other speaker is the first
        // actor of that type and gets +30. With autoFlag set, that actor turns toward the player.
        if (this.speakerId == 0 || this.speakerId == 7) {
            this.player.markerId = 1;
            this.portraitOffset = -30;
        } else {
            int actorCount = this.actors.size();
            for (int i = 0; i < actorCount; i++) {
                Monster2 unit = (Monster2) this.actors.elementAt(i);
                if (unit.type == this.speakerId) {
                    unit.markerId = 1;
                    if (this.currentAction.autoFlag)
                        unit.setDirection(unit.pickAxis(this.player.x, this.player.y, true), 0, -1);
                    this.portraitOffset = 30;
                    break;
                }
            }
        }
        this.headImage = null;
        // An empty iconName gives no portrait. Otherwise the image path is /head/ plus the icon
        // name plus .png.
        if (ActionTable.entries[this.speakerId].iconName.equals(""))
            this.headImage = null;
        else
            this.headImage = GameUtil.loadImage(this.headImage, GameUtil.joinPath(new StringBuffer("/head/"),
                    ActionTable.entries[this.speakerId].iconName.concat(".png")));
        this.textPosition = 0;
        this.charIndex = 0;
        this.pageFirstLine = 0;
    }

    public void pushState(byte newState) {
        // Example: in state 1 with an empty stack, pushState(4) stores 1 and shows 4. pushState(9)
        // stores 4 after it, and popState then returns to 4, then to 1.
        for (int i = 0; i < stateStack.length; i++) {
            if (stateStack[i] == 0) {
                stateStack[i] = GameScreen.state;
                break;
            }
        }
        GameScreen.state = newState;
    }

    public void popState() {
        // With an empty stack the state stays as it is.
        for (int i = stateStack.length - 1; i >= 0; i--) {
            if (stateStack[i] != 0) {
                state = (byte) stateStack[i];
                stateStack[i] = 0;
                break;
            }
        }
    }

    public void enterScene(int newMapId, int x, int y, int dir, boolean reload) {
        // State 10 owns menuPanel, so the menu is closed before the map is torn down.
        if (state == 10) {
            this.menuPanel.closeMenu();
            this.menuPanel = null;
        }
        // Every per-map list is emptied and the animations are released before the new map loads.
        mapId = newMapId;
        this.effects.removeAllElements();
        this.animationTable.releaseAnimations();
        this.energyOrbs.removeAllElements();
        this.triggerAreas.removeAllElements();
        this.mapScripts.removeAllElements();
        this.actors.removeAllElements();
        this.groundCells.removeAllElements();
        this.monsters.removeAllElements();
        // Progress advances only while the loading state is current, that is, after
        // prepareLoading.
        if (state == 13) {
            setProgress(10, false);
        }
        this.pendingItems.removeAllElements();
        this.notices.removeAllElements();
        this.tickerLabels.removeAllElements();
        this.sortedSkills.removeAllElements();
        this.player.levelUpState = -1;
        this.unsortedSkills.removeAllElements();
        // snap the position to the 4-pixel grid
        this.player.x = x / 4 * 4;
        this.player.y = y / 4 * 4;
        this.player.setDirection(dir, 0, -1);
        if (state == 13) {
            setProgress(10, false);
        }
        // loadMap uses the player's new position as the view centre, so the position is set first.
        loadMap(newMapId);
        // The loading state pushed by prepareLoading ends here, and its resources are released.
        if (state == 13) {
            this.loadingAnimation = null;
            this.loadBarImage = null;
            popState();
        }
        this.notices.removeAllElements();
        this.tickerLabels.removeAllElements();
        // The map's title is shown as a notice only when the caller asks for a reload.
        if (this.mapTitle != null && reload)
            addNotice(this.mapTitle);
    }

    public void nextAction() {
        // Takes the action at actionIndex and steps on. The list is cleared as soon as its last
        // action is taken, so that action runs with currentActions null. A list of 6 entries hands
        // out indexes 4 and 5, then clears.
        this.currentAction = null;
        if (this.currentActions == null)
            return;
        this.currentAction = (ActionList) this.currentActions.elementAt(this.actionIndex);
        this.actionIndex++;
        if (this.currentActions.size() == this.actionIndex)
            clearActions();
    }

    public void advanceAction() {
        // Same as nextAction, but currentActions must be non-null, which onExit checks before
        // calling it.
        this.currentAction = (ActionList) this.currentActions.elementAt(this.actionIndex);
        this.actionIndex++;
        if (this.currentActions.size() == this.actionIndex)
            clearActions();
    }

    public void clearActions() {
        this.currentActions = null;
        this.actionIndex = 4;
    }

    public void moveSteps(int distance) {
        // Walks distance / 4 steps of 4 px in the facing direction, stopping at the first step
        // that is blocked or that did not move the view. moveSteps(100) tries up to 25 steps in
        // one tick.
        for (int j = 0; j < distance / 4; j++) {
            int moved = 0;
            switch (this.player.getFacing()) {
                case 0:
                    if (tryMove(this.player, 0) == 0) {
                        int oldY = viewCenterY;
                        scrollUp(4);
                        // The player moves only by the amount the view centre actually scrolled, which
                        // can be less than 4 near the map edge.
                        if (oldY - viewCenterY > 0)
                            moved = 1;
                        this.player.y -= oldY - viewCenterY;
                    }
                    break;
                case 1:
                    if (tryMove(this.player, 1) == 0) {
                        int oldY = viewCenterY;
                        scrollDown(4);
                        this.player.y += viewCenterY - oldY;
                        if (viewCenterY - oldY > 0)
                            moved = 1;
                    }
                    break;
                case 2:
                    if (tryMove(this.player, 2) == 0) {
                        int oldX = viewCenterX;
                        scrollLeft(4);
                        this.player.x -= oldX - viewCenterX;
                        if (oldX - viewCenterX > 0)
                            moved = 1;
                    }
                    break;
                case 3:
                    if (tryMove(this.player, 3) == 0) {
                        int oldX = viewCenterX;
                        scrollRight(4);
                        this.player.x += viewCenterX - oldX;
                        if (viewCenterX - oldX > 0)
                            moved = 1;
                    }
                    break;
            }
            if (moved == 0)
                return;
        }
    }

    public void tickIdle() {
        // After 100 idle ticks the HUD slides 1 px per tick. At 56 px it is hidden and both
        // counters reset, and resetIdle brings it back.
        if (this.hudVisible && this.hudEnabled) {
            this.idleTicks++;
            if (this.idleTicks > 100) {
                this.hudOffset++;
                if (this.hudOffset >= 56) {
                    this.hudVisible = false;
                    this.hudOffset = 0;
                    this.idleTicks = 0;
                }
            }
        }
    }

    public void resetIdle() {
        this.hudVisible = true;
        this.hudOffset = 0;
        this.idleTicks = 0;
    }

    void updateWorld() {
        // While minimapVisible is set, nothing in the world advances.
        if (this.minimapVisible)
            return;
        // Effects animate, and finished ones (repeatCount 0) are removed, with the index stepping
        // back after each removal.
        if (!this.effects.isEmpty()) {
            int size = this.effects.size();
            for (int i = 0; i < size; i++) {
                Sprite effect = (Sprite) this.effects.elementAt(i);
                effect.updateAnimation();
                if (effect.repeatCount == 0) {
                    this.effects.removeElementAt(i);
                    i--;
                    size = this.effects.size();
                }
            }
        }
        int size = this.actors.size();
        // Actors run their AI before any script is chosen.
        for (int i = 0; i < size; i++)
            ((Monster2) this.actors.elementAt(i)).updateAI();
        this.triggeredScript = null;
        // A script is chosen only when none is running. The order is: the type 0, id 0 entry; then
        // an automatic type 2 check; then a trigger area the player can interact with (type 1 by
        // scriptId); then a living actor in attack range (type 0 by actor type).
        if (this.currentActions == null && this.currentAction == null) {
            this.currentActions = findScriptEntry(0, 0);
            if (this.currentActions == null)
                this.currentActions = chooseAutoScript();
            if (this.currentActions == null) {
                int areaCount = this.triggerAreas.size();
                for (int i = 0; i < areaCount; i++) {
                    Monster3 area = (Monster3) this.triggerAreas.elementAt(i);
                    if (canInteract(this.player, area)) {
                        this.triggeredScript = findScriptEntry(1, area.scriptId);
                        break;
                    }
                }
                if (this.triggeredScript == null) {
                    int actorCount = this.actors.size();
                    for (int i = 0; i < actorCount; i++) {
                        Sprite sprite = (Monster2) this.actors.elementAt(i);
                        // An actor in range must also be animating. The first such actor picks the
                        // type 0 script matching its own type.
                        if (isInAttackRange(this.player, sprite) && sprite.animating) {
                            this.triggeredScript = findScriptEntry(0, sprite.type);
                            break;
                        }
                    }
                }
            }
        }
        // The player is pushed forward only on set frames of states 6, 4 and 5, by player.stepSize
        // pixels in the facing direction.
        if (this.player.isInState(6) && this.player.frame == 2
                || this.player.isInState(4) && this.player.frame == 1
                || this.player.isInState(5) && this.player.frame == 1) {
            switch (this.player.getFacing()) {
                case 0:
                    if (tryMove(this.player, 0) == 0) {
                        int oldX = viewCenterX;
                        int oldY = viewCenterY;
                        scrollUp(this.player.stepSize);
                        this.player.x += oldX - viewCenterX;
                        this.player.y -= oldY - viewCenterY;
                    }
                    break;
                case 1:
                    if (tryMove(this.player, 1) == 0) {
                        int oldX = viewCenterX;
                        int oldY = viewCenterY;
                        scrollDown(this.player.stepSize);
                        this.player.x += oldX - viewCenterX;
                        this.player.y += viewCenterY - oldY;
                    }
                    break;
                case 2:
                    if (tryMove(this.player, 2) == 0) {
                        int oldX = viewCenterX;
                        int oldY = viewCenterY;
                        scrollLeft(this.player.stepSize);
                        this.player.x -= oldX - viewCenterX;
                        this.player.y += oldY - viewCenterY;
                    }
                    break;
                case 3:
                    if (tryMove(this.player, 3) == 0) {
                        int oldX = viewCenterX;
                        int oldY = viewCenterY;
                        scrollRight(this.player.stepSize);
                        this.player.x += viewCenterX - oldX;
                        this.player.y += oldY - viewCenterY;
                    }
                    break;
            }
        }
        // attackActive restarts false each tick and is set again only by the dir ranges below.
        this.attackActive = false;
        // Outside state 8 the player's skillUsed and casting flags are cleared each tick.
        if (!this.player.isInState(8)) {
            this.player.skillUsed = false;
            this.player.casting = false;
        }
        // Facing values 16 to 31 and 36 to 43 mark the player as attacking for this frame.
        if (this.player.dir >= 16 && this.player.dir < 32 || this.player.dir >= 36 && this.player.dir < 44)
            this.attackActive = true;
        // fastMoveTime counts down every frame at clock frame 4 with fast move, unless the
        // running action is of kind 19.
        if (instance.player.canFastMove && this.clockFrame == 4
                && (this.currentAction == null || this.currentAction.actionType != 19))
            this.player.fastMoveTime--;
        tickIdle();
        tickCooldowns();
        updateDrops();
        this.spriteManager.updateSkills();
        this.player.updateTransform();
        // State 10 is a dash. On the last tick of frame 0 the player moves up to 25 steps at once.
        if (this.player.isInState(10) && this.player.frame == 0 && this.player.frameRemaining == 1)
            moveSteps(100);
        this.player.updateAnimation();
        // While a skill is in use, monsters do not act. A monster that is neither keepAlive nor
        // spawned is removed, and the index is adjusted.
        if (!this.player.skillUsed) {
            int monsterCount = this.monsters.size();
            for (int i = 0; i < monsterCount; i++) {
                Monster mon = (Monster) this.monsters.elementAt(i);
                // keepAlive monsters keep acting after spawned is cleared.
                if (mon.spec.keepAlive || mon.spawned) {
                    mon.act();
                } else {
                    this.monsters.removeElementAt(i);
                    monsterCount--;
                    i--;
                }
            }
        }
        // Header slot 3 of a type 0 or type 1 entry is a number. A 0 starts the script at once;
        // any other value only raises confirmHint and centres its button.
        if (this.triggeredScript != null && this.currentActions == null) {
            if (Integer.parseInt(this.triggeredScript.elementAt(3).toString()) == 0) {
                this.currentActions = this.triggeredScript;
            } else {
                this.confirmHint = true;
                this.confirmHintCentred = true;
            }
        }
        // confirmHint holds only while some trigger was found this frame, or while isOnBox
        // is true.
        if (this.triggeredScript == null) {
            this.confirmHint = false;
        }
        if (isOnBox()) {
            this.confirmHint = true;
            this.confirmHintCentred = true;
        }
    }

    public void tickCooldowns() {
        // Lowers each slotted skill's cooldown by one per tick, stopping at 0.
        for (int i = 0; i < this.player.skillSlots.length; i++) {
            if (this.player.skillSlots[i] != -1) {
                Skill skill = instance.player.skills[this.player.skillSlots[i]];
                if (skill != null && skill.cooldown > 0)
                    skill.cooldown--;
            }
        }
    }

    public Vector chooseAutoScript() {
        // Death check comes first. It needs health at or below 0, the last animation
        // frame, and killed. If no type 2, id 0 script exists, the input and chat log are
        // cleared, a game-over line is shown, and dead is set.
        if (this.player.health <= 0 && this.player.isLastFrame() && this.player.killed) {
            Vector deathScript = findScriptEntry(2, 0);
            if (deathScript == null) {
                canvas.clearKeys();
                this.chatLog.removeAllElements();
                addWrappedText(" 出师未捷身先死，烦请大侠重新读档再来。");
                this.dead = true;
            }
            return deathScript;
        }
        // The countdown's script runs once, only when no seconds are left, and clears its own flag.
        if (this.countdownActive && this.countdownSeconds == 0) {
            this.countdownActive = false;
            return findScriptEntry(2, 3);
        }
        // Item check: header slot 3 is int[]{type, id, count}, and the script starts once the
        // player holds that many.
        Vector itemScript = findScriptEntry(2, 1);
        if (itemScript != null) {
            int[] entry = (int[]) itemScript.elementAt(3);
            if (this.player.hasItemCount(entry[0], entry[1], entry[2]))
                return itemScript;
        }
        // Kill check: header slot 3 holds the monster id in [1] and the count in [2]. Any tracked
        // row at or above that count starts the script.
        Vector killScript = findScriptEntry(2, 2);
        if (killScript != null) {
            int[] entry = (int[]) killScript.elementAt(3);
            for (int i = 0; i < this.killCounts.length; i++) {
                if (this.killCounts[i][0] == entry[1] && this.killCounts[i][1] >= entry[2])
                    return killScript;
            }
        }
        return null;
    }

    public Vector findScriptEntry(int type, int id) {
        // Returns the first script whose type and id headers match, or null.
        int size = this.mapScripts.size();
        for (int i = 0; i < size; i++) {
            Vector script = (Vector) this.mapScripts.elementAt(i);
            if (Integer.parseInt(script.elementAt(0).toString()) == type
                    && Integer.parseInt(script.elementAt(1).toString()) == id)
                return script;
        }
        return null;
    }

    public boolean isInAttackRange(Sprite attacker, Sprite target) {
        int x = attacker.x;
        int y = attacker.y;
        // The attacker's frame is widened by 15 px on each side along one axis at a time, giving a
        // plus-shaped reach.
        Bounds box = Animation.getBounds(this.animationTable.getAnimation(attacker.sheetIndex, attacker.subIndex),
                attacker.dir, attacker.frame);
        int otherX = target.x;
        int otherY = target.y;
        Bounds otherBox = Animation.getBounds(this.animationTable.getAnimation(target.sheetIndex, target.subIndex),
                target.dir, target.frame);
        // attacker box widened by 15 pixels on each side, horizontally or vertically
        if (GameUtil.rectsOverlap(x + box.x - 15, y + box.y, box.width + 30, box.height, otherX + otherBox.x,
                otherY + otherBox.y, otherBox.width, otherBox.height)
                || GameUtil.rectsOverlap(x + box.x, y + box.y - 15, box.width, box.height + 30,
                        otherX + otherBox.x, otherY + otherBox.y, otherBox.width, otherBox.height)) {
            int dx = target.x - attacker.x;
            int dy = target.y - attacker.y;
            int facing;
            // The target's direction is the dominant axis of the offset, and ties go vertical. dx
            // 10, dy -4 gives facing 3 (right), and dx 5, dy -5 gives 0 (up). The attacker must
            // face that way.
            if (Math.abs(dy) < Math.abs(dx)) {
                if (dx > 0)
                    facing = 3;
                else
                    facing = 2;
            } else if (dy > 0) {
                facing = 1;
            } else {
                facing = 0;
            }
            if (attacker.getFacing() == facing)
                return true;
        }
        return false;
    }

    public boolean canInteract(Sprite sprite, Monster3 area) {
        int x = sprite.x;
        int y = sprite.y;
        Bounds box = Animation.getBounds(this.animationTable.getAnimation(sprite.sheetIndex, sprite.subIndex),
                sprite.dir, sprite.frame);
        // The area is taken as a raw rectangle at its x and y, with no frame bounds. An area
        // facing of 4 accepts the player from any direction.
        if (GameUtil.rectsOverlap(x + box.x, y + box.y, box.width, box.height, area.x, area.y, area.width,
                area.height)) {
            if (area.facing == sprite.getFacing() || area.facing == 4)
                return true;
        }
        return false;
    }

    public void update() {
        // Releases the screen's lists, images and map, then clears the singleton so getInstance
        // builds a new screen. This object must not be used after it runs.
        this.textLines = null;
        this.endingImage = null;
        this.actors = null;
        this.monsters = null;
        this.pendingItems = null;
        this.sortedSkills = null;
        this.unsortedSkills = null;
        this.deadList = null;
        this.groundCells = null;
        this.collectedRecords = null;
        this.dropChances = null;
        this.effects = null;
        this.tileMap = null;
        this.animationTable.releaseAnimations();
        this.hitMarkSprite = null;
        this.killCounts = null;
        this.mapLoader = null;
        this.triggerAreas = null;
        this.mapScripts = null;
        this.currentActions = null;
        this.triggeredScript = null;
        this.deletedEvents = null;
        this.clearedEvents = null;
        this.markerSprite = null;
        this.areaHintSprite = null;
        this.spawnSprite = null;
        this.teleportSprite = null;
        this.boxSprite = null;
        this.titleImage = null;
        this.hudSprite = null;
        this.energyGaugeSprite = null;
        this.energyOrbSprite = null;
        this.cooldownImage = null;
        this.damageDigitsImage = null;
        this.damageLabelImage = null;
        this.statusPanelImage = null;
        this.levelDigitsImage = null;
        this.frameSprite = null;
        this.energyGaugeImage = null;
        this.shadowImage = null;
        this.bufferImage = null;
        instance = null;
    }

    public void onPointerPressed(int x, int y) {
        // Maps a tap in the world state to a key code and sends it with tapKey. Every other tap,
        // and any tap outside state 1, sends 4096.
        int key = 0;
        if (state == 1) {
            // A hit found in one pass is sent at the start of the next. A tap on item icon 0 sets
            // 131072 and the next pass sends it. A hit on icon 1 is sent by the first pass of the
            // skill loop.
            for (int i = 0; i < 2; i++) {
                if (key != 0) {
                    canvas.tapKey(key);
                    return;
                } else if (GameUtil.pointInRect(canvas.canvasWidth - 70 + i * 21, canvas.canvasHeight - 24, 16, 16, x,
                        y)) {
                    switch (i) {
                        case 0:
                            key = 131072;
                            break;
                        case 1:
                            key = 262144;
                            break;
                    }
                }
            }
            // Icons at x 65 + 21 * i map to 256, 1024, 16384 and 65536. A hit on the last icon is
            // sent by the tapKey after the loops.
            for (int i = 0; i < 4; i++) {
                if (key != 0) {
                    canvas.tapKey(key);
                    return;
                } else if (GameUtil.pointInRect(65 + 21 * i, canvas.canvasHeight - 24, 16, 16, x, y)) {
                    switch (i) {
                        case 0:
                            key = 256;
                            break;
                        case 1:
                            key = 1024;
                            break;
                        case 2:
                            key = 16384;
                            break;
                        case 3:
                            key = 65536;
                            break;
                    }
                }
            }
        }
        if (key == 0)
            key = 4096;
        canvas.tapKey(key);
    }

    public void onPointerDragged(int x, int y) {
    }
}
