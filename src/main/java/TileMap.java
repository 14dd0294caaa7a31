/*
 * Loads a binary tile map from a resource (map and tile sizes, atlas list, tile definitions and
 * layer grids) and draws it one cell at a time. readMapFile fills layers, tileSets and tiles.
 * drawLayers and drawTopLayer take a cell's id from layers, resolve it through findTile and
 * findTileSet, load the atlas image on first use and copy the region. loadMapValues separately
 * reads a text table that maps atlas names to per-cell values; getTileFrame needs it before it
 * returns anything but 0 for positive ids. Tile width and height are static, so loading a map
 * changes them for all instances.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

// ============================================================================
// TileMap - 瓦片地图类，管理地图数据和渲染
// ============================================================================
public final class TileMap {

    /**
     * Indexed [layer][column][row]; each value is a tile id, with 0 meaning empty.
     */
    public short[][][] layers;          // 地图层数据（多层）
    public int mapRows;                 // 地图行数
    public int mapColumns;              // 地图列数
    public int mapWidthPx;              // 地图宽度（像素）
    public int mapHeightPx;             // 地图高度（像素）
    /**
     * Static and overwritten by readMapFile, so loading a map changes these for every instance.
     */
    public static int tileWidth = 16;   // 瓦片宽度
    public static int tileHeight = 16;  // 瓦片高度
    public ResourceEntry[] tileSets;    // 瓦片集（图集）
    public ItemStats[] tiles;           // 瓦片属性

    // 地图数值配置（从文件加载）
    static String[] mapNames = null;        // 地图名称
    /**
     * Row i belongs to mapNames[i] and holds one value per atlas cell.
     */
    static int[][] tileIndexes = null;      // 瓦片索引

    // ========================================================================
    // getTileFrame - 获取瓦片帧索引
    // 作用：根据tileId在配置表中查找瓦片对应的数值
    // ========================================================================
    int getTileFrame(int tileId) {
        // Negative ids give 1 and id 0 gives 0, before any lookup.
        if (tileId < 0) {
            return 1;
        } else if (tileId == 0) {
            return 0;
        } else {
            // Until loadMapValues has succeeded, every positive id gives 0.
            if (mapNames == null) {
                return 0;
            }

            ItemStats tile = findTile(tileId);
            ResourceEntry ts = findTileSet(tile.tileSetId);

            // 查找匹配的地图名称
            int mapIndex = -1;
            // The first name where either string contains the other wins, e.g. a map name "town"
            // matches an atlas named "/town1.png".
            for (int i = 0; i < mapNames.length; ++i) {
                if (ts.name.indexOf(mapNames[i]) != -1 || mapNames[i].indexOf(ts.name) != -1) {
                    mapIndex = i;
                    break;
                }
            }

            if (mapIndex == -1) {
                return 0;
            }

            int[] tileIds = tileIndexes[mapIndex];

            if (ts.image == null) {
                // The atlas image is loaded lazily and then stays cached in the entry.
                ts.image = GameUtil.loadImage(ts.image, ts.name); // 加载图集
            }

            int imgW = ts.image.getWidth();
            int imgH = ts.image.getHeight();
            // colCount is the number of tiles across the atlas, which is the row stride of the
            // table.
            int colCount = imgW / tileWidth;
            int rowCount = imgH / mapHeightPx;
            int col = tile.srcX / tileWidth;
            int row = tile.srcY / tileHeight;

            // The table is row-major over the atlas grid. Example: a 64 px wide image with
            // tileWidth 16 gives colCount 4; srcX 32 and srcY 16 give column 2, row 1, so index
            // 1*4+2 = 6.
            return tileIds[row * colCount + col];
        }
    }

    // ========================================================================
    // loadMapValues - 从配置文件加载地图数值
    // 作用：读取/option/mapValue.txt配置文件
    // ========================================================================
    static void loadMapValues(MainCanvas canvas) {
        // Missing or empty text leaves both tables null.
        String content = canvas.readText("/option/mapValue.txt");
        if (content == null || content.equals("")) {
            return;
        }

        int startIdx = 0, endIdx = 0;
        // Each value is found by searching for its key, then the "=", then the CRLF that ends it,
        // so lines must end with CRLF. Example: "@count=2\r\n" gives 2.
        endIdx = content.indexOf("@count", startIdx);
        startIdx = content.indexOf("=", endIdx);
        endIdx = content.indexOf("\r\n", startIdx);
        int mapCount = Integer.parseInt(content.substring(startIdx + 1, endIdx));

        mapNames = new String[mapCount];
        tileIndexes = new int[mapCount][];

        for (int i = 0; i < mapCount; i++) {
            // Each block is read in file order: "@mapName=", "@mapTileCount=", then "@detail=".
            // endIdx carries the search position from one key to the next.
            startIdx = content.indexOf("@mapName=", endIdx);
            startIdx = content.indexOf("=", startIdx);
            endIdx = content.indexOf("\r\n", startIdx);
            String name = content.substring(startIdx + 1, endIdx);
            mapNames[i] = name;

            endIdx = content.indexOf("@mapTileCount=", startIdx);
            startIdx = content.indexOf("=", endIdx);
            endIdx = content.indexOf("\r\n", startIdx);
            int tileCount = Integer.parseInt(content.substring(startIdx + 1, endIdx));

            tileIndexes[i] = new int[tileCount];

            startIdx = content.indexOf("@detail=", startIdx);
            startIdx = content.indexOf("=", startIdx);
            endIdx = content.indexOf("\r\n", startIdx);
            String detail = content.substring(startIdx + 1, endIdx);

            int itemStart = 0, colonIdx = 0;
            for (int j = 0; j < tileCount; j++) {
                // Entries are comma-separated "key:value" pairs. Only the part after the first
                // colon is parsed and the key is ignored, so the j-th entry fills index j.
                // Example: "0:5,1:7" gives {5, 7}. The last entry, with no comma after it, ends at
                // the end of the string.
                int commaIdx = detail.indexOf(",", itemStart);
                if (commaIdx == -1) {
                    commaIdx = detail.length();
                }
                String item = detail.substring(itemStart, commaIdx);
                itemStart = commaIdx + 1;
                colonIdx = item.indexOf(":", 0);
                tileIndexes[i][j] = Integer.parseInt(item.substring(colonIdx + 1, item.length()));
            }
        }
    }

    // ========================================================================
    // releaseImages - 释放所有图集图像
    // ========================================================================
    void releaseImages() {
        // Keeps the atlas entries, so drawTile and getTileFrame load the images again on demand.
        if (tileSets != null) {
            for (int i = 0; i < tileSets.length; i++) {
                tileSets[i].image = null;
            }
        }
    }

    // ========================================================================
    // unload - 卸载地图资源
    // ========================================================================
    void unload() {
        // Drops all map data; load must run again before drawing.
        if (tileSets != null) {
            for (int i = 0; i < tileSets.length; i++) {
                tileSets[i].image = null;
            }
            tileSets = null;
        }
        tiles = null;
        layers = null;
    }

    // ========================================================================
    // findTileSet - 查找图集
    // ========================================================================
    ResourceEntry findTileSet(int tileSetId) {
        // Linear match on the atlas id; gives null when no atlas has that id.
        for (int i = 0; i < tileSets.length; i++) {
            // Linear search; the first matching id wins.
            if (tileSets[i].id == tileSetId) {
                return tileSets[i];
            }
        }
        return null;
    }

    // ========================================================================
    // findTile - 查找瓦片属性
    // ========================================================================
    ItemStats findTile(int tileId) {
        if (tiles != null) {
            for (int i = 0; i < tiles.length; i++) {
                // The id field holds the tile id; the first tile with that id wins, and the
                // result is null if none matches.
                if (tiles[i].id == tileId) {
                    return tiles[i];
                }
            }
        }
        return null;
    }

    // ========================================================================
    // drawLayers - 绘制地图层
    // 作用：渲染除最后一层以外的所有地图层
    // ========================================================================
    public void drawLayers(Graphics g, int screenX, int screenY, int mapCol, int mapRow) {
        // A cell past the last column or row draws nothing.
        if (mapCol >= mapColumns || mapRow >= mapRows) {
            return;
        }

        // Layers are drawn in ascending order, so later layers paint over earlier ones; the last
        // layer is left to drawTopLayer.
        for (int layer = 0; layer < layers.length - 1; layer++) {
            // drawTile draws nothing for id 0, so an empty base cell is filled black, and the
            // previous color is restored afterwards.
            if (layer == 0 && layers[layer][mapCol][mapRow] == 0) {
                // 底层为0时，先填充黑色
                int oldColor = g.getColor();
                g.setColor(0, 0, 0);
                g.fillRect(screenX, screenY, tileWidth, tileHeight);
                g.setColor(oldColor);
            }
            drawTile(g, screenX, screenY, layers[layer][mapCol][mapRow]);
        }
    }

    // ========================================================================
    // drawTopLayer - 绘制最后一层
    // ========================================================================
    public void drawTopLayer(Graphics g, int screenX, int screenY, int mapCol, int mapRow) {
        if (mapCol >= mapColumns || mapRow >= mapRows) {
            return;
        }
        drawTile(g, screenX, screenY, layers[layers.length - 1][mapCol][mapRow]);
    }

    // ========================================================================
    // drawTile - 绘制单个瓦片
    // ========================================================================
    public void drawTile(Graphics g, int screenX, int screenY, int tileId) {
        // Id 0 and negative ids mean an empty cell.
        if (tileId <= 0) {
            return;
        }

        ItemStats tile = findTile(tileId);
        ResourceEntry ts = findTileSet(tile.tileSetId);
        // The flip flags become a drawing transform for drawRegion.
        byte tileType = GameUtil.getTransform(tile.flipX, tile.flipY);

        if (ts.image == null) {
            ts.image = GameUtil.loadImage(ts.image, ts.name);
        }

        // If the image still could not be loaded, the cell is skipped.
        if (ts.image == null) {
            return;
        }

        // srcX and srcY are pixel offsets into the atlas, as getTileFrame also treats them.
        GameUtil.drawRegion(g, ts.image, tile.srcX, tile.srcY, tile.width,
                tile.height, tileType, screenX, screenY, 0);
    }

    // ========================================================================
    // 构造函数和初始化方法
    // ========================================================================
    public TileMap(String filename) {
        readMapFile(filename);
    }

    public TileMap() {
    }

    public void load(String filename) {
        readMapFile(filename);
    }

    // ========================================================================
    // readMapFile - 读取地图文件
    // 地图文件格式：
    //   [地图数据头部]
    //   - mapWidth(int) + mapHeight(int) + tileWidth(int) + tileHeight(int)
    //   [图集数据]
    //   - mapImageCount(byte) + 每个图集(id(byte) + name(UTF))
    //   [瓦片数据]
    //   - tileCount(int) + 每个瓦片(id, tileSetId(short) + srcX, srcY(short) + width, height, flipX, flipY(byte))
    //   [地图层数据]
    //   - mapLayerCount(int) + 每层 mapColumns x mapRows 个short
    // ========================================================================
    private boolean readMapFile(String filename) {
        try {
            InputStream input = getClass().getResourceAsStream(filename);
            DataInputStream dis = new DataInputStream(input);

            // 读取地图尺寸和瓦片尺寸
            mapWidthPx = dis.readInt();
            mapHeightPx = dis.readInt();
            tileWidth = dis.readInt();
            tileHeight = dis.readInt();
            // Example: a 320 x 240 map with 16-pixel tiles gives 20 columns and 15 rows.
            mapColumns = mapWidthPx / tileWidth;
            mapRows = mapHeightPx / tileHeight;

            // 读取图集
            byte tileSetCount = dis.readByte();
            tileSets = new ResourceEntry[tileSetCount];
            for (int i = 0; i < tileSetCount; i++) {
                // The atlas id is stored as one byte and widened to short.
                short id = dis.readByte();
                String name = dis.readUTF();
                ResourceEntry resourceEntry = new ResourceEntry();
                resourceEntry.id = id;
                resourceEntry.name = name;
                tileSets[i] = resourceEntry;
                resourceEntry = null;
            }

            // 读取瓦片属性
            tiles = new ItemStats[dis.readInt()];
            for (int i = 0; i < tiles.length; i++) {
                short tileId = dis.readShort();
                short tileSetId = dis.readShort();
                short srcX = dis.readShort();
                short srcY = dis.readShort();
                byte width = dis.readByte();
                byte height = dis.readByte();
                byte flipX = dis.readByte();
                byte flipY = dis.readByte();

                ItemStats tileStats = new ItemStats();
                tileStats.id = tileId;
                tileStats.tileSetId = tileSetId;
                tileStats.srcX = srcX;
                tileStats.srcY = srcY;
                tileStats.width = width;
                tileStats.height = height;
                tileStats.flipX = flipX;
                tileStats.flipY = flipY;
                tiles[i] = tileStats;
                tileStats = null;
            }

            // 读取地图层数据
            int layerCount = dis.readInt();
            // Cells are read column by column, every row of column 0 first, then column 1; this
            // matches the [layer][column][row] indexing.
            layers = new short[layerCount][mapColumns][mapRows];
            for (int layer = 0; layer < layerCount; layer++) {
                for (int col = 0; col < mapColumns; col++) {
                    for (int row = 0; row < mapRows; row++) {
                        layers[layer][col][row] = dis.readShort();
                    }
                }
            }

            dis.close();
            dis = null;
        } catch (Exception e) {
            // Any read error is printed and swallowed, leaving the fields as far as they were
            // filled; the method returns true either way.
            System.out.println(e.toString());
        }
        // Requests a garbage collection after loading.
        System.gc();
        return true;
    }
}
