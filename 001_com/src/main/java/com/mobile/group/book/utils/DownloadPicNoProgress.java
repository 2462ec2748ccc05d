/*
 * Downloads a company logo on a background thread into GroupBook.PHOTOPATH and deletes it again by
 * the same id, with no progress reporting or result callback. Both methods build the file name as
 * ecId followed by the digit 1, and both refuse paths that isInside finds outside PHOTOPATH.
 */
package com.mobile.group.book.utils;

import com.mobile.group.book.GroupBook;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadPicNoProgress{
    public void downloadLogoFile(final String logo,String ecId){
    	// String concatenation appends the character 1, so ecId "42" is saved as file "421".
    	final String savePath = GroupBook.PHOTOPATH + "/"+ ecId+1;//logo小图后跟1
    	new Thread(new Runnable() {
    		public void run() {
    	        try {
    	            // Canonical paths resolve any .. segments in ecId, so an id that would land
    	            // outside PHOTOPATH is logged and skipped.
    	            if (!isInside(new File(GroupBook.PHOTOPATH), new File(savePath))) {
    	                Log.e("MainTabActivity", "invalid logo path: " + savePath);
    	                return;
    	            }
    	            URL sourceUrl = new URL(logo);
    	            URLConnection conn = sourceUrl.openConnection();
    	            // 300 * 1000 ms is a five-minute connect timeout.
    	            conn.setConnectTimeout(300*1000);
    	            conn.setRequestProperty("Connection", "Keep-Alive");
    	            InputStream inputStream = conn.getInputStream();
    	            try {
    	
    	            String fileTempPath = savePath.substring(0, savePath.lastIndexOf("/"));
    	            File fileTempPathFile = new File(fileTempPath);
    	            if(!fileTempPathFile.exists()) {
    	                fileTempPathFile.mkdirs();
    	            }
    	
    	             File savefile = new File(savePath);
    	             // The file is deleted and recreated empty, so opening it in append mode below
    	             // writes the download from the start.
    	             if(savefile.exists()) {
    	                    savefile.delete();
    	             }
    	             savefile.createNewFile();
    	                       FileOutputStream outputStream = new FileOutputStream(savePath, true);
    	                       try {
    	                       byte[] buffer = new byte[4*1024];
    	                      
    	                       int readNum = 0;
    	                       while((readNum = inputStream.read(buffer)) > 0) {
    	                           outputStream.write(buffer, 0, readNum);
    	                       }
    	              
    	                       outputStream.flush();
    	                       } finally {
    	                           outputStream.close();
    	                       }
    	            } finally {
    	                inputStream.close();
    	            }
    	        } catch (Exception e) {
    	        	// Any failure, including an IOException from the path check, is only logged;
    	        	// the caller is never told.
    	        	Log.e("MainTabActivity", e.toString());
    	        }
    		}
    	}).start();
    }
    //删除指定ID的logo图片
    public void deleteLogoFile(String ecId){
    	 String filePath = GroupBook.PHOTOPATH + "/"+ ecId+1;//logo小图后跟1
    	 File file = new File(filePath);
    	 try {
    		 // If the path cannot be resolved, nothing is deleted.
    		 if (!isInside(new File(GroupBook.PHOTOPATH), file)) {
    			 return;
    		 }
    	 } catch (IOException e) {
    		 return;
    	 }
         if (file.exists()) {
	            file.delete();
	    }
    }

    private static boolean isInside(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        // The trailing separator makes a sibling folder whose name only starts with the base name
        // fail the prefix test, while files inside the base pass.
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        return file.getCanonicalPath().startsWith(basePath);
    }
 }
