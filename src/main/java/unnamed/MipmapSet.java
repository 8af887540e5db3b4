/*
 * Holds a level number and a data array alongside a sparse set of byte rows, each tagged with an
 * integer key, and tracks the smallest and largest key. Rows come either from parallel vectors or
 * from resampling another set with 16.16 fixed-point steps. Static helpers return the data array
 * and look up a row by its key.
 */
package unnamed;

import java.util.Vector;

class MipmapSet
{
    /**
     * Parallel to levels: tiles[i] is the row whose key is levels[i].
     */
    byte[][] tiles;
    int[] levels;

    /**
     * minLevel and maxLevel stay 0 when there are no rows.
     */
    int minLevel;
    int maxLevel;

    private int level;
    private byte[] data;

    private boolean compact;

    public MipmapSet(int level, byte[] data, Vector levels, Vector tiles, boolean compact)
    {
        this.level = level;
        this.data = data;
        this.compact = compact;
        loadTiles(levels, tiles);
    }

    /**
     * The vectors must hold Integer keys and byte[] rows in matching order. Duplicate keys are
     * kept, and tileForLevel returns the first of them.
     */
    private void loadTiles(Vector levels, Vector tiles)
    {
        this.levels = new int [levels.size()];
        this.tiles = new byte[this.levels.length][];

        for (int i = 0; i < this.levels.length; i++)
        {
            this.levels[i] = ((Integer) levels.elementAt(i)).intValue();
            this.tiles[i] = (byte[]) tiles.elementAt(i);
        }

        if (this.levels.length == 0)
        {
            return;
        }

        minLevel = this.levels[0];
        maxLevel = this.levels[0];

        for (int i = 1; i < this.levels.length; i++)
        {
            minLevel = Math.min(minLevel, this.levels[i]);
            maxLevel = Math.max(maxLevel, this.levels[i]);
        }
    }

    public MipmapSet(int level, byte[] data)
    {
        this.level = level;
        this.data = data;
        this.levels = new int[0];
    }

    /**
     * Each output row y samples the source row keyed by (yp >> 16) and is stored under key y. For
     * example, sy = 0x20000 (a step of 2.0) starts yp at 0x10000, so rows 0, 1, 2 read source keys
     * 1, 3, 5. Output rows whose source key is absent are left out.
     */
    public MipmapSet(int level, byte[] data, MipmapSet img, int sx, int sy, int dx, int dy)
    {
        this.level = level;
        this.data = data;

        // An empty source shares its empty key array, and tiles stays null.
        if (img.levels.length == 0)
        {
            this.levels = img.levels;
            return;
        }

        Vector rowLevels = new Vector();
        Vector rowTiles = new Vector();

        // sx and sy are 16.16 fixed-point steps, sampling starts at half a step
        int xp = sx / 2;
        int yp = sy / 2;

        for (int y = 0; y < dy; y++)
        {
            int n = yp >> 16;
            int tilePos = -1;

            for (int i = 0; i < img.levels.length; i++)
            {
                if (n == img.levels[i])
                {
                    tilePos = i;
                    break;
                }
            }

            if (tilePos != -1)
            {
                byte[] tile = new byte[dx];

                for (int x = 0; x < dx; x++)
                {
                    // With sx = 0x8000 (a step of 0.5), xp runs 0x4000, 0xC000, 0x14000, giving
                    // source indexes 0, 0, 1, so each source byte is repeated. The scaled index
                    // must stay inside the source row.
                    tile[x] = img.tiles[tilePos][xp >> 16];
                    xp += sx;
                }

                rowLevels.addElement(new Integer(y));
                rowTiles.addElement(tile);
            }

            yp += sy;
            xp = sx / 2;
        }

        loadTiles(rowLevels, rowTiles);
    }

    public int getLevel()
    {
        return level;
    }

    /**
     * A linear scan that returns null when no row has this key.
     */
    private byte[] tileForLevel(int yp)
    {
        for (int i = 0; i < levels.length; i++)
        {
            if (levels[i] == yp)
            {
                return tiles[i];
            }
        }

        return null;
    }

    private byte[] getData()
    {
        return data;
    }

    static byte[] getDataOf(MipmapSet img)
    {
        return img.getData();
    }

    static byte[] getTileOf(MipmapSet img, int yp)
    {
        return img.tileForLevel(yp);
    }
}
