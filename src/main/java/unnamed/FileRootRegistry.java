/*
 * Keeps the shared list of file system roots: the roots listed by the file connection registry,
 * plus the configured media directories that lie under one of them. refreshRoots rebuilds the list
 * under a lock and replaces the static array in one step. A registered instance calls refreshRoots
 * again on each root change notice. getRoots returns the current array, and areRootsReady tells
 * whether a listing has ever completed.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.file.FileSystemListener;
import javax.microedition.io.file.FileSystemRegistry;

public class FileRootRegistry implements FileSystemListener
{
    private static Logger log = Logger.getLogger(FileRootRegistry.class);

    /**
     * Monitor that guards both building and reading the roots.
     */
    private static int[] lock = new int[1];

    /**
     * refreshRoots replaces this array whole rather than editing it.
     */
    private static FileRoot[] roots = new FileRoot[0];

    private LocalFileSystem fileSystemHelper = new LocalFileSystem(Bookmark.getDefault());

    /**
     * System property keys of the media directories; each is also looked up with ".name" appended
     * to find a display name.
     */
    private static String[] propertyNames = null;

    static
    {
        propertyNames = new String[] {"fileconn.dir.photos",
            "fileconn.dir.videos", "fileconn.dir.graphics",
            "fileconn.dir.tones", "fileconn.dir.music",
            "fileconn.dir.recordings",
            "fileconn.dir.memorycard"};
    }

    private FileRootRegistry() throws CodedException
    {
        
    }

    /**
     * The constructor is private, so each call here registers one more listener instance.
     */
    public static final void register() throws CodedException
    {
        FileSystemRegistry.addFileSystemListener(
                new FileRootRegistry());
    }

    /**
     * Set after the first complete refresh and never cleared; a failed listing leaves it
     * unchanged.
     */
    private static boolean rootsReady = false;

    /**
     * Whether the roots have been listed at least once.
     */
    public static final boolean areRootsReady()
    {
        return rootsReady;
    }

    // Lists the file system roots and the virtual roots that lie below them.
    public static void refreshRoots() throws CodedException
    {
        synchronized (lock)
        {
            ObjectList roots = new ObjectList(10);
            
            if (log.isDebugEnabled())
            {
                log.debug("listing allroots");
            }

            try
            {
                // A failed listing, including a null enumeration, throws CodedException 3 and
                // leaves the published roots and rootsReady as they were.
                Enumeration rootEnum = FileSystemRegistry.listRoots();

                if (rootEnum == null)
                {
                    throw new IOException("Failed to list available filesystems (null)");
                }

                while (rootEnum.hasMoreElements())
                {
                    String root = (String)rootEnum.nextElement();

                    if (log.isDebugEnabled())
                    {
                        log.debug("fsroot as returned by listRoots(): " + root);
                    }

                    roots.add(new FileRoot(root, null));
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                throw new CodedException(3, e);
            }

            // A problem with one property is logged and skipped, so the remaining properties are
            // still tried.
            for (int i = 0; i < FileRootRegistry.propertyNames.length; i++)
            {
                try
                {
                    String virtualRoot = resolveVirtualRoot(propertyNames[i]);

                    if (virtualRoot != null)
                    {
                        // alias is null when no name property is set.
                        String alias = resolveVirtualRoot(propertyNames[i] + ".name");

                        if (log.isDebugEnabled())
                        {
                            log.debug("virtual root(alias|realpath): " + alias + "|" + virtualRoot);
                        }

                        // the virtual root is added only when it lies below a listed root
                        FileRoot candidate = new FileRoot(virtualRoot, alias);

                        // The candidate is added once, even if several listed roots are prefixes
                        // of its base path.
                        boolean include = false;

                        for (int j = 0; j < roots.size(); j++)
                        {
                            FileRoot root = (FileRoot)roots.get(j);

                            if (candidate.getBasePath().startsWith(root.getBasePath()))
                            {
                                include = true;
                            }
                        }

                        if (include)
                        {
                            roots.add(candidate);
                        }
                    }
                }
                catch (Exception e)
                {
                    log.error("fsroot problem: ", e);
                    e.printStackTrace();
                }
            }

            FileRoot[] fsroots = new FileRoot[roots.size()];

            roots.copyInto(fsroots);

            if (log.isDebugEnabled())
            {
                for (int i = 0; i < fsroots.length; i++)
                {
                    log.debug("root found: " + fsroots[i].getMountPoint());
                }
            }

            // Published only after the whole list is built, so readers never see a partial list.
            FileRootRegistry.roots = fsroots;

            rootsReady = true;
        }
    }

    public static FileRoot[] getRoots(FileSystem fs)
    {
        synchronized (lock)
        {
            // the file system argument is not used for filtering
            return roots;
        }
    }

    private static final String resolveVirtualRoot(String property)
    {
        // The suffix runs from the first dot to the end: "fileconn.dir.photos" gives
        // ".dir.photos", which is looked up under "fileconn" and, if unset, under "filconn".
        // Returns null when neither property is set.
        String suffix = property.substring(property.indexOf("."), property.length());

        String virtualRoot = System.getProperty("fileconn" + suffix);

        if (virtualRoot != null)
        {
            return virtualRoot;
        }

        return System.getProperty("filconn" + suffix);
    }

    public void rootChanged(int type, String rootName)
    {
        // The change type and root name are ignored: every notice relists all roots, and a failure
        // is only logged.
        try
        {
            refreshRoots();
        }
        catch (CodedException ce)
        {
            log.error("problem listing filesystems", ce);
        }
    }

}
