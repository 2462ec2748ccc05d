/*
 * Downloads each avatar archive in an AvatarList in order, unpacks it into a per-company folder
 * under GroupBook.PHOTOPATH, records its image version through ContactsDao and deletes the
 * downloaded archive. The caller learns of progress only through Handler messages: THREAD_PERCENT
 * during reads, THREAD_UPDATE after each avatar, THREAD_ERROR on the first failure, and
 * THREAD_FINISHED once the loop ends, even after an error. The httpClient field is replaced for
 * each avatar, and shutdown acts on whichever client it currently holds.
 */
package com.mobile.group.book.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.mobile.group.book.GroupBook;
import com.mobile.group.book.bean.Avatar;
import com.mobile.group.book.bean.AvatarList;
import com.mobile.group.book.database.ContactsDao;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DownloadThread extends Thread {

    public static final int THREAD_BEGIN = 1;
    public static final int THREAD_FINISHED = 2;
    public static final int THREAD_PERCENT = 3;
    public static final int THREAD_ERROR = 4;
    public static final int THREAD_UPDATE = 5;
    private Handler mHandler;
    private AvatarList mAvatarList;
    /**
     * Last progress share computed in the read loop and returned by getPercent; nothing else sets
     * it.
     */
    private float percent = 0;
    private boolean isStarted = false;
    private long fileLength;
    private Context context;
    public static int lastPercent = 0;
    public DownloadThread(AvatarList list, Context context,int position,Handler mHandler) {
        mAvatarList = list;
        this.mHandler = mHandler;
        this.context = context;
    }
    DefaultHttpClient httpClient;

    public void run() {
        int count;
        isStarted = true;
        int size = mAvatarList.getList().size();
        InputStream inputStream = null;
        for(int i=0;i<size;i++){
        	BufferedInputStream bis = null;
            BufferedOutputStream bos = null;
        		Avatar avatar = mAvatarList.getList().get(i);
        		long fileSize = avatar.getFileSize();
        		// Avatars of size zero are skipped with no message, which also keeps fileLength
        		// from being zero in the progress ratio.
        		if(fileSize == 0L) continue;
        		String savePath = null;
        		try {
                    httpClient = new DefaultHttpClient();
                    HttpGet httpGet = new HttpGet(avatar.getEcLogo());
                    httpGet.setHeader("Connection", "Keep-Alive");
                    HttpResponse response = httpClient.execute(httpGet);
                    // A non-200 response becomes an IOException so it takes the same error path as
                    // a network failure.
                    if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                        throw new IOException("avatar download failed: " + response.getStatusLine());
                    }
                    inputStream = response.getEntity().getContent();
                    fileLength = fileSize;
                    byte temp[] = new byte[8096];
                    long total = 0;
                    
                     bis = new BufferedInputStream(inputStream);
                	File photoFile = new File(GroupBook.PHOTOPATH+"/"+ avatar.getEcId());
                	// The first check keeps the company folder inside PHOTOPATH and the second
                	// keeps the file name taken from the logo URL inside that folder; a failure of
                	// either stops the whole batch through the catch block.
                	if (!isInside(new File(GroupBook.PHOTOPATH), photoFile)) {
                		throw new IOException("invalid avatar path: " + avatar.getEcId());
                	}
                	if (!photoFile.exists()) {
						photoFile.mkdirs();
					}
                	
            		 String candidatePath = photoFile.getAbsolutePath()+"/"+Utils.getFileName(avatar.getEcLogo());
            		 if (!isInside(photoFile, new File(candidatePath))) {
            			 throw new IOException("invalid avatar file name: " + candidatePath);
            		 }
            		 savePath = candidatePath;
                      String fileTempPath = savePath.substring(0, savePath.lastIndexOf("/"));
                      File fileTempPathFile = new File(fileTempPath);
                      if(!fileTempPathFile.exists()) {
                          fileTempPathFile.mkdirs();
                      }
                      
                       File savefile = new File(savePath);
                       // Any earlier file is removed and an empty one created, so append mode
                       // writes the archive from the start.
                       if(savefile.exists()) {
                              savefile.delete();
                       }
                       savefile.createNewFile();
                       FileOutputStream outputStream = new FileOutputStream(savePath, true);
                       bos = new BufferedOutputStream(outputStream);
                    while ((count = bis.read(temp)) != -1) {
                        bos.write(temp, 0, count);
                        bos.flush();
                        total += count;
                        // The avatar's share of the list's total size times the fraction of it
                        // read so far: for a 200-byte avatar in a 1000-byte list, after 100 bytes
                        // this is 0.2 × 0.5 = 0.1, sent as arg1 10. It covers only the current
                        // avatar, not the ones already finished, and fileLength comes from the
                        // list data, not from the HTTP response.
                        percent = (float) avatar.getFileSize() / mAvatarList.getTotalSize() * ((float) total / fileLength);
                        Message msg = new Message();
                        msg.what = THREAD_PERCENT;
                        msg.arg1 = (int) (percent * 100);
                        //更新进度条
                        mHandler.sendMessage(msg);
                    }
                    //解压，之后删除zip
                    FileUtils.unpackAvatarZip(photoFile.getAbsolutePath()+"/", savePath);
                    //更新版本号
                    ContactsDao.getIntance(context).updatePhotoVersion(avatar.getEcImageVersion()+"", avatar.getEcId());
                    Message msg = new Message();
                    msg.what = THREAD_UPDATE;
                    msg.arg1 = (int) (percent * 100);
                    // arg2 carries the list index of the avatar just installed.
                    msg.arg2 = i;
                    mHandler.sendMessage(msg);
                  } catch (Exception e) {
                      e.printStackTrace();
                      Message msg = new Message();
                      msg.what = THREAD_ERROR;
                      mHandler.sendMessage(msg);
                      // 出错后停止下载其余头像
                      break;
                  }finally{
                  	// Runs after success, error and break alike: streams are closed before the
                  	// archive is deleted, and the connection manager is shut down before the next
                  	// avatar creates a new client.
                  	try {
                          if (bis != null) {
                              bis.close();
                          }
                          if (bos != null) {
                              bos.close();
                          }
                          //删除文件
                          if (savePath != null) {
                        	  FileUtils.recusionDelFile(new File(savePath));
          				}
                      } catch (IOException e) {
                          e.printStackTrace();
                      }
                      if (httpClient != null) {
                          httpClient.getConnectionManager().shutdown();
                      }
                  }
        
        }
        //更新完成！
        Message msg = new Message();
        // Sent after the loop whether it ended normally or by break, so a THREAD_ERROR is always
        // followed by THREAD_FINISHED.
        msg.what = THREAD_FINISHED;
        mHandler.sendMessage(msg);
    }

    public void shutdown() {
        // Does nothing before run has created a client; after that it acts on the client of the
        // current or last avatar.
        if (httpClient != null) {
            httpClient.getConnectionManager().shutdown();
        }
    }

    public float getPercent() {
        return percent;
    }

    /**
     * Same canonical-prefix test as in DownloadPicNoProgress: the trailing separator stops a
     * sibling folder whose name only starts with the base name from passing.
     */
    private static boolean isInside(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        return file.getCanonicalPath().startsWith(basePath);
    }

	public boolean isStarted() {
		// Becomes true when run begins and is never reset.
		return isStarted;
	}

	public void setHandler(Handler mHandler) {
		// Later messages from run go to the new handler.
		this.mHandler = mHandler;
	}
    
}
