/*
 * Frees storage by deleting book directories that are no longer on the shelf, then emptying temp,
 * info, log, data cache and ad-library folders under both the current and the older common root.
 * Directory paths are built by appending names to the FileUtils roots, so those roots are taken to
 * end with a separator.
 */
package com.garrenor.lib;

import com.garrenor.yuexinba.DBHelper;

import java.io.File;

public class CacheUtils {
    
    public static void clearTxtCache() {
        // Invalid books are removed before the shared folders are emptied; the steps do not depend
        // on each other.
        String txtDir = FileUtils.getTxtDir();
        delInvalidBook(txtDir);
        AppUtils.delAllFile(FileUtils.getCommonRootDir() + "temp/");
        AppUtils.delAllFile(FileUtils.getOldCommonDir() + "temp/");
        AppUtils.delAllFile(FileUtils.getCommonRootDir() + "info/");
        AppUtils.delAllFile(FileUtils.getCommonRootDir() + "logs/");
        AppUtils.delAllFile(FileUtils.getOldCommonDir() + "logs/");
        AppUtils.delAllFile(FileUtils.getOldCommonDir() + "info/");
        AppUtils.delAllFile(FileUtils.getOldCommonDir() + "dataCache/");
        AppUtils.delAllFile(FileUtils.getAdwoPath());
        AppUtils.delAllFile(FileUtils.getMobisagePath());
    }
    
    /*
     * 删除无效书目
     */
    private static void delInvalidBook(String path){
        // Only entries whose names start with "sq" count as book directories; each is deleted when
        // isExistShelf returns 0. The name is appended directly to path, so path must end with a
        // separator.
        File file = new File(path);
        if(file.isDirectory()){
            String[] tempList = file.list();
            int num = tempList.length;
            for(int i=0; i<num; i++){
                String dir = tempList[i];
                if(dir!=null){
                    if(dir.startsWith("sq")){
                        try{
                            // A failure while checking or deleting one entry skips only that
                            // entry.
                            int state = DBHelper.getInstance().isExistShelf(dir);
                            if(state==0){
                                //删掉该目录
                                AppUtils.delAllFile(path+dir+"/");
                            }
                        } catch(Throwable th){
                        }
                    }
                }
            }
        }
    }
}
