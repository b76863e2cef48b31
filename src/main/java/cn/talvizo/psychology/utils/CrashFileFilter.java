/*
 * Filters directory entries by file name through a suffix check on the name.
 */
package cn.talvizo.psychology.utils;

import java.io.File;
import java.io.FilenameFilter;

class CrashFileFilter implements FilenameFilter {
    @Override
    public boolean accept(File dir, String name) {

        return name.endsWith("");
    }
}
