/*
 * Pairs a real storage path with a one-segment public mount point. buildFileUrl maps an entry's
 * public path back into a file URL under the real path.
 */
package unnamed;

import java.io.IOException;

public class FileRoot {

    private static final Logger log = Logger.forClass(FileRoot.class);

    private final String basePath;        // realpath
    private final String mountPoint;       // publicpath, normalized to "/name/"

    public FileRoot(String realPath, String alias) {
        if (realPath.startsWith("file:///")) {
            realPath = realPath.substring("file:///".length());
        }
        if (realPath.endsWith("/") == false) {
            realPath += "/";
        }
        this.basePath = realPath;
        if (this.basePath == null || this.basePath.length() == 0) {
            throw new IllegalArgumentException();
        }

        String publicPath = alias == null ? this.basePath : alias;
        if (!publicPath.endsWith("/")) {
            publicPath += "/";
        }
        // A bare "/" alias becomes "_/", which the next step turns into "/_/".
        if (publicPath.equals("/")) {
            publicPath = "_/";
        }
        if (!publicPath.startsWith("/")) {
            publicPath = "/" + publicPath;
        }
        // Deeper paths are folded into one segment: "/a/b/" has its second slash at 2, not at 4,
        // so it becomes "/a_b/".
        if (publicPath.indexOf('/', 1) != publicPath.length() - 1) {
            String name = publicPath.substring(1, publicPath.length() - 1).replace('/', '_');
            publicPath = "/" + name + "/";
        }
        this.mountPoint = publicPath;

        if (log.isDebugEnabled()) {
            log.debug("after parsing: " + this.basePath + "|" + mountPoint);
        }
    }

    public String getMountPoint() {
        return this.mountPoint;
    }

    public String getBasePath() {
        return this.basePath;
    }

    public static String buildFileUrl(RootEntry re) throws IOException {
        // The root entry itself, with an empty name and path "/", has no file URL.
        if (re.getName().equals("") && re.getPath().equals("/")) {
            throw new IOException("Permission denied.");
        }
        String url = re.getFileSystem().pathOf(re, true);

        if (re.isDirectory() && !url.endsWith("/")) {
            url += "/";
        }

        if (log.isDebugEnabled()) {
            log.debug("get connector string for: " + url);
        }

        String mountPoint = re.getRoot().getMountPoint();
        String basePath = re.getRoot().getBasePath();
        if (log.isDebugEnabled()) {
            log.debug("publicpath: " + mountPoint);
            log.debug("realpath: " + basePath);
        }

        // The part after the mount point is moved under the real path; with mount "/sd/" and base
        // "SDCard/", "/sd/x.txt" becomes "SDCard/x.txt".
        String suffix = url.substring(mountPoint.length());
        PathUri uri = new PathUri(null, null, basePath+ suffix, null);
        return (basePath.equals("/") ? "file://" : "file:///")+ uri.toString();
    }

}
