import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen implements Screen {
  // Instancia unica de la pantalla
  static GameScreen instance = null;

  // Canvas principal de referencia
  static MainCanvas canvas = null;

  // Estado general de la pantalla
  static byte state = 1;

  // Mapa principal del nivel
  TileMap tileMap = new TileMap();

  // Temporizador de escritura del texto
  int bubbleTimer = 3;

  // Posicion comparada con el destino del desplazamiento de camara
  int cursorX = -1;
  int cursorY = -1;

  boolean dialogActive = false;

  // Identificador del mapa cargado
  static int mapId = 1;

  // Jugador principal
  Player2 player;

  // Unidades del mapa
  Vector actors = new Vector();

  // Objetos del mapa buscados por identificador
  Vector blockers = new Vector();

  // Objetos recogibles y casillas de evento del mapa
  Vector decorations = new Vector();

  // Registro de recompensas recogidas (mapa, marca)
  Vector collectedRecords = new Vector(5);

  // Interprete de scripts del mapa
  MapScriptLoader mapLoader = new MapScriptLoader(this);

  // Acciones pendientes del script
  Vector currentActions = null;

  // Acción actual del script de evento
  ActionList currentAction = null;

  // Indica que el texto ya se mostro completo
  boolean battleOver = false;

  // Unidad que sigue la cámara
  int followActorId = -1;

  // Identificadores requeridos para completar la acción actual
  int[] requiredIds = null;

  boolean dialogVisible;

  int bottomOffset = 0;

  int counter = 0;

  // Intervalo de ejecucion del script del mapa
  int mapOffsetY = -1;

  // Texto del script del mapa
  String mapData;

  // Activa la ejecucion periodica del script del mapa
  boolean autoSave = false;

  // Lineas de texto mostradas
  String[] textLines = null;

  // Imagen de cabecera del texto
  Image backgroundImage = null;

  // Numero de lineas visibles por pagina
  int visibleLines = 2;

  // Linea actual o posicion vertical del texto
  int animFrame;

  // Caracteres mostrados de la linea actual
  int charIndex;

  // Linea inicial de la pagina actual
  int animStep;

  // Valor final de la barra (-99 para vaciarla)
  int moveX = 0;

  // Incremento por paso de la barra
  int moveY = 0;

  // Valor actual de la barra
  int letterbox = 0;

  // Modo del efecto de transicion
  int gridMode = 2;

  // Paso actual del efecto de transicion
  int cellSize = 40;

  // Valores por columna del efecto de transicion
  int[] columnWidths = null;

  // Valor limite del efecto de transicion
  int cellGap = 10;

  // Porcentaje de la barra de progreso
  int progressPercent;

  // Lineas de texto mostradas sobre la barra de progreso
  String[] creditLines;

  static Image sharedImage;

  Image iconImage;

  int eventPhase = 0;

  // Fotograma actual del parpadeo
  int frameIndex = 0;

  ShopMenu battleScreen = null;

  MainMenuPanel actionMenu = null;

  static int nextId;

  ComposeMenu dialog;

  // Animacion que avanza sobre la barra de progreso
  Animation ghostImage;

  // Mosaico de la barra de progreso
  Image barTile;

  boolean exitPending;

  // Celdas visibles en cada eje
  int bufferCols;
  int bufferRows;

  // Desplazamiento de dibujo del mapa
  int drawOffsetX;
  int drawOffsetY;

  // Primera celda visible
  int startRow;
  int startCol;

  // Desplazamiento dentro de la celda
  int offsetX;
  int offsetY;

  // Contador global de ticks
  static int blinkTick = 0;

  // Fase de reposicion del parpadeo
  boolean eventLoading;

  void paintCells(Graphics g) {
    // i runs along x and j along y; each cell is drawn at its offset from the first visible cell
    // plus the scroll offsets.
    for (int i = this.startRow; i < this.startRow + bufferCols; ++i) {
      for (int j = this.startCol; j < this.startCol + bufferRows; ++j) {
        this.tileMap.drawTopLayer(g, (i - this.startRow) * TileMap.tileWidth + this.drawOffsetX + this.offsetX, (j - this.startCol) * TileMap.tileHeight + this.drawOffsetY + this.offsetY, i, j);
      }
    }
  }

  public void adjustValue(Monster m, int direction, int velocity, boolean key) {
    // With key set, directions 0 and 1 change velocityX and 2 and 3 velocityY; other values change
    // nothing.
    if (key) {
      if (direction == 0)
        m.velocityX -= velocity;
      else if (direction == 1)
        m.velocityX += velocity;
      else if (direction == 2)
        m.velocityY -= velocity;
      else if (direction == 3)
        m.velocityY += velocity;
    } else {
      m.velocityX = -velocity;
    }
  }
  
  void paintBanner(Graphics g) {
    g.setColor(0, 0, 0);
    g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
  
    g.setColor(255, 255, 255);
    int lineHeight = MainCanvas.font.getHeight();
    for (int i = 0; i < textLines.length; ++i) {
      g.drawString(textLines[i], 5, animFrame + i * (lineHeight + 3), 0);
    }
  
    g.setColor(0, 0, 0);
    // Text is drawn first and then covered by the header area and the bottom strip, so scrolled
    // lines vanish under them.
    g.fillRect(0, 0, canvas.getWidth(), (backgroundImage != null ? backgroundImage.getHeight() : 0) + 10);
  
    if (backgroundImage != null)
      g.drawImage(backgroundImage, (canvas.canvasWidth - backgroundImage.getWidth()) / 2, 5, 0);
  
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

    int top = 0;
    int bottom = canvas.canvasHeight - 15;
    // Bar width in pixels for a percentage; 240 wide at 50 percent gives 120, drawn with 120 / 18
    // + 1 = 7 tiles of 18 pixels.
    int progressWidth = canvas.canvasWidth * 100 * progressPercent / 10000;
    int tilesVisible = progressWidth / 18 + 1;

    // Dibujamos la banda inferior usando mosaicos repetidos
    for (int i = 0; i < tilesVisible; i++) {
      g.drawImage(barTile, i * 18, bottom, 0);
    }

    // Animacion avanzando sobre la barra de progreso
    Animation.drawFrame(ghostImage, g, progressWidth, canvas.canvasHeight - 2, 7, blinkTick % Animation.frameCount(ghostImage, 7), false);

    if (creditLines != null) {
      // The credit lines are centred vertically as a block and start at one fifth of the width.
      int start = canvas.canvasHeight / 2 - creditLines.length * MainCanvas.fontHeight / 2;
      g.setColor(255, 255, 255);
      for (int i = 0; i < creditLines.length; i++) {
        GameUtil.drawText(canvas, g, creditLines[i], canvas.canvasWidth / 5, start, 0);
        start += MainCanvas.font.getHeight();
      }
    }
  }

  /**
   * Dibuja la animacion sobre la unidad indicada y la desactiva cuando ha
   * mostrado dos veces cada fotograma.
   */
  public void paintActor(Monster2 unit, Graphics g, int x, int y) {
    if (unit.targetId == -1 || unit.anim == null) {
      return;
    }

    // speed is used as a tick counter; each frame shows for two ticks, so 5 frames end after 10
    // calls.
    Animation.drawFrame(unit.anim, g, x, y - 30, 0, unit.speed / 2, false);
    unit.speed++;
    if (unit.speed == Animation.frameCount(unit.anim, 0) * 2) {
      // targetId of -1 stops the animation and also clears the player's level-up flag.
      unit.targetId = -1;
      player.levelUpFlag = false;
    }
  }

  /**
   * Busca un objeto del mapa por su identificador.
   */
  public Monster findSlotById(int id) {
    // Returns the first object whose type matches, or null.
    int len = blockers.size();
    for (int i = 0; i < len; i++) {
      if (((Monster) blockers.elementAt(i)).type == id) {
        return (Monster) blockers.elementAt(i);
      }
    }

    return null;
  }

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
  public Vector getGoalsByType(int groupType1, int groupType2) {
    int len = decorations.size();
    // A new Vector is returned, so removing from it leaves decorations unchanged.
    Vector goals = new Vector();
    for (int i = 0; i < len; i++) {
      GridCell b = (GridCell) decorations.elementAt(i);
      if (b.groupId == groupType1 || b.groupId == groupType2) {
        goals.addElement(b);
      }
    }

    return goals;
  }

  /**
   * Acerca al jugador los objetos recogibles cercanos y los entrega
   * cuando llegan a su posicion.
   */
  public void updateGoals() {
    Vector goals = getGoalsByType(0, 1);
    if (goals.size() == 0) {
      return;
    }

    // Avanzamos los objetos cercanos hacia el jugador. Si se solapan, el
    // jugador los recoge.
    int len = goals.size();
    for (int i = 0; i < len; i++) {
      GridCell b = (GridCell) goals.elementAt(i);
      // Objects within 40 pixels of the player are pulled 4 pixels per tick on each axis, clamped
      // so they never pass it. An object at y 110 with the player at 100 goes 106, 102, 100.
      if (GameUtil.rectsOverlap(b.value, b.sortKey, 16, 16, GameScreen.instance.player.x - 40, GameScreen.instance.player.y - 40, 80, 80)) {
        // Avanzamos en el eje Y
        if (b.sortKey > GameScreen.instance.player.y) {
          b.sortKey -= 4;
          if (b.sortKey < GameScreen.instance.player.y) {
            b.sortKey = GameScreen.instance.player.y;
          }
        } else if (b.sortKey < GameScreen.instance.player.y) {
          b.sortKey += 4;
          if (b.sortKey > GameScreen.instance.player.y) {
            b.sortKey = GameScreen.instance.player.y;
          }
        }

        // Avanzamos en el eje X
        if (b.value > GameScreen.instance.player.x) {
          b.value -= 4;
          if (b.value < GameScreen.instance.player.x) {
            b.value = GameScreen.instance.player.x;
          }
        } else if (b.value < GameScreen.instance.player.x) {
          b.value += 4;
          if (b.value > GameScreen.instance.player.x) {
            b.value = GameScreen.instance.player.x;
          }
        }

        // Comprobamos la colision
        if (GameUtil.rectsOverlap(b.value, b.sortKey, 16, 16, GameScreen.instance.player.x, GameScreen.instance.player.y, 16, 16)) {
          // Group 1 gives gold of amount layerIndex; other groups give item layerIndex of kind
          // typeCode.
          if (b.groupId == 1) {
            gainGold(b.layerIndex, false);
          } else {
            gainItem(b.layerIndex, b.typeCode, 1, false);
          }

          // The object leaves both lists; len and i step back so the next element is not skipped.
          goals.removeElement(b);
          decorations.removeElement(b);
          --len;
          --i;
        }
      }
    }
  }

  /**
   * Indica si el jugador esta sobre una casilla de evento.
   */
  public boolean isTargetReached() {
    int len = decorations.size();
    for (int i = 0; i < len; i++) {
      GridCell e = (GridCell) decorations.elementAt(i);
      // The scan stops at the first entry that is not an event cell (group 2), so event cells are
      // only found ahead of any other entry.
      if (e.groupId != 2) {
        return false;
      }
      if (GameUtil.rectsOverlap(e.value, e.sortKey, 16, 16, GameScreen.instance.player.x, GameScreen.instance.player.y, 16, 16)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Si el jugador esta sobre una casilla de evento, la quita del mapa,
   * guarda la marca en el registro y entrega su recompensa.
   */
  public boolean collectReadyGoal() {
    int len = decorations.size();
    for (int i = 0; i < len; i++) {
      GridCell b = (GridCell) decorations.elementAt(i);
      if (b.groupId != 2) {
        return false;
      }
      if (GameUtil.rectsOverlap(b.value, b.sortKey, 16, 16, GameScreen.instance.player.x, GameScreen.instance.player.y, 16, 16)) {
        // The record pairs the current map with the cell's flags and is stored before the reward
        // is given.
        int[] newCollectedItem = { mapId, b.flags };
        collectedRecords.addElement(newCollectedItem);
        decorations.removeElementAt(i);
        --len;
        --i;

        // A layerIndex of -99 marks a gold reward whose amount is typeCode.
        if (b.layerIndex == -99) {
          gainGold(b.typeCode, false);
        } else {
          gainItem(b.layerIndex, b.typeCode, b.extra, false);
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
  Vector sortNodes(Vector v) {
    Vector active = new Vector();
    Vector idle = new Vector();

    boolean added = false;
    int len = v.size();
    int i;
    for (i = 0; i < len; i++) {
      Sprite b = (Sprite) v.elementAt(i);
      if (b.locked) {
        continue;
      }

      int size = active.size();
      added = false;
      for (int j = 0; j < size; j++) {
        Sprite c = (Sprite) active.elementAt(j);
        // Each sprite goes before the first with an equal or greater y, so among equal y the later
        // one is drawn first.
        if (b.y <= c.y) {
          active.insertElementAt(b, j);
          added = true;
          break;
        }
      }

      if (!added) {
        active.addElement(b);
      }
    }

    // Aqui ordenamos los sprites bloqueados
    for (i = 0; i < len; i++) {
      Sprite b = (Sprite) v.elementAt(i);
      if (!b.locked) {
        continue;
      }

      int size = idle.size();
      added = false;
      for (int j = 0; j < size; j++) {
        Sprite c = (Sprite) idle.elementAt(j);
        if (b.y <= c.y) {
          idle.insertElementAt(b, j);
          added = true;
          break;
        }
      }

      if (!added) {
        idle.addElement(b);
      }
    }

    // Unlocked sprites come first, then locked ones, each group ordered by y.
    return concatNodes(active, idle);
  }

  // Concatena Vectores de items
  public Vector concatItems(Vector itemList1, Vector itemList2) {
    Vector itemList = new Vector();
    // A null list counts as empty; elements must be Skill objects or the cast throws.
    if (itemList1 != null) {
      for (int i = 0; i < itemList1.size(); i++) {
        itemList.addElement((Skill) itemList1.elementAt(i));
      }
    }

    if (itemList2 != null) {
      for (int i = 0; i < itemList2.size(); i++) {
        itemList.addElement((Skill) itemList2.elementAt(i));
      }
    }

    return itemList;
  }

  // Concatena vectores de sprites
  public Vector concatNodes(Vector activeNodes, Vector idleNodes) {
    Vector nodes = new Vector();
    if (activeNodes != null) {
      for (int i = 0; i < activeNodes.size(); i++) {
        nodes.addElement((Sprite) activeNodes.elementAt(i));
      }
    }

    if (idleNodes != null) {
      for (int i = 0; i < idleNodes.size(); i++) {
        nodes.addElement((Sprite) idleNodes.elementAt(i));
      }
    }

    return nodes;
  }

  /*
   * ============================================================================
   * MAQUINA DE ESTADOS
   * ==========================================================================
   */
  public void update() {
    if (MainCanvas.pendingMenu != 0) {
      updateMenu();
    } else if (player != null && (player.isInState(1) || player.isInState(3) && (!player.busy || canvas.inputActive)) && state == 1) {
      player.handleInput();
    }
    if (isPaused()) {
      return;
    }
    // While a dialog shows, the tick counter and script are frozen unless a script runs action 61
    // or 29.
    if (dialogVisible && (!canvas.scriptRunning || currentAction == null || currentAction.actionType != 61 && currentAction.actionType != 29)) {
      return;
    }
    blinkTick++;

    // Ejecucion periodica del script del mapa
    if (autoSave && blinkTick % mapOffsetY == 0) {
      if (mapData == null) {
        StringBuffer buffer = new StringBuffer("/maps/");
        buffer.append(String.valueOf(String.valueOf(mapId)).concat("jb.txt"));
        mapData = canvas.loadText(buffer.toString());
      }
      mapLoader.execute(mapData);
    }
    // Keeps the counter small; effects using blinkTick % n may jump once at the wrap.
    if (blinkTick > 5000) {
      blinkTick = 0;
    }

    switch (state) {
    case 1:
      updateGame();
      // The pending exit is released once the current action is no longer type 19.
      if (exitPending && (currentAction == null || currentAction.actionType != 19)) {
        exitPending = false;
        canvas.scriptRunning = false;
      }
      break;
    case 4:
      updateTyping();
      break;
    case 5:
      moveTowardTarget();
      break;
    case 6:
      updateMoves();
      break;
    case 7:
      if (battleScreen != null) {
        battleScreen.update();
      }
      break;
    case 9:
      updateScrollState();
      break;
    case 10:
      if (actionMenu != null) {
        actionMenu.update();
      }
      break;
    case 11:
      updateCycle();
      break;
    case 14:
      updateProgress();
      break;
    case 15:
      checkCompletion();
      break;
    case 17:
      if (dialog != null) {
        dialog.update();
      }
      break;
    case 18:
      scrollCredits();
      break;
    default:
      break;
    }

    // A new script action is started only after the current one has been cleared by its state.
    if (currentActions != null && currentAction == null) {
      runNextAction();
    }
    if (state != 1 && state != 17 && state != 10 && state != 12 && state != 7) {
      // Of the states listed, only 16 can reach this test, since the others take the else branch.
      if ((state == 16 || state == 17 || state == 10 || state == 12 || state == 7) && currentAction != null
          && (currentAction.actionType == 29 || currentAction.actionType == 52 || currentAction.actionType == 53 || currentAction.actionType == 21)) {
        updateView();
      }
    } else {
      updateView();
    }
  }

  public void idle() {}

  /*
   * ============================================================================
   * PANTALLAS ACTIVAS
   * ==========================================================================
   */
  public void updateScrollState() {
    boolean done = false;
    switch (gridMode) {
    case 0:
    case 2:
    case 4:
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
      // A column still at 0 is started and the sweep stops, so one new column begins per tick
      // while earlier ones keep growing by 5; values above 30 snap to cellGap.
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

      // Finishes when the last column has settled at cellGap.
      if (columnWidths[columnWidths.length - 1] == cellGap) {
        done = true;
      }
      break;
    case 7:
      for (int i = 0; i < columnWidths.length; ++i) {
        if (columnWidths[i] <= 0) {
          columnWidths[i] = 0;
        } else {
          // A column at cellGap starts shrinking and the sweep stops, so columns begin closing one
          // per tick.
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
      // Same as mode 6 but from the rightmost column, finishing on the first.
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
  public void moveAxis(int dir, int distance) {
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
    player.updateAnimation();
    int len = actors.size();
    for (int i = 0; i < len; i++) {
      ((Sprite) actors.elementAt(i)).updateAnimation();
    }

    // Esperamos a que todas las unidades requeridas terminen sus repeticiones
    for (int i = 0; i < requiredIds.length; ++i) {
      // A required id of 0 stands for the player; any required unit with repeats left keeps this
      // state.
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

    popState();
  }

  public void updateMoves() {
    int startX = 0;
    int startY = 0;
    int endX = 0;
    int endY = 0;
    // The followed unit's position before moving is kept so the camera can shift by its
    // displacement.
    if (followActorId != -1) {
      Monster2 actor = findUnitById(followActorId);
      startX = actor.x;
      startY = actor.y;
    }

    if (player.finished) {
      // A finished unit walks to spawnX, spawnY; on arrival the target is cleared and it faces
      // wanderRadius.
      if (player.stepTowardTarget(player.spawnX, player.spawnY, true)) {
        player.finished = false;
        player.spawnX = 0;
        player.spawnY = 0;
        player.setDirection(player.wanderRadius, 0, -1);
      } else {
        player.updateAnimation();
      }
    }

    int len = actors.size();
    for (int i = 0; i < len; i++) {
      Monster2 a = (Monster2) actors.elementAt(i);
      if (a.finished) {
        if (a.stepTowardTarget(a.spawnX, a.spawnY, true)) {
          a.finished = false;
          a.spawnX = 0;
          a.spawnY = 0;
          a.setDirection(a.wanderRadius, 0, -1);
        } else {
          a.updateAnimation();
        }
      }
    }

    // La camara acompaña a la unidad seguida
    if (followActorId != -1) {
      Monster2 actor = findUnitById(followActorId);
      endX = actor.x;
      endY = actor.y;
      // Only one axis scrolls per tick, X taking priority.
      if (startX - endX > 0) {
        moveAxis(2, startX - endX);
      } else if (startX - endX < 0) {
        moveAxis(3, endX - startX);
      } else if (startY - endY > 0) {
        moveAxis(0, startY - endY);
      } else if (startY - endY < 0) {
        moveAxis(1, endY - startY);
      }
    }

    boolean itemListComplete = true;
    for (int i = 0; i < len; i++) {
      if (((Monster2) actors.elementAt(i)).finished) {
        itemListComplete = false;
      }
    }

    if (player.finished) {
      itemListComplete = false;
    }

    // The state ends only when neither the player nor any unit is still walking.
    if (itemListComplete) {
      popState();
      followActorId = -1;
    }
  }

  public void updateCycle() {
    // frameIndex runs 0 to 6, changing every 3 counts; reaching 6 triggers the next phase.
    frameIndex = blinkTick++ / 3 % 7;
    if (frameIndex == 6) {
      frameIndex = 0;

      if (eventLoading) {
        int len = actors.size();
        for (int i = 0; i < currentAction.entries.length; ++i) {
          // Each entry is {id, x, y, direction}; id 0 is the player.
          int[] params = currentAction.entries[i];
          if (params[0] != 0) {
            for (int j = 0; j < len; j++) {
              if (((Monster2) actors.elementAt(j)).type == params[0]) {
                // Recolocamos a la unidad indicada
                ((Monster2) actors.elementAt(j)).x = params[1];
                ((Monster2) actors.elementAt(j)).y = params[2];
                ((Monster2) actors.elementAt(j)).setDirection(params[3], 0, -1);
                break;
              }
            }
          } else {
            // Recolocamos al jugador
            player.x = params[1];
            player.y = params[2];
            player.setDirection(params[3], 0, -1);
          }
        }
        // The first pass places the units, the second marks them animating and ends the action.
        eventPhase = 1;
        eventLoading = false;
      } else {
        int len = actors.size();
        for (int i = 0; i < currentAction.entries.length; ++i) {
          int[] params = currentAction.entries[i];
          if (params[0] != 0) {
            for (int j = 0; j < len; j++) {
              if (((Monster2) actors.elementAt(j)).type == params[0]) {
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

  public void moveTowardTarget() {
    // Movemos la camara hacia el destino
    if (cursorX - currentAction.targetX > 0) {
      scrollLeft(currentAction.moveStep);
    } else if (cursorX - currentAction.targetX < 0) {
      scrollRight(currentAction.moveStep);
    }

    if (cursorY - currentAction.targetY > 0) {
      scrollUp(currentAction.moveStep);
    } else if (cursorY - currentAction.targetY < 0) {
      scrollDown(currentAction.moveStep);
    }

    // Destino alcanzado
    if (cursorY == currentAction.targetY && cursorX == currentAction.targetX) {
      popState();
      nextAction();
    }
  }

  public void scrollCredits() {
    --animFrame;
    int lineHeight = MainCanvas.font.getHeight();
    // Text rises one pixel per tick; with 10 lines of height 16 it restarts at the bottom once
    // above -100.
    if (animFrame < 60 - textLines.length * lineHeight) {
      animFrame = canvas.getHeight();
    }
  }

  public void updateProgress() {
    // moveX of -99 drains the bar and drops the current action; otherwise the bar fills and the
    // script advances. Filling to 100 by 30 gives 30, 60, 90, then 100.
    if (moveX == -99) {
      // Barra que se va consumiendo
      letterbox -= moveY;
      if (letterbox <= 0) {
        letterbox = 0;
        currentAction = null;
        popState();
      }
    } else {
      // Barra que se va llenando
      letterbox += moveY;
      if (letterbox >= moveX) {
        letterbox = moveX;
        nextAction();
        popState();
      }
    }
  }

  public void updateTyping() {
    // One more character every 3 ticks.
    if (--bubbleTimer <= 0) {
      bubbleTimer = 3;
      ++charIndex;

      if (textLines != null && charIndex > textLines[animFrame].length()) {
        // Typing stops at the last line or at the last line of the page starting at animStep; with
        // visibleLines 2 and animStep 4 it stops on line 5.
        if (animFrame == textLines.length - 1 || animFrame == visibleLines + animStep - 1) {
          charIndex = textLines[animFrame].length();
          battleOver = true;
        } else {
          ++animFrame;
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
  public void addGoal(GridCell b) {
    int size = decorations.size();
    boolean itemFound = true;
    int diag = 1;
    // Objects share a cell when their positions divided by 16 match; the loop ends only once b is
    // added or MainCanvas.initialized is false, in which case nothing is added.
    while (MainCanvas.initialized) {
      // Comprobamos si la casilla ya esta ocupada
      itemFound = true;
      for (int i = 0; i < size; i++) {
        GridCell c = (GridCell) decorations.elementAt(i);
        if (b.value / 16 == c.value / 16 &&
            b.sortKey / 16 == c.sortKey / 16) {
          itemFound = false;
          break;
        }
      }

      // Si esta libre lo colocamos
      if (itemFound) {
        decorations.addElement(b);
        break;
      }

      // Recalculamos la posicion sobre la que colocar el objeto
      diag = placeGoal(b, diag);
      // The next search starts one step past the cell just rejected.
      ++diag;
    }
  }

  /**
   * Moves b to the first unblocked 16-pixel cell of the spiral, starting at step index; it keeps
   * searching while MainCanvas.initialized holds.
   */
  public int placeGoal(GridCell b, int index) {
    int x0 = b.value / 16;
    int y0 = b.sortKey / 16;
    int x = x0;
    int y = y0;

    int diag, side, position, pass, offset;
    while (MainCanvas.initialized) {
      diag = 1; // Distancia del anillo al origen
      while (true) {
        // The search index maps onto square rings around the start cell; the ring is the smallest
        // diag whose square of side 2*diag+1 holds index. For index 10: 10 > 9, so diag = 2, side
        // = 4, position = 10 - 9 = 1, pass 0, offset 1, giving cell (x0-2, y0-1).
        if (index > (diag * 2 + 1) * (diag * 2 + 1)) {
          ++diag;
        } else {
          break;
        }
      }
      side = ((diag * 2) + 1) - 1; // Longitud de los lados del anillo
      position = index - ((side - 1) * (side - 1));
      pass = position / side;
      offset = position % side;
      x = x0;
      y = y0;

      // Pass 0 walks down the left edge, 1 right along the bottom, 2 up the right edge and 3 left
      // along the top, each starting from a corner.
      switch (pass) {
      case 0:
        x -= diag;
        y -= diag;
        y += offset;
        break;
      case 1:
        x -= diag;
        y += diag;
        x += offset;
        break;
      case 2:
        x += diag;
        y += diag;
        y -= offset;
        break;
      case 3:
        x += diag;
        y -= diag;
        x -= offset;
        break;
      default:
        break;
      }

      // Si la casilla esta libre colocamos el objeto en ella
      if (isTileBlocked(x, y) == 0) {
        b.value = x * 16;
        b.sortKey = y * 16;
        break;
      } else {
        ++index;
      }
    }

    // The index of the cell actually used is returned so the caller can continue the spiral from
    // the next one.
    return index;
  }

}
