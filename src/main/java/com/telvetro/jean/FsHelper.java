/*
 * Handles file-system paths and trees: extension lookup, a containment test on canonical paths,
 * recursive copy, move by rename with a copy-and-delete fallback, and recursive delete. Copy and
 * Move run the same checks first. The source must exist, a directory cannot go into its own
 * subtree, and an existing target needs isReplaceExist and the same file-or-directory kind. When
 * the target directory contains the source, both methods go through a temporary sibling and then
 * Move it onto the target; otherwise the target is removed with Delete first.
 */
package com.telvetro.jean;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public final class FsHelper {

    /**
     * Rename is tried twice, with a 2 ms sleep after each failure, before falling back to copy and
     * delete.
     */
    private static final int FAST_MOVE_RETRY_COUNT_MAX = 2;
    private static final int FAST_MOVE_RETRY_INTERVAL_MS = 2;
    /**
     * Collisions are tolerated while findCnt is 0 through 4, so up to six temporary names are
     * tried before the IOException.
     */
    private static final int FIND_TEMP_DEST_COUNT_MAX = 4;

    private FsHelper() {  }

    public static String GetExtension(File f) {
        String fileName = f.getName();
        // A dot at index 0 counts as no extension: "a.tar.gz" gives "gz", while ".bashrc" and
        // "README" give "".
        if (fileName.lastIndexOf(".") != -1 && fileName.lastIndexOf(".") != 0) { return fileName.substring(fileName.lastIndexOf(".") + 1); } 
        else { return ""; }
    }

    /**
     * Throws when rootDirFile is not an existing directory; a path equal to the root counts as
     * nested.
     */
    public static boolean IsNested(File rootDirFile, File targetFile) throws IOException {
        // 判断 targetFile 是否 被 子包含在 rootDirFile 中
        if (!rootDirFile.isDirectory()) throw new IOException("rootDirFile Must be a directory: " + rootDirFile);
        String rootDirPath = rootDirFile.getCanonicalPath();    // 返回唯一的 不重复的完整路径，尤其是能相互判断包含，或者拷贝时候取得更进的路径
        String targetFilePath = targetFile.getCanonicalPath();
        boolean isNested = targetFilePath.startsWith(rootDirPath);
        if (!isNested) return false;
        else if (targetFilePath.length() > rootDirPath.length()) {
            // A bare prefix match is not enough: root "/data/ab" is a prefix of "/data/abc", so
            // the next character must be a separator.
            char ch = targetFilePath.charAt(rootDirPath.length());
            if (ch == '/' || ch == '\\') { return true; } 
            else { return false; }
        } else { return true; }
    }

    public static void Copy(File srcFile, File destFile, boolean isReplaceExist) throws IOException {
        // 1. Copy over... 如果目标存在
        // 2. 如果 filecopyONLY 但是 destFile is directory   报错
       if (!srcFile.exists()) throw new FileNotFoundException("srcFile: " + srcFile);
       else if (true == srcFile.isDirectory() && true == FsHelper.IsNested(srcFile, destFile)) { throw new IOException("Cannot be Nested: " + destFile + " <contains> " + srcFile); } 
       else if (destFile.exists()) {
           if (isReplaceExist) {
              if (srcFile.isDirectory() != destFile.isDirectory()) throw new IOException("destFile.isDirectory(): " + destFile.isDirectory());
              else if (true == destFile.isDirectory() && true == FsHelper.IsNested(destFile, srcFile)) {
                  File destFileTmp = destFile;
                  int findCnt = 0;
                  for (;;) {
                      // Each candidate is the previous candidate's path plus the current millis,
                      // so "/a" is followed by digits and each retry appends more. The digits keep
                      // the temp outside "/a" for IsNested.
                      destFileTmp = new File(destFileTmp.getAbsolutePath() + DateHelper.getCurUtcMs());
                      if (!destFileTmp.exists()) {
                          FsHelper.Copy(srcFile, destFileTmp, false);
                          FsHelper.Move(destFileTmp, destFile, true);
                          break;
                      } else if (findCnt > FIND_TEMP_DEST_COUNT_MAX) {
                          throw new IOException("temp dest existed: " + destFileTmp);
                      }
                      findCnt++;
                  }
                  return;
              } else {
                 FsHelper.Delete(destFile);
              }
           } else { throw new IOException("destFile already existed: " + destFile);}
       }

       if (true != srcFile.isDirectory()) {
           // FileOutputStream creates or truncates destFile but not its parent directories, unlike
           // Move.
           try (FileOutputStream out = new FileOutputStream(destFile)) {
               try (FileInputStream in = new FileInputStream(srcFile)) {
                   StreamHelper.Write(in, out);
               }
           }
       } else {
           // Children are copied with the same flag; after a replace the target was deleted, so
           // they meet no existing entries.
           destFile.mkdirs();
           for (File file : srcFile.listFiles()) {
               FsHelper.Copy(file, new File(destFile.getAbsolutePath() + "/" + file.getName()), isReplaceExist);
           }
       }
   }

   public static void Move(File srcFile, File destFile, boolean isReplaceExist) throws IOException {
       if (!srcFile.exists()) throw new FileNotFoundException("srcFile: " + srcFile);
           else if (true == srcFile.isDirectory() && true == FsHelper.IsNested(srcFile, destFile)) { throw new IOException("Cannot be Nested: " + destFile + " <contains> " + srcFile); }

       if (destFile.exists()) {
           if (isReplaceExist) {
              if (srcFile.isDirectory() != destFile.isDirectory()) throw new IOException("destFile.isDirectory(): " + destFile.isDirectory());
              else if (true == destFile.isDirectory() && true == FsHelper.IsNested(destFile, srcFile)) {
                  File destFileTmp = destFile;
                  int findCnt = 0;
                  for (;;) {
                      destFileTmp = new File(destFileTmp.getAbsolutePath() + DateHelper.getCurUtcMs());
                      if (!destFileTmp.exists()) {
                          FsHelper.Move(srcFile, destFileTmp, false);
                          FsHelper.Move(destFileTmp, destFile, true);
                          break;
                      } else if (findCnt > FIND_TEMP_DEST_COUNT_MAX) {
                          throw new IOException("temp dest existed: " + destFileTmp);
                      }
                      findCnt++;
                  }
                  return;
              } else {
                 FsHelper.Delete(destFile);
              }
           } else { throw new IOException("destFile already existed: " + destFile);}
       }

       File parentFile = destFile.getAbsoluteFile().getParentFile();
       if (!parentFile.exists()) { parentFile.mkdirs(); }   // 新文件的架构没有搭建

       boolean isRenameSuccess = false;
       for (int i = 0; i < FAST_MOVE_RETRY_COUNT_MAX; i++) {
           if (true == srcFile.renameTo(destFile)) { isRenameSuccess = true; break; } // 快速移动成功
           else {
               try { Thread.sleep(FAST_MOVE_RETRY_INTERVAL_MS); } 
               catch (InterruptedException e) { Thread.currentThread().interrupt(); }
           }
       }

       if (false == isRenameSuccess) {
           // renameTo can fail, for example across file systems. The target was removed or never
           // existed above, so the copy meets no existing entry, and the source is then deleted
           // without checking the result.
           FsHelper.Copy(srcFile, destFile, isReplaceExist);
           FsHelper.Delete(srcFile);
       }
   }

   public static boolean Delete(File targetFile) throws FileNotFoundException { // 删除目录 所有关联的资源
       if (!targetFile.exists()) throw new FileNotFoundException("targetFile: " + targetFile);
       if (false == targetFile.isDirectory()) return targetFile.delete();
       // Children go first because File.delete fails on a non-empty directory; the first failure
       // returns false and leaves the rest in place.
       File[] files = targetFile.listFiles();
       for (int i = 0; i < files.length; i++) {
           if (!Delete(files[i])) return false;
       }

       if (!targetFile.delete()) return false;

       return true;
   }
}
